package com.alterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.alterel.ui.ActivityCities;
import com.alterel.ui.ActivityCreateAccount;
import com.alterel.ui.ActivityMain;
import com.alterel.ui.ActivityTours;
import com.alterel.ui.ActivityZoneStart;

/** What the job tests of teams, followers, maps and extras share: the captain's way to the free tour, taps by text, the captain's own requests. */
@Config(qualifiers = "h1200dp")
abstract class JobsHost extends PhoneHost {
	static final String CAPTAIN = "captain@example.com", FRIEND = "friend@example.com";

	/** Logs in as the captain and takes the free Harbor Lights Walk (tour 101, zone 11) through the tour lists. */
	static ActivityZoneStart captainZoneStart() throws Exception {
		launchApp();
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

	/** The phone starts the app from its launcher, which fetches the cities; the screens it opens are left. */
	static void launchApp() throws Exception {
		open(ActivityCreateAccount.class, new Intent());
		runServices();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the intro, for a first run
		}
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

	/** Taps the shown view with this text: a clickable text, or the list row that holds it. */
	static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("nothing shows " + text + " in:\n" + shown(a), v);
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			View row = v;
			while (!(row.getParent() instanceof AbsListView)) {
				row = (View) row.getParent();
			}
			AbsListView list = (AbsListView) row.getParent();
			int p = list.getPositionForView(row);
			list.performItemClick(row, p, list.getItemIdAtPosition(p));
		}
		idle();
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)) {
			return v;
		}
		for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
			View found = find(((ViewGroup) v).getChildAt(c), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Types on the phone's keyboard, key by key, into the field. */
	static void type(TextView field, String text) {
		field.requestFocus();
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
			field.dispatchKeyEvent(e);
		}
		idle();
	}

	static String shown(Activity a) {
		return visibleText(a.getWindow().getDecorView());
	}

	/** A request to the stand-in as a customer's app sends it (a body from "--b" on is a multipart form); returns the reply. */
	static JSONObject api(String method, String path, String email, String apiKey, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/api/v1/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "ApiKey " + email + ":" + apiKey);
		c.setRequestProperty("X-App-Version", "Android-3.2.0-dev");
		c.setRequestProperty("Content-Type", body.startsWith("--b") ? "multipart/form-data; boundary=b" : "application/json");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.ISO_8859_1));
		}
		assertTrue(method + " " + path + " -> " + c.getResponseCode(), c.getResponseCode() < 300);
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
