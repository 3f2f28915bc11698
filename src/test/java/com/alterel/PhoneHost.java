package com.alterel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alterel.ui.ActivityLogin;
import com.alterel.ui.ActivityModeChoice;

import com.alterel.data.DatabaseHelper;
import com.alterel.rest.RestIntentService;

import stub.Backend;

/**
 * Plays the phone's part around the app: the backend stand-in on the port the app's strings name,
 * started services handed to the real RestIntentService, and the screens the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneHost {
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		// The helper is a process-wide singleton, and the last test's onTerminate leaves one on
		// that test's database; each test gets a new app and database.
		Field f = DatabaseHelper.class.getDeclaredField("databaseHelper");
		f.setAccessible(true);
		f.set(null, null);
		backend = Backend.start(8765);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Robolectric only records startService: hand each Intent to the service, then deliver the replies. */
	public static void runServices() throws Exception {
		Method handle = RestIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			RestIntentService service = Robolectric.buildService(RestIntentService.class, i).create().get();
			handle.invoke(service, i);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that the app asked for last, which must be of the given class. */
	public static <T extends Activity> T next(Class<T> screen) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", i);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return open(screen, i);
	}

	/** Logs in on the login screen as a user would, and opens the hub it leads to. */
	public static ActivityModeChoice logIn(String email, String password) throws Exception {
		ActivityLogin login = open(ActivityLogin.class, new Intent());
		((TextView) login.findViewById(R.id.et_email)).setText(email);
		((TextView) login.findViewById(R.id.et_password)).setText(password);
		click(login, R.id.nav_login);
		runServices();
		return next(ActivityModeChoice.class);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The text a user sees on a view tree, one line per shown text view. */
	public static String visibleText(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
				sb.append(visibleText(((ViewGroup) v).getChildAt(c)));
			}
		}
		return sb.toString();
	}
}
