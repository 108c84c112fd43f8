/*
 * Stand-in REST server, projects: projects and their collaborators, categories, activities and to-dos,
 * and the comments and share lists that to-dos, files and photos hold.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Projects {

	static class Project {
		String id, name, startDate, endDate, status = "active", companyId, categoryId, generalId;
		long changed;
		/** user id to project power user */
		final Map<String, Boolean> members = new LinkedHashMap<>();
	}

	static class Activity {
		String id, projectId, name;
	}

	static class Todo {
		String id, projectId, activityId, parentId = StubServer.GUID0, name, description = "", startDate, endDate, editDate;
		String statusId = StubServer.GUID0;
		int version = 1, progress;
		List<String> assignees = new ArrayList<>(), photos = new ArrayList<>(), files = new ArrayList<>();
	}

	static class Comment {
		String userId, text;
		long time;
	}

	static final Map<String, Project> projects = new LinkedHashMap<>();
	static final Map<String, Activity> activities = new LinkedHashMap<>();
	static final Map<String, Todo> todos = new LinkedHashMap<>();
	/** object id (to-do, file, photo) to its comments */
	static final Map<String, List<Comment>> comments = new HashMap<>();
	/** object id (to-do, folder, file, photo) to the ids of the users it is shared with */
	static final Map<String, Set<String>> shares = new HashMap<>();

	static Project create(Accounts.User u, Accounts.Company co, String name, String begin, String finish, String culture) {
		Project p = new Project();
		p.id = StubServer.newId();
		p.name = name;
		p.startDate = begin;
		p.endDate = finish;
		p.companyId = co.id;
		p.categoryId = co.categoryId;
		p.changed = System.currentTimeMillis();
		p.members.put(u.id, true);
		projects.put(p.id, p);
		p.generalId = newActivity(p, culture.toLowerCase().startsWith("pt") ? "Geral" : "General").id;
		Progress.log(p, u, "project", "project", p.id, "{u} created the project {p}",
				Progress.link("project", "{p}", p.name, p.id));
		return p;
	}

	static Activity newActivity(Project p, String name) {
		Activity a = new Activity();
		a.id = StubServer.newId();
		a.projectId = p.id;
		a.name = name;
		activities.put(a.id, a);
		return a;
	}

	/** The project, if the user is one of its collaborators. */
	static Project member(String projectId, Accounts.User u) {
		Project p = projects.get(projectId);
		if (p == null)
			throw new StubServer.Fail(404, "no project " + projectId);
		if (!p.members.containsKey(u.id))
			throw new StubServer.Fail(403, "not a collaborator of this project");
		return p;
	}

	static void powerUser(Project p, Accounts.User u) {
		if (!p.members.get(u.id))
			throw new StubServer.Fail(403, "only a project power user may do this");
	}

	static Object handle(StubServer.Call c) {
		String[] m;
		Accounts.User u = Accounts.session(c);
		if ((m = c.match("GET", "to-dos/user/*/*")) != null) {
			JsonArray a = new JsonArray();
			for (Todo t : todos.values())
				if (t.progress < 100 && t.assignees.contains(m[0]) && projects.get(t.projectId).members.containsKey(u.id))
					a.add(todoJson(t));
			return a;
		}
		if (c.match("GET", "projects/users/*") != null) {
			Set<String> ids = new LinkedHashSet<>();
			for (Project p : projects.values())
				if (p.members.containsKey(u.id))
					ids.addAll(p.members.keySet());
			JsonArray a = new JsonArray();
			for (String id : ids)
				a.add(collaborator(id));
			return a;
		}
		if ((m = c.match("POST", "projects/*/*")) != null)
			return addProject(c, u, m[0]);
		if (c.segs.length < 3)
			return StubServer.NO_ROUTE;
		Project p = member(c.segs[1], u);
		if (c.match("GET", "projects/*/*") != null)
			return projectJson(p, u);
		if (c.match("PUT", "projects/*/*") != null) {
			powerUser(p, u);
			if (!c.str("projectName").trim().isEmpty())
				p.name = c.str("projectName").trim();
			if (StubServer.parseDay(c.str("beginDate")) >= 0)
				p.startDate = c.str("beginDate");
			if (StubServer.parseDay(c.str("finishDate")) >= 0)
				p.endDate = c.str("finishDate");
			// status and category are set by the server's other clients, not by this app
			if (c.has("status"))
				p.status = c.str("status");
			if (c.has("category"))
				p.categoryId = Accounts.category(c.str("category"));
			p.changed = System.currentTimeMillis();
			Progress.log(p, u, "project", "project", p.id, "{u} changed the settings of the project {p}",
					Progress.link("project", "{p}", p.name, p.id));
			return null;
		}
		if (c.match("DELETE", "projects/*/*") != null) {
			powerUser(p, u);
			projects.remove(p.id);
			todos.values().removeIf(t -> t.projectId.equals(p.id));
			activities.values().removeIf(a -> a.projectId.equals(p.id));
			Content.dropProject(p.id);
			Maintenance.dropProject(p.id);
			return null;
		}
		if (c.match("GET", "projects/*/users/*") != null) {
			JsonArray a = new JsonArray();
			for (String id : p.members.keySet())
				a.add(collaboratorProject(p, id));
			return a;
		}
		if (c.match("POST", "projects/*/users/*/*") != null)
			return invite(c, u, p);
		if (c.match("GET", "projects/*/activities/*") != null) {
			JsonArray a = new JsonArray();
			for (Activity act : activities.values())
				if (act.projectId.equals(p.id))
					a.add(activityJson(act));
			return a;
		}
		if (c.match("POST", "projects/*/activities/*") != null) {
			String name = c.str("name").trim();
			if (name.isEmpty())
				throw new StubServer.Fail(400, "name is missing");
			for (Activity act : activities.values())
				if (act.projectId.equals(p.id) && act.name.equalsIgnoreCase(name))
					throw new StubServer.Fail(409, "an activity with this name exists");
			Activity act = newActivity(p, name);
			touch(p);
			return activityJson(act);
		}
		if (c.match("GET", "projects/*/activities/general/*") != null)
			return activityJson(activities.get(p.generalId));
		if (c.match("GET", "projects/*/activities/to-dos/open/users/*") != null) {
			Set<String> ids = new LinkedHashSet<>();
			for (Todo t : todos.values())
				if (t.projectId.equals(p.id) && t.progress < 100)
					ids.addAll(t.assignees);
			JsonArray a = new JsonArray();
			for (String id : ids)
				a.add(collaborator(id));
			return a;
		}
		if (c.match("GET", "projects/*/activities/to-dos/open/*") != null)
			return todoList(p, false);
		if (c.match("GET", "projects/*/activities/to-dos/completed/*") != null)
			return todoList(p, true);
		if ((m = c.match(null, "projects/*/activities/to-dos/*/discussions/*")) != null)
			return comments(c, u, todo(p, m[1]).id, "tasks", "task", p);
		if ((m = c.match("GET", "projects/*/activities/to-dos/*/share/users/*")) != null)
			return sharedWith(p, todo(p, m[1]).id);
		if ((m = c.match("POST", "projects/*/activities/to-dos/*/share/*")) != null)
			return share(c, p, todo(p, m[1]).id);
		if ((m = c.match("GET", "projects/*/activities/to-dos/*/*")) != null)
			return todoJson(todo(p, m[1]));
		if ((m = c.match("PUT", "projects/*/activities/to-dos/*/*")) != null)
			return updateTodo(c, u, p, todo(p, m[1]));
		if ((m = c.match("DELETE", "projects/*/activities/to-dos/*/*")) != null) {
			Todo t = todo(p, m[1]);
			deleteTodo(t);
			touch(p);
			Progress.log(p, u, "tasks", "task", "", "{u} deleted the task <strong>" + t.name + "</strong>");
			return null;
		}
		if ((m = c.match("PUT", "projects/*/activities/*/*")) != null) {
			String name = c.str("name").trim();
			if (name.isEmpty())
				throw new StubServer.Fail(400, "name is missing");
			activity(p, m[1]).name = name;
			touch(p);
			return null;
		}
		if ((m = c.match("DELETE", "projects/*/activities/*/*")) != null) {
			Activity act = activity(p, m[1]);
			if (act.id.equals(p.generalId))
				throw new StubServer.Fail(403, "the general activity stays");
			for (Todo t : new ArrayList<>(todos.values()))
				if (t.activityId.equals(act.id) && t.parentId.equals(StubServer.GUID0))
					deleteTodo(t);
			activities.remove(act.id);
			touch(p);
			return null;
		}
		if ((m = c.match("POST", "projects/*/activities/*/to-dos/*")) != null)
			return addTodo(c, u, p, activity(p, m[1]), null);
		if ((m = c.match("POST", "projects/*/activities/*/to-dos/*/*")) != null)
			return addTodo(c, u, p, activity(p, m[1]), todo(p, m[2]));
		return StubServer.NO_ROUTE;
	}

	static Object addProject(StubServer.Call c, Accounts.User u, String culture) {
		Accounts.Company co = Accounts.company(u);
		if (Accounts.blocked(co))
			throw new StubServer.Fail(403, "the company is blocked");
		if (Accounts.projectsInUse(co) >= co.projectsAvailable)
			throw new StubServer.Fail(403, "the plan allows no more projects");
		String name = c.str("projectName").trim();
		if (name.isEmpty())
			throw new StubServer.Fail(400, "projectName is missing");
		String today = StubServer.day(System.currentTimeMillis());
		create(u, co, name, StubServer.parseDay(c.str("beginDate")) >= 0 ? c.str("beginDate") : today,
				StubServer.parseDay(c.str("finishDate")) >= 0 ? c.str("finishDate") : today, culture);
		return null;
	}

	static Object invite(StubServer.Call c, Accounts.User u, Project p) {
		if (!p.members.get(u.id) && !u.id.equals(Accounts.company(u).ownerId))
			throw new StubServer.Fail(403, "only a power user invites");
		String mail = c.str("mail").trim();
		if (mail.isEmpty())
			throw new StubServer.Fail(400, "mail is missing");
		Accounts.User v = Accounts.byEmail(mail);
		if (v == null) {
			v = Accounts.newUser(mail, c.str("name").trim().isEmpty() ? mail.split("@")[0] : c.str("name").trim());
			v.invited = true;
			String companyId = c.str("companyID");
			if (!companyId.isEmpty()) {
				if (!Accounts.companies.containsKey(companyId))
					throw new StubServer.Fail(404, "no company " + companyId);
				v.companyId = companyId;
			} else {
				if (c.str("companyName").trim().isEmpty())
					throw new StubServer.Fail(400, "companyName is missing");
				Accounts.newCompany(c.str("companyName").trim(), v);
			}
		}
		if (p.members.containsKey(v.id))
			throw new StubServer.Fail(409, "already a collaborator");
		p.members.put(v.id, false);
		touch(p);
		Progress.log(p, u, "project", "user", v.id, "{u} invited {v} to the project",
				Progress.link("user", "{v}", v.name, v.id));
		return null;
	}

	static void touch(Project p) {
		p.changed = System.currentTimeMillis();
	}

	static Todo todo(Project p, String id) {
		Todo t = todos.get(id);
		if (t == null || !t.projectId.equals(p.id))
			throw new StubServer.Fail(404, "no to-do " + id);
		return t;
	}

	static Activity activity(Project p, String id) {
		Activity a = activities.get(id);
		if (a == null || !a.projectId.equals(p.id))
			throw new StubServer.Fail(404, "no activity " + id);
		return a;
	}

	static JsonArray todoList(Project p, boolean completed) {
		JsonArray a = new JsonArray();
		for (Todo t : todos.values())
			if (t.projectId.equals(p.id) && t.parentId.equals(StubServer.GUID0) && (t.progress >= 100) == completed)
				a.add(todoJson(t));
		return a;
	}

	static Object addTodo(StubServer.Call c, Accounts.User u, Project p, Activity act, Todo parent) {
		if (c.str("name").trim().isEmpty())
			throw new StubServer.Fail(400, "name is missing");
		Todo t = new Todo();
		t.id = StubServer.newId();
		t.projectId = p.id;
		t.activityId = act.id;
		if (parent != null)
			t.parentId = parent.id;
		apply(t, c.json(), p);
		t.activityId = act.id;
		t.parentId = parent != null ? parent.id : StubServer.GUID0;
		todos.put(t.id, t);
		touch(p);
		Progress.log(p, u, "tasks", "task", t.id, "{u} added the task {t}", Progress.link("task", "{t}", t.name, t.id));
		return todoJson(t);
	}

	static Object updateTodo(StubServer.Call c, Accounts.User u, Project p, Todo t) {
		boolean wasDone = t.progress >= 100;
		apply(t, c.json(), p);
		t.version++;
		touch(p);
		String verb = t.progress >= 100 && !wasDone ? "completed" : t.progress < 100 && wasDone ? "reopened" : "updated";
		Progress.log(p, u, "tasks", "task", t.id, "{u} " + verb + " the task {t}", Progress.link("task", "{t}", t.name, t.id));
		return todoJson(t);
	}

	/** Takes a to-do's fields from a body in the app's ToDo JSON. */
	static void apply(Todo t, JsonObject b, Project p) {
		String today = StubServer.day(System.currentTimeMillis());
		t.name = StubServer.text(b.get("name")).trim();
		t.description = StubServer.text(b.get("description"));
		t.startDate = StubServer.parseDay(StubServer.text(b.get("startDate"))) >= 0 ? StubServer.text(b.get("startDate")) : today;
		t.endDate = StubServer.parseDay(StubServer.text(b.get("endDate"))) >= 0 ? StubServer.text(b.get("endDate")) : t.startDate;
		t.editDate = today;
		if (b.has("progress") && !b.get("progress").isJsonNull())
			t.progress = Math.max(0, Math.min(100, b.get("progress").getAsInt()));
		if (b.has("statusId") && !b.get("statusId").isJsonNull())
			t.statusId = b.get("statusId").getAsString();
		t.assignees = ids(b.get("assignees"), id -> p.members.containsKey(id));
		t.photos = ids(b.get("photos"), id -> Content.photos.containsKey(id));
		t.files = ids(b.get("files"), id -> Content.docs.containsKey(id));
		if (b.has("activity") && b.get("activity").isJsonObject()) {
			Activity a = activities.get(StubServer.text(b.getAsJsonObject("activity").get("activityId")));
			if (a != null && a.projectId.equals(p.id))
				t.activityId = a.id;
		}
		if (b.has("parentId")) {
			String parent = StubServer.text(b.get("parentId"));
			Todo pt = todos.get(parent);
			if (parent.equals(StubServer.GUID0) || (pt != null && pt.projectId.equals(p.id) && !isWithin(pt, t)))
				t.parentId = parent;
		}
		for (Todo sub : todos.values())
			if (sub.parentId.equals(t.id))
				sub.activityId = t.activityId;
	}

	/** Whether a is t or lies below it. */
	static boolean isWithin(Todo a, Todo t) {
		for (Todo x = a; x != null; x = todos.get(x.parentId))
			if (x.id.equals(t.id))
				return true;
		return false;
	}

	static List<String> ids(JsonElement list, java.util.function.Predicate<String> known) {
		List<String> ids = new ArrayList<>();
		if (list != null && list.isJsonArray())
			for (JsonElement e : list.getAsJsonArray()) {
				String id = e.isJsonObject() ? StubServer.text(e.getAsJsonObject().get("id")) : StubServer.text(e);
				if (known.test(id) && !ids.contains(id))
					ids.add(id);
			}
		return ids;
	}

	static void deleteTodo(Todo t) {
		for (Todo sub : new ArrayList<>(todos.values()))
			if (sub.parentId.equals(t.id))
				deleteTodo(sub);
		todos.remove(t.id);
		comments.remove(t.id);
		shares.remove(t.id);
	}

	static JsonObject todoJson(Todo t) {
		Project p = projects.get(t.projectId);
		JsonArray assignees = new JsonArray();
		for (String id : t.assignees)
			assignees.add(collaborator(id));
		JsonArray photos = new JsonArray();
		for (String id : t.photos)
			if (Content.photos.containsKey(id))
				photos.add(Content.photoJson(Content.photos.get(id)));
		JsonArray files = new JsonArray();
		for (String id : t.files)
			if (Content.docs.containsKey(id))
				files.add(Content.docJson(Content.docs.get(id)));
		JsonArray subs = new JsonArray();
		for (Todo sub : todos.values())
			if (sub.parentId.equals(t.id))
				subs.add(todoJson(sub));
		Activity act = activities.get(t.activityId);
		return StubServer.obj(
				"id", t.id,
				"name", t.name,
				"description", t.description,
				"version", t.version,
				"startDate", t.startDate,
				"endDate", t.endDate,
				"editDate", t.editDate,
				"projId", p.id,
				"projName", p.name,
				"assignees", assignees,
				"progress", t.progress,
				"numComments", comments.getOrDefault(t.id, List.of()).size(),
				"photos", photos,
				"files", files,
				"activity", StubServer.obj("activityId", act.id, "description", act.name),
				"statusId", t.statusId,
				"parentId", t.parentId,
				"subToDos", subs,
				"oTId", null);
	}

	static JsonObject activityJson(Activity a) {
		int n = 0;
		for (Todo t : todos.values())
			if (t.activityId.equals(a.id) && t.parentId.equals(StubServer.GUID0) && t.progress < 100)
				n++;
		return StubServer.obj("activityId", a.id, "description", a.name, "numTodos", n);
	}

	static JsonObject projectJson(Project p, Accounts.User viewer) {
		int sum = 0, n = 0;
		for (Todo t : todos.values())
			if (t.projectId.equals(p.id) && t.parentId.equals(StubServer.GUID0)) {
				sum += t.progress;
				n++;
			}
		return StubServer.obj(
				"id", p.id,
				"name", p.name,
				"endDate", p.endDate,
				"status", p.status,
				"progress", String.valueOf(n == 0 ? 0 : sum / n),
				"startDate", p.startDate,
				"updateDate", since(p.changed),
				"blocked", Accounts.blocked(Accounts.companies.get(p.companyId)),
				"projectPowerUser", p.members.getOrDefault(viewer.id, false),
				"categoryId", p.categoryId,
				"numUpdatesTodos", Progress.recent(p.id, "tasks", viewer.id),
				"numUpdatesFiles", Progress.recent(p.id, "documents", viewer.id),
				"numUpdatesPhotos", Progress.recent(p.id, "photos", viewer.id));
	}

	/** Time since a moment, as the app reads it: digits and one of s, m, h, d. */
	static String since(long time) {
		long s = Math.max(0, (System.currentTimeMillis() - time) / 1000);
		if (s < 60)
			return s + "s";
		if (s < 3600)
			return s / 60 + "m";
		if (s < 86400)
			return s / 3600 + "h";
		return s / 86400 + "d";
	}

	/** users/projects: the user's projects and their categories, each once. */
	static JsonObject listFor(Accounts.User u) {
		JsonArray list = new JsonArray();
		JsonArray cats = new JsonArray();
		java.util.Set<String> listed = new java.util.HashSet<>();
		for (Project p : projects.values())
			if (p.members.containsKey(u.id)) {
				list.add(projectJson(p, u));
				if (listed.add(p.categoryId))
					cats.add(StubServer.obj("id", p.categoryId, "name", Accounts.categories.get(p.categoryId), "constId", p.id));
			}
		return StubServer.obj("categories", cats, "projects", list);
	}

	static JsonObject collaborator(String userId) {
		return StubServer.obj("id", userId, "name", Accounts.users.get(userId).name);
	}

	static JsonObject collaboratorProject(Project p, String userId) {
		return StubServer.obj("id", userId, "name", Accounts.users.get(userId).name, "GPU", p.members.getOrDefault(userId, false));
	}

	// ---- comments and share lists of to-dos, files and photos ----

	/** GET lists an object's comments, POST {"name": text} adds one. */
	static Object comments(StubServer.Call c, Accounts.User u, String objectId, String module, String kind, Project p) {
		List<Comment> list = comments.computeIfAbsent(objectId, k -> new ArrayList<>());
		if (c.method.equals("POST")) {
			String text = c.str("name");
			if (text.trim().isEmpty())
				throw new StubServer.Fail(400, "name is missing");
			Comment cm = new Comment();
			cm.userId = u.id;
			cm.text = text;
			cm.time = System.currentTimeMillis();
			list.add(cm);
			touch(p);
			Progress.comment(p, u, module, kind, objectId);
			return null;
		}
		if (!c.method.equals("GET"))
			throw new StubServer.Fail(405, "GET or POST");
		JsonArray a = new JsonArray();
		for (Comment cm : list)
			a.add(StubServer.obj("userId", cm.userId, "userName", Accounts.users.get(cm.userId).name, "comment", cm.text,
					"date", StubServer.format("dd/MM/yyyy HH:mm", cm.time)));
		return a;
	}

	static JsonArray sharedWith(Project p, String objectId) {
		JsonArray a = new JsonArray();
		for (String id : shares.getOrDefault(objectId, Set.of()))
			if (p.members.containsKey(id))
				a.add(collaboratorProject(p, id));
		return a;
	}

	/** {"usersShare": [ids], "usersUnshare": [ids]} */
	static Object share(StubServer.Call c, Project p, String objectId) {
		Set<String> set = shares.computeIfAbsent(objectId, k -> new LinkedHashSet<>());
		set.addAll(ids(c.json().get("usersShare"), id -> p.members.containsKey(id)));
		set.removeAll(ids(c.json().get("usersUnshare"), id -> true));
		return null;
	}
}
