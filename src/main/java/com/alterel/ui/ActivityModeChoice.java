package com.alterel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.alterel.R;

/**
 * Post-login hub: tours, ticket activation, infacts and how it works. The Home buttons return here
 * with CLEAR_TOP. An "invite_data" extra (the invitation Uri) is passed on to ActivityMain at once.
 * It finishes on the sign-out broadcast, which reaches it while it waits in the back stack.
 */
public class ActivityModeChoice extends SbActivity implements View.OnClickListener {

	private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_choice);

		findViewById(R.id.mode_tours).setOnClickListener(this);
		findViewById(R.id.mode_activate).setOnClickListener(this);
		findViewById(R.id.mode_infacts).setOnClickListener(this);
		findViewById(R.id.mode_how_it_works).setOnClickListener(this);
		registerReceiver(mKillReceiver, new IntentFilter("com.alterel.kill"));

		// A recreated activity already forwarded its invitation.
		if (savedInstanceState == null) {
			forwardInvitation(getIntent());
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mKillReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		forwardInvitation(intent);
	}

	/**
	 * ActivityMain reads invite_data in onCreate and opens the follower start screen.
	 */
	private void forwardInvitation(Intent intent) {
		Uri invite_data = intent.getParcelableExtra("invite_data");
		if (invite_data != null) {
			Intent mainIntent = new Intent();
			mainIntent.setClass(this, ActivityMain.class);
			mainIntent.putExtra("invite_data", invite_data);
			startActivity(mainIntent);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();

		switch (v.getId()) {
		case R.id.mode_tours:
			intent.setClass(this, ActivityMain.class);
			break;
		case R.id.mode_activate:
			intent.setClass(this, ActivityActivate.class);
			break;
		case R.id.mode_infacts:
			intent.setClass(this, ActivityInfactuation.class);
			break;
		case R.id.mode_how_it_works:
			intent.setClass(this, ActivityHowItWorks.class);
			break;
		default:
			return;
		}
		startActivity(intent);
	}
}
