/*
 * Shows the terms of service fetched by RestIntentService and, on agreement, creates the account
 * before routing the user onward. onCreate asks for the terms page. On "agree", a login request
 * goes out with either the Facebook user or the email and password passed in the launching Intent.
 * Results come back as broadcasts to three receivers, which are registered in onResume and removed
 * in onPause, so any reply sent while paused is lost. Success leads, possibly after a tour
 * download, to ActivityModeChoice. Failure or disagreement closes the Facebook session and returns
 * to ActivityCreateAccount.
 */
package com.alterel.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alterel.R;
import com.alterel.data.AlteRel;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.CustomIndeterminate;

public class ActivityTerms extends FragmentActivity implements View.OnClickListener {

	/**
	 * The application object, cast in onCreate; used here only to close the Facebook session.
	 */
	private AlteRel sb;

	private TextView text_terms;
	private String create_email;
	private String create_password;
	private String fb_user;
	private Uri invite_data;
    private Button nav_agree;
    private Button nav_disagree;
    /**
     * Non-null only while a request is pending; startIndeterminateProgress and
     * cancelIndeterminateProgressIfRunning also detach and reattach the two button listeners.
     */
    private CustomIndeterminate progressDialog;

    /*
     * Get the full terms of service
     */

	private final BroadcastReceiver mGetTermsReceiver = new BroadcastReceiver() {
		// Handles "com.alterel.gotPage". The buttons first get listeners here, through
		// cancelIndeterminateProgressIfRunning, whether or not the terms arrived.
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing code reads as 0, which never equals HTTP_OK and so takes the failure
			// branch.
			int restReturnCode = intent.getIntExtra("restReturnCode", 0);
			String restReturnMessage = intent.getStringExtra("restReturnMessage");

			cancelIndeterminateProgressIfRunning();

			if (restReturnCode == RestIntentService.HTTP_OK) {
				text_terms.setText(Html.fromHtml(restReturnMessage));
			} else {
			    // logout of Facebook
                sb.closeFacebookSession();
				Toast.makeText(getApplicationContext(), restReturnMessage, Toast.LENGTH_LONG).show();
			}
		}
	};

	/*
	 * Create Account
	 */
	private final BroadcastReceiver mCreateAccountReceiver = new BroadcastReceiver() {
		// Handles "com.alterel.zoneDataUpdated" after the agree request. Known error codes replace
		// the server message, so 409 shows the duplicate-email text before returning to
		// ActivityCreateAccount.
		@Override
		public void onReceive(Context context, Intent intent) {

			int restReturnCode = intent.getIntExtra("restReturnCode", 0);
			String message = intent.getStringExtra("restReturnMessage");

			// Only 403 and 409 are mapped; every other code falls to the default case and is
			// judged by its message alone.
			switch (restReturnCode) {
			case RestIntentService.HTTP_FORBIDDEN:
				message = "You must accept the terms of service";
				break;
			case RestIntentService.HTTP_CONFLICT:
				message = "There is already an account associated with this email address.";
				break;

			default:
				// On "OK" the method returns early, leaving the progress dialog up until
				// startActivityModeChoice dismisses it.
				if (message.equals("OK")) {
					int[] newTours = intent.getIntArrayExtra("newTours");

					// New tours are downloaded first; mToursReceiver continues to the next screen
					// once "com.alterel.gotTours" arrives.
					if (newTours != null) {
						Intent getToursIntent = new Intent("com.alterel.getTours", null, getApplicationContext(), RestIntentService.class);
						getToursIntent.putExtra("inTours", newTours);
						startService(getToursIntent);
						return;
					} else {
						startActivityModeChoice(context, invite_data);
						return;
					}
				}
				break;
			}

		    // logout of Facebook
            sb.closeFacebookSession();

			// Reached for every failure; reattaches the buttons before this activity is finished.
			cancelIndeterminateProgressIfRunning();
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

			// CLEAR_TOP drops any activities above an existing ActivityCreateAccount so the user
			// lands back on it.
			Intent i = new Intent();
			i.setClass(context, ActivityCreateAccount.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	};

	/**
	 * Ignores the return code: the message is shown when it is not "OK", and the flow always
	 * continues to ActivityModeChoice.
	 */
	private final BroadcastReceiver mToursReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int restReturnCode = intent.getIntExtra("restReturnCode", 0);
			String message = intent.getStringExtra("restReturnMessage");

			if (!message.equals("OK")) {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
			startActivityModeChoice(context, invite_data);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumes the manifest declares AlteRel as the Application class, otherwise this cast
		// throws.
		sb = (AlteRel) getApplicationContext();

        setContentView(R.layout.activity_terms);

		// Invite data is carried through unchanged and forwarded by startActivityModeChoice.
		invite_data = getIntent().getParcelableExtra("invite_data");
		fb_user = getIntent().getStringExtra("fb_user");

        if (fb_user != null) {
            Log.d("AlteRel", "Has user: " + fb_user.toString());
        }

		TextView activityTitle = (TextView) findViewById(R.id.banner_title);
		activityTitle.setText("Terms of Service");

		text_terms = (TextView) findViewById(R.id.text_terms);

		// Both values are null for a Facebook sign-up; onClick then sends only fb_user.
		Intent i = getIntent();
		create_email = i.getStringExtra("create_email");
		create_password = i.getStringExtra("create_password");

        nav_agree = (Button) findViewById(R.id.nav_agree);
        nav_disagree = (Button) findViewById(R.id.nav_disagree);

		/*
		 * Get terms of service
		 */

		Intent getTermsIntent = new Intent("com.alterel.getPage", null, getApplicationContext(), RestIntentService.class);
		// The page id is a string resource parsed as an integer, so a non-numeric value throws
		// NumberFormatException here.
		getTermsIntent.putExtra("pageId", Integer.parseInt(getString(R.string.terms_page_id)));
		startService(getTermsIntent);
        // Shows the spinner and detaches the listeners until the terms reply arrives.
        startIndeterminateProgress();
    }

	@Override
	public void onPause() {
		super.onPause();
		// Must pair with the registrations in onResume; unregistering a receiver that was not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mCreateAccountReceiver);
		unregisterReceiver(mGetTermsReceiver);
		unregisterReceiver(mToursReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter createAccountFilter = new IntentFilter("com.alterel.zoneDataUpdated");
		createAccountFilter.addCategory(Intent.CATEGORY_DEFAULT);

		IntentFilter pageFilter = new IntentFilter("com.alterel.gotPage");
		pageFilter.addCategory(Intent.CATEGORY_DEFAULT);

		IntentFilter toursFilter = new IntentFilter("com.alterel.gotTours");
		toursFilter.addCategory(Intent.CATEGORY_DEFAULT);

		registerReceiver(mCreateAccountReceiver, createAccountFilter);
		registerReceiver(mGetTermsReceiver, pageFilter);
		registerReceiver(mToursReceiver, toursFilter);
	}

	@Override
	public void onBackPressed() {

        // Go back to the create account screen and logout of Facebook
        sb.closeFacebookSession();

        // No CLEAR_TOP here, unlike the failure path in mCreateAccountReceiver.
        Intent intent = new Intent();
		intent.setClass(this, ActivityCreateAccount.class);
		startActivity(intent);
		finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_agree:
                startIndeterminateProgress();
                // The login action doubles as account creation through PARAM_IN_IS_NEW_USER.
                Intent create_account = new Intent("com.alterel.login", null, getApplicationContext(), RestIntentService.class);
                if (fb_user != null) {
                    create_account.putExtra("PARAM_IN_FB_USER", fb_user);
                } else {
                    create_account.putExtra("PARAM_IN_EMAIL", create_email);
                    create_account.putExtra("PARAM_IN_PASSWORD", create_password);
                }
                // PARAM_IN_TOS records acceptance; a 403 reply is reported as not having accepted
                // the terms.
                create_account.putExtra("PARAM_IN_IS_NEW_USER", true);
                create_account.putExtra("PARAM_IN_TOS", true);
                startService(create_account);
                break;
            case R.id.nav_disagree:
                showDisagreeDialog();
                break;
        }
    }

    /**
     * Removing the listeners stops a second tap from sending a duplicate request while one is in
     * flight.
     */
    private void startIndeterminateProgress() {
        progressDialog = CustomIndeterminate.show(this);
        nav_agree.setOnClickListener(null);
        nav_disagree.setOnClickListener(null);
    }

    /**
     * Safe to call when no dialog is showing; it always reattaches the button listeners.
     */
    private void cancelIndeterminateProgressIfRunning() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        nav_agree.setOnClickListener(this);
        nav_disagree.setOnClickListener(this);
    }

    // Show disagree dialog.

    private void showDisagreeDialog() {
        // "Return to Terms" just dismisses the dialog and leaves the terms on screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.disagree_message));
        dialog.setPositiveButton("Return to Terms", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // logout of Facebook
                sb.closeFacebookSession();

                // Uses the application object as the Context for resolving the target class.
                Intent intent = new Intent();
                intent.setClass(sb, ActivityCreateAccount.class);
                startActivity(intent);
            }
        });
        dialog.create().show();
    }

    /**
     * Clears the progress state and, with CLEAR_TOP, replaces this activity with
     * ActivityModeChoice.
     */
    private void startActivityModeChoice(Context context, Uri incomingUri) {
        cancelIndeterminateProgressIfRunning();
        Intent nextIntent = new Intent();
        nextIntent.setClass(context, ActivityModeChoice.class);
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The extra is added only when present, so the next screen can test for its absence.
        if (incomingUri != null) {
            nextIntent.putExtra("invite_data", incomingUri);
        }

        startActivity(nextIntent);
        finish();
    }
}
