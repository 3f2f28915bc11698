/*
 * Lets the user sign in with an email and password or through a Facebook session, and hands the
 * actual login to RestIntentService. Both paths end in executeLogin, which starts the service. The
 * result comes back as a "com.alterel.zoneDataUpdated" broadcast to mLoginReceiver. When that
 * reply lists new tours, a getTours request follows, and its "com.alterel.gotTours" reply reaches
 * mToursReceiver, which opens ActivityModeChoice. Both receivers are registered in onResume and
 * unregistered in onPause, so replies that arrive while the screen is paused are not handled here.
 * While a request is pending, the spinner detaches the button listeners, and an invite Uri from
 * the launching intent is carried on to whichever screen comes next.
 */
package com.alterel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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
import com.alterel.utility.CustomIndeterminate;

import java.util.Arrays;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class ActivityLogin extends SbActivity implements View.OnClickListener {
	private EditText et_email;
	private EditText et_password;
	private Button nav_forgot_password;
	private Button nav_login;
	private TextView dont_have_account_text_view;
	private CustomIndeterminate progressDialog;
	/**
	 * Read from the launching intent's "invite_data" extra; it is null when absent and is only
	 * forwarded when non-null.
	 */
	private Uri invite_data;
	
	/**
	 * Each lifecycle override below forwards to the matching helper method so the Facebook SDK can
	 * track session state and login results.
	 */
	private UiLifecycleHelper uiHelper;
	private LoginButton fbButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sb = (AlteRel) this.getApplicationContext();
		this.setContentView(R.layout.activity_login);
						
		invite_data = getIntent().getParcelableExtra( "invite_data" );
		
		et_email = (EditText) this.findViewById(R.id.et_email);
		et_password = (EditText) this.findViewById(R.id.et_password);;
		et_password.setTypeface(Typeface.DEFAULT);
		
		nav_forgot_password = (Button) this.findViewById(R.id.nav_forgot_password);
		nav_login = (Button) this.findViewById(R.id.nav_login);
		
		dont_have_account_text_view = (TextView) findViewById(R.id.dont_have_account_text);
		// Switches to account creation with the invite carried along; finish() takes the login
		// screen off the back stack.
		dont_have_account_text_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ActivityLogin.this, ActivityCreateAccount.class);
				
				if (invite_data != null) {
					intent.putExtra( "invite_data", invite_data);
				}
				startActivity(intent);
				finish();
				
			}
		});
		
		// FACEBOOK STUFF
        fbButton = (LoginButton)findViewById(R.id.facebook_login_button);
        // The email permission matters because onSessionStateChange later reads "email" from the
        // /me reply.
        fbButton.setReadPermissions(Arrays.asList("basic_info", "email"));
        
        // callback is a field initializer, and those run before onCreate, so it is already
        // non-null when passed here.
        uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		
	}
	
	/**
	 * Removing the listeners stops a second login or forgot-password tap while a request is
	 * pending; cancelIndeterminateProgressIfRunning puts them back.
	 */
	private void startIndeterminateProgress() {
		progressDialog = CustomIndeterminate.show(this);
		nav_login.setOnClickListener(null);
		nav_forgot_password.setOnClickListener(null);
	}

	/**
	 * Can be called when no spinner is showing; it then only reattaches the button listeners.
	 */
	private void cancelIndeterminateProgressIfRunning() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		//turn on click listeners again
		nav_login.setOnClickListener(this);
		nav_forgot_password.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nav_login:
			String email = et_email.getText().toString();
			String password = et_password.getText().toString();
			
			// An empty field never reaches the service, but a field holding only spaces does.
			if (email.equals("") || password.equals("")) {
				Toast.makeText(this, "Invalid Email or Password.", Toast.LENGTH_LONG).show();
			} else {
				startIndeterminateProgress();
				// A null userJson marks an email/password login, so executeLogin adds no Facebook
				// extra.
				executeLogin(email, password, null);
			}
			
			break;
		case R.id.nav_forgot_password:
			// Detached so repeated taps cannot stack several forgot-password screens; onResume
			// reattaches them when the user comes back.
			nav_forgot_password.setOnClickListener(null);
			nav_login.setOnClickListener(null);
			Intent intent = new Intent();
			intent.setClass(this, ActivityForgotPassword.class);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Turns the login reply into a message. Code 401 and code 416 get fixed texts, and any other
	 * code keeps the service's own message.
	 */
	private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		    int restReturnCode = intent.getIntExtra("restReturnCode", 0);
		    String restReturnMessage = intent.getStringExtra("restReturnMessage");
		    boolean was_fb_login = intent.getBooleanExtra("was_fb_login", false);

		    switch(restReturnCode) {
	    	// A 401 always shows "Invalid Password", and a Facebook session is closed first so the
	    	// next attempt starts fresh.
	    	case HttpStatus.SC_UNAUTHORIZED:
	    		if (was_fb_login) {
    				sb.closeFacebookSession();
	    		}
	    		restReturnMessage = "Invalid Password";
	    		break;
	    	// A 416 means the account is unknown: for Facebook the user is asked to register,
	    	// otherwise "Invalid Email" is shown.
	    	case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
	    		if (was_fb_login) {
    				sb.closeFacebookSession();
    				restReturnMessage = "Please register your facebook account before signing in!";
	    		} else {
	    			restReturnMessage = "Invalid Email";
	    		}
	    		break;
	    	}
	    		    	
	    	// Only the exact text "OK" counts as success, and on this path the spinner stays up
	    	// until the next screen opens.
	    	if (restReturnMessage.equals("OK")) {
			    int[] newTours = intent.getIntArrayExtra("newTours");
			    // With new tour ids, the getTours reply to mToursReceiver finishes the flow;
			    // without them, mode choice opens at once.
			    if (newTours != null) {
		    		// Kick off a getTours before moving on
					Intent i = new Intent("com.alterel.getTours", null,
			                ActivityLogin.this.getApplicationContext(), RestIntentService.class);
					i.putExtra("inTours", newTours);
					startService(i);
				} else {
					// Start activity
					startActivityModeChoice(context, invite_data);
				}
	    		return;
	    	}
	    	
	    	cancelIndeterminateProgressIfRunning();
	    	Toast.makeText(ActivityLogin.this.getApplicationContext(), restReturnMessage, Toast.LENGTH_LONG).show();
	    }
	};
	
	/**
	 * A failed tour fetch is only shown as a toast; the user still moves on to mode choice.
	 */
	private final BroadcastReceiver mToursReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getIntExtra("restReturnCode", 0);
			String restReturnMessage = intent.getStringExtra("restReturnMessage");
			
			if (!restReturnMessage.equals("OK")) {
				Toast.makeText(ActivityLogin.this.getApplicationContext(), restReturnMessage, Toast.LENGTH_LONG).show();				
			} 
			
			startActivityModeChoice(context, invite_data);
		}
	};
	
	/**
	 * Routes every Facebook session state change from UiLifecycleHelper into onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
	
	@Override
	public void onPause() {
		super.onPause();
		
		// These calls pair with the registrations in onResume; unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		unregisterReceiver(mLoginReceiver);
		unregisterReceiver(mToursReceiver);
		
		uiHelper.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set up broadcasts for the login and get tours results
		IntentFilter filter = new IntentFilter("com.alterel.zoneDataUpdated");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mLoginReceiver, filter);
		
		filter = new IntentFilter("com.alterel.gotTours");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mToursReceiver, filter);
		
		// Also restores the listeners that the forgot-password tap removed, once the user comes
		// back to this screen.
		nav_forgot_password.setOnClickListener(this);
		nav_login.setOnClickListener(this);
		
		uiHelper.onResume();
			}
	
	/**
	 * Shared end of both success paths: it clears the spinner, and FLAG_ACTIVITY_CLEAR_TOP plus
	 * finish() keep the login screen out of the back stack.
	 */
	private void startActivityModeChoice(Context context, Uri inviteData) {
		cancelIndeterminateProgressIfRunning();
		Intent intent = new Intent();
		intent.setClass(context, ActivityModeChoice.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// We might have an invite_data here if the user has been invited to follow a zone
		if (inviteData != null) {
			intent.putExtra( "invite_data", inviteData);
		}
		
		startActivity(intent);
		finish();
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.d("AlteRel", "Facebook session changed!!!");
		// On an open session the spinner blocks the buttons while /me runs asynchronously; its
		// user JSON is then sent through executeLogin in place of an email and password.
		if (state.isOpened()) {
            Log.d("AlteRel", "Logged in...");
            startIndeterminateProgress();
            
            // make request to the /me API
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        Log.d("AlteRel", "User ID: " + user.getId());
                        Log.d("AlteRel", "Email: " + user.asMap().get("email"));
                        JSONObject userJson = user.getInnerJSONObject();
                        
                        executeLogin(null, null, userJson);
                    } else {
                    	Log.d("AlteRel", "ERROR: User is null!");
                    	// No login follows, so no reply will dismiss the spinner; free the screen now.
                    	cancelIndeterminateProgressIfRunning();
                    }
                }
            }).executeAsync();
            
        } else if (state.isClosed()) {
            Log.d("AlteRel", "Logged out...");
        }
    }
    
    /**
     * Forwarding the result lets the Facebook SDK complete a login that LoginButton started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent data) {
        super.onActivityResult(requestCode, resultcode, data);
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
	
	/**
	 * The email and password extras are always put, and are null on the Facebook path. The outcome
	 * comes back later as a broadcast, not as a return value.
	 */
	void executeLogin(String email, String pass, JSONObject userJson) {
		Intent i = new Intent("com.alterel.login", null,
                getApplicationContext(), RestIntentService.class);
		
		if (userJson != null) {
			i.putExtra("PARAM_IN_FB_USER", userJson.toString());
		}
		i.putExtra("PARAM_IN_EMAIL", email);
		i.putExtra("PARAM_IN_PASSWORD", pass);
		startService(i);
	}
}
