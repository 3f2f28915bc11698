/*
 * Starts following a tour by one of two paths: it redeems an invitation through RestIntentService
 * and waits for a broadcast reply, or, when the intent already carries zoneplay and zone id
 * strings, it skips redemption. Either path records the last tour and gets a
 * FollowerStateController, creating one and registering it with the application if none exists. It
 * then waits for the controller's sync callback, loads the Tour by zone id and builds the pregame
 * layout, whose join button starts ActivityFollower. Failures return to ActivityMain.
 * mIsFirstResume and the two outstanding flags let onResume restart whichever step was still
 * pending when the activity was paused.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.R;
import com.alterel.data.FollowerStateController;
import com.alterel.data.AlteRel;
import com.alterel.data.Tour;
import com.alterel.rest.RestIntentService;

import org.apache.http.HttpStatus;

import java.sql.SQLException;

public class ActivityFollowerZoneStart extends SbActivity {
	public final static String PARAM_INVITATION_ID = "com.alterel.ActivityFollowerZoneStart.invitation_id";

	/**
	 * Only RestIntentService.RESPONSE_CODE_NOCONNECTION gives RecoverableFailure. The receiver
	 * handles both failures the same way; they differ only in the toast shown.
	 */
	private enum RedemptionResult {
		Success,
		RecoverableFailure,
		UnrecoverableFailure
	}
	
	/**
	 * mIsFirstResume lets the first resume start the work. After that, only the outstanding flags
	 * make onResume send a redemption or a sync again.
	 */
	private boolean mIsFirstResume = true;
	private boolean mShouldSkipRedemption = false;
	private boolean mRedeemOutstanding = false;
	private boolean mFollowerSyncOutstanding = false;
	                                       
	/**
	 * Stays "" on the path that skips redemption.
	 */
	private String mInvitationId = "";
	
	private int mZoneId;
	private int mZoneplayId;
	private Tour mTour;

	private RelativeLayout mRootLayout; 
	private ImageView mTransImage;
	
	private GoogleMap mMap;
	private ProgressDialog mProgressDialog;

	private AlteRel sb;
	private FollowerStateController mFollowerStateController;
	
	private Button mJoinTourButton;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower_zone_start);
        
        mRootLayout = (RelativeLayout)findViewById(R.id.follower_zone_start_root);
        
        sb = AlteRel.getInstance();

        // set view based on whether or not tour is already started
        String zonePlayIdString = getIntent().getExtras().getString("zoneplay_id");

        String zoneIdString = getIntent().getExtras().getString("zone_id");
        String progressDialogString;
        
        // Both ids are needed to skip redemption, and they arrive as strings: "42" parses to 42,
        // while a string that is not a number makes parseInt throw NumberFormatException.
        if (zonePlayIdString != null && zoneIdString != null) {
        	mZoneplayId = Integer.parseInt(zonePlayIdString);
        	mZoneId = Integer.parseInt(zoneIdString);
        	progressDialogString = "Loading game...";
        	mShouldSkipRedemption = true;
        } else {
        	progressDialogString = "Redeeming invitation...";
        	mInvitationId = getIntent().getExtras().getString(PARAM_INVITATION_ID);
        }
       
        // The dialog stays up until mFollowerSyncCallback, or a failed redemption, dismisses it.
        mProgressDialog = ProgressDialog.show(this, "", progressDialogString);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With an invitation, the first resume redeems it; a resume after a pause during
		// redemption finds mRedeemOutstanding set and sends the request again. On the skip path,
		// the first resume loads the controller, and a resume with a sync still pending loads it
		// again, which re-registers the callback that onPause removed.
		if ((!mShouldSkipRedemption && mIsFirstResume) || mRedeemOutstanding) {
			// redeem invitation to get zone and zoneplay id
			IntentFilter filter = new IntentFilter("com.alterel.redeemed_invitation");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			registerReceiver(mInvitationRedemptionListener, filter);
			redeemInvitation();
			
		} else if (mIsFirstResume || mFollowerSyncOutstanding) {
			sb.setLastTour(this, sb.new LastTour(AlteRel.TourType.Follower, mZoneId, mZoneplayId));
			loadFollowerStateController();
		}
		
		mIsFirstResume = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The controller is null until a redemption succeeds or the skip path loads it.
		if (mFollowerStateController != null) {
			mFollowerStateController.unregisterFollowerSyncCallback();
			mFollowerStateController.unregisterFollowerDataListener();
		}
		// A redemption still outstanding registers its receiver and is sent again on resume.
		if (mRedeemOutstanding) {
			unregisterReceiver(mInvitationRedemptionListener);
		}
	}
	
	@Override
	public void onBackPressed() {
	   startActivityMain();
	}
	
	// Broadcast intent receiver for receiving invitation redemption results
	BroadcastReceiver mInvitationRedemptionListener = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			// The flag is cleared before unregistering, so onPause does not unregister the
			// receiver a second time; unregisterReceiver throws IllegalArgumentException for a
			// receiver that is not registered.
			mRedeemOutstanding = false;
			unregisterReceiver(mInvitationRedemptionListener);
	    	// A missing extra reads as 0. That falls to the default case, which shows "Unknown
	    	// response code: 0" and gives UnrecoverableFailure.
	    	RedemptionResult result = processRedemptionResultCode(intent.getIntExtra("restReturnCode", 0));
	    	
	    	//if it was ok, record the new last tour and load the game
	    	if (result == RedemptionResult.Success) {
				mZoneplayId = intent.getExtras().getInt("zoneplayIdToFollow");
				mZoneId = intent.getExtras().getInt("zoneId");
				sb.setLastTour(ActivityFollowerZoneStart.this, sb.new LastTour(AlteRel.TourType.Follower, mZoneId, mZoneplayId));
				loadFollowerStateController();
		    
			//Follower never needs to handle guest mode, so just go back to the main activity.
	    	} else if (result == RedemptionResult.RecoverableFailure || result == RedemptionResult.UnrecoverableFailure) {
	    		mProgressDialog.dismiss();
	       		startActivityMain();    		
	    	}
	    }
	};
	
	private void redeemInvitation() {
		// The flag is set before the service starts, so onPause knows the receiver is registered
		// and must be unregistered.
		mRedeemOutstanding = true;
		Intent redemptionIntent = new Intent("com.alterel.RedeemInvitation", null, getApplicationContext(), RestIntentService.class);
		redemptionIntent.putExtra("invitation_id", mInvitationId);
		startService(redemptionIntent);
	}
	
	private void showUI() {
		// The layout is inflated without a parent and added to mRootLayout at the end of this
		// method. The teammate button group is shown and the captain group hidden.
		View pregameLayout = getLayoutInflater().inflate(R.layout.activity_zone_start, null);
		pregameLayout.findViewById(R.id.teammate_pregame_buttons).setVisibility(View.VISIBLE);
		pregameLayout.findViewById(R.id.captain_pregame_buttons).setVisibility(View.GONE);
		
		mJoinTourButton = (Button)pregameLayout.findViewById(R.id.join_tour);
		mJoinTourButton.setEnabled(true);
		mJoinTourButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchFollowerGameplay();
			}
		});
		
		TextView activityTitle = (TextView)pregameLayout.findViewById(R.id.banner_title);
		activityTitle.setText(mTour.short_name);
		
		TextView numChallenges = (TextView)pregameLayout.findViewById(R.id.num_challenges);
		numChallenges.setText(Integer.toString(mTour.question_count));
		
		TextView numPoints = (TextView)pregameLayout.findViewById(R.id.num_points);
		numPoints.setText(Integer.toString(mTour.total_points_available));
		
		TextView timeToComplete = (TextView)pregameLayout.findViewById(R.id.time_to_complete);
		// "2 hours" becomes "2"; any other text is unchanged.
		timeToComplete.setText(mTour.time_to_complete.replace(" hours", ""));
		
		TextView recommendedTimes = (TextView)pregameLayout.findViewById(R.id.recommended_times);
		recommendedTimes.setText(mTour.recommended_times);
		
		TextView startingPoint = (TextView)pregameLayout.findViewById(R.id.starting_point);
		startingPoint.setText(mTour.starting_point);
		
		ImageView cityImage = (ImageView) pregameLayout.findViewById(R.id.city_image);
		ImageLoader.getInstance().displayImage(getString(R.string.sb_base_url) + mTour.list_photo, cityImage);
		
		mTransImage = (ImageView) pregameLayout.findViewById(R.id.trans_image);
		mTransImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!sb.isGoogleMapsInstalled()){
					Toast.makeText(ActivityFollowerZoneStart.this, "Please install Google Maps to get map data", Toast.LENGTH_LONG).show();
				} else if (mTour.start_point_latitude != 0 &&
					mTour.start_point_longitude != 0) {
					Intent intent = new Intent();
					intent.setClass(ActivityFollowerZoneStart.this, ActivityMapView.class);
					intent.putExtra("zone_id", mZoneId); 
					startActivity(intent);
				}
			}
		});
		
		initMap();
		
		mRootLayout.addView(pregameLayout);
	}
	
	private void launchFollowerGameplay(){
		// start follower activity
		Intent i = new Intent(); 
		i.setClass(getApplicationContext(), ActivityFollower.class);
		i.putExtra(ActivityFollower.ZONE_ID, mZoneId);
		// ActivityFollower reads both of these extras with getInt, which matches the int values
		// put here.
		i.putExtra(ActivityFollower.STATE_CONTROLLER_KEY, mZoneplayId);
		startActivity(i);
	}
	
	private FollowerStateController.FollowerSyncCallback mFollowerSyncCallback = new FollowerStateController.FollowerSyncCallback() {

		@Override
		public void onFollowerSyncCompleted(FollowerStateController.FollowerSyncResult result) {
			// Clearing the flag stops a later resume from starting another sync.
			mFollowerSyncOutstanding = false;
			
			mProgressDialog.dismiss();
			
			// NoConnection is treated like UnrecoverableFailure here, while ActivityFollower
			// reacts only to UnrecoverableFailure.
			if (result == FollowerStateController.FollowerSyncResult.UnrecoverableFailure || result == FollowerStateController.FollowerSyncResult.NoConnection) {
				startActivityMain();
			} else {
				try {
					mTour = sb.getTourByZoneId(mZoneId);
				} catch (SQLException e) {
					Log.e("AlteRel", "Problem querying for tour:", e);
					// The checked SQLException is rethrown unchecked, since this callback cannot
					// declare it.
					throw new RuntimeException(e);
				}
				
				if (mTour != null) {
					showUI();
				} else {
					Toast.makeText(ActivityFollowerZoneStart.this, "Zone not found, please contact customer service", Toast.LENGTH_LONG).show();
					startActivityMain();
				}
			}
		}
	};
	
	private void loadFollowerStateController() {
		// The flag is set before either branch, so a pause before the callback arrives makes the
		// next onResume call this method again.
		mFollowerSyncOutstanding = true;
		mFollowerStateController = sb.getFollowerStateController(mZoneplayId);
		// A new controller gets the callback before InitDatabase runs, so any sync completion it
		// reports is received. It is then registered with the application under mZoneplayId, which
		// is where ActivityFollower looks it up.
		if (mFollowerStateController == null) {
			mFollowerStateController = new FollowerStateController(getApplicationContext(), mZoneplayId, mZoneId);
			mFollowerStateController.registerFollowerSyncCallback(mFollowerSyncCallback);
			mFollowerStateController.InitDatabase();
			sb.RegisterFollowerStateController(mZoneplayId, mFollowerStateController);
		} else {
			mFollowerStateController.registerFollowerSyncCallback(mFollowerSyncCallback);
			mFollowerStateController.FollowerSync();
		}
	}
	
	private void initMap() {
		try {
			MapsInitializer.initialize(this);
			// The marker and camera use the start point even when its coordinates are 0, unlike
			// the tap handler on mTransImage.
			LatLng zone_loc = new LatLng(mTour.start_point_latitude, mTour.start_point_longitude);

			//set up the map

			SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.thumbnail_map));
			mMap = mapFragment.getMap();
		
			// getMap can return null when the map is not ready; then nothing is drawn.
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	
				//move the center of the map to the appropriate point
				mMap.moveCamera(CameraUpdateFactory.newLatLng(zone_loc));
	
				//add a pin for the current closest zone
				mMap.addMarker(new MarkerOptions()
					.position(zone_loc)
					.title("Current Zone"));
			}
		} catch (GooglePlayServicesNotAvailableException e) {
			Toast.makeText(this, "Google play services not installed, cnanot show map", Toast.LENGTH_SHORT).show();
		} 
	}
	
	private RedemptionResult processRedemptionResultCode(int code) {
		// The default is UnrecoverableFailure. Only 200, 202 and 307 give Success, and every other
		// code shows a toast. For example, 410 shows "does not allow additional invitations" and
		// stays unrecoverable.
		RedemptionResult result = RedemptionResult.UnrecoverableFailure;
        switch (code) {
			case HttpStatus.SC_ACCEPTED:
			case HttpStatus.SC_OK:
			case HttpStatus.SC_TEMPORARY_REDIRECT:
				result = RedemptionResult.Success;
				break;
			case HttpStatus.SC_NOT_FOUND:
				Toast.makeText(getApplicationContext(), "Invitation does not exist", Toast.LENGTH_LONG).show();
				break;
			case HttpStatus.SC_GONE:
				Toast.makeText(getApplicationContext(), "This game does not allow additional invitations", Toast.LENGTH_LONG).show();
				break;
			case HttpStatus.SC_PRECONDITION_FAILED:
				Toast.makeText(getApplicationContext(), "This invitation can't be redeemed, please contact customer service", Toast.LENGTH_LONG).show();
				break;
			case HttpStatus.SC_EXPECTATION_FAILED:
				Toast.makeText(getApplicationContext(), "This game cannot be followed by this customer. Did you invite yourself?", Toast.LENGTH_LONG).show();
				break;
			case HttpStatus.SC_UNPROCESSABLE_ENTITY:
				Toast.makeText(getApplicationContext(), "No LoginActivity for this customer/device", Toast.LENGTH_LONG).show();
				break;
			case HttpStatus.SC_LOCKED:
				Toast.makeText(getApplicationContext(), "This game has already been completed!", Toast.LENGTH_LONG).show();
				break;
			case HttpStatus.SC_FAILED_DEPENDENCY:
				Toast.makeText(getApplicationContext(), "This customer does not exist or doesn't match submitted user", Toast.LENGTH_LONG).show();
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				Toast.makeText(getApplicationContext(), "An internal error occured. Please contact customer service", Toast.LENGTH_LONG).show();
				break;
			// no data connection
			case RestIntentService.RESPONSE_CODE_NOCONNECTION:
				Toast.makeText(getApplicationContext(), "A data connection is needed to get information from AlteRel", Toast.LENGTH_LONG).show();
				result = RedemptionResult.RecoverableFailure;
				break;
			default:
				Toast.makeText(getApplicationContext(), String.format("Unknown response code: %d", code), Toast.LENGTH_LONG).show(); 
				break;
		}
        
        return result;
	}
	
	private void startActivityMain() {
		// Back presses also end here, so leaving this screen always goes to ActivityMain, with
		// CLEAR_TOP removing the activities above it.
		Intent i = new Intent();
		i.setClass(getApplicationContext(), ActivityMain.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);             
		startActivity(i);
	}
}
