/*
 * Handles the sign-up screen, where a new user either gives an email and password or signs in with
 * Facebook; both paths lead to the terms screen, carrying the collected details and any invite
 * Uri. onCreate resolves the invite, may send a first-time user to the intro, starts a city-data
 * refresh at most once per 24 hours, and sets up a Facebook UiLifecycleHelper. Every lifecycle
 * callback forwards to that helper. A session-state change then triggers a Graph "me" request, and
 * its callback builds the terms Intent. The city-update receiver is registered in onResume and
 * unregistered in onPause, so the two calls stay paired.
 */
package com.alterel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.alterel.R;
import com.alterel.data.AlteRel;
import com.alterel.rest.RestIntentService;

import java.util.Arrays;

import org.json.JSONObject;

public class ActivityCreateAccount extends SbActivity implements View.OnClickListener{

	private EditText et_create_email;
	private EditText et_create_password;	
	private LoginButton fbButton;
	private UiLifecycleHelper uiHelper;
	private Uri invite_data;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sb = (AlteRel) getApplicationContext();		
		
		updateCityDataIfNeeded();
		
		// An explicit "invite_data" extra takes precedence over the launching Intent's data Uri,
		// so an invite forwarded between screens, as the login link below does, is not lost.
		if (getIntent().hasExtra("invite_data"))
			invite_data = getIntent().getParcelableExtra("invite_data");
		else
			invite_data = getIntent().getData();
			
		//If user has not done the intro yet and there is no invite, go through the intro first
		if ((sb.getSetting("do_not_show_intro") == null) && (invite_data == null))
		{
			// finish() does not end onCreate, so the layout, listeners and Facebook helper below
			// are still set up for this finishing activity.
			Intent i = new Intent();
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setClass(this, ActivityIntro.class);
			startActivity(i);
			finish();
		}
		else if (invite_data != null)
		{
			//If it's from an invite don't go through the intro
			sb.setSetting("do_not_show_intro", String.valueOf(true));
		}
		
		setContentView(R.layout.activity_create_account);
		
		et_create_email = (EditText) findViewById(R.id.et_create_email);  
		et_create_password = (EditText) findViewById(R.id.et_create_password);
		// Password inputs can get a monospace typeface; resetting it to the default makes this
		// field match the email field.
		et_create_password.setTypeface(Typeface.DEFAULT);
		
		Button nav_join = (Button) findViewById(R.id.nav_join);
		nav_join.setOnClickListener(this);
		
		have_account_text_view = ((TextView) findViewById(R.id.have_account_text));
		have_account_text_view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ActivityCreateAccount.this, ActivityLogin.class);
				// The invite is forwarded so the login screen can pass it on in turn.
				if (invite_data != null)
					intent.putExtra("invite_data", invite_data);
				startActivity(intent);
				finish();
			}
		});	
	
		fbButton = (LoginButton) findViewById(R.id.facebook_login_button);
		// The "email" permission lets the Graph user returned to MeRequestCallback include the
		// address it logs.
		fbButton.setReadPermissions(Arrays.asList("basic_info", "email"));
		// callback is a field initialised before this constructor body runs, so it is already
		// non-null here.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
	}
	
	private void updateCityDataIfNeeded() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long last_refresh_city_data = prefs.getLong("lastCityRefresh", 0);
		// A stored 0 means no refresh time was ever recorded. Otherwise the refresh runs only if
		// more than 24 hours have passed: last refresh at T and now T+25h refreshes, T+23h does
		// not.
		if ((last_refresh_city_data == 0) || ((System.currentTimeMillis() - AlteRel.MS_IN_24_HRS) > last_refresh_city_data))
		{
			//24 Hrs ago
			Intent citiesIntent = new Intent("com.alterel.getCities", null, this, RestIntentService.class);
			startService(citiesIntent);
		}
	}
	
	private final BroadcastReceiver mCityDataUpdatedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A missing code defaults to 0, so that case falls into the non-error branch.
			int restReturnCode = intent.getIntExtra("restReturnCode", 0);
			String restReturnMessage = intent.getStringExtra("restReturnMessage");

			if (restReturnCode > 0) 
			{
				//Error
				Toast.makeText(getApplicationContext(), restReturnCode + " " + restReturnMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				// Success shows nothing only when the message is exactly "OK"; a missing message
				// also gets a toast.
				if (!"OK".equals(restReturnMessage)) 
				{
					Toast.makeText(getApplicationContext(), restReturnMessage, Toast.LENGTH_LONG).show();
				}	
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter("com.alterel.cityDataUpdated");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// This receiver is only active between onResume and onPause, so city updates broadcast
		// while paused are never seen here.
		registerReceiver(mCityDataUpdatedReceiver, filter);

		// An already logged-in user skips sign-up and goes to mode choice, keeping the invite.
		if (sb.IsUserLoggedIn()) {
			Intent i = new Intent();
			i.setClass(this, ActivityModeChoice.class);				
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (invite_data != null)
				i.putExtra("invite_data", invite_data);
			startActivity(i);
			finish();
		} 		
		
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		unregisterReceiver(mCityDataUpdatedReceiver);
		
		uiHelper.onPause();
	}

	public void onClick(View v) {		
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.nav_join:
					String create_email = et_create_email.getText().toString().trim();   
					String create_password = et_create_password.getText().toString().trim();
					boolean is_valid_email = create_email.matches("(\\w([-._+\\w]*\\w)?@\\w[-._\\w]*\\w\\.\\w{2,})");
					if (!is_valid_email) {
						Toast.makeText(this, "Invalid email address.", Toast.LENGTH_LONG).show();
					} else if (create_email.equals("") || create_password.equals("")) {
						Toast.makeText(this, "Email and Password cannot be blank.", Toast.LENGTH_LONG).show();
					} else if (create_password.length() < 6) {
						// The length is measured after trimming, so "  abc12 " counts as 5
						// characters and is rejected.
						Toast.makeText(this, "Your password must be at least 6 characters.", Toast.LENGTH_LONG).show();
					}else{
						showTerms(buildTermsIntent(create_email, create_password, invite_data));
					}
					break;
		}
	}

	private TextView have_account_text_view;		
	
	/**
	 * Receives the Graph "me" result; a null user is only logged and leaves the user on this
	 * screen.
	 */
	private final class MeRequestCallback implements Request.GraphUserCallback {
		public void onCompleted(GraphUser user, Response response) {
			if(user != null){
				Log.d("AlteRel", "User ID: "+ user.getId());				
				Log.d("AlteRel", "Email: "+ user.asMap().get("email"));
				JSONObject userJson = user.getInnerJSONObject();
				showTerms(buildTermsIntent(userJson, invite_data));
			}else{
				Log.d("AlteRel", "ERROR: User is null!");
			}
		}
		
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    Log.d("AlteRel", "Facebook session changed!!!");
	    // The login check stops an already logged-in user from being sent to the terms screen
	    // again when the session reopens.
	    if (state.isOpened() && !sb.IsUserLoggedIn()) {
	        Log.d("AlteRel", "Logged in...");	        
	        Request.newMeRequest(session, new MeRequestCallback()).executeAsync();	        
	    } else if (state.isClosed()) {
	        Log.d("AlteRel", "Logged out...");

	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultcode, Intent data) {
		super.onActivityResult(requestCode, resultcode, data);
		// Forwarding the result lets the helper finish the Facebook login flow, which then reaches
		// the session callback.
		uiHelper.onActivityResult(requestCode, resultcode, data);
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	    	onSessionStateChange(session, state, exception);
	    }
	};
	/**
	 * Builds the Facebook-path extras as a JSON string under "fb_user"; the target class is set
	 * later by showTerms.
	 */
	private Intent buildTermsIntent(JSONObject userJson, Uri inviteData) {
		Intent intent = new Intent();
		intent.putExtra("fb_user", userJson.toString());
		if (invite_data != null)
			intent.putExtra("invite_data", invite_data);
		return intent;
	}
	private Intent buildTermsIntent(String email, String pass, Uri inviteData) {
		Intent intent = new Intent();
		intent.putExtra("create_email", email);
		intent.putExtra("create_password", pass);
		if (invite_data != null)
			intent.putExtra("invite_data", invite_data);
		return intent;
	}

	/**
	 * Finishing here means Back from the terms screen does not return to sign-up.
	 */
	private void showTerms(Intent intent) {
		intent.setClass(this, ActivityTerms.class);		
		startActivity(intent);
		finish();
	}	
}
