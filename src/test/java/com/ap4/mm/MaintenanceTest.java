/*
 * Tests the paid maintenance screens on the phone: equipment records, their tables of units, and
 * work orders with their reports. Before each test StandInServer restarts with one signed-up user,
 * whose token and first project id are kept in fields. buyPlan orders the standard plan and loads
 * the record template, and must run before record, held, answer or fieldId, which all read
 * recordForm. Tests make server data through its REST paths, drive screens through Screens, and
 * read the server back to compare; row, pick, inputs and openTable find rows, spinner items and
 * table inputs on screen, waiting until they appear.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.view.ViewGroup;

import com.ap4.mm.elergone.CreateEquipmentRecord;
import com.ap4.mm.elergone.EquipmentRecordActivity;
import com.ap4.mm.elergone.EquipmentRecordList;
import com.ap4.mm.elergone.MaintenanceReportActivity;
import com.ap4.mm.elergone.MaintenanceReportList;
import com.ap4.mm.elergone.TableActivity;
import com.ap4.mm.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Maintenance on the phone, behind the paid plan: equipment records, their tables, and work orders with their reports. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

	private final AP4Mobile app = AP4Mobile.getInstance();
	/**
	 * The signed-up user; its token ends every server path below.
	 */
	User ana;
	/**
	 * Id of the user's first project, where record() files new equipment records.
	 */
	String projectId;
	/**
	 * Record template as the server returns it, with a fields array of label and id pairs; null
	 * until buyPlan runs.
	 */
	private JSONObject recordForm;

	@Before
	public void signUp() throws Exception {
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
		projectId = StandInServer.firstProject(ana);
	}

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	/** Registers a purchase of the standard plan, which brings maintenance, as the upgrade page does. */
	void buyPlan() throws Exception {
		// Only after this order does the dashboard menu show the maintenance entries.
		StandInServer.call("PUT", "companies/plans/google/standard/order-1/" + ana.getToken(), null);
		// The first template of the list is taken: element 0 of its entry 0 is the template id.
		String template = new JSONArray(StandInServer.call("GET", "maintenance/template/list/" + ana.getToken(), null)).getJSONArray(0).getString(0);
		recordForm = new JSONObject(StandInServer.call("GET", "maintenance/template/" + template + "/" + ana.getToken(), null));
	}

	/** Signs in and opens an entry of the dashboard's menu. */
	private static <T extends Activity> T fromMenu(int item, Class<T> cls) throws Exception {
		MainDashBoardActivity dash = Screens.dashboard("ana@example.com", "secret1");
		// Checks the entry is visible first, so calling this before buyPlan fails here.
		assertTrue(Screens.menu(dash).findItem(item).isVisible());
		Screens.menu(dash).performIdentifierAction(item, 0);
		return Screens.next(cls);
	}

	private String fieldId(String label) throws Exception {
		// Maps a field label to its template id; an unknown label throws AssertionError carrying
		// the label.
		JSONArray fields = recordForm.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++)
			if (fields.getJSONObject(i).getString("formFieldLabel").equals(label))
				return fields.getJSONObject(i).getString("formFieldID");
		throw new AssertionError(label);
	}

	/** Makes an equipment record at the stand-in with answers (label, answer, ...), as another client does. */
	void record(String name, String... answers) throws Exception {
		JSONArray fields = new JSONArray();
		// Answers come as label, answer pairs, so i steps by two; ("Location", "Roof") gives one
		// field with the Location id and Roof as response, and an odd count runs past the array
		// end.
		for (int i = 0; i < answers.length; i += 2)
			fields.put(new JSONObject().put("templateFieldId", fieldId(answers[i])).put("response", answers[i + 1]));
		// The form goes as a JSON string under the body's form key, not as a nested object.
		JSONObject form = new JSONObject().put("templateFormId", recordForm.getString("templateFormID")).put("fields", fields);
		// The name is a path segment, so it is URI-encoded; the space in a name such as Chiller 1
		// would otherwise reach the path raw.
		StandInServer.call("POST", "maintenance/equiprecord/insertNew/" + projectId + "/" + android.net.Uri.encode(name) + "/" + ana.getToken(),
				new JSONObject().put("form", form.toString()).toString());
	}

	/** The last version the stand-in holds of the equipment record of that name. */
	JSONObject held(String name) throws Exception {
		// Each list entry is an array with the record id at index 0 and its name at index 2; the
		// first entry with the name is used and its responses are fetched by id.
		JSONArray list = new JSONArray(StandInServer.call("GET", "maintenance/equiprecord/list/" + ana.getToken(), null));
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONArray(i).getString(2).equals(name))
				return new JSONObject(StandInServer.call("GET", "maintenance/equiprecord/responses/" + list.getJSONArray(i).getString(0) + "/" + ana.getToken(), null));
		throw new AssertionError(name);
	}

	String answer(JSONObject version, String label) throws Exception {
		JSONArray fields = version.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++)
			if (fields.getJSONObject(i).getString("templateFieldId").equalsIgnoreCase(fieldId(label)))
				return fields.getJSONObject(i).getString("response");
		throw new AssertionError(label);
	}

	/** The row of a list that shows a text; a form's list is scrolled through to it, as a user does. */
	static View row(ViewGroup list, String text) throws Exception {
		// A one-element array lets the lambda hand the found row out.
		View[] found = new View[1];
		assertTrue(text, Screens.waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (Screens.texts(list.getChildAt(i)).contains(text))
					return (found[0] = list.getChildAt(i)) != null;
			// Only a ListView is scrolled: while rows remain below it moves to the last visible
			// position, and at the end it wraps to 0; with 10 rows and rows 0 to 4 visible it
			// selects 4, and with row 9 visible it goes back to 0.
			if (list instanceof ListView) {
				ListView lv = (ListView) list;
				lv.setSelection(lv.getLastVisiblePosition() < lv.getCount() - 1 ? lv.getLastVisiblePosition() : 0);
			}
			// Returning false lets waitFor try again after the scroll.
			return false;
		}));
		return found[0];
	}

	@Test
	public void freePlanShowsNoMaintenanceEntries() throws Exception {
		MainDashBoardActivity dash = Screens.dashboard("ana@example.com", "secret1");
		// Without buyPlan both maintenance entries are in the menu but hidden.
		assertFalse(Screens.menu(dash).findItem(R.id.option_equipment_record).isVisible());
		assertFalse(Screens.menu(dash).findItem(R.id.option_maintenace_report).isVisible());
	}

	@Test
	public void equipmentRecordsAreListedWithStatusAndDate() throws Exception {
		buyPlan();
		EquipmentRecordList empty = fromMenu(R.id.option_equipment_record, EquipmentRecordList.class);
		assertTrue(Screens.waitFor(() -> Screens.texts(empty).contains(app.getString(R.string.equipment_record_empty))));
		// Closed so fromMenu can sign in again and open a fresh list that loads the two new
		// records.
		Screens.close();

		record("Chiller 1", "Location", "Roof");
		record("Pump 2", "Location", "Basement");
		EquipmentRecordList list = fromMenu(R.id.option_equipment_record, EquipmentRecordList.class);
		// The list shows a record's date in yyyy/MM/dd form, built here from the default time
		// zone.
		String today = new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date());
		View chiller = row(list.findViewById(android.R.id.list), "Chiller 1");
		assertTrue(Screens.texts(chiller).contains("Version 1") && Screens.texts(chiller).contains(today));
		assertTrue(Screens.texts(list).contains("Pump 2"));
	}

	@Test
	public void recordOpensWithItsAnswersAndSavesANewVersion() throws Exception {
		buyPlan();
		// Answers cover a text field, a text area, a radio group and a checkbox, stored as text;
		// the last two take no and yes.
		record("Chiller 1", "Location", "Roof", "Notes", "Checked in May", "In service", "no", "Labelled", "yes");
		EquipmentRecordActivity record = openRecord("Chiller 1");
		ListView form = record.findViewById(android.R.id.list);
		EditText location = row(form, "Location").findViewById(R.id.editText);
		assertEquals("Roof", location.getText().toString());
		assertEquals("Checked in May", ((EditText) row(form, "Notes").findViewById(R.id.textArea)).getText().toString());
		// A stored no checks rb_no, and a stored yes checks the box.
		assertEquals(R.id.rb_no, ((RadioGroup) row(form, "In service").findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());
		assertTrue(((CheckBox) row(form, "Labelled").findViewById(R.id.checkBox)).isChecked());

		// An empty Location blocks confirm with the requested_fields toast and nothing is sent, so
		// the server still holds version 1.
		location.setText("");
		record.findViewById(R.id.btn_confirm).performClick();
		assertEquals(app.getString(R.string.requested_fields), ShadowToast.getTextOfLatestToast());
		assertEquals(1, held("Chiller 1").getInt("objectVersionId"));

		location.setText("Roof, north side");
		((RadioGroup) row(form, "In service").findViewById(R.id.radioGroup1)).check(R.id.rb_yes);
		((CheckBox) row(form, "Labelled").findViewById(R.id.checkBox)).setChecked(false);
		record.findViewById(R.id.btn_confirm).performClick();
		// A successful confirm closes the screen; version 2 then holds each changed answer and the
		// untouched Notes.
		assertTrue(Screens.waitFor(record::isFinishing));
		JSONObject held = held("Chiller 1");
		assertEquals(2, held.getInt("objectVersionId"));
		assertEquals("Roof, north side", answer(held, "Location"));
		assertEquals("yes", answer(held, "In service"));
		assertEquals("no", answer(held, "Labelled"));
		assertEquals("Checked in May", answer(held, "Notes"));

		EquipmentRecordActivity again = openRecord("Chiller 1");
		assertEquals("Roof, north side", ((EditText) row(again.findViewById(android.R.id.list), "Location").findViewById(R.id.editText)).getText().toString());
	}

	/** A record or a report whose saved answers can't be had closes with an error, rather than a form that can't be sent. */
	@Test
	public void formWhoseAnswersFailToLoadClosesWithAnError() throws Exception {
		buyPlan();
		Screens.dashboard("ana@example.com", "secret1");
		// Each form screen gets a random report id the server has never seen, with a real template
		// id.
		for (Class<? extends Activity> form : java.util.Arrays.asList(EquipmentRecordActivity.class, MaintenanceReportActivity.class)) {
			Activity screen = Screens.open(form, new android.content.Intent(app, form).putExtra("reportID", java.util.UUID.randomUUID().toString())
					.putExtra("templateID", recordForm.getString("templateFormID")));
			assertTrue(Screens.waitFor(screen::isFinishing));
			assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		}
	}

	/** Opens an equipment record from the list, as a user does from the dashboard's menu. */
	private static EquipmentRecordActivity openRecord(String name) throws Exception {
		EquipmentRecordList list = fromMenu(R.id.option_equipment_record, EquipmentRecordList.class);
		row(list.findViewById(android.R.id.list), name).performClick();
		return Screens.next(EquipmentRecordActivity.class);
	}

	/** Taps a table's row of a form and opens the table. */
	private static TableActivity openTable(Activity form, String table) throws Exception {
		ListView list = form.findViewById(android.R.id.list);
		View row = row(list, table);
		// The table row is tapped through the ListView's item click with its position, not by
		// performClick on the row view.
		list.performItemClick(row, list.getPositionForView(row), 0);
		TableActivity screen = Screens.next(TableActivity.class);
		// The table is ready once no dialog is open and its save button exists.
		assertTrue(Screens.waitFor(() -> Screens.dialog() == null && screen.findViewById(R.id.btnSave) != null));
		return screen;
	}

	/** The spinners and the text field of the unit (column) on screen. */
	private static java.util.List<View> inputs(TableActivity table) {
		java.util.List<View> found = new java.util.ArrayList<>();
		// Inputs are collected depth first in child order; in the units table 0 and 1 are spinners
		// and 2 is the text field.
		collect(table.findViewById(R.id.table), found);
		return found;
	}

	private static void collect(View v, java.util.List<View> found) {
		// A spinner or text field is taken whole; other view groups are walked through their
		// children.
		if (v instanceof Spinner || v instanceof EditText)
			found.add(v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), found);
	}

	/** Picks the item of a spinner that shows a text, once its list holds it, and waits for what its choice loads. */
	private static void pick(Spinner spinner, String text) throws Exception {
		int[] found = { -1 };
		assertTrue(text, Screens.waitFor(() -> {
			// Each spinner item is a list whose element 1 is the shown label; the loop has no
			// break, so the last match is picked.
			for (int i = 0; i < spinner.getCount(); i++)
				if (((java.util.List<?>) spinner.getItemAtPosition(i)).get(1).equals(text))
					found[0] = i;
			return found[0] >= 0;
		}));
		spinner.setSelection(found[0]);
		assertTrue(Screens.waitFor(() -> Screens.texts(spinner).contains(text)));
	}

	/** The label of a brand or model id, from the stand-in's lists. */
	String label(String path, String id) throws Exception {
		// The path is joined to the token directly, so it must end with a slash, as getbrands/
		// does.
		JSONArray list = new JSONArray(StandInServer.call("GET", "maintenance/equipments/" + path + ana.getToken(), null));
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONArray(i).getString(0).equalsIgnoreCase(id))
				return list.getJSONArray(i).getString(1);
		// An id missing from the list comes back as is, so a failed lookup puts the raw id in the
		// assert message.
		return id;
	}

	/** A table that comes without saved answers keeps what is typed in each column while paging, and hands all back. */
	@Test
	public void tableWithoutSavedAnswersKeepsEachColumn() throws Exception {
		buyPlan();
		Screens.dashboard("ana@example.com", "secret1");
		String order = new JSONArray(StandInServer.call("GET", "maintenance/reports/list/" + ana.getToken(), null)).getJSONArray(1).getString(0);
		// The order's saved version names its template, whose first table is then read.
		String template = new JSONObject(StandInServer.call("GET", "maintenance/equiprecord/responses/" + order + "/" + ana.getToken(), null)).getString("templateFormId");
		com.ap4.mm.elergone.FormTable materials = new com.google.gson.Gson().fromJson(StandInServer.call("GET", "maintenance/template/" + template + "/" + ana.getToken(), null),
				com.ap4.mm.elergone.FormReport.class).getTables().get(0);
		// A responses object carrying only the table id gives the screen a table with no saved
		// answers.
		com.ap4.mm.elergone.MaintenanceFormTablesResponses none = new com.ap4.mm.elergone.MaintenanceFormTablesResponses();
		none.templateTableId = materials.getFormTableID();
		TableActivity table = Screens.open(TableActivity.class, new android.content.Intent(app, TableActivity.class).putExtra("tableRows", materials.getTableRows())
				.putExtra("tableColumns", materials.getTableColumns()).putExtra("responses", none).putExtra("tabType", 0).putExtra("tableName", materials.getFormTableLabel()));
		assertTrue(Screens.waitFor(() -> Screens.dialog() == null && table.findViewById(R.id.btnSave) != null));
		((EditText) inputs(table).get(0)).setText("2");
		// Each page is a column: the first page's first input becomes grid[1][1], the second
		// page's grid[1][2].
		table.findViewById(R.id.btnNext).performClick();
		((EditText) inputs(table).get(0)).setText("40");
		// Going back shows the value typed earlier, so each column's input is kept while paging.
		table.findViewById(R.id.btnPrev).performClick();
		assertEquals("2", ((EditText) inputs(table).get(0)).getText().toString());
		table.findViewById(R.id.btnSave).performClick();
		// Save sets a result intent whose result extra holds the grid of answers.
		String[][] grid = ((com.ap4.mm.elergone.MaintenanceFormTablesResponses) shadowOf(table).getResultIntent().getSerializableExtra("result")).getResponses();
		assertEquals("2", grid[1][1]);
		assertEquals("40", grid[1][2]);
	}

	@Test
	public void equipmentTableIsFilledOneUnitAtATime() throws Exception {
		buyPlan();
		record("Chiller 1", "Location", "Roof");
		EquipmentRecordActivity record = openRecord("Chiller 1");
		TableActivity table = openTable(record, "Units");
		// The table opens at Unit 1 with no previous button; Unit 2 has no next button, so the
		// table has two units.
		assertTrue(Screens.texts(table).contains("Unit 1"));
		assertFalse(table.findViewById(R.id.btnPrev).isShown());
		pick((Spinner) inputs(table).get(0), "Daikin");
		pick((Spinner) inputs(table).get(1), "RXM");
		((EditText) inputs(table).get(2)).setText("SN-100");

		table.findViewById(R.id.btnNext).performClick();
		Screens.settle();
		assertTrue(Screens.texts(table).contains("Unit 2"));
		assertFalse(table.findViewById(R.id.btnNext).isShown());
		pick((Spinner) inputs(table).get(0), "Grundfos");
		pick((Spinner) inputs(table).get(1), "MAGNA3");
		((EditText) inputs(table).get(2)).setText("SN-200");

		table.findViewById(R.id.btnPrev).performClick();
		Screens.settle();
		assertTrue(Screens.waitFor(() -> Screens.texts(table).contains("Daikin") && Screens.texts(table).contains("RXM")));
		assertEquals("SN-100", ((EditText) inputs(table).get(2)).getText().toString());
		table.findViewById(R.id.btnSave).performClick();
		// The table's result reaches the record before confirm, so the unit answers are sent with
		// the record.
		Screens.result(record, table);
		record.findViewById(R.id.btn_confirm).performClick();
		assertTrue(Screens.waitFor(record::isFinishing));

		// The grid holds ids, not labels: row 1 brand ids, row 2 model ids, row 3 typed text, with
		// column 1 for Unit 1 and column 2 for Unit 2.
		JSONArray grid = held("Chiller 1").getJSONArray("tables").getJSONObject(0).getJSONArray("responses");
		String brands = "getbrands/";
		assertEquals("Daikin", label(brands, grid.getJSONArray(1).getString(1)));
		assertEquals("Grundfos", label(brands, grid.getJSONArray(1).getString(2)));
		// Models are listed per brand, so the model label is looked up under the brand id from the
		// same column.
		assertEquals("RXM", label("getequipments/" + grid.getJSONArray(1).getString(1) + "/", grid.getJSONArray(2).getString(1)));
		assertEquals("MAGNA3", label("getequipments/" + grid.getJSONArray(1).getString(2) + "/", grid.getJSONArray(2).getString(2)));
		assertEquals("SN-100", grid.getJSONArray(3).getString(1));
		assertEquals("SN-200", grid.getJSONArray(3).getString(2));
	}

	@Test
	public void newRecordIsMadeWithItsProjectTemplateAnswersAndTable() throws Exception {
		buyPlan();
		EquipmentRecordList list = fromMenu(R.id.option_equipment_record, EquipmentRecordList.class);
		assertTrue(Screens.waitFor(() -> Screens.dialog() == null));
		list.findViewById(R.id.fab).performClick();
		CreateEquipmentRecord create = Screens.next(CreateEquipmentRecord.class);
		ListView form = create.findViewById(android.R.id.list);
		EditText location = row(form, "Location").findViewById(R.id.editText);

		create.findViewById(R.id.btnsave).performClick();
		assertEquals(app.getString(R.string.requested_fields), ShadowToast.getTextOfLatestToast());

		((EditText) create.findViewById(R.id.editTextName)).setText("Boiler 3");
		// Both refusals give the same text, so the reset makes the next assert see a toast from
		// this second save and not the first one's.
		ShadowToast.reset();
		create.findViewById(R.id.btnsave).performClick();
		assertEquals(app.getString(R.string.requested_fields), ShadowToast.getTextOfLatestToast());
		// Choosing a project goes through a category list and then the projects in it, each
		// screen's result passed back to the form.
		create.findViewById(R.id.spinnerProjects).performClick();
		ChooseProjectCategory category = Screens.next(ChooseProjectCategory.class);
		ListView categories = category.findViewById(android.R.id.list);
		View projects = row(categories, "Projects");
		categories.performItemClick(projects, categories.getPositionForView(projects), 0);
		Screens.result(create, category);
		ChooseProjectsDialog project = Screens.next(ChooseProjectsDialog.class);
		row(project.findViewById(android.R.id.list), "First project").performClick();
		Screens.result(create, project);
		assertTrue(Screens.texts(create).contains("First project"));

		location.setText("Plant room");
		TableActivity table = openTable(create, "Units");
		pick((Spinner) inputs(table).get(0), "Wilo");
		((EditText) inputs(table).get(2)).setText("SN-300");
		table.findViewById(R.id.btnNext).performClick();
		Screens.settle();
		((EditText) inputs(table).get(2)).setText("SN-301");
		table.findViewById(R.id.btnSave).performClick();
		Screens.result(create, table);
		create.findViewById(R.id.btnsave).performClick();
		assertTrue(Screens.waitFor(create::isFinishing));
		// Once the create screen's result reaches the list, the new record shows at version 1 and
		// the empty text is gone.
		Screens.result(list, create);
		assertTrue(Screens.texts(row(list.findViewById(android.R.id.list), "Boiler 3")).contains("Version 1"));
		assertFalse(Screens.texts(list).contains(app.getString(R.string.equipment_record_empty)));

		JSONObject held = held("Boiler 3");
		assertEquals("Plant room", answer(held, "Location"));
		JSONArray grid = held.getJSONArray("tables").getJSONObject(0).getJSONArray("responses");
		assertEquals("Wilo", label("getbrands/", grid.getJSONArray(1).getString(1)));
		assertEquals("SN-300", grid.getJSONArray(3).getString(1));
		assertEquals("SN-301", grid.getJSONArray(3).getString(2));
	}

	/** The work orders of the list on screen, as the rows show them. */
	private static String rows(MaintenanceReportList list) throws Exception {
		// Settles the screen and waits for any loading dialog to close before reading the list's
		// texts.
		Screens.settle();
		assertTrue(Screens.waitFor(() -> Screens.dialog() == null));
		return Screens.texts((View) list.findViewById(android.R.id.list));
	}

	@Test
	public void workOrdersAreListedOpenOrClosed() throws Exception {
		buyPlan();
		// Entry 1 of the open list is the water pump repair, which is closed later on.
		String report = new JSONArray(StandInServer.call("GET", "maintenance/reports/list/" + ana.getToken(), null)).getJSONArray(1).getString(0);
		MaintenanceReportList list = fromMenu(R.id.option_maintenace_report, MaintenanceReportList.class);
		String open = rows(list);
		// Two days ahead of now is 2 × 86400000 ms, 172800000 ms, shown in the list's yyyy/MM/dd
		// form.
		String inTwoDays = new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(System.currentTimeMillis() + 2 * 86400000L));
		assertTrue(open.contains("Preventive maintenance, air conditioning") && open.contains(inTwoDays) && open.contains("First project"));
		assertTrue(open.contains("Repair of the water pump"));

		// The closed filter starts empty, shows the no_list_maintenance view and sets the action
		// bar subtitle.
		shadowOf(list).clickMenuItem(R.id.menuClosed);
		assertEquals("", rows(list));
		assertTrue(list.findViewById(R.id.no_list_maintenance).isShown());
		assertEquals(app.getString(R.string.closed_work_orders), list.getSupportActionBar().getSubtitle());

		// Posting a version with no fields for the repair order closes it at the server, as the
		// filters below show.
		StandInServer.call("POST", "maintenance/reports/insertVersion/" + ana.getToken(), new JSONObject()
				.put("form", new JSONObject().put("objectId", report).put("fields", new JSONArray()).toString()).toString());
		shadowOf(list).clickMenuItem(R.id.menuOpen);
		assertFalse(rows(list).contains("Repair of the water pump"));
		shadowOf(list).clickMenuItem(R.id.menuClosed);
		String closed = rows(list);
		assertTrue(closed.contains("Repair of the water pump") && closed.contains("First project"));
		assertFalse(list.findViewById(R.id.no_list_maintenance).isShown());
	}

	@Test
	public void reportIsFilledWithItsTablesAndClosesTheWorkOrder() throws Exception {
		buyPlan();
		MaintenanceReportList list = fromMenu(R.id.option_maintenace_report, MaintenanceReportList.class);
		row(list.findViewById(android.R.id.list), "Repair of the water pump").performClick();
		MaintenanceReportActivity report = Screens.next(MaintenanceReportActivity.class);
		ListView form = report.findViewById(android.R.id.list);
		EditText technician = row(form, "Technician").findViewById(R.id.editText);

		// The info item opens a dialog with the order's type, place and user; it is dismissed
		// before the form is used.
		shadowOf(report).clickMenuItem(R.id.option_maintenance_report_info);
		String info = Screens.texts(report);
		assertTrue(info.contains("Correctiva") && info.contains("Basement, plant room") && info.contains("Ana Lima"));
		Screens.dialog().dismiss();

		report.findViewById(R.id.btn_confirm).performClick();
		assertEquals(app.getString(R.string.requested_fields), ShadowToast.getTextOfLatestToast());

		technician.setText("Rui Dias");
		((EditText) row(form, "Description").findViewById(R.id.textArea)).setText("Seal replaced");
		((RadioGroup) row(form, "Problem solved").findViewById(R.id.radioGroup1)).check(R.id.rb_no);
		((CheckBox) row(form, "Client informed").findViewById(R.id.checkBox)).setChecked(true);
		TableActivity table = openTable(report, "Materials");
		assertTrue(Screens.texts(table).contains("Quantity"));
		((EditText) inputs(table).get(0)).setText("2");
		((EditText) inputs(table).get(1)).setText("3");
		table.findViewById(R.id.btnNext).performClick();
		Screens.settle();
		assertTrue(Screens.texts(table).contains("Cost"));
		((EditText) inputs(table).get(0)).setText("40");
		((EditText) inputs(table).get(1)).setText("60");
		table.findViewById(R.id.btnSave).performClick();
		Screens.result(report, table);

		report.findViewById(R.id.btn_confirm).performClick();
		assertTrue(Screens.waitFor(report::isFinishing));
		Screens.result(list, report);
		// A confirmed report closes its work order, so the repair leaves the open list.
		assertFalse(rows(list).contains("Repair of the water pump"));

		String id = new JSONArray(StandInServer.call("GET", "maintenance/reports/completedlist/" + ana.getToken(), null)).getJSONArray(0).getString(0);
		JSONObject held = new JSONObject(StandInServer.call("GET", "maintenance/equiprecord/responses/" + id + "/" + ana.getToken(), null));
		String answers = held.getJSONArray("fields").toString();
		// The quotes match no and yes as JSON string values rather than parts of other text.
		assertTrue(answers.contains("Rui Dias") && answers.contains("Seal replaced") && answers.contains("\"no\"") && answers.contains("\"yes\""));
		JSONArray grid = held.getJSONArray("tables").getJSONObject(0).getJSONArray("responses");
		assertEquals("2", grid.getJSONArray(1).getString(1));
		assertEquals("3", grid.getJSONArray(2).getString(1));
		assertEquals("40", grid.getJSONArray(1).getString(2));
		assertEquals("60", grid.getJSONArray(2).getString(2));
	}
}
