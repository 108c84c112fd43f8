/*
 * Stand-in REST server, maintenance: form templates, equipment brands and models, equipment records
 * and maintenance work orders with their reports (maintenance/...). The replies are the app's: one
 * JSON document per body, lists as arrays of arrays of strings, "true" for a saved form.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Maintenance {

	static final String TITLE = "C90CE784-64E3-4878-91D6-6DB0B27BCEFA";
	static final String SUBTITLE = "66C4B1AB-5381-4486-8044-E007959CDFC9";
	static final String TEXT = "E025A596-09EC-41CD-B9F3-95966C114853";
	static final String TEXT_AREA = "14CF69BC-E889-4D34-B5D3-7F02C501C3C7";
	static final String YES_NO = "160ADA11-EF51-49BA-A6B1-416250EAC8A5";
	static final String CHECKBOX = "B1EF3E30-1E72-4036-8E04-7990D92357FD";
	static final String PLAIN_TABLE = "654DF28B-8B97-4732-B2A6-342527EA40C7";
	static final String EQUIPMENT_TABLE = "6C271FF0-83AF-4CE8-B131-D870782DBEA0";
	static final String PREVENTIVE = "BC26A1B4-7D2E-4CF8-A12C-8CCB9A6E3B86";
	static final String CORRECTIVE = id("corrective");
	static final String RECORD_FORM = id("equipment record form");
	static final String REPORT_FORM = id("maintenance report form");

	static class Record {
		String id, projectId, name, templateId;
		final List<JsonObject> versions = new ArrayList<>();
	}

	static class WorkOrder {
		String reportId, workOrderId, templateId, projectId, name, contact, phone, category, address;
		long date;
		final List<JsonObject> versions = new ArrayList<>();
	}

	/** template id to FormReport JSON */
	static final Map<String, JsonObject> templates = new LinkedHashMap<>();
	/** rows [id, label, kind]: kind "type" is a heading, "brand" a brand */
	static final List<String[]> brands = new ArrayList<>();
	static final Map<String, List<String[]>> models = new LinkedHashMap<>();
	static final Map<String, Record> records = new LinkedHashMap<>();
	static final Map<String, WorkOrder> workOrders = new LinkedHashMap<>();

	static {
		template(RECORD_FORM, "Equipment record",
				new Object[][] {{TITLE, "Equipment", false}, {TEXT, "Location", true}, {TEXT_AREA, "Notes", false},
						{YES_NO, "In service", true}, {CHECKBOX, "Labelled", false}},
				new Object[][] {{EQUIPMENT_TABLE, "Units", new String[] {"Brand", "Model", "Serial number"}, new String[] {"Unit 1", "Unit 2"}}});
		template(REPORT_FORM, "Maintenance report",
				new Object[][] {{TITLE, "Maintenance report", false}, {SUBTITLE, "Work done", false}, {TEXT, "Technician", true},
						{TEXT_AREA, "Description", true}, {YES_NO, "Problem solved", true}, {CHECKBOX, "Client informed", false}},
				new Object[][] {{PLAIN_TABLE, "Materials", new String[] {"Parts", "Labour"}, new String[] {"Quantity", "Cost"}},
						{EQUIPMENT_TABLE, "Equipment serviced", new String[] {"Brand", "Model", "Hours run"}, new String[] {"Unit 1"}}});
		brand("Air conditioning", "Carrier", new String[] {"42QHC", "38QUS"}, "Daikin", new String[] {"FTXM", "RXM"});
		brand("Pumps", "Grundfos", new String[] {"CR 5", "MAGNA3"}, "Wilo", new String[] {"Stratos"});
	}

	/** A fixed UUID for a name, so that ids stay the same from run to run. */
	static String id(String name) {
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
	}

	static void template(String formType, String label, Object[][] fields, Object[][] tables) {
		String tid = id(label);
		JsonArray fa = new JsonArray();
		for (int i = 0; i < fields.length; i++)
			fa.add(StubServer.obj("formFieldID", id(label + "/" + fields[i][1]), "formFieldTypeID", fields[i][0],
					"formFieldLabel", fields[i][1], "required", fields[i][2], "formPosition", i));
		JsonArray ta = new JsonArray();
		for (int i = 0; i < tables.length; i++) {
			String table = label + "/" + tables[i][1];
			JsonArray rows = new JsonArray();
			String[] rl = (String[]) tables[i][2];
			for (int r = 0; r < rl.length; r++)
				rows.add(StubServer.obj("formTableRowID", id(table + "/row/" + rl[r]), "rowLabel", rl[r], "rowPosition", r));
			JsonArray cols = new JsonArray();
			String[] cl = (String[]) tables[i][3];
			for (int k = 0; k < cl.length; k++)
				cols.add(StubServer.obj("formTableColumnID", id(table + "/column/" + cl[k]), "columnLabel", cl[k], "columnPosition", k));
			ta.add(StubServer.obj("formTableID", id(table), "formTableTypeID", tables[i][0], "formTableLabel", tables[i][1],
					"formPosition", i, "tableColumns", cols, "tableRows", rows));
		}
		templates.put(tid, StubServer.obj("templateFormID", tid, "templateFormTypeID", formType, "templateFormDescription", label,
				"templateIndex", templates.size(), "fields", fa, "tables", ta));
	}

	/** A heading, then brands each followed by their models. */
	static void brand(String heading, Object... brandsAndModels) {
		brands.add(new String[] {id("type/" + heading), heading, "type"});
		for (int i = 0; i < brandsAndModels.length; i += 2) {
			String name = (String) brandsAndModels[i];
			String bid = id("brand/" + name);
			brands.add(new String[] {bid, name, "brand"});
			List<String[]> list = new ArrayList<>();
			for (String model : (String[]) brandsAndModels[i + 1])
				list.add(new String[] {id("model/" + name + "/" + model), model, "model"});
			models.put(bid, list);
		}
	}

	/** The work orders a new company starts with, in its first project. */
	static void seed(Projects.Project p, Accounts.User owner) {
		workOrder(p, "Preventive maintenance, air conditioning", PREVENTIVE, owner, "Main building, roof", 2);
		workOrder(p, "Repair of the water pump", CORRECTIVE, owner, "Basement, plant room", 5);
	}

	static void workOrder(Projects.Project p, String name, String category, Accounts.User contact, String address, int inDays) {
		WorkOrder w = new WorkOrder();
		w.reportId = UUID.randomUUID().toString().toUpperCase();
		w.workOrderId = UUID.randomUUID().toString().toUpperCase();
		w.templateId = id("Maintenance report");
		w.projectId = p.id;
		w.name = name;
		w.category = category;
		w.contact = contact.name;
		w.phone = "+351 210 000 " + (100 + workOrders.size());
		w.address = address;
		w.date = System.currentTimeMillis() + inDays * 86400000L;
		workOrders.put(w.reportId, w);
	}

	static void dropProject(String projectId) {
		records.values().removeIf(r -> r.projectId.equals(projectId));
		workOrders.values().removeIf(w -> w.projectId.equals(projectId));
	}

	static Object handle(StubServer.Call c) {
		String[] m;
		if ((m = c.match("GET", "maintenance/template/*")) != null)
			return template(m[0]);
		Accounts.User u = Accounts.session(c);
		if (!Accounts.company(u).maintenance)
			throw new StubServer.Fail(403, "the plan has no maintenance");
		if (c.match("GET", "maintenance/template/list/*") != null) {
			JsonArray a = new JsonArray();
			for (JsonObject t : templates.values())
				if (t.get("templateFormTypeID").getAsString().equals(RECORD_FORM))
					a.add(StubServer.arr(List.of(t.get("templateFormID").getAsString(), t.get("templateFormDescription").getAsString())));
			return a;
		}
		if ((m = c.match("GET", "maintenance/template/*/*")) != null)
			return template(m[0]);
		if (c.match("GET", "maintenance/equipments/getbrands/*") != null)
			return rows(brands);
		if ((m = c.match("GET", "maintenance/equipments/getequipments/*/*")) != null)
			return rows(models.getOrDefault(m[0], List.of()));
		if (c.match("GET", "maintenance/equiprecord/list/*") != null) {
			JsonArray a = new JsonArray();
			for (Record r : records.values())
				if (Projects.projects.get(r.projectId).members.containsKey(u.id)) {
					JsonObject last = r.versions.get(r.versions.size() - 1);
					a.add(StubServer.arr(List.of(r.id, r.projectId, r.name, Projects.projects.get(r.projectId).name,
							"Version " + last.get("objectVersionId").getAsInt(), stamp(last), Accounts.users.get(last.get("responsibleId").getAsString()).name, r.templateId)));
				}
			return a;
		}
		if (c.match("GET", "maintenance/reports/list/*") != null)
			return workOrderRows(u, false);
		if (c.match("GET", "maintenance/reports/completedlist/*") != null)
			return workOrderRows(u, true);
		if ((m = c.match("GET", "maintenance/equiprecord/responses/*/*")) != null) {
			Record r = records.get(m[0]);
			if (r != null) {
				Projects.member(r.projectId, u);
				return r.versions.get(r.versions.size() - 1);
			}
			WorkOrder w = workOrders.get(m[0]);
			if (w == null)
				throw new StubServer.Fail(404, "no record or report " + m[0]);
			Projects.member(w.projectId, u);
			return w.versions.isEmpty() ? blank(w.templateId, w.reportId) : w.versions.get(w.versions.size() - 1);
		}
		if ((m = c.match("POST", "maintenance/equiprecord/insertNew/*/*/*")) != null) {
			Projects.Project p = Projects.member(m[0], u);
			JsonObject form = form(c);
			String templateId = StubServer.text(form.get("templateFormId"));
			if (!templates.containsKey(templateId.toUpperCase()))
				throw new StubServer.Fail(404, "no template " + templateId);
			if (m[1].trim().isEmpty())
				throw new StubServer.Fail(400, "the name is missing");
			Record r = new Record();
			r.id = UUID.randomUUID().toString().toUpperCase();
			r.projectId = p.id;
			r.name = m[1].trim();
			r.templateId = templateId.toUpperCase();
			r.versions.add(version(form, r.templateId, r.id, null, u));
			records.put(r.id, r);
			return "true";
		}
		if (c.match("POST", "maintenance/equiprecord/insertVersion/*") != null) {
			JsonObject form = form(c);
			Record r = records.get(StubServer.text(form.get("objectId")).toUpperCase());
			if (r == null)
				throw new StubServer.Fail(404, "no equipment record " + StubServer.text(form.get("objectId")));
			Projects.member(r.projectId, u);
			r.versions.add(version(form, r.templateId, r.id, r.versions.get(r.versions.size() - 1), u));
			return "true";
		}
		if (c.match("POST", "maintenance/reports/insertVersion/*") != null) {
			JsonObject form = form(c);
			WorkOrder w = workOrders.get(StubServer.text(form.get("objectId")).toUpperCase());
			if (w == null)
				throw new StubServer.Fail(404, "no report " + StubServer.text(form.get("objectId")));
			if (c.has("workOrderId") && !c.str("workOrderId").equalsIgnoreCase(w.workOrderId))
				throw new StubServer.Fail(409, "the report is not that of work order " + c.str("workOrderId"));
			Projects.member(w.projectId, u);
			w.versions.add(version(form, w.templateId, w.reportId, w.versions.isEmpty() ? null : w.versions.get(w.versions.size() - 1), u));
			return "true";
		}
		throw new StubServer.Fail(404, "no such path");
	}

	static JsonObject template(String id) {
		JsonObject t = templates.get(id.toUpperCase());
		if (t == null)
			throw new StubServer.Fail(404, "no template " + id);
		return t;
	}

	static JsonArray rows(List<String[]> rows) {
		JsonArray a = new JsonArray();
		for (String[] r : rows)
			a.add(StubServer.arr(List.of(r)));
		return a;
	}

	static JsonArray workOrderRows(Accounts.User u, boolean completed) {
		JsonArray a = new JsonArray();
		for (WorkOrder w : workOrders.values()) {
			Projects.Project p = Projects.projects.get(w.projectId);
			if (p.members.containsKey(u.id) && w.versions.isEmpty() != completed)
				a.add(StubServer.arr(List.of(w.reportId, w.templateId, StubServer.format("yyyy-MM-dd HH:mm", w.date), w.name, p.name,
						w.contact, w.phone, w.category, w.address, w.workOrderId)));
		}
		return a;
	}

	/** The MaintenanceFormVersion the body carries as a JSON string under "form". */
	static JsonObject form(StubServer.Call c) {
		if (!c.has("form"))
			throw new StubServer.Fail(400, "form is missing");
		JsonElement e = c.json().get("form");
		return e.isJsonObject() ? e.getAsJsonObject() : JsonParser.parseString(e.getAsString()).getAsJsonObject();
	}

	/** A version with no answers: one for each field, and an empty grid for each table. */
	static JsonObject blank(String templateId, String objectId) {
		JsonObject t = templates.get(templateId);
		JsonArray fields = new JsonArray();
		for (JsonElement f : t.getAsJsonArray("fields"))
			fields.add(StubServer.obj("responseId", StubServer.GUID0, "templateFieldId", f.getAsJsonObject().get("formFieldID"), "response", ""));
		JsonArray tables = new JsonArray();
		for (JsonElement e : t.getAsJsonArray("tables"))
			tables.add(StubServer.obj("templateTableId", e.getAsJsonObject().get("formTableID"), "responses", grid(e.getAsJsonObject())));
		return StubServer.obj("objectId", objectId, "objectVersionId", 0, "responsibleId", StubServer.GUID0, "date", null,
				"templateFormId", templateId, "fields", fields, "tables", tables, "sharedObjects", new JsonArray());
	}

	/** (rows+1) x (columns+1): column ids along the top, row ids down the side, "" cells. */
	static JsonArray grid(JsonObject table) {
		JsonArray cols = table.getAsJsonArray("tableColumns");
		JsonArray rows = table.getAsJsonArray("tableRows");
		JsonArray g = new JsonArray();
		JsonArray top = new JsonArray();
		top.add(JsonNull.INSTANCE);
		for (JsonElement col : cols)
			top.add(col.getAsJsonObject().get("formTableColumnID"));
		g.add(top);
		for (JsonElement row : rows) {
			JsonArray line = new JsonArray();
			line.add(row.getAsJsonObject().get("formTableRowID"));
			for (int i = 0; i < cols.size(); i++)
				line.add("");
			g.add(line);
		}
		return g;
	}

	/**
	 * The version to keep from a sent form: an answer for every template field and a grid for every
	 * table, each taken from the form, else from the previous version, else blank.
	 */
	static JsonObject version(JsonObject form, String templateId, String objectId, JsonObject previous, Accounts.User u) {
		JsonObject base = previous != null ? previous : blank(templateId, objectId);
		JsonArray fields = new JsonArray();
		for (JsonElement e : base.getAsJsonArray("fields")) {
			JsonObject f = e.getAsJsonObject().deepCopy();
			JsonObject sent = find(form.getAsJsonArray("fields"), "templateFieldId", f.get("templateFieldId").getAsString());
			if (sent != null)
				f.addProperty("response", StubServer.text(sent.get("response")));
			if (f.get("responseId").getAsString().equals(StubServer.GUID0))
				f.addProperty("responseId", UUID.randomUUID().toString().toUpperCase());
			fields.add(f);
		}
		JsonArray tables = new JsonArray();
		for (JsonElement e : base.getAsJsonArray("tables")) {
			JsonObject sent = find(form.getAsJsonArray("tables"), "templateTableId", e.getAsJsonObject().get("templateTableId").getAsString());
			tables.add(sent != null && sent.has("responses") ? sent : e);
		}
		long now = System.currentTimeMillis();
		return StubServer.obj("objectId", objectId, "objectVersionId", previous == null ? 1 : previous.get("objectVersionId").getAsInt() + 1,
				"responsibleId", u.id, "date", "/Date(" + now + "+0000)/", "templateFormId", templateId,
				"fields", fields, "tables", tables, "sharedObjects", new JsonArray());
	}

	static JsonObject find(JsonArray list, String key, String id) {
		if (list != null)
			for (JsonElement e : list)
				if (e.isJsonObject() && StubServer.text(e.getAsJsonObject().get(key)).equalsIgnoreCase(id))
					return e.getAsJsonObject();
		return null;
	}

	/** The date of a version, yyyy-MM-dd HH:mm. */
	static String stamp(JsonObject version) {
		String d = version.get("date").getAsString();
		return StubServer.format("yyyy-MM-dd HH:mm", Long.parseLong(d.substring(6, d.indexOf('+'))));
	}
}
