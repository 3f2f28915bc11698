/*
 * Runs the follower gameplay screen: a ViewPager whose pages come from a FollowerStateController,
 * which the application object looks up by the zoneplay id in the launching intent. The controller
 * supplies the page count and fragments, is told which page is selected, and holds this pager's
 * adapter until onDestroy clears it. While the activity is resumed it registers the controller's
 * data listener and sync callback, and an unrecoverable sync result sends the user back to
 * ActivityMain. Tutorial, answer-feedback and zoomed-image overlays are shown by setting their
 * visibility and hidden by tapping them. Lifecycle calls, state saving and activity results are
 * forwarded to the Facebook sharing agent.
 */
package com.alterel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.R;
import com.alterel.data.FollowerStateController;
import com.alterel.data.AlteRel;
import com.alterel.utility.CustomIndeterminate;
import com.alterel.utility.social.FacebookSharingAgent;
import com.alterel.utility.social.ShareResponse;
import com.alterel.utility.social.ShareResponseHandler;

public class ActivityFollower extends FragmentActivity  {
	/**
	 * This extra holds the zoneplay id as an int; ActivityFollowerZoneStart puts mZoneplayId under
	 * this key.
	 */
	public final static String STATE_CONTROLLER_KEY = "com.alterel.ActivityFollower.state_controller_key"; 
	public final static String ZONE_ID = "zone_id";
       
    private AlteRel sb;
    
    // The number of the gameplay stage pages that will be kept to
    // the left and right of currently displayed stage
    private final int OFFSCREEN_PAGES = 1;

    private FacebookSharingAgent mFacebookAgent;
    private CustomIndeterminate mProgressDialog;
    private FollowerStateController mFollowerStateController; 
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private RelativeLayout mButtonOverlay;
    private LinearLayout mSwipeOverlay;
    
    private LinearLayout mIncorrectOverlay;
    
    private RelativeLayout mCorrectOverlay;
    private TextView mCorrectOverlayPoints;
    
    private ImageView mZoomedImage;
    private int mZoneId;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An exception from inflating the layout is only logged, and creation carries on.
		try {
			setContentView(R.layout.activity_follower);
        } catch(Exception e) {
        	Log.e("AlteRel", "Problem?", e);
        }

		sb = (AlteRel) getApplication();
		
		// Both extras are read with getInt, so a missing one reads as 0. The controller for this
		// id must already be registered with the application, as
		// ActivityFollowerZoneStart.loadFollowerStateController does, because later calls use it
		// without a null check.
		int zoneplay_id = getIntent().getExtras().getInt(STATE_CONTROLLER_KEY);
		mZoneId = getIntent().getExtras().getInt(ZONE_ID);
		mFollowerStateController = this.sb.getFollowerStateController(zoneplay_id);
		
		FragmentManager fm = getSupportFragmentManager();
		
		// Setup tab fragment
		Fragment tf = fm.findFragmentById(R.id.follower_tabstrip_fragcontainer);
		// After recreation the fragment manager restores the tabstrip fragment, so a new one is
		// added only when none is found, which avoids a duplicate.
		if (tf == null) {
			tf = new FragmentFollowerTabstrip();
			fm.beginTransaction()
				.add(R.id.follower_tabstrip_fragcontainer, tf)
				.commit();
		}
		
		// Setup pager
		setupViewPager();
		
		// Setup button press overlay
		mButtonOverlay = (RelativeLayout)findViewById(R.id.tutorial_button_press);
		// showButtonTutorial clears this application-wide flag, so later follower screens skip the
		// tutorial unless something sets the flag again.
		if (sb.show_follower_button_overlay) {
			showButtonTutorial();
		}
		
		// Setup swipe overlay
		mSwipeOverlay = (LinearLayout)findViewById(R.id.tutorial_swipe);
		
		// Setup incorrect answer feedback overlay
		mIncorrectOverlay = (LinearLayout)findViewById(R.id.incorrect_overlay);
		
		// tap to close
		mIncorrectOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIncorrectOverlay.setVisibility(View.GONE);
			}
		});
		
		// Setup correct answer feedback overlay
		mCorrectOverlay = (RelativeLayout)findViewById(R.id.correct_overlay);
		
		// tap to close
		mCorrectOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCorrectOverlay.setVisibility(View.GONE);
			}
		});
		mCorrectOverlayPoints = (TextView) findViewById(R.id.correct_points);
				
		// Setup zoomed image overlay
		mZoomedImage = (ImageView)findViewById(R.id.zoom_layout);
		
		mFacebookAgent = new FacebookSharingAgent(this);
		mFacebookAgent.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means the controller reaches this activity
		// only while it is in the foreground.
		mFollowerStateController.registerFollowerDataListener(); 
		mFollowerStateController.registerFollowerSyncCallback(new FollowerStateController.FollowerSyncCallback() {
			@Override
			public void onFollowerSyncCompleted(FollowerStateController.FollowerSyncResult result) {
				// Any other result is ignored. FLAG_ACTIVITY_CLEAR_TOP removes the activities
				// above an existing ActivityMain in the task.
				if (result == FollowerStateController.FollowerSyncResult.UnrecoverableFailure) {
					Intent i = new Intent();
					i.setClass(getApplicationContext(), ActivityMain.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);             
					startActivity(i);
				}
			}
			
		});
		
		mFacebookAgent.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mFollowerStateController.unregisterFollowerDataListener();
		mFollowerStateController.unregisterFollowerSyncCallback();
		mFacebookAgent.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The controller outlives this activity: it lets go of this pager adapter, and a share
		// still running loses its dialog with the window.
		mFollowerStateController.setPagerAdapter(null);
		cancelIndeterminateProgressIfRunning();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    mFacebookAgent.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFacebookAgent.onActivityResult(requestCode, resultCode, data); 
	}
	
	@Override
	public void onBackPressed() {
		//if the zoomed image is showing, close it
		if (mZoomedImage.getVisibility() == View.VISIBLE) {
			closeZoomedImage();
		} else {
			//else just do default thing
			super.onBackPressed();
		}
	}
	
	/**
	 * The controller owns the page list: each time the pager asks, the count and fragments are
	 * read from it. FragmentStatePagerAdapter keeps only saved state for pages outside the
	 * offscreen limit.
	 */
	public class FollowerGameplayPagerAdapter extends FragmentStatePagerAdapter {

		public FollowerGameplayPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// position runs from 0 to getCount() - 1.
			return mFollowerStateController.GetGameplayFragment(position);
		}

		@Override
		public int getCount() {
			return mFollowerStateController.GetScreenCount();
		}
	}
	
	private void setupViewPager() {
		mPager = (ViewPager) findViewById(R.id.follower_gameplay_pager);
		mPagerAdapter = new FollowerGameplayPagerAdapter(getSupportFragmentManager());
        try {
        	// A failure here is only logged, and the rest of the pager setup still runs.
        	mPager.setAdapter(mPagerAdapter);
        } catch(Exception e) {
        	Log.e("AlteRel", "Problem setting paging adapter: ", e);
        }
		// With a limit of 1 the pager keeps the current page plus one on each side; at page 3,
		// pages 2 to 4 exist.
		mPager.setOffscreenPageLimit(OFFSCREEN_PAGES);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(	int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int pos) {
				//setting the current screen index on the follower satet controller allows it to know where it actually is, even if all of this is destroyed
				mFollowerStateController.SetCurrentScreenIndex(pos); 
			}
		});
		// The listener is attached before this call, so a change of page made here also reaches
		// SetCurrentScreenIndex.
		mPager.setCurrentItem(mFollowerStateController.getCurrentCaptainChallengePagerIndex());
		// The controller keeps this adapter until onDestroy sets it back to null.
		mFollowerStateController.setPagerAdapter((FollowerGameplayPagerAdapter) mPagerAdapter);
	}
	
	/**
	 * FollowerSync and SetAnswerSeen are public pass-throughs, so code that holds only this
	 * activity can reach the controller.
	 */
	public void FollowerSync(){
		mFollowerStateController.FollowerSync();
	}
	
	public void SetAnswerSeen(String id) {
		mFollowerStateController.SetAnswerSeen(id);
	}

	public void showMap(){
		
		// The override URL is appended to sb_base_url, so it is relative. That branch opens
		// ActivityImageMap and does not need Google Maps.
		String mapUrl = mFollowerStateController.getMapOverrideUrl();
		
		//if we have an override url, launch with that
		if (mapUrl != null) {
			Intent intent = new Intent();
			intent.putExtra("map_url", getResources().getString(R.string.sb_base_url) + mapUrl);
			intent.putExtra("zone_id", mZoneId);
			intent.setClass(this, ActivityImageMap.class);
			startActivity(intent);
				
		//if google maps isn't installed, prompt to install
		} else if (!sb.isGoogleMapsInstalled()){
			Toast.makeText(this, "Please Install Google Maps to get map data", Toast.LENGTH_LONG).show();
		
		//otherwise, launch the map view
		} else {
			Intent intent = new Intent();
			intent.putExtra("zone_id", mZoneId);
			intent.setClass(this, ActivityMapView.class);
			startActivity(intent);
		}
		 
	}
	
	private void showButtonTutorial() {
		// The flag is cleared before the overlay is shown, so a recreated activity does not show
		// it again.
		sb.show_follower_button_overlay = false;
		mButtonOverlay.setVisibility(View.VISIBLE);
		mButtonOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideButtonTutorial();
			}
		});
	}
	
	private void hideButtonTutorial() {
		mButtonOverlay.setVisibility(View.GONE);
	}
	
	public void showSwipeTutorial() {
		// This method does not check the flag itself; it only clears it.
		sb.show_follower_swipe_overlay = false;
		mSwipeOverlay.setVisibility(View.VISIBLE);
		mSwipeOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSwipeTutorial();
			}
		});
	}
	
	private void hideSwipeTutorial() {
		mSwipeOverlay.setVisibility(View.GONE);
	}
	
	public void share() {
		
		// The dialog is dismissed from the share callback, or when this activity is destroyed. If
		// no response ever arrives, the dialog stays up until then.
		mProgressDialog = CustomIndeterminate.show(this);

		// When the response arrives, the dialog is dismissed and the response's message is shown
		// as a toast.
		mFacebookAgent.share(mFollowerStateController.getShareableEntity(), new ShareResponseHandler() {
			@Override
			public void onCompleted(ShareResponse response) {
				cancelIndeterminateProgressIfRunning();
				Toast.makeText(ActivityFollower.this, response.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public void cancelIndeterminateProgressIfRunning() {
		// The null check and the reset make a second call, or a call with no dialog showing, do
		// nothing.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	public void zoomImage(String zoomedImageUrl) {
		// The image is loaded into the overlay, which then becomes visible. closeZoomedImage puts
		// the scratch_image drawable back, so a later zoom starts from that placeholder and not
		// from the last picture.
		ImageLoader.getInstance().displayImage(zoomedImageUrl, mZoomedImage);
		
		mZoomedImage.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				closeZoomedImage();
			}
		});
		mZoomedImage.setVisibility(View.VISIBLE);
	}
	
	private void closeZoomedImage() {
		mZoomedImage.setVisibility(View.GONE);
		mZoomedImage.setImageResource(R.drawable.scratch_image);
	}
	
	public void showCorrectOverlay(int points) {
		// The points are shown as a plain number, so 25 becomes "25". Both feedback overlays stay
		// up until they are tapped.
		mCorrectOverlayPoints.setText(String.valueOf(points));
		mCorrectOverlay.setVisibility(View.VISIBLE);
	}
	
	public void showIncorrectOverlay() {
		mIncorrectOverlay.setVisibility(View.VISIBLE);
	}
}
