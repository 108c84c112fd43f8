/*
 * Stand-in REST server, progress: every change in a project is logged here, and the progress feed
 * (progress/{token}) and the notifications (progress/notifications/{token}) are read from that log.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class Progress {

	/** Values of the moduleId filter. */
	static final String TASKS = "tasks", DOCUMENTS = "documents", PHOTOS = "photos";

	static class Event {
		long time;
		String projectId, userId;
		/** tasks, documents, photos, discussions or project */
		String module;
		/** what the notification opens: task, file, photo, discussion, folder, project, user */
		String aux;
		String objectId;
		boolean comment;
		/** the line, "{u}" standing for the user who acted */
		String text;
		List<JsonObject> links = new ArrayList<>();
	}

	static final List<Event> events = new ArrayList<>();

	static Event log(Projects.Project p, Accounts.User u, String module, String aux, String objectId, String text, JsonObject... links) {
		Event e = new Event();
		e.time = System.currentTimeMillis();
		e.projectId = p.id;
		e.userId = u.id;
		e.module = module;
		e.aux = aux;
		e.objectId = objectId;
		e.text = text;
		e.links.addAll(List.of(links));
		events.add(e);
		return e;
	}

	/** A comment on a to-do, file, photo or discussion. */
	static void comment(Projects.Project p, Accounts.User u, String module, String aux, String objectId) {
		String name;
		String what;
		if (aux.equals("task")) {
			name = Projects.todos.get(objectId).name;
			what = "the task";
		} else if (aux.equals("file")) {
			name = Content.docs.get(objectId).name;
			what = "the file";
		} else if (aux.equals("photo")) {
			name = Content.photos.get(objectId).name;
			what = "the photo";
		} else {
			name = Content.discussions.get(objectId).title;
			what = "the discussion";
		}
		log(p, u, module, aux, objectId, "{u} commented on " + what + " {o}", link(aux, "{o}", name, objectId)).comment = true;
	}

	static JsonObject link(String type, String key, String value, String objectId) {
		return StubServer.obj("type", type, "key", key, "value", value, "objectId", objectId, "aux", "nothumbnail");
	}

	/** Changes by others in a project's module during the last day. */
	static int recent(String projectId, String module, String exceptUserId) {
		long since = System.currentTimeMillis() - 86400000L;
		int n = 0;
		for (Event e : events)
			if (e.time > since && e.projectId.equals(projectId) && e.module.equals(module) && !e.userId.equals(exceptUserId))
				n++;
		return n;
	}

	static boolean visible(Event e, Accounts.User u) {
		Projects.Project p = Projects.projects.get(e.projectId);
		return p != null && p.members.containsKey(u.id);
	}

	static Object handle(StubServer.Call c) {
		Accounts.User u = Accounts.session(c);
		if (c.match("POST", "progress/notifications/*") != null)
			return notifications(c, u);
		if (c.match("POST", "progress/*") != null)
			return feed(c, u);
		throw new StubServer.Fail(404, "no such path");
	}

	/** One page of the feed, newest first: date lines, project lines, text lines, then a "last" line (always). */
	static JsonArray feed(StubServer.Call c, Accounts.User u) {
		int previous = c.has("previous") ? c.json().get("previous").getAsInt() : 0;
		int size = c.has("numProgressLines") ? c.json().get("numProgressLines").getAsInt() : 20;
		Locale locale = c.str("culture").toLowerCase().startsWith("pt") ? new Locale("pt", "PT") : Locale.ENGLISH;
		List<Event> list = new ArrayList<>();
		for (int i = events.size() - 1; i >= 0; i--) {
			Event e = events.get(i);
			if (visible(e, u)
					&& (c.str("constIdFilter").isEmpty() || e.projectId.equals(c.str("constIdFilter")))
					&& (c.str("userIdFilter").isEmpty() || e.userId.equals(c.str("userIdFilter")))
					&& (c.str("moduleId").isEmpty() || e.module.equals(c.str("moduleId"))))
				list.add(e);
		}
		JsonArray lines = new JsonArray();
		String date = c.str("lastDate");
		String project = c.str("lastConstId");
		for (Event e : list.subList(Math.min(previous, list.size()), Math.min(previous + size, list.size()))) {
			String d = StubServer.day(e.time);
			if (!d.equals(date)) {
				lines.add(line("", "dateline", "", "",
						StubServer.obj("type", "date", "key", "", "value", d.substring(0, 2), "objectId", "", "aux", ""),
						StubServer.obj("type", "day", "key", "", "value", new SimpleDateFormat("EEEE", locale).format(new Date(e.time)), "objectId", "", "aux", ""),
						StubServer.obj("type", "month", "key", "", "value", month(e.time, locale), "objectId", "", "aux", "")));
				date = d;
				project = "";
			}
			if (!e.projectId.equals(project)) {
				String name = Projects.projects.get(e.projectId).name;
				lines.add(line(name, "projectline", "", "", link("project", "{p}", name, e.projectId)));
				project = e.projectId;
			}
			JsonObject l = line(e.text, "text", StubServer.format("HH:mm", e.time), e.userId, userLink(e));
			for (JsonObject k : e.links)
				l.getAsJsonArray("textLinks").add(k);
			lines.add(l);
		}
		// the "last" line comes even after the last page: the app shows the end, or that there is nothing
		lines.add(line("", "last", "", "",
				StubServer.obj("type", "lastDate", "key", "", "value", date, "objectId", "", "aux", ""),
				StubServer.obj("type", "lastConstId", "key", "", "value", project, "objectId", "", "aux", "")));
		return lines;
	}

	/**
	 * What others did since prevtimestamp, as "title" lines (project name, then the change as a
	 * "subtitle" link; time holds the project id), and a "timestamp" line to send next time. The
	 * first call (prevtimestamp 0) only sets the timestamp.
	 */
	static JsonArray notifications(StubServer.Call c, Accounts.User u) {
		long prev = c.has("prevtimestamp") ? c.json().get("prevtimestamp").getAsLong() : 0;
		long last = prev == 0 ? System.currentTimeMillis() : prev;
		JsonArray lines = new JsonArray();
		for (Event e : events) {
			if (prev == 0 || e.time <= prev || e.userId.equals(u.id) || !visible(e, u) || !wanted(c, e))
				continue;
			String text = e.text.replace("{u}", Accounts.users.get(e.userId).name);
			for (JsonObject k : e.links)
				text = text.replace(k.get("key").getAsString(), k.get("value").getAsString());
			text = text.replace("<strong>", "").replace("</strong>", "");
			lines.add(line(Projects.projects.get(e.projectId).name, "title", e.projectId, e.userId,
					StubServer.obj("type", "subtitle", "key", "", "value", text, "objectId", e.objectId, "aux", e.aux)));
			last = Math.max(last, e.time);
		}
		lines.add(line("", "timestamp", "", "",
				StubServer.obj("type", "timestamp", "key", "", "value", String.valueOf(last), "objectId", "", "aux", "")));
		return lines;
	}

	static boolean wanted(StubServer.Call c, Event e) {
		if (e.comment || e.module.equals("discussions"))
			return flag(c, "filterComments");
		if (e.module.equals(TASKS))
			return flag(c, "filterTasks");
		if (e.module.equals(DOCUMENTS))
			return flag(c, "filterFiles");
		if (e.module.equals(PHOTOS))
			return flag(c, "filterPhotos");
		return true;
	}

	static boolean flag(StubServer.Call c, String key) {
		return !c.has(key) || c.json().get(key).getAsBoolean();
	}

	static JsonObject userLink(Event e) {
		Accounts.User who = Accounts.users.get(e.userId);
		return StubServer.obj("type", "user", "key", "{u}", "value", who.name, "objectId", who.id, "aux", "nothumbnail");
	}

	static JsonObject line(String text, String type, String time, String userId, JsonObject... links) {
		JsonArray a = new JsonArray();
		for (JsonObject k : links)
			a.add(k);
		return StubServer.obj("text", text, "type", type, "textLinks", a, "time", time, "userId", userId);
	}

	/** The month as three capitals, e.g. DEC, or DEZ in Portuguese. */
	static String month(long time, Locale locale) {
		return new SimpleDateFormat("MMM", locale).format(new Date(time)).replace(".", "").toUpperCase(locale).substring(0, 3);
	}
}
