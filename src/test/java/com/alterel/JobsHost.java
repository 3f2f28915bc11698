package com.alterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alterel.ui.ActivityCities;
import com.alterel.ui.ActivityMain;
import com.alterel.ui.ActivityTours;
import com.alterel.ui.ActivityZoneStart;

/** What the job tests of teams, followers, maps and extras share: the captain's way to the free tour, taps by text, the captain's own requests. */
@Config(qualifiers = "h1200dp")
abstract class JobsHost extends PhoneHost {
	static final String CAPTAIN = "captain@example.com", FRIEND = "friend@example.com";

	/** Logs in as the captain and takes the free Harbor Lights Walk (tour 101, zone 11) through the tour lists. */
	static ActivityZoneStart captainZoneStart() throws Exception {
		launch();
		click(logIn(CAPTAIN, "secret123"), R.id.mode_tours);
		ActivityMain main = next(ActivityMain.class);
		runServices();
		tap(main, "BROWSE TOURS");
		tap(next(ActivityCities.class), "Harbor City");
		tap(next(ActivityTours.class), "Harbor Lights Walk");
		runServices();
		ActivityZoneStart start = next(ActivityZoneStart.class);
		runServices();
		return start;
	}

	/** As on a phone with Google Maps. */
	static void installMaps() {
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
	}

	/** Like next(), but keeps the controller, for screens that are paused, resumed or get results. */
	static <T extends Activity> ActivityController<T> nextController(Class<T> screen) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", i);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup();
	}

	/** The finished screen's result goes back to the screen that started it, which then comes to the front again. */
	static void returnTo(ActivityController<?> caller, Activity finished) {
		caller.pause();
		shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		caller.resume();
		idle();
	}

	/** Types on the phone's keyboard, key by key, into the field. */
	static void type(TextView field, String text) {
		field.requestFocus();
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
			field.dispatchKeyEvent(e);
		}
		idle();
	}
}
