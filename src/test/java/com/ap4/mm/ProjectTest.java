/*
 * Robolectric tests that drive a project's screens against StandInServer: signUp restarts the
 * server and signs Ana up before each test, and stopServer closes the screens and stops the server
 * after it. Server data is seeded and read back through StandInServer.call, with paths that end in
 * Ana's token, and the screens are reached through Screens helpers. The static helpers chain
 * together: open signs in and clicks a row of the project list to get a ProjectMainActivity,
 * drawer switches its section, and back leaves that section. Both drawer and back call
 * Screens.settle first, so loading has finished before any input is sent.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ap4.mm.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A project opened from the phone's project list: its dashboard, drawer and Back. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {

	/**
	 * The app singleton, used to resolve string resources into the texts the assertions expect,
	 * and to read the signed-in user's plan counts.
	 */
	private final AP4Mobile app = AP4Mobile.getInstance();
	private User ana;
	/**
	 * The project StandInServer.firstProject returns for Ana; the tests open it by the name "First
	 * project".
	 */
	private String projectId;

	@Before
	public void signUp() throws Exception {
		// The restart must come first, because signUp and firstProject both talk to the restarted
		// server and the test starts from its empty state.
		StandInServer.restart();
		ana = StandInServer.signUp("ana@example.com", "secret1");
		projectId = StandInServer.firstProject(ana);
	}

	@After
	public void stopServer() throws Exception {
		Screens.close();
		StandInServer.stop();
	}

	private String api(String method, String path, String json) throws Exception {
		// The token is appended straight after path, so path must be empty or end in "/";
		// api("GET", "", null) requests "projects/<id>/<token>", the project itself.
		return StandInServer.call(method, "projects/" + projectId + "/" + path + ana.getToken(), json);
	}

	/** Signs in, opens the project list and clicks the row of the project named. */
	static ProjectMainActivity open(String name) throws Exception {
		// Cell 0 of the signed-in dashboard is the project list, and click then picks the named
		// row from it.
		return click(Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 0, ListProjectsActivity.class), name);
	}

	static ProjectMainActivity click(ListProjectsActivity list, String name) throws Exception {
		// Rows are searched only once the name shows; run before the list has loaded, the loop
		// could find no row and click nothing.
		Screens.waitFor(() -> Screens.texts(list).contains(name));
		ViewGroup rows = list.findViewById(android.R.id.list);
		// Every row whose text contains the name is clicked, so a name that is part of another
		// name would match both rows.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains(name))
				rows.getChildAt(i).performClick();
		return Screens.next(ProjectMainActivity.class);
	}

	/** Once the section on screen has loaded, clicks a row of the project's drawer; the section that it shows. */
	static Fragment drawer(ProjectMainActivity project, int position) throws Exception {
		// performItemClick needs the row view, so it is built from the adapter with no view to
		// reuse, and the position also serves as the id. Idling the main looper lets the fragment
		// change run before content_frame is read.
		Screens.settle();
		ListView rows = project.findViewById(R.id.left_drawer);
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return project.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Presses Back once the screen has loaded (its loading dialog takes the key until then). */
	static void back(ProjectMainActivity project) throws Exception {
		Screens.settle();
		// Only a key-down event is sent; the test relies on it alone to trigger Back.
		project.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void dashboardShowsTheProjectAndTheDrawerOpensEachSection() throws Exception {
		// Today's date is formatted as dd/MM/yyyy, the form the server and screens use (e.g.
		// "09/03/2030"), so both to-dos are due today.
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		String general = new JSONObject(api("GET", "activities/general/", null)).getString("activityId");
		api("POST", "activities/" + general + "/to-dos/", "{\"name\":\"Pour the footing\",\"endDate\":\"" + today
				+ "\",\"assignees\":[{\"id\":\"" + ana.getUserId() + "\"}]}");
		api("POST", "activities/" + general + "/to-dos/", "{\"name\":\"Order rebar\",\"endDate\":\"" + today + "\"}");
		api("POST", "discussions/", "{\"name\":\"Crane schedule\"}");
		api("POST", "discussions/", "{\"name\":\"Site access\"}");
		// Bruno is added to the project in Ana's company, so the dashboard should list him among
		// the collaborators.
		api("POST", "users/en-GB/", "{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");

		ProjectMainActivity project = open("First project");
		// "Site access" is the last discussion posted, so waiting for it means the discussions
		// have loaded before the other texts are read.
		assertTrue(Screens.waitFor(() -> Screens.texts(project).contains("Site access")));
		String texts = Screens.texts(project);
		// The dates are read from what the server holds rather than written as fixed values,
		// because the server sets them when the project is created.
		JSONObject held = new JSONObject(api("GET", "", null));
		assertTrue(texts.contains(held.getString("startDate")));
		assertTrue(texts.contains(held.getString("endDate")));
		// No to-do is finished yet, so progress reads "0%".
		assertTrue(texts.contains("0%"));
		assertTrue(texts.contains("Crane schedule"));
		assertTrue(texts.contains("Pour the footing"));
		// "Order rebar" is also due today but has no assignee, so its absence shows the dashboard
		// lists only to-dos assigned to Ana.
		assertFalse(texts.contains("Order rebar"));
		assertTrue(Screens.waitFor(() -> Screens.texts(project).contains("Bruno")));
		assertTrue(Screens.texts(project).contains("Ana"));

		// Drawer rows 3 to 9 map in order onto these classes: row r opens sections[r - 3], so row
		// 9 is ProjectSettingsFragment and row 8 is InviteCollaboratorFragment.
		Class<?>[] sections = {ListProgressFragment.class, ActivityFragment.class, ListFoldersFragment.class,
				GridPhotosFragment.class, ListDiscussionsFragment.class, InviteCollaboratorFragment.class, ProjectSettingsFragment.class};
		for (int row = 3; row <= 9; row++) {
			assertEquals(sections[row - 3], drawer(project, row).getClass());
			// Back from any section must return to the dashboard rather than close the project.
			back(project);
			assertEquals(ProjectDashboardFragment.class, project.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
		}
		// Back from the dashboard itself ends the activity.
		back(project);
		assertTrue(project.isFinishing());
	}

	/**
	 * A fresh stand-in where Bruno's company, Costa Builds, is blocked, and his project Costa depot
	 * is shared with Ana (password secret1).
	 */
	static void shareBlockedProject() throws Exception {
		// The restart discards the server that signUp prepared, so Ana signs up again before Bruno
		// can share his project with her mail.
		StandInServer.restart("-DblockedCompanies=Costa Builds");
		StandInServer.signUp("ana@example.com", "secret1");
		shareDepot();
	}

	/** Bruno of Costa Builds signs up and shares his project Costa depot with Ana, who has signed up. */
	static void shareDepot() throws Exception {
		User bruno = StandInServer.signUp("bruno@example.com", "secret2", "Bruno Costa", "Costa Builds");
		String depot = StandInServer.firstProject(bruno);
		StandInServer.call("PUT", "projects/" + depot + "/" + bruno.getToken(), "{\"projectName\":\"Costa depot\"}");
		// Ana is invited with an empty companyID and the company name "Lima Works", which the
		// blocked dialog later shows with her name and mail.
		StandInServer.call("POST", "projects/" + depot + "/users/en-GB/" + bruno.getToken(),
				"{\"name\":\"Ana Lima\",\"mail\":\"ana@example.com\",\"companyID\":\"\",\"companyName\":\"Lima Works\"}");
	}

	@Test
	public void blockedProjectShowsTheDialogAndDoesNotOpen() throws Exception {
		ProjectTest.shareBlockedProject();

		ListProjectsActivity list = Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 0, ListProjectsActivity.class);
		assertTrue(Screens.waitFor(() -> Screens.texts(list).contains("Costa depot")));
		// The row of the blocked project carries the blocked label.
		assertTrue(Screens.texts(list).contains(app.getString(R.string.blocked)));
		ViewGroup rows = list.findViewById(android.R.id.list);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Screens.texts(rows.getChildAt(i)).contains("Costa depot"))
				rows.getChildAt(i).performClick();
		String dialog = Screens.texts(list);
		assertTrue(dialog.contains(app.getString(R.string.project_blocked_title)));
		// The subtitle is the formatted string with Ana's name and mail filled in.
		assertTrue(dialog.contains(app.getString(R.string.project_blocked_subtitle, "Ana Lima", "ana@example.com")));
		// Clicking the blocked row shows the dialog and starts no activity.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void settingsSaveTheNameAndDatesForAPowerUser() throws Exception {
		// The list is kept in a variable so that, after the project closes, a row can be clicked
		// again.
		ListProjectsActivity list = Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 0, ListProjectsActivity.class);
		ProjectMainActivity project = click(list, "First project");
		drawer(project, 9);
		((EditText) project.findViewById(R.id.proj_name)).setText("Harbour wall");
		// The finish date is picked before the start date, because a start later than the current
		// finish is refused; pickDate(2030, 11, 24) is saved as "24/11/2030", so the month
		// argument counts from 1.
		project.findViewById(R.id.btnfinishDt).performClick();
		Screens.pickDate(2030, 11, 24);
		project.findViewById(R.id.btnstartDt).performClick();
		Screens.pickDate(2030, 3, 9);
		assertTrue(Screens.menu(project).performIdentifierAction(R.id.option_save, 0));
		// The save answers later, so the test waits for the success toast before reading what the
		// server holds.
		assertTrue(Screens.waitFor(() -> app.getString(R.string.project_settings_edited_success).equals(ShadowToast.getTextOfLatestToast())));
		JSONObject held = new JSONObject(api("GET", "", null));
		assertEquals("Harbour wall", held.getString("name"));
		assertEquals("09/03/2030", held.getString("startDate"));
		assertEquals("24/11/2030", held.getString("endDate"));

		// Back returns to the dashboard, which must show the new start date and use the new name
		// as its title.
		back(project);
		assertTrue(Screens.waitFor(() -> Screens.texts(project).contains("09/03/2030")));
		assertEquals("Harbour wall", project.getSupportActionBar().getTitle());
		// The second Back closes the project. The list then holds only this project, so row 0
		// reopens it.
		back(project);
		((ViewGroup) list.findViewById(android.R.id.list)).getChildAt(0).performClick();
		ProjectMainActivity again = Screens.next(ProjectMainActivity.class);
		assertTrue(Screens.waitFor(() -> Screens.texts(again.findViewById(R.id.content_frame)).contains("24/11/2030")));
		ListView rows = again.findViewById(R.id.left_drawer);
		// Drawer row 0 holds the project name, and it must show the saved name after reopening.
		assertEquals("Harbour wall", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.projectName)).getText().toString());
	}

	@Test
	public void settingsOfASecondProjectShowItsOwnName() throws Exception {
		// A second project is made directly on the server, so the list shows two rows.
		StandInServer.call("POST", "projects/en-GB/" + ana.getToken(), "{\"projectName\":\"Harbour wall\"}");
		ListProjectsActivity list = Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 0, ListProjectsActivity.class);
		ProjectMainActivity first = click(list, "First project");
		drawer(first, 9);
		// The first Back leaves settings for the dashboard and the second closes the project,
		// which returns the test to the list.
		back(first);
		back(first);
		ProjectMainActivity second = click(list, "Harbour wall");
		drawer(second, 9);
		// The name field must come from the second project, not from the settings shown for the
		// first.
		assertEquals("Harbour wall", ((EditText) second.findViewById(R.id.proj_name)).getText().toString());
	}

	@Test
	public void settingsRefuseABlankNameAndAStartAfterTheFinish() throws Exception {
		// The finish date is read now so the end of the test can prove it did not change.
		String finish = new JSONObject(api("GET", "", null)).getString("endDate");
		ProjectMainActivity project = open("First project");
		drawer(project, 9);
		project.findViewById(R.id.btnstartDt).performClick();
		// A start in 2099 falls after the project's finish, so the pick is refused with the
		// stDate_before_fnDate toast.
		Screens.pickDate(2099, 1, 1);
		assertEquals(app.getString(R.string.stDate_before_fnDate), ShadowToast.getTextOfLatestToast());
		((EditText) project.findViewById(R.id.proj_name)).setText("  ");
		Screens.menu(project).performIdentifierAction(R.id.option_save, 0);
		assertEquals(app.getString(R.string.project_new_name), ShadowToast.getTextOfLatestToast());
		// Neither refused change reached the server.
		JSONObject held = new JSONObject(api("GET", "", null));
		assertEquals("First project", held.getString("name"));
		assertEquals(finish, held.getString("endDate"));
	}

	@Test
	public void settingsComeBackWhenTheSystemRestoresTheProject() throws Exception {
		ProjectMainActivity project = open("First project");
		drawer(project, 9);
		// The activity is recreated from its saved state; the settings section and its title must
		// return without the drawer being used again.
		ProjectMainActivity again = Screens.restored(project);
		Screens.settle();
		assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProjectSettingsFragment);
		assertEquals(app.getString(R.string.proj_settings_title), again.getSupportActionBar().getTitle());
	}

	@Test
	public void aSaveOrDeleteAnsweredAfterLeavingIsNoFault() throws Exception {
		StandInServer.call("POST", "projects/en-GB/" + ana.getToken(), "{\"projectName\":\"Harbour wall\"}");
		ProjectMainActivity project = open("First project");
		drawer(project, 9);
		((EditText) project.findViewById(R.id.proj_name)).setText("Quay wall");
		Screens.menu(project).performIdentifierAction(R.id.option_save, 0);
		// The test leaves the project right after the save, before its answer arrives.
		// Screens.leave must report success, and the server must still have stored the new name.
		assertTrue(Screens.leave(project));
		assertEquals("Quay wall", new JSONObject(api("GET", "", null)).getString("name"));
		ProjectMainActivity other = open("Harbour wall");
		drawer(other, 9);
		Screens.menu(other).performIdentifierAction(R.id.option_delete_proj, 0);
		((android.app.AlertDialog) Screens.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(Screens.leave(other));
		// Only one of Ana's two projects remains after the delete.
		assertEquals(1, new JSONObject(StandInServer.call("GET", "users/projects/" + ana.getToken(), null)).getJSONArray("projects").length());
	}

	@Test
	public void settingsOfferNoSaveToOtherCollaborators() throws Exception {
		api("POST", "users/en-GB/", "{\"name\":\"Bruno Costa\",\"mail\":\"bruno@example.com\",\"companyID\":\"" + ana.getCompanyId() + "\"}");
		// Bruno signs up with the mail he was invited under and no company, so he sees the project
		// as a collaborator only.
		StandInServer.signUp("bruno@example.com", "secret2", "Bruno Costa", "");
		ListProjectsActivity list = Screens.cell(Screens.dashboard("bruno@example.com", "secret2"), 0, ListProjectsActivity.class);
		ProjectMainActivity project = click(list, "First project");
		// For Bruno, drawer row 8 opens settings, where for Ana it opens the invite section.
		assertEquals(ProjectSettingsFragment.class, drawer(project, 8).getClass());
		// The date button is hidden and Save is not offered.
		assertFalse(project.findViewById(R.id.btnstartDt).isShown());
		assertFalse(Screens.menu(project).findItem(R.id.option_save).isVisible());
	}

	@Test
	public void deleteMakesTheBackupThenDeletesAndTheListReloads() throws Exception {
		StandInServer.call("POST", "projects/en-GB/" + ana.getToken(), "{\"projectName\":\"Harbour wall\"}");
		ListProjectsActivity list = Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 0, ListProjectsActivity.class);
		ProjectMainActivity project = click(list, "Harbour wall");
		drawer(project, 9);
		// Delete first asks for confirmation, whose text the next line checks.
		assertTrue(Screens.menu(project).performIdentifierAction(R.id.option_delete_proj, 0));
		assertTrue(Screens.texts(project).contains(app.getString(R.string.delete_project_text)));
		((android.app.AlertDialog) Screens.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(project::isFinishing));
		assertEquals(app.getString(R.string.project_deleted), ShadowToast.getTextOfLatestToast());
		// The finished project's result is handed back to the list, which must then reload without
		// the deleted project.
		Screens.result(list, project);
		assertTrue(Screens.waitFor(() -> !Screens.texts(list).contains("Harbour wall")));
		assertTrue(Screens.texts(list).contains("First project"));
		assertEquals(1, new JSONObject(StandInServer.call("GET", "users/projects/" + ana.getToken(), null)).getJSONArray("projects").length());
		String log = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/server.log")));
		int backup = log.indexOf("GET /upload/MobileHandlers/GenerateBackupHandler.ashx -> 200");
		// The backup request must be logged before the delete. If no delete was logged, indexOf
		// returns -1, the comparison fails, and so does the test.
		assertTrue(backup >= 0 && backup < log.indexOf("DELETE /api/projects/"));
	}

	/** Opens the invite section of the first project, once its company list (prompt, Lima Works, add) is in. */
	private static ProjectMainActivity openInvite() throws Exception {
		ProjectMainActivity project = open("First project");
		drawer(project, 8);
		android.widget.Spinner companies = project.findViewById(R.id.choose_category);
		// Three entries means the company list has loaded: position 0 is the prompt, 1 is Lima
		// Works and 2 adds a company.
		assertTrue(Screens.waitFor(() -> companies.getCount() == 3));
		return project;
	}

	/** Types a name and mail, chooses a company in the spinner and sends; the toast shown. */
	private static String invite(ProjectMainActivity project, String name, String mail, int company) throws Exception {
		send(project, name, mail, company);
		// send has just reset the toasts, so the text read next can only come from this send.
		Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Types a name and mail, chooses a company in the spinner and sends the invitation. */
	private static void send(ProjectMainActivity project, String name, String mail, int company) {
		((EditText) project.findViewById(R.id.username)).setText(name);
		((EditText) project.findViewById(R.id.email)).setText(mail);
		((android.widget.Spinner) project.findViewById(R.id.choose_category)).setSelection(company);
		// Idling runs the spinner's selection handling before the send; choosing position 2 opens
		// the add-company dialog.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowToast.reset();
		Screens.menu(project).performIdentifierAction(R.id.option_sendInvitation, 0);
	}

	@Test
	public void anInviteAnsweredAfterLeavingIsNoFault() throws Exception {
		ProjectMainActivity project = openInvite();
		// The test leaves right after sending, without waiting for the answer, and Screens.leave
		// must still report success.
		send(project, "Bruno Costa", "bruno@example.com", 1);
		assertTrue(Screens.leave(project));
	}

	@Test
	public void inviteAddsCollaboratorsOfAnExistingAndOfANewCompany() throws Exception {
		ProjectMainActivity project = openInvite();
		android.widget.Spinner companies = project.findViewById(R.id.choose_category);
		assertEquals("Lima Works", companies.getItemAtPosition(1));
		assertEquals(app.getString(R.string.options_invite_success), invite(project, "Bruno Costa", "bruno@example.com", 1));

		// Position 2 opens a dialog for a new company name. Once it is confirmed, the new company
		// becomes the selected item at that position, so the invite below passes 2.
		companies.setSelection(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) Screens.dialog().findViewById(R.id.editText1)).setText("Costa Builds");
		((android.app.AlertDialog) Screens.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Costa Builds", companies.getSelectedItem());
		assertEquals(app.getString(R.string.options_invite_success), invite(project, "Carla Dias", "carla@example.com", 2));

		// The server must hold both invited users and list Costa Builds among Ana's companies.
		String held = api("GET", "users/", null);
		assertTrue(held.contains("Bruno Costa") && held.contains("Carla Dias"));
		assertTrue(StandInServer.call("GET", "users/companies/" + ana.getToken(), null).contains("Costa Builds"));
		Screens.settle();
		// This opens the collaborators screen, which must list both new people.
		Screens.menu(project).performIdentifierAction(R.id.option_people, 0);
		ProjectCollaborators people = Screens.next(ProjectCollaborators.class);
		assertTrue(Screens.texts(people).contains("Bruno Costa"));
		assertTrue(Screens.texts(people).contains("Carla Dias"));
		// Back on the project leaves the invite section for the dashboard, which then lists the
		// new collaborators by first name.
		back(project);
		assertTrue(Screens.waitFor(() -> Screens.texts(project).contains("Carla")));
		assertTrue(Screens.texts(project).contains("Bruno"));
	}

	@Test
	public void inviteWithBlankFieldsIsRefused() throws Exception {
		ProjectMainActivity project = openInvite();
		// A mail of one space counts as blank; in the next line, company position 0 is the prompt,
		// which counts as no company chosen.
		assertEquals(app.getString(R.string.task_msg_fill_all_fields), invite(project, "Bruno Costa", " ", 1));
		assertEquals(app.getString(R.string.task_msg_fill_all_fields), invite(project, "Bruno Costa", "bruno@example.com", 0));
		// Both invites were refused, so the project still has a single user.
		assertEquals(1, new JSONArray(api("GET", "users/", null)).length());
	}
}
