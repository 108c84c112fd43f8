/*
 * Stand-in REST server, project content: discussions and their comments, folders, files, photos,
 * the upload handlers (/upload/...) and the short links (/s/...).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Content {

	static class Discussion {
		String id, projectId, userId, title;
		long created, edited;
	}

	static class Comment {
		String id, discussionId, userId, text;
		long created;
		/** ids of the project's files attached to the comment */
		List<String> files = new ArrayList<>();
	}

	static class Folder {
		String id, projectId, parentId, name, description, creatorId;
	}

	static class Doc {
		String id, projectId, folderId, name, description = "", code, userId;
		final List<byte[]> versions = new ArrayList<>();
		long uploaded;
		boolean updated;
	}

	static class Photo {
		String id, projectId, name, description, code, userId, taken;
		byte[] data;
		long uploaded;
		boolean updated;
	}

	static final Map<String, Discussion> discussions = new LinkedHashMap<>();
	static final Map<String, Comment> discussionComments = new LinkedHashMap<>();
	static final Map<String, Folder> folders = new LinkedHashMap<>();
	static final Map<String, Doc> docs = new LinkedHashMap<>();
	static final Map<String, Photo> photos = new LinkedHashMap<>();
	/** short link code to its Doc or Photo */
	static final Map<String, Object> links = new HashMap<>();
	static final Map<String, byte[]> avatars = new HashMap<>();
	/** project id to the time of its last backup */
	static final Map<String, Long> backups = new HashMap<>();

	static Object handle(StubServer.Call c) {
		String[] m;
		Accounts.User u = Accounts.session(c);
		Projects.Project p = Projects.member(c.segs[1], u);
		// discussions
		if (c.match("GET", "projects/*/discussions/*") != null) {
			List<Discussion> list = new ArrayList<>();
			for (Discussion d : discussions.values())
				if (d.projectId.equals(p.id))
					list.add(d);
			list.sort(Comparator.comparingLong((Discussion d) -> d.edited).reversed());
			if (c.query.containsKey("ammount"))
				list = list.subList(0, Math.min(list.size(), Integer.parseInt(c.query.get("ammount"))));
			JsonArray a = new JsonArray();
			for (Discussion d : list)
				a.add(discussionJson(d));
			return a;
		}
		if (c.match("POST", "projects/*/discussions/*") != null) {
			String title = c.str("name").trim();
			if (title.isEmpty())
				throw new StubServer.Fail(400, "name is missing");
			Discussion d = new Discussion();
			d.id = StubServer.newId();
			d.projectId = p.id;
			d.userId = u.id;
			d.title = title;
			d.created = d.edited = System.currentTimeMillis();
			discussions.put(d.id, d);
			Projects.touch(p);
			Progress.log(p, u, "discussions", "discussion", d.id, "{u} started the discussion {d}",
					Progress.link("discussion", "{d}", d.title, d.id));
			return discussionJson(d);
		}
		if ((m = c.match("PUT", "projects/*/discussions/*/*")) != null) {
			Discussion d = discussion(p, m[1]);
			own(d.userId, u);
			String title = c.str("name").trim();
			if (title.isEmpty())
				throw new StubServer.Fail(400, "name is missing");
			d.title = title;
			d.edited = System.currentTimeMillis();
			return null;
		}
		if ((m = c.match("DELETE", "projects/*/discussions/*/*")) != null) {
			Discussion d = discussion(p, m[1]);
			own(d.userId, u);
			discussions.remove(d.id);
			discussionComments.values().removeIf(cm -> cm.discussionId.equals(d.id));
			return null;
		}
		if ((m = c.match("GET", "projects/*/discussions/*/comments/*")) != null) {
			Discussion d = discussion(p, m[1]);
			JsonArray a = new JsonArray();
			for (Comment cm : discussionComments.values())
				if (cm.discussionId.equals(d.id))
					a.add(commentJson(cm));
			return a;
		}
		if ((m = c.match("POST", "projects/*/discussions/*/comments/*")) != null) {
			Discussion d = discussion(p, m[1]);
			String text = c.str("name");
			if (text.trim().isEmpty())
				throw new StubServer.Fail(400, "name is missing");
			Comment cm = new Comment();
			cm.id = StubServer.newId();
			cm.discussionId = d.id;
			cm.userId = u.id;
			cm.text = text;
			// files are attached by the server's other clients, not by this app
			cm.files = Projects.ids(c.json().get("files"), id -> docs.containsKey(id) && docs.get(id).projectId.equals(p.id));
			cm.created = d.edited = System.currentTimeMillis();
			discussionComments.put(cm.id, cm);
			Projects.touch(p);
			Progress.comment(p, u, "discussions", "discussion", d.id);
			return commentJson(cm);
		}
		if ((m = c.match("PUT", "projects/*/discussions/*/comments/*/*")) != null) {
			Comment cm = comment(discussion(p, m[1]), m[2]);
			own(cm.userId, u);
			if (c.str("name").trim().isEmpty())
				throw new StubServer.Fail(400, "name is missing");
			cm.text = c.str("name");
			return null;
		}
		if ((m = c.match("DELETE", "projects/*/discussions/*/comments/*/*")) != null) {
			Comment cm = comment(discussion(p, m[1]), m[2]);
			own(cm.userId, u);
			discussionComments.remove(cm.id);
			return null;
		}
		// folders
		if (c.match("POST", "projects/*/folders/*") != null) {
			String parent = c.str("parentFolderId").isEmpty() ? StubServer.GUID0 : c.str("parentFolderId");
			folder(p, parent);
			Folder f = newFolder(p, parent, c.str("name").trim(), u);
			f.description = c.str("desc");
			Progress.log(p, u, "documents", "folder", f.id, "{u} created the folder {o}", Progress.link("folder", "{o}", f.name, f.id));
			return folderJson(f);
		}
		if ((m = c.match("GET", "projects/*/folders/*/files/*")) != null) {
			String folder = folder(p, m[1]);
			JsonArray a = new JsonArray();
			for (Doc d : sorted(docs.values(), d -> d.name))
				if (d.projectId.equals(p.id) && d.folderId.equals(folder))
					a.add(docJson(d));
			return a;
		}
		if ((m = c.match("GET", "projects/*/folders/*/share/users/*")) != null)
			return Projects.sharedWith(p, folder(p, m[1]));
		if ((m = c.match("POST", "projects/*/folders/*/share/*")) != null)
			return Projects.share(c, p, folder(p, m[1]));
		if ((m = c.match("POST", "projects/*/folders/*/move/*/*")) != null) {
			Folder f = folders.get(folder(p, m[1]));
			String target = folder(p, m[2]);
			for (String x = target; !x.equals(StubServer.GUID0); x = folders.get(x).parentId)
				if (x.equals(f.id))
					throw new StubServer.Fail(409, "a folder cannot go into itself");
			clash(p, target, f.name);
			f.parentId = target;
			return null;
		}
		if ((m = c.match("POST", "projects/*/folders/*/*/copy/*/*")) != null) {
			String target = folder(p, m[1]);
			Folder src = folders.get(folder(p, m[3]));
			if (src == null)
				throw new StubServer.Fail(404, "the root cannot be copied");
			for (String x = target; !x.equals(StubServer.GUID0); x = folders.get(x).parentId)
				if (x.equals(src.id))
					throw new StubServer.Fail(409, "a folder cannot go into itself");
			copyFolder(p, src, target, m[2], u);
			return null;
		}
		if ((m = c.match("GET", "projects/*/folders/*/*")) != null) {
			String folder = folder(p, m[1]);
			JsonArray a = new JsonArray();
			for (Folder f : sorted(folders.values(), f -> f.name))
				if (f.projectId.equals(p.id) && f.parentId.equals(folder))
					a.add(folderJson(f));
			return a;
		}
		if ((m = c.match("DELETE", "projects/*/folders/*/*")) != null) {
			Folder f = folders.get(folder(p, m[1]));
			if (f == null)
				throw new StubServer.Fail(403, "the root folder stays");
			deleteFolder(f);
			Progress.log(p, u, "documents", "folder", "", "{u} deleted the folder <strong>" + f.name + "</strong>");
			return null;
		}
		// files
		if (c.match("POST", "projects/*/files/search/*") != null) {
			String text = c.str("name").replace("''", "'").toLowerCase();
			JsonArray a = new JsonArray();
			for (Doc d : sorted(docs.values(), d -> d.name))
				if (d.projectId.equals(p.id) && d.name.toLowerCase().contains(text))
					a.add(docJson(d));
			return a;
		}
		if (c.match("POST", "projects/*/files/shorten/*") != null) {
			JsonArray a = new JsonArray();
			for (JsonElement e : c.jsonAny().getAsJsonArray())
				a.add(StubServer.obj("url", doc(p, StubServer.text(e)).code));
			return a;
		}
		if ((m = c.match("GET", "projects/*/files/*/shorten/*")) != null)
			return StubServer.obj("url", doc(p, m[1]).code);
		if ((m = c.match("POST", "projects/*/files/*/move/*/*")) != null) {
			Doc d = doc(p, m[1]);
			d.folderId = folder(p, m[2]);
			Projects.touch(p);
			return null;
		}
		if ((m = c.match("POST", "projects/*/files/*/copy/*/*")) != null) {
			copyDoc(doc(p, m[1]), folder(p, m[2]), u);
			Projects.touch(p);
			return null;
		}
		if ((m = c.match(null, "projects/*/files/*/discussions/*")) != null)
			return Projects.comments(c, u, doc(p, m[1]).id, "documents", "file", p);
		if ((m = c.match("GET", "projects/*/files/*/share/users/*")) != null)
			return Projects.sharedWith(p, doc(p, m[1]).id);
		if ((m = c.match("POST", "projects/*/files/*/share/*")) != null)
			return Projects.share(c, p, doc(p, m[1]).id);
		if ((m = c.match("GET", "projects/*/files/*/*")) != null)
			return docJson(doc(p, m[1]));
		if ((m = c.match("PUT", "projects/*/files/*/*")) != null) {
			Doc d = doc(p, m[1]);
			if (c.str("name").trim().isEmpty())
				throw new StubServer.Fail(400, "name is missing");
			d.name = c.str("name").trim();
			d.updated = true;
			Projects.touch(p);
			return null;
		}
		if ((m = c.match("DELETE", "projects/*/files/*/*")) != null) {
			Doc d = doc(p, m[1]);
			removeDoc(d);
			Projects.touch(p);
			Progress.log(p, u, "documents", "file", "", "{u} deleted the file <strong>" + d.name + "</strong>");
			return null;
		}
		// photos
		if (c.match("GET", "projects/*/photos/*") != null) {
			List<Photo> list = new ArrayList<>();
			for (Photo ph : photos.values())
				if (ph.projectId.equals(p.id))
					list.add(0, ph);
			JsonArray a = new JsonArray();
			for (Photo ph : list)
				a.add(photoJson(ph));
			return a;
		}
		if ((m = c.match("GET", "projects/*/photos/*/shorten/*")) != null)
			return StubServer.obj("url", photo(p, m[1]).code);
		if ((m = c.match(null, "projects/*/photos/*/discussions/*")) != null)
			return Projects.comments(c, u, photo(p, m[1]).id, "photos", "photo", p);
		if ((m = c.match("GET", "projects/*/photos/*/share/users/*")) != null)
			return Projects.sharedWith(p, photo(p, m[1]).id);
		if ((m = c.match("POST", "projects/*/photos/*/share/*")) != null)
			return Projects.share(c, p, photo(p, m[1]).id);
		if ((m = c.match("GET", "projects/*/photos/*/*")) != null)
			return photoJson(photo(p, m[1]));
		if ((m = c.match("PUT", "projects/*/photos/*/*")) != null) {
			Photo ph = photo(p, m[1]);
			if (c.str("name").trim().isEmpty())
				throw new StubServer.Fail(400, "name is missing");
			ph.name = c.str("name").trim();
			ph.updated = true;
			Projects.touch(p);
			return null;
		}
		if ((m = c.match("DELETE", "projects/*/photos/*/*")) != null) {
			Photo ph = photo(p, m[1]);
			photos.remove(ph.id);
			links.remove(ph.code);
			Projects.comments.remove(ph.id);
			Projects.shares.remove(ph.id);
			Projects.touch(p);
			Progress.log(p, u, "photos", "photo", "", "{u} deleted the photo <strong>" + ph.name + "</strong>");
			return null;
		}
		throw new StubServer.Fail(404, "no such path");
	}

	static void own(String authorId, Accounts.User u) {
		if (!authorId.equals(u.id))
			throw new StubServer.Fail(403, "only its author may change it");
	}

	static Discussion discussion(Projects.Project p, String id) {
		Discussion d = discussions.get(id);
		if (d == null || !d.projectId.equals(p.id))
			throw new StubServer.Fail(404, "no discussion " + id);
		return d;
	}

	static Comment comment(Discussion d, String id) {
		Comment cm = discussionComments.get(id);
		if (cm == null || !cm.discussionId.equals(d.id))
			throw new StubServer.Fail(404, "no comment " + id);
		return cm;
	}

	/** A folder id of the project, the root (GUID0) included. */
	static String folder(Projects.Project p, String id) {
		Folder f = folders.get(id);
		if (!id.equals(StubServer.GUID0) && (f == null || !f.projectId.equals(p.id)))
			throw new StubServer.Fail(404, "no folder " + id);
		return id;
	}

	static Doc doc(Projects.Project p, String id) {
		Doc d = docs.get(id);
		if (d == null || !d.projectId.equals(p.id))
			throw new StubServer.Fail(404, "no file " + id);
		return d;
	}

	static Photo photo(Projects.Project p, String id) {
		Photo ph = photos.get(id);
		if (ph == null || !ph.projectId.equals(p.id))
			throw new StubServer.Fail(404, "no photo " + id);
		return ph;
	}

	static <T> List<T> sorted(Iterable<T> items, java.util.function.Function<T, String> key) {
		List<T> list = new ArrayList<>();
		items.forEach(list::add);
		list.sort(Comparator.comparing(key, String.CASE_INSENSITIVE_ORDER));
		return list;
	}

	static void clash(Projects.Project p, String parent, String name) {
		for (Folder f : folders.values())
			if (f.projectId.equals(p.id) && f.parentId.equals(parent) && f.name.equalsIgnoreCase(name))
				throw new StubServer.Fail(409, "a folder with this name exists");
	}

	static Folder newFolder(Projects.Project p, String parent, String name, Accounts.User u) {
		if (name.isEmpty())
			throw new StubServer.Fail(400, "name is missing");
		clash(p, parent, name);
		Folder f = new Folder();
		f.id = StubServer.newId();
		f.projectId = p.id;
		f.parentId = parent;
		f.name = name;
		f.description = "";
		f.creatorId = u.id;
		folders.put(f.id, f);
		Projects.touch(p);
		return f;
	}

	static void copyFolder(Projects.Project p, Folder src, String target, String name, Accounts.User u) {
		List<Folder> children = new ArrayList<>();
		for (Folder f : folders.values())
			if (f.parentId.equals(src.id))
				children.add(f);
		List<Doc> files = new ArrayList<>();
		for (Doc d : docs.values())
			if (d.folderId.equals(src.id))
				files.add(d);
		Folder copy = newFolder(p, target, name, u);
		copy.description = src.description;
		for (Doc d : files)
			copyDoc(d, copy.id, u);
		for (Folder f : children)
			copyFolder(p, f, copy.id, f.name, u);
	}

	static void deleteFolder(Folder f) {
		for (Folder sub : new ArrayList<>(folders.values()))
			if (sub.parentId.equals(f.id))
				deleteFolder(sub);
		for (Doc d : new ArrayList<>(docs.values()))
			if (d.folderId.equals(f.id))
				removeDoc(d);
		folders.remove(f.id);
		Projects.shares.remove(f.id);
	}

	static Doc copyDoc(Doc src, String folder, Accounts.User u) {
		Doc d = new Doc();
		d.id = StubServer.newId();
		d.projectId = src.projectId;
		d.folderId = folder;
		d.name = src.name;
		d.description = src.description;
		d.userId = u.id;
		d.versions.add(src.versions.get(src.versions.size() - 1));
		d.uploaded = System.currentTimeMillis();
		d.code = StubServer.newCode();
		docs.put(d.id, d);
		links.put(d.code, d);
		return d;
	}

	static void removeDoc(Doc d) {
		docs.remove(d.id);
		links.remove(d.code);
		Projects.comments.remove(d.id);
		Projects.shares.remove(d.id);
	}

	static void dropProject(String projectId) {
		discussions.values().removeIf(d -> d.projectId.equals(projectId));
		discussionComments.values().removeIf(cm -> !discussions.containsKey(cm.discussionId));
		folders.values().removeIf(f -> f.projectId.equals(projectId));
		docs.values().removeIf(d -> d.projectId.equals(projectId));
		photos.values().removeIf(ph -> ph.projectId.equals(projectId));
		links.values().removeIf(o -> !docs.containsValue(o) && !photos.containsValue(o));
	}

	/** Bytes of the files and photos in the company's projects. */
	static long bytesUsed(Accounts.Company co) {
		long n = 0;
		for (Doc d : docs.values())
			if (Projects.projects.get(d.projectId).companyId.equals(co.id))
				for (byte[] v : d.versions)
					n += v.length;
		for (Photo ph : photos.values())
			if (Projects.projects.get(ph.projectId).companyId.equals(co.id))
				n += ph.data.length;
		return n;
	}

	static String kb(byte[] data) {
		return String.valueOf((data.length + 1023) / 1024);
	}

	static JsonObject discussionJson(Discussion d) {
		int n = 0;
		Comment last = null;
		for (Comment cm : discussionComments.values())
			if (cm.discussionId.equals(d.id)) {
				n++;
				last = cm;
			}
		return StubServer.obj(
				"discussionId", d.id,
				"userId", d.userId,
				"userName", Accounts.users.get(d.userId).name,
				"title", d.title,
				"creationDate", StubServer.format("dd/MM/yyyy HH:mm", d.created),
				"lastEdited", StubServer.format("dd/MM/yyyy HH:mm", d.edited),
				"discussionTypeId", StubServer.GUID0,
				"objectId", d.projectId,
				"numComments", n,
				"lastComment", last == null ? "" : last.text);
	}

	static JsonObject commentJson(Comment cm) {
		return StubServer.obj(
				"commentId", cm.id,
				"discussionId", cm.discussionId,
				"userId", cm.userId,
				"userName", Accounts.users.get(cm.userId).name,
				"creationDate", StubServer.format("dd/MM/yyyy HH:mm", cm.created),
				"comment", cm.text,
				"commentFile", commentFiles(cm),
				"isLeftLayout", false);
	}

	static JsonArray commentFiles(Comment cm) {
		JsonArray a = new JsonArray();
		for (String id : cm.files)
			if (docs.containsKey(id))
				a.add(StubServer.obj("fileId", id, "fileName", docs.get(id).name, "shortenURL", docs.get(id).code));
		return a;
	}

	static JsonObject folderJson(Folder f) {
		StringBuilder path = new StringBuilder();
		for (Folder x = f; x != null; x = folders.get(x.parentId))
			path.insert(0, "\\" + x.name);
		return StubServer.obj(
				"id", f.id,
				"name", f.name,
				"typeId", "folder",
				"description", f.description,
				"target", "",
				"parentFolderId", f.parentId,
				"creatorId", f.creatorId,
				"path", path.toString(),
				"numShares", Projects.shares.getOrDefault(f.id, java.util.Set.of()).size());
	}

	static JsonObject docJson(Doc d) {
		int dot = d.name.lastIndexOf('.');
		return StubServer.obj(
				"id", d.id,
				"name", d.name,
				"description", d.description,
				"extension", dot < 0 ? "" : d.name.substring(dot + 1).toLowerCase(),
				"version", String.valueOf(d.versions.size()),
				"uploadDate", StubServer.format("yyyy-MM-dd HH:mm", d.uploaded),
				"size", kb(d.versions.get(d.versions.size() - 1)),
				"numComments", Projects.comments.getOrDefault(d.id, List.of()).size(),
				"constId", d.projectId,
				"updated", d.updated,
				"shortenURL", d.code);
	}

	static JsonObject photoJson(Photo ph) {
		return StubServer.obj(
				"id", ph.id,
				"name", ph.name,
				"description", ph.description,
				"dateUploaded", StubServer.format("yyyy-MM-dd HH:mm", ph.uploaded),
				"size", kb(ph.data),
				"numComments", Projects.comments.getOrDefault(ph.id, List.of()).size(),
				"updated", ph.updated,
				"constId", ph.projectId,
				"shortenUrl", ph.code);
	}

	// ---- /upload/ ----

	static Object upload(StubServer.Call c) {
		String path = String.join("/", c.segs);
		if (c.method.equals("GET") && path.equals("MobileHandlers/GetUserThumbnail.ashx")) {
			Accounts.User u = Accounts.users.get(c.query.getOrDefault("uId", ""));
			if (u == null)
				throw new StubServer.Fail(404, "no user");
			return new StubServer.Reply(200, "image/png", avatars.containsKey(u.id) ? avatars.get(u.id) : avatar(u));
		}
		if (c.method.equals("GET") && path.equals("MobileHandlers/GenerateBackupHandler.ashx")) {
			Accounts.User u = Accounts.users.get(c.query.getOrDefault("userId", ""));
			if (u == null)
				throw new StubServer.Fail(404, "no user");
			Projects.member(c.query.getOrDefault("constId", ""), u);
			backups.put(c.query.get("constId"), System.currentTimeMillis());
			return null;
		}
		if (c.method.equals("GET") && path.equals("MobileHandlers/GetPhotoForDetails.ashx")) {
			Photo ph = photos.get(c.query.getOrDefault("pId", ""));
			if (ph == null || !ph.projectId.equals(c.query.get("cId")))
				throw new StubServer.Fail(404, "no photo");
			return file(ph.name, ph.data);
		}
		if (c.method.equals("GET") && c.segs.length >= 3 && c.segs[0].equalsIgnoreCase("SavedPhotos")) {
			// SavedPhotos/{project}/{size}/{photo}.ap4 and savedphotos/{project}/{photo}.ap4: the photo as stored
			Photo ph = photos.get(c.segs[c.segs.length - 1].replaceAll("\\.ap4$", ""));
			if (ph == null || !ph.projectId.equals(c.segs[1]))
				throw new StubServer.Fail(404, "no photo");
			return file(ph.name, ph.data);
		}
		if (c.method.equals("GET") && path.equals("ap4/get/ObjectThumbnail.ashx")) {
			Doc d = docs.get(c.query.getOrDefault("objId", ""));
			if (d == null || !d.projectId.equals(c.query.get("constId")))
				throw new StubServer.Fail(404, "no file");
			return file(d.name, d.versions.get(d.versions.size() - 1));
		}
		String[] m;
		if ((m = c.match("GET", "download/*/*/*")) != null) {
			Doc d = docs.get(m[0]);
			int v;
			try {
				v = Integer.parseInt(m[1]);
			} catch (NumberFormatException e) {
				v = 0;
			}
			if (d == null || v < 1 || v > d.versions.size())
				throw new StubServer.Fail(404, "no such file version");
			return file(d.name, d.versions.get(v - 1));
		}
		if (c.method.equals("POST")) {
			Map<String, Part> parts = multipart(c);
			Accounts.User u = Accounts.users.get(field(parts, "userId"));
			if (u == null)
				throw new StubServer.Fail(404, "no user");
			Part file = parts.get("file");
			if (file == null)
				throw new StubServer.Fail(400, "part file is missing");
			if (file.type == null || !file.type.matches("[\\w.+-]+/[\\w.+-]+"))
				throw new StubServer.Fail(400, "the type of part file is not a MIME type: " + file.type);
			if (path.equals("MobileHandlers/ChangeUserThumbnail.ashx")) {
				avatars.put(u.id, file.data);
				return null;
			}
			Projects.Project p = Projects.member(field(parts, "constId"), u);
			Accounts.Company co = Accounts.companies.get(p.companyId);
			if (bytesUsed(co) + file.data.length > co.totalSpaceMb * 1048576)
				throw new StubServer.Fail(403, "the plan has no space left");
			if (path.equals("Documents/mobileUpload/UploadHandler.ashx"))
				return uploadFile(p, u, folder(p, field(parts, "folderId")), unbase64(field(parts, "fileName")), file.data);
			if (path.equals("Photos/newupload/MobilePhotosUploadHandler.ashx"))
				return uploadPhoto(p, u, parts, file.data);
		}
		throw new StubServer.Fail(404, "no such path");
	}

	static JsonArray uploadFile(Projects.Project p, Accounts.User u, String folder, String name, byte[] data) {
		if (name.isEmpty())
			throw new StubServer.Fail(400, "fileName is missing");
		Doc d = null;
		for (Doc x : docs.values())
			if (x.projectId.equals(p.id) && x.folderId.equals(folder) && x.name.equalsIgnoreCase(name))
				d = x;
		if (d == null) {
			d = new Doc();
			d.id = StubServer.newId();
			d.projectId = p.id;
			d.folderId = folder;
			d.name = name;
			d.code = StubServer.newCode();
			docs.put(d.id, d);
			links.put(d.code, d);
		} else {
			d.updated = true;
		}
		d.userId = u.id;
		d.versions.add(data);
		d.uploaded = System.currentTimeMillis();
		Projects.touch(p);
		Progress.log(p, u, "documents", "file", d.id, "{u} uploaded the file {f}", Progress.link("file", "{f}", d.name, d.id));
		JsonObject j = docJson(d);
		return StubServer.arr(List.of(d.id, d.name, j.get("version").getAsString(), j.get("uploadDate").getAsString(), j.get("size").getAsString()));
	}

	static JsonArray uploadPhoto(Projects.Project p, Accounts.User u, Map<String, Part> parts, byte[] data) {
		Photo ph = new Photo();
		ph.id = StubServer.newId();
		ph.projectId = p.id;
		ph.name = unbase64(field(parts, "photoName"));
		if (ph.name.isEmpty())
			throw new StubServer.Fail(400, "photoName is missing");
		ph.description = field(parts, "photoDescription");
		ph.taken = field(parts, "photoDateTaken");
		ph.userId = u.id;
		ph.data = data;
		ph.uploaded = System.currentTimeMillis();
		ph.code = StubServer.newCode();
		photos.put(ph.id, ph);
		links.put(ph.code, ph);
		Projects.touch(p);
		Progress.log(p, u, "photos", "photo", ph.id, "{u} uploaded the photo {h}", Progress.link("photo", "{h}", ph.name, ph.id));
		JsonObject j = photoJson(ph);
		return StubServer.arr(List.of(ph.id, ph.name, ph.description, j.get("dateUploaded").getAsString(), j.get("size").getAsString(), "0"));
	}

	/** /s/{code}: the file or photo the short link stands for. */
	static Object shortLink(StubServer.Call c) {
		Object o = c.method.equals("GET") && c.segs.length == 1 ? links.get(c.segs[0]) : null;
		if (o instanceof Doc)
			return file(((Doc) o).name, ((Doc) o).versions.get(((Doc) o).versions.size() - 1));
		if (o instanceof Photo)
			return file(((Photo) o).name, ((Photo) o).data);
		throw new StubServer.Fail(404, "no such link");
	}

	static StubServer.Reply file(String name, byte[] data) {
		String type = java.net.URLConnection.guessContentTypeFromName(name);
		StubServer.Reply r = new StubServer.Reply(200, type == null ? "application/octet-stream" : type, data);
		r.headers.put("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
		return r;
	}

	/** A plain square in a colour of the user's own. */
	static byte[] avatar(Accounts.User u) {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((u.id.hashCode() & 0xffff) / 65535f, 0.5f, 0.8f);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(img, "png", out);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	static class Part {
		String filename, type;
		byte[] data;
	}

	static String field(Map<String, Part> parts, String name) {
		Part p = parts.get(name);
		return p == null ? "" : new String(p.data, StandardCharsets.UTF_8);
	}

	static String unbase64(String s) {
		try {
			return new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new StubServer.Fail(400, "not Base64: " + s);
		}
	}

	/** The parts of a multipart/form-data body, by name. */
	static Map<String, Part> multipart(StubServer.Call c) {
		String ct = c.contentType == null ? "" : c.contentType;
		int at = ct.indexOf("boundary=");
		if (!ct.startsWith("multipart/") || at < 0)
			throw new StubServer.Fail(400, "multipart/form-data is expected");
		String boundary = ct.substring(at + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = c.body;
		Map<String, Part> parts = new HashMap<>();
		int start = indexOf(body, delim, 0);
		while (start >= 0) {
			int from = start + delim.length;
			int next = indexOf(body, delim, from);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, from, headEnd - from, StandardCharsets.UTF_8);
				Part part = new Part();
				part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
				String name = attribute(head, "name");
				part.filename = attribute(head, "filename");
				java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?im)^Content-Type:\\s*([^;\\s]+)").matcher(head);
				part.type = type.find() ? type.group(1) : null;
				if (name != null)
					parts.put(name, part);
			}
			start = next;
		}
		return parts;
	}

	static String attribute(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
