/*
 * Lists the invitations sent for one zone play in two groups, redeemed and open, and fetches them
 * from the server each time the screen resumes. onResume shows a progress dialog, registers the
 * receiver and starts RestIntentService. The receiver dismisses the dialog, reads both lists from
 * a 200 reply or toasts an error, and only then builds the layout through setupUi. A successful
 * reply with no invites at all opens the invite screen instead, unless that screen last returned
 * RESULT_OK with the auto-launch flag set to false.
 */
package com.alterel.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alterel.R;
import com.alterel.data.Contact;
import com.alterel.data.AlteRel;
import com.alterel.data.Zone;
import com.alterel.data.ZonePlay;
import com.alterel.rest.RestIntentService;

import java.sql.SQLException;
import java.util.ArrayList;

public class ActivityTeammates extends SbActivity {
	/**
	 * Created anew in each onResume and dismissed by the receiver or by onPause.
	 */
	private ProgressDialog mProgressDialog;
	
	//UI Elements
	private ExpandableListView mTeammateListView;
	private TextView mBannerTextView;
	private Button mAddTeammateButton;
	
	private int mZonePlayId = 0;
	private String mZoneName = "";
	
	/**
	 * Starts true and is changed only by onActivityResult; it decides whether an empty reply
	 * reopens the invite screen.
	 */
	private boolean mShouldAutoLaunchAIT = true;
	private BroadcastReceiver mTeammateReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Hide progress dialog
			mProgressDialog.dismiss();
			
			ArrayList<Contact> redeemedList = new ArrayList<Contact>();
			ArrayList<Contact> openList = new ArrayList<Contact>();
			
			// Check response code and handle results
			boolean isBadResponse = true;
			int iResponseCode = intent.getIntExtra("restReturnCode", 0);
			switch(iResponseCode) {
			case 200:
				// These keys equal TEAMMATE_REDEEMED_LIST and TEAMMATE_OPEN_LIST, declared below.
				redeemedList = (ArrayList<Contact>)intent.getSerializableExtra("com.alterel.activityteammates.teammate_redeemed_list");
				openList = (ArrayList<Contact>)intent.getSerializableExtra("com.alterel.activityteammates.teammate_open_list");
				isBadResponse = false;
				break;
			case 500:
				Toast.makeText(getApplicationContext(), 
						"An internal error occured. Please contact customer service", Toast.LENGTH_LONG).show();
				break;
			case 416:
				Toast.makeText(getApplicationContext(), 
						"Zoneplay does not exist", Toast.LENGTH_LONG).show();
				break;
			case 412:
				Toast.makeText(getApplicationContext(), 
						"Customer cannot retrieve invitations for this zoneplay", Toast.LENGTH_LONG).show();
				break;
			case 424:
				Toast.makeText(getApplicationContext(), 
						"Submitted customer does not exist", Toast.LENGTH_LONG).show();
				break;
			case -1:
				Toast.makeText(getApplicationContext(), 
						"A data connection is needed to get information from AlteRel", Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(getApplicationContext(), 
						String.format("Unknown response code: %d", iResponseCode), Toast.LENGTH_LONG).show();
				break;
			}
			
			// Launch invite activity on empty result
			if (!isBadResponse && redeemedList.size() == 0 && openList.size() == 0) {
				// setupUi is skipped on this path, so on a first fetch no list layout exists yet
				// when the invite screen opens.
				if (mShouldAutoLaunchAIT) {
					launchActivityInviteTeammates();
				} else {
					setupUi();
					openList.add(new Contact("", "No invites exist!"));
					mTeammateListView.setAdapter(new TeammateListAdaper(ActivityTeammates.this, redeemedList, openList));
					mTeammateListView.expandGroup(TeammateListAdaper.REDEEMED_GROUP);
					mTeammateListView.expandGroup(TeammateListAdaper.OPEN_GROUP);
					// Consuming group clicks keeps both expanded groups from collapsing.
					mTeammateListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
						@Override
						public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
							return true;
						}
					});
				}
			} else {
				// Error replies also reach this branch with both lists empty, so the screen shows
				// the "No invites exist!" row under the error toast.
				setupUi();
				// A placeholder row fills each empty group. For example, 2 redeemed and 0 open
				// invites give an open group holding only "All invites redeemed!".
				if (redeemedList.size() == 0 && openList.size() == 0) {
					openList.add(new Contact("", "No invites exist!"));
				} else if (redeemedList.size() == 0) {
					redeemedList.add(new Contact("", "No redeemed invites."));
				} else if (openList.size() == 0) {
					openList.add(new Contact("", "All invites redeemed!"));
				}
				
				mTeammateListView.setAdapter(new TeammateListAdaper(ActivityTeammates.this, redeemedList, openList));
				mTeammateListView.expandGroup(TeammateListAdaper.REDEEMED_GROUP);
				mTeammateListView.expandGroup(TeammateListAdaper.OPEN_GROUP);
				mTeammateListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
						return true;
					}
				});
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get ZonePlayId
		Bundle extras = getIntent().getExtras();
		// getExtras() is used without a null check, so the screen must be started with an intent
		// carrying iZonePlayId.
		mZonePlayId = extras.getInt("iZonePlayId");
		
		// Get zone short name
		try {
			AlteRel sb = ((AlteRel)getApplication());
			ZonePlay zp = sb.getZonePlay(mZonePlayId);
			Zone z = zp.zone();
			mZoneName = z.name;
		} catch (SQLException sqle) {
			// On failure, the banner later shows the empty default name, and the invite screen
			// receives it too.
			Log.e("AlteRel", "Problem trying to get zone short name: ", sqle);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Show progress dialog
		mProgressDialog = ProgressDialog.show(this, "", "Loading teammates...");
		
		// Register BroadcastReceiver
		IntentFilter filter = new IntentFilter("com.alterel.gotTeammates");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mTeammateReceiver, filter);
		
		// Get teammates from REST API
		Intent i = new Intent("com.alterel.getTeammates", null, this, RestIntentService.class);
		i.putExtra("iZonePlayId", mZonePlayId);
		// The reply comes back as the com.alterel.gotTeammates broadcast registered just above.
		startService(i);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the register and the dialog in onResume; a reply that now never arrives
		// cannot dismiss the dialog, and onResume shows a new one.
		unregisterReceiver(mTeammateReceiver);
		mProgressDialog.dismiss();
	}
	
	private void launchActivityInviteTeammates() {
		Intent i = new Intent();
		i.setClass(this, ActivityInviteTeammates.class);
		i.putExtra("zone_name", mZoneName);
		i.putExtra("zoneplay_id", mZonePlayId);
		// Android delivers the result to onActivityResult before the following onResume, so the
		// refetch there already sees the updated flag.
		startActivityForResult(i, INVITE_TEAMMATES_REQUEST);
	}
	
	private static final int INVITE_TEAMMATES_REQUEST = 1;
	public static final String TEAMMATE_REDEEMED_LIST = "com.alterel.activityteammates.teammate_redeemed_list";
	public static final String TEAMMATE_OPEN_LIST = "com.alterel.activityteammates.teammate_open_list";
	public static final String SHOULD_AUTO_LAUNCH_AIT = "shouldAutoLaunchAIT";
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// A missing extra keeps auto-launch on; a cancelled result leaves the flag unchanged.
			mShouldAutoLaunchAIT = data.getBooleanExtra(SHOULD_AUTO_LAUNCH_AIT, true);
		}
	}
	
	private void setupUi() {
		// The layout is set on every call, so each reply replaces the views and the fields below
		// are looked up again.
		setContentView(R.layout.activity_teammates);
		mTeammateListView = (ExpandableListView)findViewById(R.id.current_teammates_list);
		mBannerTextView = (TextView)findViewById(R.id.banner_title);
		mBannerTextView.setBackgroundDrawable(null);
		mBannerTextView.setText(mZoneName);
		mAddTeammateButton = (Button)findViewById(R.id.add_teammate_button);
		mAddTeammateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchActivityInviteTeammates();
			}
		});
	}
}
