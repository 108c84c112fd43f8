package com.ap4.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: `mvn -q test -Dtest=AppStart` starts the REST server stand-in, launches the
 * manifest's launcher activity under Robolectric, follows the activities the app opens, and prints
 * the screen it reaches (activity and visible texts).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer.restart();
		Application app = AP4Mobile.getInstance();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = open(intent);
		for (int quiet = 0; quiet < 30; quiet++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(100);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = open(next);
				quiet = 0;
			}
		}
		System.out.println("Screen: " + screen.getClass().getName() + "\n" + Screens.texts(screen));
		StandInServer.stop();
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws Exception {
		return Screens.open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}
}
