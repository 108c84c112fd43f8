/*
 * Drives the plan upgrade screen in Robolectric against a local REST server that is restarted
 * empty before each test, with IInAppBillingService.Stub.paid choosing whether a purchase answers
 * paid or unpaid. Each test starts with the same account signed up, reaches the page either from
 * Account Settings or from the blocked-account dialog, and checks both the screen and the account
 * as the server holds it. The helpers fromAccountSettings, filled and buy share the order: sign
 * in, open the page, wait for its plans, then buy. The teardown resets the static paid flag and
 * closes screens before the server stops.
 */
package com.ap4.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Process;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The plan upgrade page with the billing stand-ins (which answer unpaid), and the blocked account's way out. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	/**
	 * The application singleton outlives each test; assertions read its started-activity queue,
	 * its toasts and its cached user from it.
	 */
	private final AP4Mobile app = AP4Mobile.getInstance();

	@Before
	public void signUp() throws Exception {
		// With no settings the server starts with empty data, so the sign-up on the next line
		// never meets an account from an earlier test.
		StandInServer.restart();
		StandInServer.signUp("ana@example.com", "secret1");
	}

	@After
	public void stopServer() throws Exception {
		// paid is static and would carry over, so it is reset here to make the next test's
		// purchases answer unpaid again.
		IInAppBillingService.Stub.paid = false;
		// Screens are destroyed and unanswered requests forgotten while the server still runs,
		// before stop() takes it away.
		Screens.close();
		StandInServer.stop();
	}

	/** The upgrade page, from the Upgrade button of the owner's Account Settings, once its plans show. */
	private static UpgradeActivity fromAccountSettings() throws Exception {
		// Dashboard position 3 is the account cell, which opens Account Settings.
		AccountSettingsActivity account = Screens.cell(Screens.dashboard("ana@example.com", "secret1"), 3, AccountSettingsActivity.class);
		account.findViewById(R.id.btnUpgrade).performClick();
		return filled(Screens.next(UpgradeActivity.class));
	}

	private static UpgradeActivity filled(UpgradeActivity page) throws Exception {
		// A non-empty Standard text means the plan details have arrived, and a null dialog means
		// nothing still covers the page. If both do not hold within the 10 seconds that waitFor
		// allows, the test fails.
		assertTrue(Screens.waitFor(() -> ((TextView) page.findViewById(R.id.txtStandard)).length() > 0 && Screens.dialog() == null));
		return page;
	}

	/** Buys a plan with the store's stand-in set to paid: its purchase screen hands the purchase back to the page. */
	private void buy(UpgradeActivity page, int button) throws Exception {
		// Set before the click so that the billing service answers paid for this purchase.
		IInAppBillingService.Stub.paid = true;
		page.findViewById(button).performClick();
		// The page starts the purchase through an intent sender, which Robolectric records instead
		// of running.
		assertTrue(Screens.waitFor(() -> shadowOf(page).getLastIntentSenderRequest() != null));
		ShadowActivity.IntentSenderRequest request = shadowOf(page).getLastIntentSenderRequest();
		request.send();
		Intent purchase = shadowOf(app).getNextStartedActivity();
		// The started intent goes back as the result with RESULT_OK, in the way the purchase
		// screen would hand over its purchase.
		shadowOf(page).callOnActivityResult(request.requestCode, Activity.RESULT_OK, purchase);
		assertTrue(Screens.waitFor(() -> Screens.texts(page).contains(app.getString(R.string.upgrade_successful_title))));
	}

	private static String heldUser() throws Exception {
		// Signs in over REST instead of through the app, so the reply shows the plan stored on the
		// server rather than the app's cached user.
		return StandInServer.call("POST", "users/signin", "{\"username\":\"ana@example.com\",\"password\":\"secret1\"}");
	}

	@Test
	public void plansShowWithTheirPricesAndAnUnpaidPurchaseChangesNothing() throws Exception {
		UpgradeActivity page = fromAccountSettings();
		assertEquals(app.getString(R.string.plan_info, "$9.99", "Monthly subscription to the basic plan, renewed each month"),
				((TextView) page.findViewById(R.id.txtBasic)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.txtStandard)).getText().toString().contains("$19.99"));
		assertEquals("Standard plan", ((TextView) page.findViewById(R.id.btnStandardPlan)).getText().toString());

		page.findViewById(R.id.btnBasicPlan).performClick();
		// With paid false the purchase fails: the page stays open, the subscription id is still
		// empty and the server keeps the Free plan.
		assertTrue(Screens.waitFor(() -> Screens.dialog() == null));
		assertNull(shadowOf(page).getLastIntentSenderRequest());
		assertFalse(page.isFinishing());
		assertEquals("", app.getUserInfo().getSubscriptionId());
		assertTrue(heldUser().contains("\"plan\":\"Free\""));
		assertTrue(heldUser().contains("\"hasAccessToMaintenance\":false"));
	}

	@Test
	public void paidPurchaseRaisesThePlanAndAHeldPlanIsNotBoughtAgain() throws Exception {
		UpgradeActivity page = fromAccountSettings();
		buy(page, R.id.btnStandardPlan);
		// "50" is the Standard plan's project count, which the server also reports further on.
		assertTrue(Screens.texts(page).contains(app.getString(R.string.upgrade_successful_subtitle, "50")));
		Screens.button(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(page::isFinishing));
		String held = heldUser();
		assertTrue(held.contains("\"plan\":\"Standard\"") && held.contains("\"projectsAvailable\":50"));
		assertTrue(held.contains("\"hasAccessToMaintenance\":true"));

		// A page opened after the purchase refuses to sell the Standard plan again, and it also
		// refuses Basic while a subscription is active.
		UpgradeActivity again = filled(Screens.open(UpgradeActivity.class, new Intent(app, UpgradeActivity.class)));
		again.findViewById(R.id.btnStandardPlan).performClick();
		assertEquals(app.getString(R.string.already_have_item), ShadowToast.getTextOfLatestToast());
		again.findViewById(R.id.btnBasicPlan).performClick();
		assertEquals(app.getString(R.string.subscription_active), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blockedAccountLeavesTheAppOrBuysItsWayOut() throws Exception {
		// trialDays=0 ends the new account's trial at once; this restart replaces the @Before
		// server, so the account is signed up again.
		StandInServer.restart("-DtrialDays=0");
		StandInServer.signUp("ana@example.com", "secret1");
		Screens.signIn("ana@example.com", "secret1");
		assertTrue(Screens.waitFor(() -> Screens.dialog() != null
				&& Screens.texts(Screens.dialog().getWindow().getDecorView()).contains(app.getString(R.string.plan_free_ended_title))));
		Screens.button(DialogInterface.BUTTON_POSITIVE).performClick();
		UpgradeActivity page = filled(Screens.next(UpgradeActivity.class));

		page.onBackPressed();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// Clearing the kill record lets the next assertion prove that the Up button also kills the
		// process.
		ShadowProcess.clearKilledProcesses();
		shadowOf(page).clickMenuItem(android.R.id.home);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();

		buy(page, R.id.btnBasicPlan);
		Screens.button(DialogInterface.BUTTON_POSITIVE).performClick();
		// After a successful purchase the dialog's button carries on into the app through Intro
		// and the dashboard instead of killing it.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		Screens.next(IntroActivity.class);
		Screens.next(MainDashBoardActivity.class);
		assertFalse(app.getUserInfo().isUserBlocked());
	}

	@Test
	public void samsungBuildWithoutSamsungBillingSaysSo() throws Exception {
		SamsungBuild page = Screens.open(SamsungBuild.class, new Intent(app, SamsungBuild.class));
		String texts = Screens.texts(page);
		assertTrue(texts.contains(app.getString(R.string.iap_not_installed_title)));
		assertTrue(texts.contains(app.getString(R.string.iap_not_installed_app)));
		// Without Samsung billing the page shows only the not-installed dialog, and its neutral
		// button closes the page.
		Screens.button(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(Screens.waitFor(page::isFinishing));
	}

	/** The upgrade page of a build with R.bool.iap_samsung on. */
	public static class SamsungBuild extends UpgradeActivity {
		/**
		 * Built on first use and kept, so every call returns the same wrapper, whose getBoolean
		 * reports R.bool.iap_samsung as on and defers every other id.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null)
				resources = Screens.withFlags(super.getResources(), R.bool.iap_samsung);
			return resources;
		}
	}
}
