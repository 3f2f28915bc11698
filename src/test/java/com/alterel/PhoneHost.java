package com.alterel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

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
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.alterel.ui.ActivityCreateAccount;
import com.alterel.ui.ActivityLogin;
import com.alterel.ui.ActivityModeChoice;

import com.alterel.data.DatabaseHelper;
import com.alterel.rest.AlteRelRestClient;
import com.alterel.rest.RestClient;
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

	/** The phone starts the app from its launcher, which fetches the cities; the screens it opens are left. */
	public static void launch() throws Exception {
		open(ActivityCreateAccount.class, new Intent(Intent.ACTION_MAIN));
		runServices();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the intro, for a first run
		}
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

	public static void tap(Activity screen, String text) {
		tap(screen.getWindow().getDecorView(), text);
	}

	/** Taps a shown view with this text: the nearest view that listens, else the list row that holds it. */
	public static void tap(View root, String text) {
		for (View v : shown(root, text, new ArrayList<View>())) {
			while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof AbsListView)) {
				v = (View) v.getParent();
			}
			if (v.hasOnClickListeners()) {
				v.performClick();
			} else if (v.getParent() instanceof AbsListView) {
				AbsListView list = (AbsListView) v.getParent();
				int p = list.getPositionForView(v);
				list.performItemClick(v, p, list.getItemIdAtPosition(p));
			} else {
				continue;
			}
			idle();
			return;
		}
		fail("nothing to tap shows " + text + " in:\n" + visibleText(root));
	}

	/** The first shown text view with this text. */
	public static View find(View root, String text) {
		List<View> found = shown(root, text, new ArrayList<View>());
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<View> shown(View v, String text, List<View> found) {
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) {
				found.add(v);
			}
			for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
				shown(((ViewGroup) v).getChildAt(c), text, found);
			}
		}
		return found;
	}

	public static String shown(Activity a) {
		return visibleText(a.getWindow().getDecorView());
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

	/** The page that the account screen's web view loaded, fetched with the token header it was given. */
	public static String accountPage(WebView web) throws Exception {
		AlteRelRestClient page = new AlteRelRestClient(RuntimeEnvironment.getApplication(), "", "", "");
		ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
		headers.add(new BasicNameValuePair("X-SB-Auth-Token", shadowOf(web).getLastAdditionalHttpHeaders().get("X-SB-Auth-Token")));
		page.Execute(RestClient.RequestMethod.GET, shadowOf(web).getLastLoadedUrl(), headers, null, null);
		return page.response;
	}

	/** A request to the stand-in as a customer's app sends it (a body from "--b" on is a multipart form); returns the reply. */
	public static JSONObject api(String method, String path, String email, String apiKey, String body) throws Exception {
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
