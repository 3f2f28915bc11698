/*
 * Lets the user enter an activation code, prefilled with "SBTX-", and then either validate it or
 * go to the city list. Validation and city refresh run in RestIntentService, which is started with
 * action strings. Their results come back as broadcasts, which the two receivers get only between
 * onResume and onPause. A valid ticket zeroes lastCityRefresh, so startCityActivity then requests
 * a fresh city list, and the city receiver opens the screen Utility chooses once that refresh
 * reports OK. While a request runs, a progress dialog shows and the three buttons lose their click
 * listeners.
 */
package com.alterel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alterel.R;
import com.alterel.data.AlteRel;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.CustomIndeterminate;
import com.alterel.utility.Utility;

public class ActivityActivate extends SbActivity implements View.OnClickListener {

	private AlteRel sb;
		
	private EditText ticketCode = null;
	private CustomIndeterminate progressDialog = null;
	/**
	 * Set only when this screen started the city refresh, so a city broadcast from any other
	 * refresh does not open the next screen.
	 */
	private boolean showCitiesWhenUpdateComplete = false;

	ImageView resetTicketView = null;
	ImageView tour_play = null;
	ImageView tour_buy = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sb = (AlteRel) getApplicationContext();

		setContentView(R.layout.activity_actvate);

		ticketCode = (EditText) findViewById(R.id.et_activate);
		resetTicketView = (ImageView)findViewById(R.id.et_clearinput);
		tour_play = (ImageView)findViewById(R.id.round_play);
		tour_buy = (ImageView)findViewById(R.id.round_buy);
			
		resetTicketView.setOnClickListener(this);
		tour_play.setOnClickListener(this);
		tour_buy.setOnClickListener(this);

		initActivationCodeField();
		// Enter on key down submits like the play button and is consumed. Other keys and the
		// key-up event return false, so the field handles them.
		ticketCode.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						tour_play();
						return true;
					}
				}

				return false;
			}
		});

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ticketCode.getWindowToken(), 0);

	}

	@Override
	public void onPause() {
	    super.onPause();
	    unregisterReceiver(mZoneDataUpdatedReceiver);
	    unregisterReceiver(mCityDataUpdatedReceiver);
	}
	  
	@Override
	public void onResume() {
	    super.onResume();

	    IntentFilter filter = new IntentFilter("com.alterel.zoneDataUpdated");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    registerReceiver(mZoneDataUpdatedReceiver, filter);
	    
	    IntentFilter filter2 = new IntentFilter("com.alterel.cityDataUpdated");
	    filter2.addCategory(Intent.CATEGORY_DEFAULT);
	    registerReceiver(mCityDataUpdatedReceiver, filter2);
	}

    protected void initActivationCodeField() {
    	ticketCode.setText("");
		ticketCode.append("SBTX-");
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.round_play:
			tour_play();
			break;
		case R.id.et_clearinput:
			initActivationCodeField();
			break;
		case R.id.round_buy:
			startCityActivity();
			break;
		default:
			break;
		}
	}

	private void tour_play() {

		if (Utility.isConnected(this)) {
			// All spaces are removed before the check. The field is empty only if the user deleted
			// the prefix; the bare "SBTX-" is not empty and is sent as it stands.
			String newTicket = ticketCode.getText().toString().replaceAll(" ", "");
			if ("".equals(newTicket)) {
				Toast.makeText(this, "Please enter an activation code.", Toast.LENGTH_SHORT).show();
				initActivationCodeField();
			} else {
				startIndeterminateProgress();
				Intent ticketIntent = new Intent("com.alterel.login", null, this, RestIntentService.class);
				ticketIntent.putExtra("iticket", newTicket);
				startService(ticketIntent);				
			}
		} else {
			Toast.makeText(this, "Cannot validate ticket. Please check your data connection", Toast.LENGTH_LONG).show();			
		}
	}
	
	private void startCityActivity() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long lastCityRefresh = prefs.getLong("lastCityRefresh", 0);
		// A lastCityRefresh of 0 means the list was never refreshed or a valid ticket forced a
		// refresh. Otherwise the stored list opens directly while now is at most MS_IN_24_HRS past
		// the last refresh. After that, a refresh starts and the city receiver opens the next
		// screen.
		if (lastCityRefresh != 0 && (System.currentTimeMillis() - (AlteRel.MS_IN_24_HRS) <= lastCityRefresh)) {
			Intent nextIntent=new Intent();
	  		nextIntent.setClass(sb, ActivityCities.class);
	  		startActivity(nextIntent);
		} else {
			startIndeterminateProgress();
			showCitiesWhenUpdateComplete = true;
			Intent citiesIntent = new Intent("com.alterel.getCities", null, getApplicationContext(), RestIntentService.class);
			startService(citiesIntent);
		}
	}

	/**
	 * Clearing the click listeners while the dialog shows stops a second request from starting.
	 * cancelIndeterminateProgressIfRunning restores them. A dialog already showing (the ticket check
	 * going on to the city refresh) is kept, so the one dismiss closes it.
	 */
	private void startIndeterminateProgress() {
		if (progressDialog == null) {
			progressDialog = CustomIndeterminate.show(this);
		}
		
		resetTicketView.setOnClickListener(null);
		tour_play.setOnClickListener(null);
		tour_buy.setOnClickListener(null);
	}

	private void cancelIndeterminateProgressIfRunning() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		resetTicketView.setOnClickListener(this);
		tour_play.setOnClickListener(this);
		tour_buy.setOnClickListener(this);
	}

	private final BroadcastReceiver mZoneDataUpdatedReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	int restReturnCode = intent.getIntExtra("restReturnCode", 0);
	    	String restReturnMessage = intent.getStringExtra("restReturnMessage");
	    	
	    	// A positive restReturnCode is an error whatever the message. With a code of 0 or a
	    	// missing extra, only the exact message "OK" counts as success. On success the dialog
	    	// stays up, because startCityActivity goes on to the refresh and reuses it.
	    	if (restReturnCode > 0) {
	    		//Hide progress dialog
	            cancelIndeterminateProgressIfRunning();
	            Toast.makeText(getApplicationContext(), restReturnCode + " " + restReturnMessage, Toast.LENGTH_LONG).show();
	    	} else if (!("OK").equals(restReturnMessage)) {
	    		//Hide progress dialog
	            cancelIndeterminateProgressIfRunning();
	            Toast.makeText(getApplicationContext(), restReturnMessage, Toast.LENGTH_LONG).show();
	    	} else {
				// Now that we know we have a valid ticket, set lastCityRefresh to 0 to force refresh immediately
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
				prefs.edit().putLong("lastCityRefresh", 0).commit();

	    		startCityActivity();
		    }
	    }
	};
	
	private final BroadcastReceiver mCityDataUpdatedReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Every city broadcast clears the dialog and restores the buttons, whether it
	    	// succeeded or not.
	    	cancelIndeterminateProgressIfRunning();

	    	int restReturnCode = intent.getIntExtra("restReturnCode", 0);
	    	String restReturnMessage = intent.getStringExtra("restReturnMessage");
	    	
	    	if (restReturnCode > 0) {
	            Toast.makeText(getApplicationContext(), restReturnCode + " " + restReturnMessage, Toast.LENGTH_LONG).show();
	    	} else if (!("OK").equals(restReturnMessage)) {
	            Toast.makeText(getApplicationContext(), restReturnMessage, Toast.LENGTH_LONG).show();
	    	} else if (showCitiesWhenUpdateComplete) {
	    		showCitiesWhenUpdateComplete = false;
	    		Utility u = new Utility();
	    		Intent nextIntent = u.chooseCitiesOrTours();
	    		startActivity(nextIntent);
	    	}
	    }	
	};
}
