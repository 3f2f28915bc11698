/*
 * Shows the end-of-zone summary: it looks up the zone and its play from the id in the launching
 * intent, posts that play's progress through a background service, fills in the score and
 * challenge counts, and resets the last tour. If the play carries referral JSON that parses, a
 * referral button is enabled that opens a referral screen built from those strings, and a
 * successful result locks the button in a completed state. A go button toggles a full-screen
 * overlay that one tap dismisses. Analytics events are sent when the overlay opens and when the
 * screen finishes with the referral button unused.
 */
package com.alterel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alterel.R;
import com.alterel.data.Zone;
import com.alterel.data.ZonePlay;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the shared click listener for the home button, the go button and the overlay,
 * and onClick dispatches on the view id.
 */
public class ActivityZoneEnd extends SbActivity  implements
		android.view.View.OnClickListener

{

	private Button goButton;
	private TextView celebrate_text;
	private TextView pointsScored;
	private TextView pointsMax;
	private TextView challengesCompleted;
	private TextView challengesTotal;
	private RelativeLayout go_Overlay;
	private ImageView homeButton;

	private Zone zone;
	private ZonePlay zonePlay;

    /**
     * Set by the referral button's listener and read in onDestroy to decide whether an
     * ignored-referral event is sent.
     */
    private boolean referralButtonClicked;
	/**
	 * Non-null only when the play's referral strings parsed, so it also marks that the referral
	 * button was set up.
	 */
	private JSONObject referralResponse;
	/**
	 * Filled only when a referral click reaches that key, then shown with a fallback text once the
	 * referral screen returns RESULT_OK.
	 */
	private String buttonTextCompleted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			int zoneId = getIntent().getIntExtra("zone_id", 0);
			zone = sb.getZone(zoneId);
			zonePlay = zone.getZonePlay();

            // Post the progress (for the last tour completed)
			Intent progressIntent = new Intent("com.alterel.putProgress", null, this, RestIntentService.class);
			// The progress post is keyed by the play id, so it has to follow the lookup that can
			// throw into the catch below.
			progressIntent.putExtra("iZonePlayId", zonePlay.id);
			this.startService(progressIntent);

		} catch (Exception e) {
			// Also an id that matches no stored zone or zone play.
			Toast.makeText(this, "Error retrieving zone." + e.getLocalizedMessage(),
					Toast.LENGTH_LONG).show();
			// The return stops the view setup below, which would otherwise dereference a zone or
			// play that was never loaded.
			finish();
			return;
		}

		setContentView(R.layout.activity_zone_end);

		homeButton = (ImageView) findViewById(R.id.nav_home);
		goButton = (Button) findViewById(R.id.go_button);
		go_Overlay = (RelativeLayout) findViewById(R.id.go_overlay);
		celebrate_text = (TextView) findViewById(R.id.celebrate_text);
		pointsScored = (TextView) findViewById(R.id.points_scored);
		pointsMax = (TextView) findViewById(R.id.points_max);
		challengesCompleted = (TextView) findViewById(R.id.challenges_completed);
		challengesTotal = (TextView) findViewById(R.id.challenges_total);

		int totalScore = zonePlay.score;

		// Appending "" turns the int into a String, because setText(int) would treat the number as
		// a resource id.
		pointsScored.setText(totalScore+ "");
		pointsMax.setText(zone.total_points_available+ "");
		challengesCompleted.setText(zonePlay.num_correctly_answered+ "");
		challengesTotal.setText(zone.question_count+ "");
		celebrate_text.setText(zone.endgame_message);

        if (zonePlay.referralStrings != null) {
            try {
                // A parse failure is swallowed, so referralResponse stays null, the button keeps
                // its layout state and no ignore event is tracked.
                referralResponse = new JSONObject(zonePlay.referralStrings);
                setupReferralButton(zone.id, zonePlay.id);

            } catch (JSONException e) {
            }
        }

        // Reset the last tour
        sb.resetLastTour(this);

		// The first call puts the screen in its base state, with the overlay hidden and the home
		// and go listeners attached.
		showZoneEndView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

        // If the referral button was set up but not clicked when the screen is left, assume it
        // was ignored
        if (!referralButtonClicked && referralResponse != null && isFinishing()) {

            trackReferralIgnore();

        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {


		case R.id.nav_home:
			Intent i = new Intent();
			i.setClass(getApplicationContext(), ActivityModeChoice.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, an existing mode-choice instance in the task is reused
			// and the activities above it, this one included, are closed.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;

		case R.id.go_button:
			showGoOverlay();

			JSONObject mixpanelProps = new JSONObject();
			try {
				// A failed put is only logged, and the event below is still tracked without the
				// zone property.
				mixpanelProps.put("Zone", zone.id);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ActivityMain.getMixpanelInstance().track("Viewed Recommendation", mixpanelProps);

			break;

		case R.id.go_overlay:
			showZoneEndView();
			break;

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the back key is consumed, and it finishes with RESULT_OK. Other keys return false
		// without reaching super.
		boolean handled = false;


		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent returnIntent = new Intent();
			setResult(RESULT_OK, returnIntent);
			finish();

			handled = true;
		}

		return handled;
	}



	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

    /**
     * Both puts and the track call share one try, so a failed put drops the whole event, unlike
     * the go button, which still tracks.
     */
    private void trackReferralIgnore() {

        JSONObject mixpanelProps = new JSONObject();
        try {
            mixpanelProps.put("Zone", zone.id);
            mixpanelProps.put("ZonePlay", zonePlay.id);

            ActivityMain.getMixpanelInstance().track("Ignored Referral Button", mixpanelProps);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setupReferralButton(int zoneid, final int zoneplayid) {
        Button referralButton = (Button) findViewById(R.id.referral_button);
        // On API levels without setBackground the call raises NoSuchMethodError, and the catch
        // falls back to the older setBackgroundDrawable.
        referralButton.setEnabled(true);

        // Ensure that it's enabled
        try {
            referralButton.setBackground(getResources().getDrawable(R.drawable.send_tour_button_normal));
        }catch (NoSuchMethodError err) {
            referralButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.send_tour_button_normal));
        }

        referralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before any JSON read, so a click counts as not ignored even if a
                // required key is missing and the referral screen never opens.
                referralButtonClicked = true;

                try {
                    // Prepare the intent
                    Intent referralIntent = new Intent();
                    referralIntent.putExtra("zone_id", zone.id);
                    referralIntent.putExtra("zoneplay_id", zonePlay.id);
                    // getString throws JSONException for a missing key, so if this or any required
                    // key below is absent, the catch only logs and no referral screen starts.
                    buttonTextCompleted = referralResponse.getString("button_text_completed");

                    referralIntent.putExtra("screen_title", referralResponse.getString("screen_title"));
                    referralIntent.putExtra("prepopulated_message", referralResponse.getString("prepopulated_message"));
                    referralIntent.putExtra("submit_button_text", referralResponse.getString("submit_button_text"));

                    referralIntent.putExtra("help_title", referralResponse.getString("help_title"));
                    referralIntent.putExtra("help_subtitle", referralResponse.getString("help_subtitle"));
                    referralIntent.putExtra("help_html", referralResponse.getString("help_html"));

                    referralIntent.putExtra("success_message", referralResponse.getString("success_message"));
                    // optString returns an empty string for a missing key, so these texts are
                    // optional.
                    referralIntent.putExtra("button_text_failure", referralResponse.optString("button_text_failure"));

                    referralIntent.putExtra("your_name_label", referralResponse.optString("your_name_label"));
                    referralIntent.putExtra("recipient_label", referralResponse.optString("recipient_label"));

                    referralIntent.putExtra("empty_name_error_title", referralResponse.optString("empty_name_error_title"));
                    referralIntent.putExtra("empty_name_error", referralResponse.optString("empty_name_error"));
                    referralIntent.putExtra("empty_email_error_title", referralResponse.optString("empty_email_error_title"));
                    referralIntent.putExtra("empty_email_error", referralResponse.optString("empty_email_error"));
                    referralIntent.putExtra("invalid_email_error_title", referralResponse.optString("invalid_email_error_title"));
                    referralIntent.putExtra("invalid_email_error", referralResponse.optString("invalid_email_error"));
                    referralIntent.putExtra("empty_message_error_title", referralResponse.optString("empty_message_error_title"));
                    referralIntent.putExtra("empty_message_error", referralResponse.optString("empty_message_error"));

                    referralIntent.setClass(getApplicationContext(), ActivityReferral.class);
                    // The request code must match the case in onActivityResult, or the button is
                    // never switched to its completed state.
                    startActivityForResult(referralIntent, ActivityReferral.REFERRAL_RESULT);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled referral leaves the button enabled, so the user can try again.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
				case ActivityReferral.REFERRAL_RESULT:
					Button referralButton = (Button) findViewById(R.id.referral_button);
					// Disabling the button stops further clicks, and onDestroy skips the ignore
					// event because the click flag is already set.
					referralButton.setEnabled(false);
					referralButton.setText(Utility.getTextOrDefault(buttonTextCompleted, "YOU'VE ALREADY SENT THIS TO A FRIEND"));
					try {
						referralButton.setBackground(getResources().getDrawable(R.drawable.send_tour_button_disabled));
					} catch (NoSuchMethodError err) {
						referralButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.send_tour_button_disabled));
					}
					break;
			}
		}
	}

	private void showZoneEndView() {
		go_Overlay.setVisibility(View.GONE);
		// The hidden overlay drops its listener, and the home and go listeners are attached again
		// each time this runs.
		go_Overlay.setOnClickListener(null);

		homeButton.setOnClickListener(this);

		goButton.setOnClickListener(this);

	}


	private void showGoOverlay() {
		// bringToFront raises the overlay to the top of its parent's drawing order, so it covers
		// its siblings once shown.
		go_Overlay.bringToFront();

		go_Overlay.setVisibility(View.VISIBLE);
		go_Overlay.setOnClickListener(this);
	}
}
