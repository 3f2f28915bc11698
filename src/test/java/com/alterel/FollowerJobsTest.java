/*
 * Tests following a captain's tour from a friend's account. The captain's side is played by direct
 * calls to the backend API, and the friend's phone is driven screen by screen.
 * captainInvitesFriend creates the free play and an invitation and stores the play id in zonePlay,
 * which captainSends and the checks read, so each test calls it first. openInvitation opens the
 * invitation link through the account screen, which leads through the mode and main screens to the
 * follower start screen. The tests check redemption, the pregame summary, the map, joining,
 * account links, offline and refused links, and the pages that show the captain's answers, skips,
 * photo and final score.
 */
package com.alterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.alterel.data.AlteRel;
import com.alterel.ui.ActivityCreateAccount;
import com.alterel.ui.ActivityFollower;
import com.alterel.ui.ActivityFollowerZoneStart;
import com.alterel.ui.ActivityMain;
import com.alterel.ui.ActivityMapView;
import com.alterel.ui.ActivityModeChoice;
import com.alterel.ui.ActivityMyAccount;

public class FollowerJobsTest extends JobsHost {
	/**
	 * Id of the play the captain created; set by captainInvitesFriend.
	 */
	private int zonePlay;

	/** On the captain's phone: the free tour, and an invitation for the friend. Returns the invitation's id. */
	private int captainInvitesFriend() throws Exception {
		// A free play of zone 11 for customer 1; its id is used in the invitation and in later
		// progress.
		zonePlay = api("POST", "zone/11/free/?customer_id=1", CAPTAIN, "captain-api-key", "{}").getInt("id");
		// The reply's first object is the invitation made for the single email.
		return api("POST", "invitation/", CAPTAIN, "captain-api-key", "{customer_id: '1', zoneplay_id: '" + zonePlay
				+ "', emails: [{name: 'Fran', email: 'friend@example.com'}]}").getJSONArray("objects").getJSONObject(0).getInt("id");
	}

	/** The captain's phone sends the progress after a challenge, as the app does. */
	private void captainSends(String progress) throws Exception {
		api("PUT", "zoneplay/" + zonePlay + "/", CAPTAIN, "captain-api-key", progress);
	}

	/** The invitation's link is tapped in its email on a phone where the app is logged in. */
	private static ActivityFollowerZoneStart openInvitation(int invitation) throws Exception {
		// The link reaches the launcher screen as a view intent, which leads through the mode
		// choice and the main list before the follower start screen opens.
		open(ActivityCreateAccount.class, new Intent(Intent.ACTION_VIEW, Uri.parse("alterel://invitation/" + invitation)));
		next(ActivityModeChoice.class);
		next(ActivityMain.class);
		ActivityFollowerZoneStart start = next(ActivityFollowerZoneStart.class);
		// runServices lets the start screen's sync finish before the screen is returned.
		runServices();
		return start;
	}

	@Test
	public void followACaptainsTourByInvitation() throws Exception {
		int invitation = captainInvitesFriend();
		launch();
		logIn(CAPTAIN, "secret123");
		openInvitation(invitation);
		// The captain opening their own invitation is refused with a toast and sent back to the
		// main list.
		assertEquals("This game cannot be followed by this customer. Did you invite yourself?", toast());
		next(ActivityMain.class);

		logIn(FRIEND, "secret456");
		ActivityFollowerZoneStart pregame = openInvitation(invitation);
		JSONObject followed = backend.zonePlay(zonePlay);
		// After redemption, the play lists customer 2 as a follower and the invitation as redeemed
		// by that customer.
		assertEquals("[2] 2", followed.getJSONArray("followers") + " " + followed.getJSONArray("invitations").getJSONObject(0).getInt("redeemed_by"));
		// The application keeps a follower state controller for a play once it is followed.
		assertNotNull(((AlteRel) RuntimeEnvironment.getApplication()).getFollowerStateController(zonePlay));
		// The pregame summary shows the zone name, 6 challenges and 675 points.
		assertTrue(shown(pregame), shown(pregame).startsWith("Harbor Lights\n6\nCHALLENGES\n675\nPOINTS\n"));
		assertTrue(shown(pregame).endsWith("JOIN TOUR\n"));

		// The tour's id (101) is not its zone's (11): the map must be opened with the zone's.
		installMaps();
		click(pregame, R.id.trans_image);
		ActivityMapView map = next(ActivityMapView.class);
		assertTrue(shown(map).startsWith("Harbor Lights Walk\n"));
		assertEquals("Starting Point 47.605,-122.34\n", ExtrasJobsTest.markers(map));

		// Joining opens the follower screen on the first challenge.
		click(pregame, R.id.join_tour);
		ActivityFollower follower = next(ActivityFollower.class);
		assertTrue(shown(follower).contains("1 of 6\nA symbol is painted above the door of the harbour master's office. What is it?\n"
				+ "SEE YOUR TEAM'S ANSWER\n"));

		// My Account links the followed play, and the link opens its start screen.
		ActivityMyAccount account = open(ActivityMyAccount.class, new Intent());
		// A service fetches the account page before its links can be read.
		runServices();
		WebView web = account.findViewById(R.id.webView_my_account);
		String link = "alterel://follow_zoneplay?zoneplay_id=" + zonePlay + "&zone_id=11";
		assertTrue(accountPage(web).contains(link));
		// The page's client takes over the follow link, returning true, and opens the follower
		// start screen for the play and zone it names.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		ActivityFollowerZoneStart again = next(ActivityFollowerZoneStart.class);
		runServices();
		assertTrue(shown(again), shown(again).startsWith("Harbor Lights\n6\nCHALLENGES\n"));
	}

	@Test
	public void invitationRedeemedOnceWhenItsScreenPausesBeforeTheReply() throws Exception {
		int invitation = captainInvitesFriend();
		launch();
		logIn(FRIEND, "secret456");
		open(ActivityCreateAccount.class, new Intent(Intent.ACTION_VIEW, Uri.parse("alterel://invitation/" + invitation)));
		next(ActivityModeChoice.class);
		next(ActivityMain.class);
		// The start screen is paused and resumed before its services run; the invitation is still
		// redeemed, and the summary shows after the reply.
		ActivityController<ActivityFollowerZoneStart> start = nextController(ActivityFollowerZoneStart.class);
		start.pause().resume();
		runServices();
		assertTrue(shown(start.get()), shown(start.get()).startsWith("Harbor Lights\n6\nCHALLENGES\n"));
	}

	@Test
	public void aFollowLinkWithoutAConnectionOrAccessLeadsBackHome() throws Exception {
		// The invitation is created but never redeemed by the friend.
		captainInvitesFriend();
		launch();
		logIn(FRIEND, "secret456");
		// The link carries its ids as string extras.
		Intent link = new Intent().putExtra("zoneplay_id", "" + zonePlay).putExtra("zone_id", "11");
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		open(ActivityFollowerZoneStart.class, link);
		runServices();
		assertEquals("A data connection is needed to get information from AlteRel", toast());
		next(ActivityMain.class);

		// The invitation was not redeemed, so this customer may not follow the play.
		shadowOf(network).setActiveNetworkInfo(online);
		// Back online, the backend refuses the play because this customer never redeemed the
		// invitation; the app shows a toast and returns home.
		open(ActivityFollowerZoneStart.class, link);
		runServices();
		assertEquals("This customer does not have access to the given zoneplay", toast());
		next(ActivityMain.class);
	}

	/** Swipes to the page and returns what it shows. */
	private static View page(ActivityFollower follower, int position) {
		ViewPager pager = follower.findViewById(R.id.follower_gameplay_pager);
		// Jumps to the page without smooth scrolling, then idles so the page's fragment is
		// created.
		pager.setCurrentItem(position, false);
		idle();
		// Asks the adapter for the fragment at that position and reads its view.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	/** On the page shown, "SEE YOUR TEAM'S ANSWER" (or PHOTO), which syncs with the backend. */
	private static String seeTeamsAnswer(View page) throws Exception {
		// The click starts a sync; runServices finishes it before the page's visible text is read.
		page.findViewById(R.id.show_result_button).performClick();
		runServices();
		return visibleText(page);
	}

	@Test
	public void followerSeesWhatTheCaptainReachedAndAnswered() throws Exception {
		int invitation = captainInvitesFriend();
		// Before the friend joins, the captain has answered question 1102 correctly and is at
		// question 1103.
		captainSends("{score: 100, current_zone_question_id: 1103, num_correctly_answered: 1, answers: "
				+ "[{zonequestion_id: 1102, submitted_answer: 'golden anchor', attempt: 1, correct: true, points: 100}]}");
		launch();
		logIn(FRIEND, "secret456");
		click(openInvitation(invitation), R.id.join_tour);
		ActivityFollower follower = next(ActivityFollower.class);
		ViewPager pager = follower.findViewById(R.id.follower_gameplay_pager);
		// Challenge 1 with its fact, then challenge 2, where the captain is.
		assertEquals("2 of 3", pager.getCurrentItem() + " of " + pager.getAdapter().getCount());
		View second = page(follower, 2);
		assertTrue(seeTeamsAnswer(second).contains("2 of 6\nHow many granite steps lead down from the promenade to the ferry landing?\n"
				+ "SEE YOUR TEAM'S ANSWER\n"));
		// The captain has sent no answer for 1103 yet, so the sync shows a toast instead of an
		// answer.
		assertEquals("Your team hasn't submitted an answer yet!", toast());
		// Page 0 shows the points and the answer the captain submitted.
		assertTrue(seeTeamsAnswer(page(follower, 0)).endsWith("1 of 6\n100\n POINTS\n"
				+ "A symbol is painted above the door of the harbour master's office. What is it?\nYour team answered:\ngolden anchor\n"));

		// The captain answers challenge 2, skips challenge 3 and goes on to the photo.
		captainSends("{score: 150, current_zone_question_id: 1106, num_correctly_answered: 2, answers: "
				+ "[{zonequestion_id: 1103, submitted_answer: '41', attempt: 1, correct: false, points: 0},"
				+ " {zonequestion_id: 1103, submitted_answer: '42', attempt: 2, correct: true, points: 50}]}");
		// Two attempts at 1103 are shown as a first try followed by the correct one.
		assertTrue(seeTeamsAnswer(page(follower, 2)).endsWith("Your team first tried:\n41\nThen got it right:\n42\n"));
		// Position 4 is challenge 3; no answer was sent for it before the captain moved on, so it
		// reports the skip and the correct answer.
		assertTrue(seeTeamsAnswer(page(follower, 4)).endsWith("Your team skipped this challenge. The answer was:\nlighthouse\n"));

		// ISO-8859-1 maps each byte to one char, so the file's bytes can be placed in the string
		// body.
		String photo = new String(Files.readAllBytes(Paths.get("stubs/backend/files/placeholder.png")), StandardCharsets.ISO_8859_1);
		// A hand-built multipart body with boundary b uploads the photo for question 1106 of this
		// play, for customer 1.
		api("POST", "userphoto/", CAPTAIN, "captain-api-key", "--b\r\nContent-Disposition: form-data; name=\"customer_id\"\r\n\r\n1\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"zoneplay_id\"\r\n\r\n" + zonePlay + "\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"zonequestion_id\"\r\n\r\n1106\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"team.jpg\"\r\n\r\n" + photo + "\r\n--b--\r\n");
		// The final progress marks the play completed at 400 points, with an empty answer for the
		// photo question.
		captainSends("{score: 400, current_zone_question_id: 1108, completed: true, num_correctly_answered: 4, answers: "
				+ "[{zonequestion_id: 1106, submitted_answer: '', attempt: 1, correct: true, points: 50},"
				+ " {zonequestion_id: 1108, submitted_answer: 'green', attempt: 1, correct: true, points: 200}]}");
		// All six challenges, each with its fact, and the endgame; the skipped one did not move the pages after it.
		// A later sync leaves the answer shown once.
		String skipped = seeTeamsAnswer(page(follower, 4));
		assertTrue(skipped.endsWith("Your team skipped this challenge. The answer was:\nlighthouse\n"));
		assertEquals(skipped.indexOf("Your team skipped"), skipped.lastIndexOf("Your team skipped"));
		assertEquals(13, pager.getAdapter().getCount());
		// Position 6 is challenge 4, the photo challenge.
		View photoPage = page(follower, 6);
		assertTrue(visibleText(photoPage).contains("Take a team photo with the bronze sea lion statue.\nSEE YOUR TEAM'S PHOTO\n"));
		assertTrue(seeTeamsAnswer(photoPage).endsWith("Take a team photo with the bronze sea lion statue.\nTap the photo to zoom in.\n"));
		// Tapping the photo shows the zoom layout on the follower screen.
		photoPage.findViewById(R.id.challenge_photo).performClick();
		assertEquals(View.VISIBLE, follower.findViewById(R.id.zoom_layout).getVisibility());
		// The endgame at position 12 shows 400 of 675 points and 4 of 6 challenges correct.
		assertEquals("Well done! You reached the lighthouse.\n400\n of \n675\n points\n4\n of \n6\n challenges correct\nWHAT NEXT?\n",
				visibleText(page(follower, 12)));

		// The home tab asks for confirmation before leaving; confirming returns to the mode choice
		// screen.
		click(follower, R.id.tabstrip_home_layout);
		assertEquals("Are you sure you want to leave the game?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		next(ActivityModeChoice.class);
	}
}
