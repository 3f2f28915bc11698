/*
 * Drives the account screens end to end under Robolectric: each test opens real activities, types
 * into their fields and clicks their views, then checks toasts, dialogs, started intents, stored
 * settings, the local database and the backend's recorded state. runServices is called before
 * checking the outcome of work a screen hands off. The private helpers at the bottom mirror what a
 * user does, such as joining, reading the terms, logging in, signing out and tapping a home row.
 * Two helpers reach the login screen's Facebook callbacks by reflection instead of through a real
 * Facebook sign-in. setUp takes the application as AlteRel, so the test reads and changes the same
 * app state the activities use.
 */
package com.alterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alterel.data.AlteRel;
import com.alterel.data.Customer;
import com.alterel.rest.AlteRelRestClient;
import com.alterel.rest.RestClient;
import com.alterel.ui.ActivityCreateAccount;
import com.alterel.ui.ActivityFollowerZoneStart;
import com.alterel.ui.ActivityForgotPassword;
import com.alterel.ui.ActivityIntro;
import com.alterel.ui.ActivityLogin;
import com.alterel.ui.ActivityMain;
import com.alterel.ui.ActivityModeChoice;
import com.alterel.ui.ActivityMyAccount;
import com.alterel.ui.ActivityTerms;
import com.alterel.ui.ActivityZoneStart;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

/** The account and home jobs, from the launcher through the app's own screens and the backend stand-in. */
public class AccountJobsTest extends PhoneHost {
	private AlteRel app;

	@Before
	public void setUp() {
		app = (AlteRel) RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstRunShowsTheIntroOnce() throws Exception {
		// Opening ActivityCreateAccount with the launcher's intent must lead straight to the intro
		// and set do_not_show_intro.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.alterel");
		open(ActivityCreateAccount.class, launch);
		ActivityIntro intro = next(ActivityIntro.class);
		assertEquals("true", app.getSetting("do_not_show_intro"));
		ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Moves to the last of the three pages before skipping, so skip is checked from the end of
		// the pager.
		pager.setCurrentItem(2);
		idle();

		click(intro, R.id.skip_text);
		assertTrue(intro.isFinishing());
		ActivityCreateAccount again = next(ActivityCreateAccount.class);
		assertFalse(again.isFinishing());
		// Nothing further is started after the second create screen, which shows the intro does
		// not come back once seen.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Each exit from the intro uses a fresh intro, since the first one is already finishing.
		click(open(ActivityIntro.class, new Intent()), R.id.sign_in_text);
		next(ActivityLogin.class);
		click(open(ActivityIntro.class, new Intent()), R.id.join_text);
		next(ActivityCreateAccount.class);
	}

	@Test
	public void createAccountWithEmailAndPassword() throws Exception {
		// Setting do_not_show_intro first keeps the intro from taking over the create screen.
		app.setSetting("do_not_show_intro", "true");
		ActivityCreateAccount create = open(ActivityCreateAccount.class, new Intent());
		// Each refusal must show exactly that toast and start nothing; the cases are a malformed
		// email, empty fields (the email is checked first), a blank password, and a padded
		// password whose trimmed length is 5, under the minimum of 6.
		join(create, "new@", "secret99", "Invalid email address.");
		join(create, "", "", "Invalid email address.");
		join(create, "new@example.com", " ", "Email and Password cannot be blank.");
		join(create, "new@example.com", " 12345 ", "Your password must be at least 6 characters.");
		// A separate create screen checks that the typed email reaches the terms screen as
		// create_email.
		assertEquals("j@harbor.travel", termsFor(open(ActivityCreateAccount.class, new Intent()), "j@harbor.travel", "secret99")
				.getIntent().getStringExtra("create_email"));

		// An email that already has an account passes the terms screen and is refused only after
		// agreeing, when the request reaches the backend.
		ActivityTerms terms = termsFor(create, "captain@example.com", "another1");
		click(terms, R.id.nav_agree);
		runServices();
		assertEquals("There is already an account associated with this email address.", toast());

		// After that refusal the flow is back on a create screen, which the next call takes up.
		terms = termsFor(next(ActivityCreateAccount.class), "new@example.com", "secret99");
		assertTrue(visibleText(terms.findViewById(R.id.text_terms)).startsWith("Terms of Service\n\nThese terms apply"));
		click(terms, R.id.nav_disagree);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.disagree_message), shadowOf(dialog).getMessage().toString());
		// The negative button of the disagree dialog also leads back to the create screen, as the
		// next call shows.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		terms = termsFor(next(ActivityCreateAccount.class), "new@example.com", "secret99");
		click(terms, R.id.nav_agree);
		runServices();
		next(ActivityModeChoice.class);
		// The backend stored the password as typed, and the app must now hold that customer's id,
		// email and api key.
		JSONObject customer = backend.customer("new@example.com");
		assertEquals("secret99", customer.getString("password"));
		assertLoggedInAs(customer);
	}

	@Test
	public void createAccountAndLogInWithFacebook() throws Exception {
		app.setSetting("do_not_show_intro", "true");
		ActivityCreateAccount create = open(ActivityCreateAccount.class, new Intent());
		assertEquals(View.VISIBLE, ((LoginButton) create.findViewById(R.id.facebook_login_button)).getVisibility());
		JSONObject fbUser = new JSONObject().put("id", "100000000000777").put("email", "fan@example.com").put("name", "Fan");
		// MeRequestCallback is nested in ActivityCreateAccount; reflection builds one bound to
		// this activity and calls onCompleted with a GraphUser made from fbUser and no Response,
		// as when Facebook's me request returns.
		Class<?> callback = Class.forName(ActivityCreateAccount.class.getName() + "$MeRequestCallback");
		Constructor<?> c = callback.getDeclaredConstructor(ActivityCreateAccount.class);
		c.setAccessible(true);
		Method onCompleted = callback.getMethod("onCompleted", GraphUser.class, com.facebook.Response.class);
		onCompleted.setAccessible(true);
		onCompleted.invoke(c.newInstance(create), GraphObject.Factory.create(fbUser, GraphUser.class), null);
		ActivityTerms terms = next(ActivityTerms.class);
		// The terms screen carries the whole Facebook user as JSON in fb_user, so agreeing can
		// register with its id.
		assertEquals(fbUser.toString(), terms.getIntent().getStringExtra("fb_user"));
		// Services run before agreeing as well as after, as termsFor does, so work the terms
		// screen starts on opening is finished first.
		runServices();
		click(terms, R.id.nav_agree);
		runServices();
		next(ActivityModeChoice.class);
		JSONObject customer = backend.customer("fan@example.com");
		assertEquals("100000000000777", customer.getString("facebook_id"));
		assertLoggedInAs(customer);

		// Clearing credentials logs out without the sign-out dialog, so the Facebook login below
		// starts from a logged-out app.
		app.clearCredentials();
		ActivityLogin login = open(ActivityLogin.class, new Intent());
		assertEquals(View.VISIBLE, login.findViewById(R.id.facebook_login_button).getVisibility());
		facebookLogin(login, fbUser);
		next(ActivityModeChoice.class);
		assertLoggedInAs(customer);

		login = open(ActivityLogin.class, new Intent());
		// A Facebook id the backend never registered is refused with the register-first toast.
		facebookLogin(login, new JSONObject().put("id", "100000000000999").put("email", "stranger@example.com"));
		assertEquals("Please register your facebook account before signing in!", toast());

		// The session opens but Facebook's me request fails (here offline): the spinner goes and login works again.
		login = open(ActivityLogin.class, new Intent());
		facebookSessionOpened(login);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A password login right after the failed session shows the screen still takes input.
		typeLogin(login, "captain@example.com", "secret123");
		next(ActivityModeChoice.class);
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		// recordPurchase returns the new zone play id, which is checked against the locally stored
		// play after login.
		int privatePlay = backend.recordPurchase("captain@example.com", 103);
		ActivityLogin login = open(ActivityLogin.class, new Intent());
		// The refusals come in turn with their own toasts: empty password, wrong password, unknown
		// email; the screen stays usable between them.
		typeLogin(login, "captain@example.com", "");
		assertEquals("Invalid Email or Password.", toast());
		typeLogin(login, "captain@example.com", "wrong-pass");
		assertEquals("Invalid Password", toast());
		typeLogin(login, "nobody@example.com", "secret123");
		assertEquals("Invalid Email", toast());

		typeLogin(login, "captain@example.com", "secret123");
		next(ActivityModeChoice.class);
		assertLoggedInAs(backend.customer("captain@example.com"));
		// Logging in also brings the purchased tour and its zone play into the local database.
		assertEquals("The Lighthouse Keeper's Secret", app.getTour(103).name);
		assertEquals(103, app.getZonePlay(privatePlay).tour_id);
	}

	@Test
	public void aDeletedCustomerIsWipedAndAnotherCanLogIn() throws Exception {
		backend.recordPurchase("captain@example.com", 102);
		backend.recordPurchase("friend@example.com", 104);
		// home logs in and opens ActivityMain; this instance is kept so it can sign out later.
		ActivityMain main = home();
		// A backend deletion followed by a new login must wipe the local customer and zone play
		// rows, not just refuse.
		backend.deleteCustomer("captain@example.com");
		typeLogin(open(ActivityLogin.class, new Intent()), "captain@example.com", "secret123");
		assertEquals("This user cannot be found", toast());
		assertEquals(0, app.getDb().getCustomerDao().countOf());
		assertEquals(0, app.getDb().getZonePlayDao().countOf());

		// Signing out from the kept home screen lands on login, from which the second customer
		// reaches the list and sees only their own tour's row checked here.
		signOut(main);
		typeLogin(next(ActivityLogin.class), "friend@example.com", "secret456");
		click(next(ActivityModeChoice.class), R.id.mode_tours);
		assertTrue(listText(next(ActivityMain.class)).contains("Night Crawl\nThe waterfront after dark\n"));
	}

	@Test
	public void aFailedCityFetchKeepsTheLocalData() throws Exception {
		backend.recordPurchase("captain@example.com", 102);
		home();
		// Raising the minimum version makes the backend refuse this app's version, so the
		// relaunch's fetch fails; the counts of 1 show the stored customer and play survived.
		backend.setMinimumVersion("3.3.0");
		launch();
		assertEquals(1, app.getDb().getCustomerDao().countOf());
		assertEquals(1, app.getDb().getZonePlayDao().countOf());
	}

	@Test
	public void forgotPasswordSendsAResetRequest() throws Exception {
		ActivityLogin login = open(ActivityLogin.class, new Intent());
		click(login, R.id.nav_forgot_password);
		ActivityForgotPassword forgot = next(ActivityForgotPassword.class);
		TextView email = (TextView) forgot.findViewById(R.id.et_forgot_email);
		// Sending with the field empty is refused with a toast.
		click(forgot, R.id.nav_send_it);
		assertEquals("Email cannot be blank.", toast());
		email.setText("nobody@example.com");
		click(forgot, R.id.nav_send_it);
		runServices();
		assertEquals("This email address was not found in our system.", toast());

		email.setText("friend@example.com");
		ConnectivityManager connectivity = (ConnectivityManager) forgot.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the send is refused with the data connection toast and no screen
		// starts; online is kept so it can be restored.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(forgot, R.id.nav_send_it);
		runServices();
		assertEquals("A data connection is needed to get information from AlteRel", toast());
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		click(forgot, R.id.nav_send_it);
		runServices();
		assertEquals("Success! You will receive an email shortly, with a link to set your new password.", toast());
		next(ActivityLogin.class);
		// The reset that reached the backend is recorded with the email that was sent.
		assertEquals("friend@example.com", backend.state().getJSONArray("password_resets").getJSONObject(0).getString("email"));
	}

	@Test
	public void signOutResetsCredentialsAndClearsTheCustomer() throws Exception {
		backend.recordPurchase("captain@example.com", 102);
		// hub is kept so the test can check it finishes once sign-out signals the screens waiting
		// in the back stack.
		ActivityModeChoice hub = logIn("captain@example.com", "secret123");
		click(hub, R.id.mode_tours);
		ActivityMain main = next(ActivityMain.class);
		assertEquals(1, app.getDb().getZonePlayDao().countOf());
		signOut(main);
		next(ActivityLogin.class);
		// Back on the login screen does not lead to the signed-out hub.
		assertTrue(hub.isFinishing());
		// Sign-out puts back the default app credentials rather than leaving them empty.
		assertEquals("android-app", app.getUname());
		assertEquals("default-app-key", app.getPassword());
		assertFalse(app.IsUserLoggedIn());
		assertEquals(0, app.getDb().getCustomerDao().countOf());
		assertEquals(0, app.getDb().getZonePlayDao().countOf());
	}

	@Test
	public void homeListsTheLastTourAndThePlayableZonePlays() throws Exception {
		int oldTown = backend.recordPurchase("captain@example.com", 102);
		int nightCrawl = backend.recordPurchase("captain@example.com", 104);
		ActivityMain main = home();
		// Before any tour is started the list shows the placeholder, the city header, each
		// purchased tour's name and description, then the two text buttons; listText joins the
		// rows' visible text line by line.
		assertEquals("No tour started yet. Browse the tours below to pick one.\nHarbor City\nOld Town\nClock towers, chapels and a customs house\n"
				+ "Night Crawl\nThe waterfront after dark\nBROWSE TOURS\nMY ACCOUNT\n", listText(main));
		tapRow(main, "Old Town");
		ActivityZoneStart start = next(ActivityZoneStart.class);
		assertEquals(oldTown, start.getIntent().getIntExtra("zoneplay_id", 0));

		// A new home screen puts the started Old Town first as the continue row, and Old Town
		// leaves the city section, which now lists only Night Crawl.
		main = open(ActivityMain.class, new Intent());
		String list = listText(main);
		assertTrue(list, list.startsWith("Old Town\n"));
		assertTrue(list, list.endsWith("Harbor City\nNight Crawl\nThe waterfront after dark\nBROWSE TOURS\nMY ACCOUNT\n"));
		tapRow(main, "Night Crawl");
		assertEquals(nightCrawl, next(ActivityZoneStart.class).getIntent().getIntExtra("zoneplay_id", 0));
		// Old Town is tapped again after it moved to the top, so the continue row also leads to
		// its own zone play.
		tapRow(main, "Old Town");
		assertEquals(oldTown, next(ActivityZoneStart.class).getIntent().getIntExtra("zoneplay_id", 0));
	}

	@Test
	public void myAccountShowsTheWebPageAndPlaysALinkedZonePlay() throws Exception {
		int play = backend.recordPurchase("captain@example.com", 102);
		ActivityMain main = home();
		tapRow(main, "MY ACCOUNT");
		ActivityMyAccount account = next(ActivityMyAccount.class);
		runServices();
		WebView web = (WebView) account.findViewById(R.id.webView_my_account);
		assertEquals(app.getString(R.string.my_account_weblink), shadowOf(web).getLastLoadedUrl());
		String page = accountPage(web);
		assertTrue(page, page.contains("Signed in as <b>captain@example.com</b>"));

		// The page links each zone play through the app's own scheme; overriding that URL must
		// open ActivityZoneStart for that play.
		String link = "alterel://play_zoneplay?zoneplay_id=" + play;
		assertTrue(page, page.contains(link));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		assertEquals(play, next(ActivityZoneStart.class).getIntent().getIntExtra("zoneplay_id", 0));

		// Left before the token came: back on the screen, the page is there and the spinner gone.
		ActivityController<ActivityMyAccount> again = Robolectric.buildActivity(ActivityMyAccount.class, new Intent()).setup().pause();
		runServices();
		again.resume();
		idle();
		web = (WebView) again.get().findViewById(R.id.webView_my_account);
		assertEquals(app.getString(R.string.my_account_weblink), shadowOf(web).getLastLoadedUrl());
		// The progress dialog must be gone even though the result arrived while the screen was
		// paused.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void invitationLinkLeadsThroughLoginToTheFollowerStart() throws Exception {
		int play = backend.recordPurchase("captain@example.com", 102);
		// The inviting customer posts an invitation straight to the REST endpoint with its own
		// key, so the test has a real invitation id to link to.
		AlteRelRestClient captain = new AlteRelRestClient(app, "captain@example.com", "captain-api-key", "3.2.0-dev");
		captain.Execute(RestClient.RequestMethod.POST, app.getString(R.string.sb_rest_url) + "invitation/", null,
				"{\"customer_id\":1,\"zoneplay_id\":" + play + ",\"emails\":[{\"email\":\"friend@example.com\",\"name\":\"Friend\"}]}");
		int invitation = new JSONObject(captain.response).getJSONArray("objects").getJSONObject(0).getInt("id");

		// An invitation view Uri marks the intro as seen, so the create screen leads on without
		// it.
		ActivityCreateAccount create = open(ActivityCreateAccount.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("alterel://invitation/" + invitation)));
		assertEquals("true", app.getSetting("do_not_show_intro"));
		click(create, R.id.have_account_text);
		ActivityLogin login = next(ActivityLogin.class);
		typeLogin(login, "friend@example.com", "secret456");
		next(ActivityModeChoice.class);
		// ActivityModeChoice forwards invite_data to ActivityMain, which must then start the
		// follower screen with the invitation id as a string extra.
		next(ActivityMain.class);
		Intent follower = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityFollowerZoneStart.class.getName(), follower.getComponent().getClassName());
		assertEquals("" + invitation, follower.getStringExtra("com.alterel.ActivityFollowerZoneStart.invitation_id"));
	}

	@Test
	public void upgradeRequiredShowsTheUpgradeAlert() throws Exception {
		// With the minimum above the app's version, login gets the upgrade alert with the required
		// version in its message.
		backend.setMinimumVersion("3.3.0");
		ActivityLogin login = open(ActivityLogin.class, new Intent());
		typeLogin(login, "captain@example.com", "secret123");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade Alert", shadowOf(dialog).getTitle().toString());
		assertEquals("This version of the app is no longer supported. Please update to version 3.3.0 or later.",
				shadowOf(dialog).getMessage().toString());
		// The positive button opens the upgrade page as a view intent, and the user stays logged
		// out.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse("http://127.0.0.1:8765/buy/upgrade"), shadowOf(app).getNextStartedActivity().getData());
		assertFalse(app.IsUserLoggedIn());
	}

	// ---- steps a user takes ----

	private static void join(ActivityCreateAccount create, String email, String password, String refusal) {
		((TextView) create.findViewById(R.id.et_create_email)).setText(email);
		((TextView) create.findViewById(R.id.et_create_password)).setText(password);
		click(create, R.id.nav_join);
		// A null refusal means the join is expected to go through, so the caller checks what
		// started.
		if (refusal != null) {
			assertEquals(refusal, toast());
			assertNull(shadowOf(create.getApplication()).getNextStartedActivity());
		}
	}

	private static ActivityTerms termsFor(ActivityCreateAccount create, String email, String password) throws Exception {
		join(create, email, password, null);
		ActivityTerms terms = next(ActivityTerms.class);
		// Services run after the terms screen opens so work it starts on opening is done before
		// the caller reads or clicks it.
		runServices();
		return terms;
	}

	private static void typeLogin(ActivityLogin login, String email, String password) throws Exception {
		((TextView) login.findViewById(R.id.et_email)).setText(email);
		((TextView) login.findViewById(R.id.et_password)).setText(password);
		click(login, R.id.nav_login);
		runServices();
	}

	/** What the login screen does with the user that Facebook's me request returns. */
	private static void facebookLogin(ActivityLogin login, JSONObject fbUser) throws Exception {
		// Calls executeLogin with null email and password and only the Facebook user, as the me
		// request result would reach it.
		Method m = ActivityLogin.class.getDeclaredMethod("executeLogin", String.class, String.class, JSONObject.class);
		m.setAccessible(true);
		m.invoke(login, null, null, fbUser);
		runServices();
	}

	/** What the login screen does when Facebook reports an opened session. */
	private static void facebookSessionOpened(ActivityLogin login) throws Exception {
		Method m = ActivityLogin.class.getDeclaredMethod("onSessionStateChange", Session.class, SessionState.class, Exception.class);
		m.setAccessible(true);
		Executor executor = Settings.getExecutor();
		// The Facebook SDK executor is swapped for a direct one so its work runs on this thread
		// within the call, and restored in finally so later tests keep the original.
		Settings.setExecutor(Runnable::run);
		try {
			m.invoke(login, new Session.Builder(login).build(), SessionState.OPENED, null);
			idle();
		} finally {
			Settings.setExecutor(executor);
		}
	}

	private static void signOut(ActivityMain main) {
		click(main, R.id.sign_out_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Sign-out asks for confirmation first; only the positive button goes on.
		assertEquals("Are you sure you want to sign out?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void assertLoggedInAs(JSONObject customer) throws Exception {
		assertEquals(customer.getInt("id"), app.getCurrentUserId());
		assertEquals(customer.getString("email"), app.getUname());
		assertEquals(customer.getString("api_key"), app.getPassword());
		Customer row = app.getCustomer();
		// The local customer row must match the backend's email too, not just the credentials held
		// in memory.
		assertEquals(customer.getString("email"), row.email);
	}

	private ActivityMain home() throws Exception {
		click(logIn("captain@example.com", "secret123"), R.id.mode_tours);
		return next(ActivityMain.class);
	}

	private static String listText(ActivityMain main) {
		ListView list = (ListView) main.findViewById(R.id.oaa_list_view);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is bound afresh with no recycled view, so every row's visible text is read
			// whatever the scroll position.
			sb.append(visibleText(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	/** Taps the home list row that shows the text, as a finger on the list would. */
	private static void tapRow(ActivityMain main, String text) {
		ListView list = (ListView) main.findViewById(R.id.oaa_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The text must end a line, so a name does not match the start of a longer line.
			if (visibleText(row).contains(text + "\n")) {
				// Tour rows react through their text button or continue button; a row with neither
				// gets a list item click.
				View button = row.findViewById(R.id.oaa_tb_text) != null ? row.findViewById(R.id.oaa_tb_text) : row.findViewById(R.id.cont_tour_button);
				if (button != null) {
					button.performClick();
				} else {
					list.performItemClick(row, i, i);
				}
				idle();
				return;
			}
		}
		// Fails with the missing text named rather than tapping nothing.
		throw new AssertionError("no row shows " + text);
	}
}
