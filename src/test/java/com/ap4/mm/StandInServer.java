package com.ap4.mm;

import java.io.File;
import java.net.Socket;

/**
 * Starts the REST server stand-in (stubs/server, built into target/server-classes) as its own
 * process on 127.0.0.1:8089, where R.string.urixml points, and stops it.
 */
public class StandInServer {

	private static final int PORT = 8089;

	/** The stand-in this class started, if it still runs. */
	private static Process process;

	/** A fresh stand-in with empty data; settings are system properties such as "-DminVersion=1". */
	public static void restart(String... settings) throws Exception {
		stop();
		String target = new File("target").getAbsolutePath();
		String gson = null;
		for (File f : new File(target, "deps").listFiles())
			if (f.getName().startsWith("com.google.code.gson.gson-"))
				gson = f.getPath();
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String s : settings)
			cmd.add(s);
		cmd.add("-cp");
		cmd.add(target + "/server-classes" + File.pathSeparator + gson);
		cmd.add("StubServer");
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(target, "server.log")).start();
		for (int i = 0; i < 100 && !listening(); i++)
			Thread.sleep(100);
	}

	/** Signs a new user up with the stand-in through the app's DAL; the reply's user. */
	public static com.ap4.mm.model.User signUp(String email, String password) {
		return signUp(email, password, "Ana Lima", "Lima Works");
	}

	public static com.ap4.mm.model.User signUp(String email, String password, String name, String company) {
		java.util.HashMap<String, Object> payLoad = new java.util.HashMap<String, Object>();
		payLoad.put("username", name);
		payLoad.put("email", email);
		payLoad.put("password", password);
		payLoad.put("companyname", company);
		payLoad.put("culture", "en-US");
		String reply = com.ap4.dal.DAL.setDoPostToCreateSession(AP4Mobile.getInstance(), "users/signup", payLoad);
		return new com.google.gson.Gson().fromJson(reply, com.ap4.mm.model.User.class);
	}

	/** The id of the first project that the stand-in lists for a user (a new account's first project). */
	public static String firstProject(com.ap4.mm.model.User user) throws Exception {
		return new org.json.JSONObject(call("GET", "users/projects/" + user.getToken(), null))
				.getJSONArray("projects").getJSONObject(0).getString("id");
	}

	/** Stops the stand-in that restart() started, so that the app's address answers nothing. */
	public static void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
		}
	}

	/**
	 * A call to the stand-in's REST paths (below R.string.urixml) as another client of the server
	 * makes it; the path ends with the token. The reply's body; a failure throws.
	 */
	public static String call(String method, String path, String json) throws Exception {
		java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
				AP4Mobile.getInstance().getString(R.string.urixml) + path).openConnection();
		conn.setRequestMethod(method);
		if (json != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.getOutputStream().write(json.getBytes("UTF-8"));
		}
		if (conn.getResponseCode() >= 400)
			throw new AssertionError(method + " " + path + ": " + conn.getResponseCode());
		return new String(conn.getInputStream().readAllBytes(), "UTF-8");
	}

	private static boolean listening() {
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Uploads a file to a project's root folder through the stand-in's upload handler, as the app does; its id. */
	public static String upload(com.ap4.mm.model.User user, String projectId, String name, byte[] data) throws Exception {
		return upload(user, projectId, "00000000-0000-0000-0000-000000000000", name, data);
	}

	public static String upload(com.ap4.mm.model.User user, String projectId, String folderId, String name, byte[] data) throws Exception {
		return send("Documents/mobileUpload/UploadHandler.ashx", parts(user, projectId, name, data)
				.addTextBody("folderId", folderId)
				.addTextBody("fileName", java.util.Base64.getEncoder().encodeToString(name.getBytes("UTF-8"))));
	}

	/** Uploads a photo to a project through the stand-in's photo handler, as the app does; its id. */
	public static String uploadPhoto(com.ap4.mm.model.User user, String projectId, String name, byte[] data) throws Exception {
		return send("Photos/newupload/MobilePhotosUploadHandler.ashx", parts(user, projectId, name, data)
				.addTextBody("photoName", java.util.Base64.getEncoder().encodeToString(name.getBytes("UTF-8")))
				.addTextBody("photoDescription", "")
				.addTextBody("photoDateTaken", "17/12/2026 9:30:0"));
	}

	private static org.apache.http.entity.mime.MultipartEntityBuilder parts(com.ap4.mm.model.User user, String projectId, String name, byte[] data) {
		return org.apache.http.entity.mime.MultipartEntityBuilder.create()
				.addBinaryBody("file", data, org.apache.http.entity.ContentType.DEFAULT_BINARY, name)
				.addTextBody("userId", user.getUserId())
				.addTextBody("constId", projectId);
	}

	private static String send(String handler, org.apache.http.entity.mime.MultipartEntityBuilder parts) throws Exception {
		org.apache.http.HttpEntity body = parts.build();
		java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
				AP4Mobile.getInstance().getString(R.string.urlUpload) + handler).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", body.getContentType().getValue());
		body.writeTo(conn.getOutputStream());
		return new org.json.JSONArray(new String(conn.getInputStream().readAllBytes(), "UTF-8")).getString(0);
	}
}
