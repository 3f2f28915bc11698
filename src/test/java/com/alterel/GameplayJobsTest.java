package com.alterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.alterel.data.AlteRel;
import com.alterel.ui.ActivityFacts;
import com.alterel.ui.ActivityMain;
import com.alterel.ui.ActivityModeChoice;
import com.alterel.ui.ActivityQuestion;
import com.alterel.ui.ActivityZoneEnd;
import com.alterel.ui.ActivityZoneStart;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

public class GameplayJobsTest extends CaptainHost {

	@Test
	public void zoneStartShowsTheTourAndGoStartsItsQuestions() throws Exception {
		int oldTown = backend.recordPurchase("captain@example.com", 102);
		int nightCrawl = backend.recordPurchase("captain@example.com", 104);
		ActivityMain home = captainHome();
		// The Night Crawl play is marked completed on the backend before it is tapped, so its zone
		// start refuses it and hides the pregame buttons.
		playedElsewhere(nightCrawl, "{\"score\": 0, \"current_zone_question_id\": 1402, \"completed\": true}");
		tap(home, "Night Crawl");
		ActivityZoneStart played = next(ActivityZoneStart.class);
		// The toast and the hidden buttons only appear once the screen's queued requests have been
		// handled and their replies delivered.
		runServices();
		assertEquals("This tour has already been played, or was not bought", toast());
		assertEquals(View.GONE, played.findViewById(R.id.captain_pregame_buttons).getVisibility());

		tap(back(home), "Old Town");
		ActivityZoneStart start = next(ActivityZoneStart.class);
		runServices();
		// visibleText puts each shown text view on its own line in tree order, so this one string
		// pins both the texts and their order, e.g. 3 challenges and 350 points.
		assertEquals("Old Town\n3\nCHALLENGES\n350\nPOINTS\n2\nHOURS\nRECOMMENDED TIMES\nDaytime\nSTARTING POINT\n"
				+ "The customs house steps\nDownload this tour for offline play\nSTART TOUR\nADD TEAMMATES\n",
				visibleText(start.getWindow().getDecorView()));
		// The thumbnail map's first marker is the zone; its coordinates are compared with a delta
		// of 0, so they must match exactly.
		Marker marker = ((SupportMapFragment) start.getSupportFragmentManager().findFragmentById(R.id.thumbnail_map)).getMap().getMarkers().get(0);
		assertEquals("Current Zone", marker.getTitle());
		assertEquals(47.6065, marker.getPosition().latitude, 0);
		assertEquals(-122.3385, marker.getPosition().longitude, 0);
		// Opening the zone start alone records it as the last tour, before GO is pressed.
		AlteRel.LastTour last = AlteRel.getInstance().getLastTour(start);
		assertEquals(AlteRel.TourType.Captain, last.type);
		assertEquals(oldTown, last.zoneplay_id);

		// GO only sends a request; the question screen is started and date_begun is set only after
		// runServices delivers it.
		click(start, R.id.nav_zone_go);
		runServices();
		ActivityQuestion question = next(ActivityQuestion.class);
		assertEquals("Which year is carved above the entrance of the customs house?", text(question, R.id.question));
		// The progress text ends in two spaces, which the assertion matches exactly.
		assertEquals("1 of 3  ", text(question, R.id.progress_text));
		assertFalse(backend.zonePlay(oldTown).isNull("date_begun"));
	}

	@Test
	public void goStaysOnTheZoneStartWhenThePlayerIsRefused() throws Exception {
		backend.recordPurchase("captain@example.com", 102);
		tap(captainHome(), "Old Town");
		ActivityZoneStart start = next(ActivityZoneStart.class);
		runServices();
		// Raising the minimum version after the zone has loaded makes only GO's request fail; the
		// toast carries the 426 status.
		backend.setMinimumVersion("3.3.0");
		click(start, R.id.nav_zone_go);
		runServices();
		assertEquals("426 There was an error contacting AlteRel", toast());
		// No screen start was queued, so the player stays on the zone start.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void goBeforeTheQuestionsArriveSurvivesAFailedRequest() throws Exception {
		backend.recordPurchase("captain@example.com", 102);
		ActivityMain home = captainHome();
		runServices();
		// The minimum is raised before the zone start opens, and nothing is delivered between the
		// tap and GO, so GO is pressed while the screen's own requests are still queued.
		backend.setMinimumVersion("99.0.0");
		tap(home, "Old Town");
		ActivityZoneStart start = next(ActivityZoneStart.class);
		click(start, R.id.nav_zone_go);
		// The latest dialog right after the click is the spinner GO shows; the failed reply must
		// dismiss it.
		Dialog spinner = ShadowDialog.getLatestDialog();
		runServices();
		assertFalse(spinner.isShowing());

		// Once requests are accepted again, a second GO on the same screen reaches the questions,
		// so the failure left the screen usable.
		backend.setMinimumVersion("1.0.0");
		click(start, R.id.nav_zone_go);
		runServices();
		assertEquals("1 of 3  ", text(next(ActivityQuestion.class), R.id.progress_text));
	}

	@Test
	public void offlineGoPlaysTheCachedQuestions() throws Exception {
		backend.recordPurchase("captain@example.com", 102);
		ActivityMain home = captainHome();
		tap(home, "Old Town");
		next(ActivityZoneStart.class);
		// This first visit, made with a connection, stores the zone's question data; the edit
		// below moves lastCityRefresh back 25 hours (25 * 3600 * 1000 = 90,000,000 ms).
		runServices();
		// A day later, offline.
		PreferenceManager.getDefaultSharedPreferences(home).edit()
				.putLong("lastCityRefresh", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		// A null active network is how the app sees no connectivity here.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// CONTINUE TOUR on the home screen reopens the zone start of the tour played last.
		tap(back(home), "CONTINUE TOUR");
		ActivityZoneStart start = next(ActivityZoneStart.class);
		runServices();
		assertEquals("No connectivity but question data exists for this zone", toast());
		click(start, R.id.nav_zone_go);
		runServices();
		assertEquals("1 of 3  ", text(next(ActivityQuestion.class), R.id.progress_text));
	}

	@Test
	public void tourDownloadsForOfflinePlay() throws Exception {
		backend.recordPurchase("captain@example.com", 102);
		tap(captainHome(), "Old Town");
		ActivityZoneStart start = next(ActivityZoneStart.class);
		runServices();
		String[] files = {"q1201-customs-house.png", "q1202-clock-tower.png", "q1203-chapel.png"};
		List<Runnable> waiting = new ArrayList<Runnable>();
		// Download tasks are collected instead of run, so the cancel below happens before any of
		// them has started.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		click(start, R.id.download_button);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Downloading Tour...", shadowOf(progress).getTitle());
		// The negative button cancels; the held tasks run only afterwards, and then must neither
		// leave files nor keep the dialog open.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		waiting.forEach(Runnable::run);
		idle();
		assertFalse(progress.isShowing());
		assertEquals("The tour could not be fully downloaded", toast());
		for (String f : files) {
			assertFalse(f, new File(start.getFilesDir(), f).exists());
		}

		// Tasks now run inside the click, so the download has finished by the time the click
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		click(start, R.id.download_button);
		assertEquals("Tour Ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		for (String f : files) {
			// Each challenge image is in the app's files directory and is not empty.
			assertTrue(f, new File(start.getFilesDir(), f).length() > 0);
		}
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Tasks are held again and never run, yet the click still reports Tour Ready, as every
		// file is already there.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		click(start, R.id.download_button);
		assertEquals("Tour Ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void answersScoreAndEachPlaysProgressReachesThatPlay() throws Exception {
		int harbor = backend.recordPurchase("captain@example.com", 101);
		int nightCrawl = backend.recordPurchase("captain@example.com", 104);
		ActivityMain home = captainHome();
		ActivityQuestion q = play(home, "Harbor Lights");
		// The first question opens with its guide overlay, which must be closed before answering.
		assertEquals(View.VISIBLE, q.findViewById(R.id.guide_overlay).getVisibility());
		click(q, R.id.guide_overlay);
		assertEquals("1 of 6  ", text(q, R.id.progress_text));
		// An empty answer is refused with a toast and is not counted as an attempt.
		answer(q, "");
		assertEquals("Please enter an answer.", toast());

		answer(q, "silver");
		assertEquals(View.VISIBLE, q.findViewById(R.id.try_again_overlay).getVisibility());
		// After one wrong attempt the question is worth 50, half of the 100 a first-try answer
		// earns in the facts test.
		assertEquals("50", text(q, R.id.question_value));
		click(q, R.id.try_again_overlay);
		answer(q, "Gold anchor!");
		runServices();
		JSONObject held = backend.zonePlay(harbor);
		assertEquals(50, held.getInt("score"));
		assertEquals(1103, held.getInt("current_zone_question_id"));
		// Every attempt is stored with its number: the wrong one scores 0 and the second, right
		// one 50, giving the score of 50 and moving the play to question 1103.
		assertEquals("[{\"zonequestion_id\":1102,\"submitted_answer\":\"silver\",\"attempt\":1,\"correct\":false,\"points\":0},"
				+ "{\"zonequestion_id\":1102,\"submitted_answer\":\"Gold anchor!\",\"attempt\":2,\"correct\":true,\"points\":50}]",
				held.getJSONArray("answers").toString());
		leave(facts(), R.id.button_next, q);

		// The hint is opened and closed twice; the value afterwards is still 50.
		for (int twice = 0; twice < 2; twice++) {
			tap(q, "HINT");
			assertEquals("Count them all, including the last one at the water.", text(q, R.id.hint_text));
			click(q, R.id.hint_overlay);
		}
		assertEquals("50", text(q, R.id.question_value));
		answer(q, "about 42 steps");
		leave(facts(), R.id.button_next, q);
		// The misspelt answer is submitted as the player typed it.
		answer(q, "lighthuose");
		leave(facts(), R.id.button_next, q);
		// SKIP asks first; only the positive button skips the challenge.
		tap(q, "SKIP");
		AlertDialog skip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Skip this challenge?", shadowOf(skip).getTitle());
		skip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		runServices();
		// The two answers and the skip together take the score from 50 to 250 and the current
		// question to 1107.
		assertEquals(250, backend.zonePlay(harbor).getInt("score"));
		assertEquals(1107, backend.zonePlay(harbor).getInt("current_zone_question_id"));
		leave(facts(), R.id.button_next, q);

		ConnectivityManager connectivity = (ConnectivityManager) q.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// Without a network the answer is still taken and the facts still open, but it does not
		// reach the backend, so the score stays 250.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		answer(q, "the fishmonger");
		runServices();
		leave(facts(), R.id.button_next, q);
		assertEquals(250, backend.zonePlay(harbor).getInt("score"));

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Back online, one answer in another tour also sends the held Harbor answer: Harbor goes
		// from 250 to 325 and to question 1108, and Night Crawl gets its own 100.
		answer(play(home, "Night Crawl"), "mermaid");
		runServices();
		held = backend.zonePlay(harbor);
		assertEquals(325, held.getInt("score"));
		assertEquals(1108, held.getInt("current_zone_question_id"));
		assertEquals("the fishmonger", last(held.getJSONArray("answers")).getString("submitted_answer"));
		assertEquals(100, backend.zonePlay(nightCrawl).getInt("score"));
		assertEquals(1401, last(backend.zonePlay(nightCrawl).getJSONArray("answers")).getInt("zonequestion_id"));
	}

	@Test
	public void photoIsScoredResizedSavedAndUploaded() throws Exception {
		int harbor = backend.recordPurchase("captain@example.com", 101);
		ActivityMain home = captainHome();
		// The play is put on question 1106 with 250 points, so the question screen opens on the
		// photo challenge.
		playedElsewhere(harbor, "{\"score\": 250, \"current_zone_question_id\": 1106}");
		ActivityQuestion q = play(home, "Harbor Lights");
		File photo = takePhoto(q);
		File saved = new File(Environment.getExternalStorageDirectory(), "AlteRel/" + photo.getName());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.getPath(), size);
		assertEquals(600, size.outWidth);
		// The 1200x900 shot is saved at 600x450, half of each side, so the 4:3 shape is kept.
		assertEquals(450, size.outHeight);
		runServices();
		JSONObject upload = backend.zonePlay(harbor).getJSONArray("photos").getJSONObject(0);
		assertEquals(1106, upload.getInt("zonequestion_id"));
		// The uploaded size equals the saved file's, so the resized copy is the one uploaded,
		// tagged with the photo question.
		assertEquals(saved.length(), upload.getLong("size"));

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share on Facebook?", shadowOf(prompt).getTitle());
		// Declining the share still leads to the facts; the total of 300 is 250 plus the photo's
		// 50 points.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		ActivityFacts f = facts();
		assertEquals("300", text(f, R.id.total_score));
		assertEquals("Great photo!\nThe sea lion\n", visibleText(f.findViewById(R.id.fact_section)));
		runServices();
		JSONObject held = backend.zonePlay(harbor);
		assertEquals(300, held.getInt("score"));
		assertEquals(50, last(held.getJSONArray("answers")).getInt("points"));
	}

	@Test
	public void factsShowTheResultTheIllustrationsAndCredits() throws Exception {
		backend.recordPurchase("captain@example.com", 101);
		ActivityQuestion q = play(captainHome(), "Harbor Lights");
		click(q, R.id.guide_overlay);
		answer(q, "golden anchor");
		ActivityFacts f = next(ActivityFacts.class);
		assertEquals(View.VISIBLE, f.findViewById(R.id.correct_overlay).getVisibility());
		// A first-try right answer shows 100 points in the correct overlay.
		assertEquals("100", text(f, R.id.correct_points));
		// settle lets the overlay's delay run out; after it the overlay is gone and the fact pages
		// show.
		f = settle(f);
		assertEquals(View.GONE, f.findViewById(R.id.correct_overlay).getVisibility());
		ViewPager pages = (ViewPager) f.findViewById(R.id.fact_section);
		assertEquals("Right, a golden anchor!\nThe golden anchor\n", visibleText(pages));
		// Tapping the image swaps the fact layout for the zoomed one; tapping the zoom swaps back.
		click(f, R.id.fact_image);
		assertEquals(View.VISIBLE, f.findViewById(R.id.zoom_layout).getVisibility());
		assertEquals(View.GONE, f.findViewById(R.id.fact_layout).getVisibility());
		click(f, R.id.zoom_layout);
		assertEquals(View.VISIBLE, f.findViewById(R.id.fact_layout).getVisibility());
		click(f, R.id.info_button);
		assertEquals("PHOTO CREDIT\nLocal archive\nCC BY\n", visibleText(f.findViewById(R.id.info_overlay)));
		click(f, R.id.info_closebutton);
		assertEquals(View.GONE, f.findViewById(R.id.info_overlay).getVisibility());
		leave(f, R.id.button_next, q);

		answer(q, "41");
		click(q, R.id.try_again_overlay);
		// A second wrong attempt ends the question with the incorrect overlay; its facts hold only
		// the hint text.
		answer(q, "40");
		click(q, R.id.incorrect_overlay);
		f = facts();
		assertEquals("Count again, slowly.\n", visibleText(f.findViewById(R.id.fact_section)));
		leave(f, R.id.button_next, q);
		tap(q, "SKIP");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		f = facts();
		// A skipped challenge still opens its facts.
		assertEquals("The pier entrance\n", visibleText(f.findViewById(R.id.fact_section)));
		// The Home tab leaves the tour and the mode choice hub is started.
		leave(f, R.id.button_home, q);
		next(ActivityModeChoice.class);
	}

	@Test
	public void zoneEndShowsTheScoreAndOffersTheReferral() throws Exception {
		int nightCrawl = backend.recordPurchase("captain@example.com", 104);
		ActivityQuestion q = play(captainHome(), "Night Crawl");
		click(q, R.id.guide_overlay);
		answer(q, "the anchor");
		click(q, R.id.try_again_overlay);
		// The second attempt is right; the first wrong one is still counted.
		answer(q, "The Mermaid");
		runServices();
		leave(facts(), R.id.button_next, q);
		answer(q, "lantern");
		runServices();
		leave(facts(), R.id.button_next, q);
		ActivityZoneEnd end = next(ActivityZoneEnd.class);
		// 200 of the 250 possible points, with both challenges done.
		assertEquals("200", text(end, R.id.points_scored));
		assertEquals("250", text(end, R.id.points_max));
		assertEquals("2", text(end, R.id.challenges_completed));
		assertEquals("2", text(end, R.id.challenges_total));
		assertEquals("Good night, sailors!", text(end, R.id.celebrate_text));
		// A finished tour is no longer offered as the last tour.
		assertNull(AlteRel.getInstance().getLastTour(end));
		assertTrue(end.findViewById(R.id.referral_button).isEnabled());
		// Reaching the end marks the play as completed on the backend.
		assertTrue(backend.zonePlay(nightCrawl).getBoolean("already_completed"));
	}

	@Test
	public void factsAndZoneEndOfAZoneNotStoredCloseWithoutACrash() throws Exception {
		backend.recordPurchase("captain@example.com", 104);
		ActivityQuestion q = play(captainHome(), "Night Crawl");
		click(q, R.id.guide_overlay);
		answer(q, "mermaid");
		Intent toFacts = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The facts are started for zone 99, which is not stored; the screen finishes during
		// create.
		ActivityFacts f = Robolectric.buildActivity(ActivityFacts.class, toFacts.putExtra("zone_id", 99)).create().get();
		assertTrue(f.isFinishing());
		// Its result goes back to the question screen, which finishes too.
		shadowOf(q).receiveResult(toFacts, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		assertTrue(q.isFinishing());

		// The zone end for the same zone also finishes at create, and destroying it must not
		// throw.
		ActivityController<ActivityZoneEnd> end = Robolectric.buildActivity(ActivityZoneEnd.class, new Intent().putExtra("zone_id", 99)).create();
		assertTrue(end.get().isFinishing());
		end.destroy();
	}

	@Test
	public void facebookFailuresReachTheUser() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		int harbor = backend.recordPurchase("captain@example.com", 101);
		ActivityMain home = captainHome();
		playedElsewhere(harbor, "{\"score\": 0, \"current_zone_question_id\": 1106}");
		ActivityQuestion q = play(home, "Harbor Lights");
		takePhoto(q);
		// The positive button asks to share the photo, which shows a spinner while the login runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		ActivityFacts f = facts();
		facebookUnreachable(q);
		// A failed login from the question screen dismisses its spinner.
		assertFalse(spinner.isShowing());

		tap(f, "SHARE");
		facebookUnreachable(f);
		// The toast carries the web page's error text after two spaces, matched exactly.
		assertEquals("Facebook login failed:  net::ERR_NAME_NOT_RESOLVED", toast());

		// With a token that already has publish_actions, SHARE posts at once without a login.
		Session.openActiveSessionWithAccessToken(f, AccessToken.createFromExistingAccessToken("token", null, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("publish_actions")), null);
		tap(f, "SHARE");
		// The post's failure arrives asynchronously, so the main looper is run again for up to 200
		// x 50 ms = 10 s until the toast appears.
		for (int i = 0; i < 200 && !"Your post failed.".equals(toast()); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("Your post failed.", toast());
		// Facebook keeps the token process-wide, beyond this test's app.
		Session.getActiveSession().closeAndClearTokenInformation();
	}

	@Test
	public void factPagesKeepTheirOwnCaptionsWhenRecreated() throws Exception {
		backend.recordPurchase("captain@example.com", 101);
		ActivityQuestion q = play(captainHome(), "Harbor Lights");
		click(q, R.id.guide_overlay);
		answer(q, "golden anchor");
		ActivityController<ActivityFacts> facts = Robolectric.buildActivity(ActivityFacts.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		settle(facts.get());
		// Recreating the facts rebuilds their pages, which must keep the same captions.
		facts.recreate();
		assertEquals("Right, a golden anchor!\nThe golden anchor\n", visibleText(settle(facts.get()).findViewById(R.id.fact_section)));
	}

	@Test
	public void facebookAsksForPublishPermissionThenShares() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		backend.recordPurchase("captain@example.com", 101);
		ActivityQuestion q = play(captainHome(), "Harbor Lights");
		click(q, R.id.guide_overlay);
		answer(q, "golden anchor");
		ActivityFacts f = facts();
		// The open session only holds email, so SHARE must first ask for publish_actions through
		// the login screen.
		Session.openActiveSessionWithAccessToken(f, AccessToken.createFromExistingAccessToken("token", null, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email")), null);
		idle();
		tap(f, "SHARE");
		for (int i = 0; i < 200 && !isLogin(shadowOf(f).peekNextStartedActivityForResult()); i++) {
			Thread.sleep(50);
			idle();
		}
		// Facebook's login screen answers that publishing was granted.
		Class<?> result = Class.forName("com.facebook.AuthorizationClient$Result");
		// The result factory is not public; a static call with a null request builds a token
		// result carrying both permissions.
		Method granted = result.getDeclaredMethod("createTokenResult", Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest"), AccessToken.class);
		granted.setAccessible(true);
		Field key = LoginActivity.class.getDeclaredField("RESULT_KEY");
		key.setAccessible(true);
		Intent data = new Intent().putExtra((String) key.get(null), (Serializable) granted.invoke(null, null, AccessToken.createFromExistingAccessToken(
				"token2", null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("email", "publish_actions"))));
		// The result goes to the request the app started, as RESULT_OK, after which the app posts.
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		for (int i = 0; i < 200 && !"Your post failed.".equals(toast()); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("Your post failed.", toast());
		Session.getActiveSession().closeAndClearTokenInformation();
	}

	/** Taps a tour on the home list, starts it and opens its question screen. */
	static ActivityQuestion play(ActivityMain home, String tour) throws Exception {
		tap(back(home), tour);
		ActivityZoneStart start = next(ActivityZoneStart.class);
		// The zone's questions are delivered before GO, so GO starts the question screen directly.
		runServices();
		click(start, R.id.nav_zone_go);
		runServices();
		return next(ActivityQuestion.class);
	}

	/**
	 * Sets the answer and presses submit; click idles the main looper, so overlays and toasts are
	 * in place on return, but requests still wait for runServices.
	 */
	static void answer(ActivityQuestion q, String text) {
		((EditText) q.findViewById(R.id.et_answer)).setText(text);
		click(q, R.id.submit_button);
	}

	/** Opens the facts the question led to, once their fade has run and their guide is closed. */
	static ActivityFacts facts() {
		return settle(next(ActivityFacts.class));
	}

	/**
	 * Advances the main looper's clock by five seconds so delayed steps such as the result
	 * overlay's hiding have run, then closes the guide if it shows.
	 */
	static ActivityFacts settle(ActivityFacts f) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		if (f.findViewById(R.id.guide_overlay).getVisibility() == View.VISIBLE) {
			click(f, R.id.guide_overlay);
		}
		return f;
	}

	/** Leaves the facts by a tab (Next or Home); the question screen gets their result. */
	static void leave(ActivityFacts f, int tab, ActivityQuestion q) {
		click(f, tab);
		assertTrue(f.isFinishing());
		// The facts' own intent stands in for the request the question screen made.
		shadowOf(q).receiveResult(f.getIntent(), shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		back(q);
	}

	/**
	 * The last element; an empty array makes getJSONObject throw.
	 */
	static JSONObject last(JSONArray a) throws Exception {
		return a.getJSONObject(a.length() - 1);
	}

	/** Plays the camera: a real 1200x900 JPEG written where the app asked, then RESULT_OK. */
	static File takePhoto(ActivityQuestion q) throws Exception {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		click(q, R.id.camera_button);
		Intent camera = shadowOf(q).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo goes to the file named by the EXTRA_OUTPUT Uri, as a camera app would write
		// it.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(q).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		return photo;
	}

	/**
	 * Waits for the sharing screen to open Facebook's login, runs it, and lets its web page fail
	 * as it does without a connection to Facebook; the screen gets the login's result.
	 */
	static void facebookUnreachable(Activity screen) throws Exception {
		// Waits up to 200 x 50 ms = 10 s for the login to be started, running the main looper each
		// time.
		for (int i = 0; i < 200 && !isLogin(shadowOf(screen).peekNextStartedActivityForResult()); i++) {
			Thread.sleep(50);
			idle();
		}
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent);
		// The login screen is given the app as its caller before it is set up.
		shadowOf(controller.get()).setCallingPackage("com.alterel");
		LoginActivity login = controller.setup().get();
		// The login shows its web page in a dialog; the page is found by walking that dialog's
		// views.
		WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// A host lookup error on the last loaded URL is how the page fails without a connection.
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP,
				"net::ERR_NAME_NOT_RESOLVED", shadowOf(page).getLastLoadedUrl());
		idle();
		shadowOf(screen).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		idle();
	}

	static boolean isLogin(ShadowActivity.IntentForResult started) {
		return started != null && LoginActivity.class.getName().equals(started.intent.getComponent().getClassName());
	}

	/**
	 * Depth first: the first WebView found among the children, else the view itself if it is one,
	 * else null.
	 */
	static WebView webView(View v) {
		for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
			WebView w = webView(((ViewGroup) v).getChildAt(c));
			if (w != null) {
				return w;
			}
		}
		return v instanceof WebView ? (WebView) v : null;
	}

	/** The phone's media store: a scanned file is offered to the camera as the file itself. */
	public static class MediaStoreStandIn extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Any call returns a bundle with EXTRA_STREAM set to a file Uri for the path in arg; the
		 * other operations return null or 0.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
