/*
 * Drives the captain's team screens (teammates list, invite screen) and the referral screen at the
 * end of a zone under Robolectric, and checks both what each screen shows and what the backend
 * stored. Each test enters through the captain's zone start, moves from one activity to the next
 * with helpers from JobsHost, and calls runServices before any check that depends on a server
 * reply. Server state is sometimes changed with direct API calls rather than through the UI. The
 * screen is then paused and resumed so it loads again, and its whole rendered text is compared
 * with an exact string.
 */
package com.alterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alterel.ui.ActivityFacts;
import com.alterel.ui.ActivityHelp;
import com.alterel.ui.ActivityInviteTeammates;
import com.alterel.ui.ActivityQuestion;
import com.alterel.ui.ActivityReferral;
import com.alterel.ui.ActivityTeammates;
import com.alterel.ui.ActivityZoneEnd;
import com.alterel.ui.ActivityZoneStart;

public class TeamJobsTest extends JobsHost {
	/** The zone start's "add teammates" opens the teammates screen, which loads the invitations. */
	private static ActivityController<ActivityTeammates> teammates() throws Exception {
		// The caller gets the controller, not just the activity, so it can later pause and resume
		// the screen to make it reload, as teamList does.
		click(captainZoneStart(), R.id.add_teammates);
		ActivityController<ActivityTeammates> team = nextController(ActivityTeammates.class);
		runServices();
		return team;
	}

	/**
	 * Reads the id of the first zone play stored for the captain; the invitation calls and the
	 * progress PUT below need it in their bodies and paths.
	 */
	private int captainsZonePlay() throws Exception {
		return backend.customer(CAPTAIN).getJSONArray("zoneplays").getJSONObject(0).getInt("id");
	}

	/**
	 * Keeps only the text from the "Redeemed Invites" heading up to the INVITE TEAMMATES button,
	 * which drops the tour name above it. If either marker is missing, indexOf gives -1 and
	 * substring throws, so the test fails instead of comparing a wrong slice.
	 */
	private static String teamList(ActivityController<ActivityTeammates> team) throws Exception {
		// The pause/resume round trip is how these tests make the screen fetch the list again
		// after the server was changed behind its back.
		team.pause().resume();
		runServices();
		String list = shown(team.get());
		return list.substring(list.indexOf("Redeemed Invites"), list.indexOf("INVITE TEAMMATES"));
	}

	@Test
	public void teammatesShowRedeemedAndOpenInvitesOrOpenTheInviteScreen() throws Exception {
		ActivityController<ActivityTeammates> team = teammates();
		// Nobody is invited yet: the invite screen opens by itself, once.
		ActivityInviteTeammates invite = next(ActivityInviteTeammates.class);
		invite.onBackPressed();
		// Going back from the invite screen returns control to the teammates controller, which
		// must then finish its own load before the check.
		returnTo(team, invite);
		runServices();
		// With no invitations at all, both lists show their empty-state lines.
		assertEquals("Harbor Lights Walk\nRedeemed Invites\nOpen Invites\nNo invites exist!\nINVITE TEAMMATES\n", shown(team.get()));

		// The invitation is created through the API as the captain, not through the invite screen,
		// so only the teammates screen's reload is under test here.
		JSONObject sent = api("POST", "invitation/", CAPTAIN, "captain-api-key", "{customer_id: '1', zoneplay_id: '"
				+ captainsZonePlay() + "', emails: [{name: 'Fran', email: 'friend@example.com'}]}");
		assertEquals("Redeemed Invites\nNo redeemed invites.\nOpen Invites\nFran\nfriend@example.com\n", teamList(team));

		// Redeeming as FRIEND, with the invitation id read from the POST reply, must move the
		// invitee from the open list to the redeemed list.
		api("POST", "invitation/" + sent.getJSONArray("objects").getJSONObject(0).getInt("id") + "/", FRIEND, "friend-api-key", "{customer_id: 2}");
		assertEquals("Redeemed Invites\nFran\nfriend@example.com\nOpen Invites\nAll invites redeemed!\n", teamList(team));

		// Left and come back to while the list loads: no loading dialog outlives the list.
		team.pause().resume().pause().resume();
		runServices();
		// getShownDialogs also returns dialogs that were already dismissed, so each one is checked
		// with isShowing rather than by counting.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
	}

	@Test
	public void inviteTeammatesTypedOrPickedFromContacts() throws Exception {
		ActivityController<ActivityTeammates> team = teammates();
		ActivityInviteTeammates invite = next(ActivityInviteTeammates.class);
		tap(invite, "Send Invitations");
		// Sending with an empty list is refused with a toast, and nothing is sent.
		assertEquals("No contacts have been added!", toast());

		((EditText) invite.findViewById(R.id.editTextMultilineInput)).setText("Meet at the ferry dock!");
		EditText email = invite.findViewById(R.id.editTextContactInput);
		email.setText("friend@example");
		tap(invite, "ADD");
		// An address with no dot after the @ is refused, so the app's check is stricter than just
		// containing an @.
		assertEquals("Sorry! That doesn't seem to be a valid email address. Please double check and try again.", toast());
		email.setText("friend@example.com");
		tap(invite, "ADD");
		email.setText("typo@example.com");
		// Pressing Enter in the address field adds the address just as the ADD button does.
		email.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

		// The phone's contact picker answers with contact 7; the app reads that contact's email row.
		tap(invite, "CONTACTS");
		// The pick intent is captured by the shadow instead of being started; receiveResult then
		// answers it as if the user had picked contact 7.
		Intent pick = shadowOf(invite).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		RoboCursor rows = new RoboCursor();
		rows.setColumnNames(Arrays.asList(Email.DISPLAY_NAME, Email.DATA));
		rows.setResults(new Object[][] {{"Pat Jones", "pat@example.com"}});
		// Any query on Email.CONTENT_URI now returns this one row, whatever selection the app
		// passes.
		shadowOf(invite.getContentResolver()).setCursor(Email.CONTENT_URI, rows);
		shadowOf(invite).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		idle();
		// The first selection argument shows that the app filtered the email rows by the picked
		// contact's id, which comes from the returned URI.
		assertEquals("7", rows.selectionArgs[0]);
		// Typed addresses come first, then the picked contact's name and email. The screen text is
		// passed as the failure message so a mismatch shows it.
		assertTrue(shown(invite), shown(invite).contains("friend@example.com\ntypo@example.com\nPat Jones\npat@example.com\nSend Invitations\n"));

		((View) find(invite.getWindow().getDecorView(), "typo@example.com").getParent()).findViewById(R.id.closeButton).performClick();
		idle();
		assertFalse(shown(invite).contains("typo@example.com"));
		tap(invite, "Send Invitations");
		runServices();
		// After a successful send the invite screen finishes itself.
		assertTrue(invite.isFinishing());
		JSONArray stored = backend.zonePlay(captainsZonePlay()).getJSONArray("invitations");
		StringBuilder invited = new StringBuilder();
		for (int i = 0; i < stored.length(); i++) {
			JSONObject one = stored.getJSONObject(i);
			invited.append(one.getString("name") + "|" + one.getString("email") + "|" + one.getString("custom_message") + "\n");
		}
		// The typed address is stored with an empty name and the picked contact with its display
		// name. Both carry the same custom message, and the removed address was never sent.
		assertEquals("|friend@example.com|Meet at the ferry dock!\nPat Jones|pat@example.com|Meet at the ferry dock!\n", invited.toString());

		returnTo(team, invite);
		runServices();
		// The typed invitation shows no name line, because its stored name is empty.
		assertEquals("Harbor Lights Walk\nRedeemed Invites\nNo redeemed invites.\nOpen Invites\nfriend@example.com\nPat Jones\npat@example.com\n"
				+ "INVITE TEAMMATES\n", shown(team.get()));
	}

	@Test
	public void referralGivesAFriendAFreeTourFromTheZoneEnd() throws Exception {
		ActivityZoneStart start = captainZoneStart();
		// The captain's phone has already sent the progress up to the last challenge.
		api("PUT", "zoneplay/" + captainsZonePlay() + "/", CAPTAIN, "captain-api-key",
				"{score: 475, current_zone_question_id: 1108, num_correctly_answered: 5}");
		click(start, R.id.nav_zone_go);
		runServices();
		// With the progress set to the last challenge, the zone start opens the question screen
		// directly. Answering it, then leaving the facts screen, leads on to the zone end.
		ActivityController<ActivityQuestion> question = nextController(ActivityQuestion.class);
		((EditText) question.get().findViewById(R.id.et_answer)).setText("green");
		click(question.get(), R.id.submit_button);
		runServices();
		ActivityFacts facts = next(ActivityFacts.class);
		click(facts, R.id.button_next);
		// Returning from the facts screen to the question is what starts the zone end screen, so
		// this order is needed.
		returnTo(question, facts);
		ActivityController<ActivityZoneEnd> end = nextController(ActivityZoneEnd.class);
		runServices();
		click(end.get(), R.id.referral_button);
		ActivityReferral referral = next(ActivityReferral.class);
		// The referral screen fills in the tour and city names and a default message, with the
		// name and email fields empty.
		assertEquals("Give a friend a free tour\nHarbor Lights Walk\nHarbor City\nCONTACTS\n"
				+ "I just finished a city tour game and thought you would enjoy it too!\nSend\n", shown(referral));

		click(referral, R.id.help_icon);
		ActivityHelp help = next(ActivityHelp.class);
		// The help icon opens a help screen whose banner title and WebView content are specific to
		// referrals; getLastLoadData reads what was passed to loadData.
		assertEquals("How referrals work", ((TextView) help.findViewById(R.id.banner_title)).getText().toString());
		assertEquals("<p>Enter your friend's name and email. They receive a code for one free tour.</p>",
				shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadData().data);

		click(referral, R.id.send_tour_button);
		// With empty fields, one toast and a red error on each field are shown, and no referral
		// reaches the backend.
		assertEquals("Please double check your information.", toast());
		TextView name = referral.findViewById(R.id.your_name), email = referral.findViewById(R.id.email_address);
		assertRedError("Please enter both names.", name);
		assertRedError("Please enter your friend's email.", email);
		assertEquals(0, backend.state().getJSONArray("referrals").length());

		type(name, "Cap Tain");
		type(email, "fran@example.com");
		((TextView) referral.findViewById(R.id.recipient_name)).setText("Fran");
		click(referral, R.id.send_tour_button);
		runServices();
		assertEquals("Your free tour is on its way!", toast());
		JSONObject sent = backend.state().getJSONArray("referrals").getJSONObject(0);
		// The four stored fields are joined into one string, so a failure shows all of them at
		// once.
		assertEquals(captainsZonePlay() + " Cap Tain Fran fran@example.com", sent.getInt("zoneplay_id") + " " + sent.getString("referrer_name")
				+ " " + sent.getString("recipient_name") + " " + sent.getString("recipient_email"));
		returnTo(end, referral);
		TextView button = end.get().findViewById(R.id.referral_button);
		assertEquals("Send a free tour", button.getText().toString());
		// After a sent referral, the zone end's button keeps its label but is disabled, so a
		// second referral cannot be started from it.
		assertFalse(button.isEnabled());

		// Built directly with zone id 99, which has no data. create alone is enough for the screen
		// to toast the error and finish; destroy releases the controller.
		ActivityController<ActivityReferral> lost = Robolectric.buildActivity(ActivityReferral.class,
				new Intent().putExtra("zone_id", 99).putExtra("zoneplay_id", captainsZonePlay())).create();
		assertTrue(lost.get().isFinishing());
		assertEquals("Sorry! We encountered an error while retrieving your zone data.", toast());
		lost.destroy();
	}

	/**
	 * Expects the error to be a Spanned with at least one ForegroundColorSpan and checks only the
	 * first span. A plain String error fails the cast, and an error with no span throws on index
	 * 0.
	 */
	private static void assertRedError(String text, TextView field) {
		Spanned error = (Spanned) field.getError();
		assertEquals(text, error.toString());
		assertEquals(Color.RED, error.getSpans(0, error.length(), ForegroundColorSpan.class)[0].getForegroundColor());
	}
}
