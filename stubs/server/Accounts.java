/*
 * Stand-in REST server, accounts: users, companies and their plans, sessions (users/..., companies/...).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Accounts {

	static class User {
		String id, email, name, password, companyId;
		/** "password", "google" or "centrify"; null while an invited account is not signed up. */
		String provider;
		boolean invited;
		/** Kept for good: a sign-in after the session was lost makes it valid again. */
		String token;
	}

	static class Company {
		String id, name, ownerId, categoryId;
		String plan = "Free", serviceId = "", subscriptionId = "", verifyUrl = "";
		int projectsAvailable = 3;
		long totalSpaceMb = 1024;
		boolean blocked;
		/** Comes with a paid plan. */
		boolean maintenance;
		long created = System.currentTimeMillis();
	}

	/**
	 * Blocked by hand (also those named in the system property blockedCompanies, comma-separated),
	 * or on the free plan once its trial is over: 30 days, or fewer given by the system property trialDays.
	 */
	static boolean blocked(Company co) {
		return co.blocked || java.util.Arrays.asList(System.getProperty("blockedCompanies", "").split(",")).contains(co.name)
				|| (co.plan.equals("Free")
				&& System.currentTimeMillis() - co.created >= Math.min(Long.getLong("trialDays", 30), 30) * 86400000L);
	}

	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, Company> companies = new LinkedHashMap<>();
	static final Map<String, String> sessions = new HashMap<>();
	static final Map<String, String> categories = new HashMap<>();

	static User byEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	/** The user of the call's token (its last path segment); 410 when it is unknown or signed out. */
	static User session(StubServer.Call c) {
		String id = sessions.get(c.token());
		if (id == null)
			throw new StubServer.Fail(410, "session lost");
		return users.get(id);
	}

	static String signIn(User u) {
		if (u.token == null)
			u.token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(u.token, u.id);
		return u.token;
	}

	static Company company(User u) {
		return companies.get(u.companyId);
	}

	static Object handle(StubServer.Call c) {
		String[] m;
		if (c.match("POST", "users/signin") != null)
			return signin(c);
		if (c.match("POST", "users/signup") != null)
			return signup(c);
		if (c.match("POST", "users/signup/google") != null)
			return ssoSignup(c, "google");
		if (c.match("POST", "users/signup/centrify") != null)
			return ssoSignup(c, "centrify");
		User u = session(c);
		Company co = company(u);
		if (c.match("DELETE", "users/signout/*") != null) {
			sessions.remove(c.token());
			return null;
		}
		if (c.match("PUT", "users/*") != null) {
			String name = c.str("name").trim();
			if (name.isEmpty())
				throw new StubServer.Fail(400, "name is missing");
			u.name = name;
			return null;
		}
		if (c.match("POST", "users/*") != null) {
			if (u.password == null || !u.password.equals(c.str("oldPass")))
				throw new StubServer.Fail(401, "wrong password");
			if (c.str("newPass").isEmpty())
				throw new StubServer.Fail(400, "newPass is missing");
			u.password = c.str("newPass");
			return null;
		}
		if (c.match("GET", "users/companies/*") != null)
			return knownCompanies(u);
		if (c.match("GET", "users/projects/*") != null)
			return Projects.listFor(u);
		if (c.match("PUT", "companies/*") != null) {
			if (!u.id.equals(co.ownerId))
				throw new StubServer.Fail(403, "only the company owner renames the company");
			String name = c.str("companyName").trim();
			if (name.isEmpty())
				throw new StubServer.Fail(400, "companyName is missing");
			co.name = name;
			return null;
		}
		if ((m = c.match("PUT", "companies/plans/*/*/**/*")) != null) {
			if (!u.id.equals(co.ownerId))
				throw new StubServer.Fail(403, "only the company owner buys a plan");
			String item = m[1].toLowerCase();
			if (item.contains("standard")) {
				co.plan = "Standard";
				co.projectsAvailable = 50;
				co.totalSpaceMb = 51200;
			} else if (item.contains("basic")) {
				co.plan = "Basic";
				co.projectsAvailable = 10;
				co.totalSpaceMb = 10240;
			} else {
				throw new StubServer.Fail(404, "unknown plan " + m[1]);
			}
			co.serviceId = m[0];
			co.subscriptionId = m[1];
			co.verifyUrl = m[2];
			co.maintenance = true;
			co.blocked = false;
			return userJson(u, c.token());
		}
		throw new StubServer.Fail(404, "no such path");
	}

	static Object signin(StubServer.Call c) {
		User u = byEmail(c.str("username"));
		if (u == null || u.password == null || !u.password.equals(c.str("password")))
			throw new StubServer.Fail(401, "wrong user name or password");
		return userJson(u, signIn(u));
	}

	static Object signup(StubServer.Call c) {
		String email = c.str("email").trim();
		String password = c.str("password");
		if (email.isEmpty() || password.isEmpty())
			throw new StubServer.Fail(400, "email and password are needed");
		User u = byEmail(email);
		if (u != null && u.provider != null)
			throw new StubServer.Fail(409, "this email already has an account");
		if (u != null) {
			// an invited person signs up: the account the invitation made becomes theirs
			if (!c.str("username").trim().isEmpty())
				u.name = c.str("username").trim();
			u.password = password;
			u.provider = "password";
		} else {
			u = newAccount(email, c.str("username").trim(), password, "password", c.str("companyname").trim(), c.str("culture"));
		}
		return userJson(u, signIn(u));
	}

	/** Google and Centrify sign-in: signs up on first use, signs in afterwards. */
	static Object ssoSignup(StubServer.Call c, String provider) {
		String email = c.str("email").trim();
		if (email.isEmpty())
			throw new StubServer.Fail(400, "email is missing");
		User u = byEmail(email);
		if (u == null) {
			u = newAccount(email, c.str("username").trim(), null, provider, c.str("companyname").trim(), c.str("culture"));
		} else if (u.provider == null) {
			if (!c.str("username").trim().isEmpty())
				u.name = c.str("username").trim();
			u.provider = provider;
		}
		return userJson(u, signIn(u));
	}

	/** A new user who owns a new company, with a first project. */
	static User newAccount(String email, String name, String password, String provider, String companyName, String culture) {
		User u = newUser(email, name.isEmpty() ? email.split("@")[0] : name);
		u.password = password;
		u.provider = provider;
		Company co = newCompany(companyName.isEmpty() ? u.name : companyName, u);
		Projects.Project p = Projects.create(u, co, culture.toLowerCase().startsWith("pt") ? "Primeiro projeto" : "First project",
				StubServer.day(System.currentTimeMillis()), StubServer.day(System.currentTimeMillis() + 30L * 86400000), culture);
		Maintenance.seed(p, u);
		return u;
	}

	static User newUser(String email, String name) {
		User u = new User();
		u.id = StubServer.newId();
		u.email = email;
		u.name = name;
		users.put(u.id, u);
		return u;
	}

	static Company newCompany(String name, User owner) {
		Company co = new Company();
		co.id = StubServer.newId();
		co.name = name;
		co.ownerId = owner.id;
		co.categoryId = category("Projects");
		companies.put(co.id, co);
		owner.companyId = co.id;
		return co;
	}

	/** The id of the category of that name, made when there is none. */
	static String category(String name) {
		for (Map.Entry<String, String> e : categories.entrySet())
			if (e.getValue().equals(name))
				return e.getKey();
		String id = StubServer.newId();
		categories.put(id, name);
		return id;
	}

	static int projectsInUse(Company co) {
		int n = 0;
		for (Projects.Project p : Projects.projects.values())
			if (p.companyId.equals(co.id) && !p.status.equals("archived"))
				n++;
		return n;
	}

	/** The user's own company, then those of everyone who shares a project with them. */
	static JsonArray knownCompanies(User u) {
		Set<String> ids = new LinkedHashSet<>();
		ids.add(u.companyId);
		for (Projects.Project p : Projects.projects.values())
			if (p.members.containsKey(u.id))
				for (String member : p.members.keySet())
					ids.add(users.get(member).companyId);
		JsonArray a = new JsonArray();
		for (String id : ids)
			a.add(StubServer.obj("companyId", id, "companyName", companies.get(id).name));
		return a;
	}

	static JsonObject userJson(User u, String token) {
		Company co = company(u);
		User owner = users.get(co.ownerId);
		boolean isOwner = u.id.equals(co.ownerId);
		return StubServer.obj(
				"userId", u.id,
				"token", token,
				"email", u.email,
				"name", u.name,
				"companyId", co.id,
				"companyName", co.name,
				"companyPowerUser", isOwner,
				"isBlocked", blocked(co),
				"plan", co.plan,
				"totalSpace", co.totalSpaceMb + " MB",
				"spaceUsed", String.format(java.util.Locale.ROOT, "%.1f MB", Content.bytesUsed(co) / 1048576.0),
				"projectsInUse", projectsInUse(co),
				"projectsAvailable", co.projectsAvailable,
				"hasAccessToMaintenance", co.maintenance,
				"serviceId", co.serviceId,
				"subscriptionId", co.subscriptionId,
				"companyOwnerName", owner.name,
				"companyOwnerEmail", owner.email,
				"companyOwner", isOwner,
				"inviteToProject", u.invited,
				"verifyUrlPayment", co.verifyUrl);
	}
}
