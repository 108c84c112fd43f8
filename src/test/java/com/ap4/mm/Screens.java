package com.ap4.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Drives the app's screens as a user does: runs the main looper while the app's background work
 * (version check, Volley requests) finishes, opens the activities the app starts, reads what shows.
 */
public class Screens {

	/** Runs the main looper until the condition holds (10 s at most); whether it held. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The screens opened by this test, closed by close(). */
	private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<>();

	/** Runs the main looper until the requests that the app has sent are answered. */
	public static void settle() throws Exception {
		java.util.Set<?> pending = pending();
		waitFor(() -> {
			synchronized (pending) {
				return pending.isEmpty();
			}
		});
	}

	/** The requests of the app's queue (which outlives a test) that are not answered yet. */
	private static java.util.Set<?> pending() throws Exception {
		java.lang.reflect.Field f = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
		f.setAccessible(true);
		return (java.util.Set<?>) f.get(com.ap4.mm.utils.MyVolley.getInstance().getRequestQueue());
	}

	/** Opens a screen; first destroys those that finished, as the system does before a new one starts. */
	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		for (org.robolectric.android.controller.ActivityController<?> old : new java.util.ArrayList<>(opened))
			if (old.get().isFinishing()) {
				old.pause().stop().destroy();
				opened.remove(old);
			}
		org.robolectric.android.controller.ActivityController<T> screen = Robolectric.buildActivity(cls, intent);
		opened.add(screen);
		return screen.setup().get();
	}

	/** Leaves a screen, as Back does, for the dashboard, and lets the replies on their way come; whether it has gone and the dashboard stands. */
	public static boolean leave(Activity screen) throws Exception {
		screen.finish();
		Activity dash = open(com.ap4.mm.MainDashBoardActivity.class, new Intent(screen, com.ap4.mm.MainDashBoardActivity.class));
		settle();
		return screen.isDestroyed() && !dash.isFinishing();
	}

	/** The screen as the system makes it again after it stopped the app in the background: a new one from its saved state. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T restored(T screen) {
		for (org.robolectric.android.controller.ActivityController<?> old : new java.util.ArrayList<>(opened))
			if (old.get() == screen) {
				android.os.Bundle state = new android.os.Bundle();
				old.saveInstanceState(state).pause().stop().destroy();
				opened.remove(old);
				org.robolectric.android.controller.ActivityController<T> again = Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent());
				opened.add(again);
				return again.setup(state).get();
			}
		throw new AssertionError("not opened here");
	}

	/**
	 * Destroys the screens that this test opened, as leaving the app does, newest first, and
	 * forgets its requests still unanswered: the next test's looper never delivers their answers.
	 */
	public static void close() throws Exception {
		for (int i = opened.size() - 1; i >= 0; i--)
			try {
				opened.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished and destroyed
			}
		opened.clear();
		java.util.Set<?> pending = pending();
		synchronized (pending) {
			pending.clear();
		}
	}

	/** Waits for the app to start an activity of the given class, and opens it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(final Class<T> cls) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = shadowOf(AP4Mobile.getInstance()).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					started[0] = i;
			return started[0] != null;
		});
		if (started[0] == null)
			throw new AssertionError("the app did not start " + cls.getSimpleName());
		return open(cls, started[0]);
	}

	/** Types the email and password on the sign-in screen and presses Enter. */
	public static void signIn(String email, String password) {
		LoginActivity login = open(LoginActivity.class, new Intent(AP4Mobile.getInstance(), LoginActivity.class));
		((EditText) login.findViewById(R.id.entryLogin)).setText(email);
		((EditText) login.findViewById(R.id.entryPassword)).setText(password);
		login.findViewById(R.id.enter).performClick();
	}

	/** Signs in and waits for the phone dashboard. */
	public static MainDashBoardActivity dashboard(String email, String password) throws Exception {
		signIn(email, password);
		return next(MainDashBoardActivity.class);
	}

	/** Clicks the dashboard's cell at a position (0 projects, 1 my stuff, 2 progress, 3 account) and opens what it starts. */
	public static <T extends Activity> T cell(MainDashBoardActivity dash, int position, Class<T> cls) throws Exception {
		ViewGroup grid = dash.findViewById(R.id.listMenu);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (Integer.valueOf(position).equals(grid.getChildAt(i).getTag()))
				grid.getChildAt(i).performClick();
		return next(cls);
	}

	/** Hands the result of a screen that was started for a result to the screen that started it. */
	public static void result(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** Pulls the list down, as a user does to refresh it: the layout calls its listener. */
	public static void pull(android.support.v4.widget.SwipeRefreshLayout swipe) throws Exception {
		java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		swipe.setRefreshing(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
	}

	/** Sets the date picker on screen to a day (month 1-12) and presses its OK button. */
	public static void pickDate(int year, int month, int day) {
		shadowOf(Looper.getMainLooper()).idle();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) dialog();
		picker.updateDate(year, month - 1, day);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu of a screen whose toolbar is its action bar. */
	public static android.view.Menu menu(Activity activity) {
		return first(activity.getWindow().getDecorView(), android.support.v7.widget.Toolbar.class).getMenu();
	}

	/** The menu of the action mode on screen (its items, those in its overflow included). */
	public static android.view.Menu actionMode(Activity activity) {
		View bar = first(activity.getWindow().getDecorView(), android.support.v7.widget.ActionBarContextView.class);
		return first(bar, android.support.v7.widget.ActionMenuView.class).getMenu();
	}

	/** The first view of a class below a view, or null. */
	public static <T extends View> T first(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = first(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Resources as a build with these bool flags (R.bool.*) turned on reads them. */
	public static android.content.res.Resources withFlags(android.content.res.Resources r, final int... flags) {
		return new android.content.res.Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override
			public boolean getBoolean(int id) {
				for (int flag : flags)
					if (flag == id)
						return true;
				return super.getBoolean(id);
			}
		};
	}

	/** Turns the system's accessibility on, as a screen reader does. */
	public static void accessibilityOn(android.content.Context context) {
		org.robolectric.Shadows.shadowOf((android.view.accessibility.AccessibilityManager) context
				.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
	}

	/** The dialog on screen, or null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** A button of the alert dialog on screen, of the framework or of the support library. */
	public static android.widget.Button button(int which) {
		Dialog d = dialog();
		return d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which)
				: ((android.app.AlertDialog) d).getButton(which);
	}

	/** The texts visible on the activity and on the dialog in front of it. */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		Dialog d = dialog();
		if (d != null)
			collect(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/** The texts visible below a view. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
