/*
 * Shows the intro screen for one zone of a tour, and starts play or opens the teammates screen
 * once the zone's question data is usable. onCreate finds the zone and its zone play from the
 * intent extras and the local database, fills in the tour details, and asks RestIntentService for
 * question data when the cached zone is not valid. A tap that needs that data sets startImmediate
 * or shouldStartTeammates, shows a spinner and returns; the question-data receiver then finishes
 * the action. Starting questions posts the player, and the post receiver opens the first question
 * when the result is "OK". Both receivers are registered in onResume and removed in onPause.
 */
package com.alterel.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.alterel.data.Question;
import com.alterel.data.AlteRel;
import com.alterel.data.Tour;
import com.alterel.data.Zone;
import com.alterel.data.ZonePlay;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.CustomIndeterminate;
import com.alterel.utility.ZoneDownloadManager;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The Zone Start Screen is an activity that is supposed to help the user with a little zone intro
 * and then start the zone. 
 * 
 * To get its necessary data, it is passed in the zone ID or zoneplay ID as an intent extra.
 * 
 */
public class ActivityZoneStart extends SbActivity implements View.OnClickListener {

        /**
         * Set in onCreate, and taken again from currentZonePlay each time question data arrives;
         * several paths check it for null before use.
         */
        private Zone currentZone;
        /**
         * Its zone_id and tour_id key the question-data request, and its id is sent when posting
         * the player and passed to the teammates screen.
         */
        private ZonePlay currentZonePlay;
        /**
         * Hidden after a 403 or when no question data can be found; nothing in this class shows it
         * again.
         */
        private LinearLayout mCaptainPregameButtons;
        
        /**
         * Set when Go is tapped before the data is ready, so the question-data receiver calls
         * startQuestions itself; cleared when a request returns a positive error code.
         */
        private boolean startImmediate = false;
        /**
         * True once the zone's question data is known to be usable: valid in the cache, confirmed
         * by the server with "OK", or cached when the request failed.
         */
        private boolean are_questions_updated=false;
        /**
         * Tapping it opens the full map view for the zone, as long as Google Maps is installed.
         */
        private ImageView transImage;
        /**
         * Pending request to open the teammates screen; reset on each resume and on a failed
         * request, and acted on after a successful question-data result.
         */
        private boolean shouldStartTeammates;
        /**
         * Thumbnail map; stays null when the fragment's getMap returns null.
         */
        private GoogleMap mMap;
        
        /**
         * Shown while a full zone download runs; the download callbacks update and dismiss it.
         */
        private DialogFragment mDownloadProgressDialog;
        /**
         * Set only on the path where no zoneplay_id extra was given.
         */
        private int mZoneId;
        
        /**
         * A positive restReturnCode is an error, which drops any deferred action; otherwise the
         * zone is read again and the deferred start or teammates launch runs.
         */
        private final BroadcastReceiver mZoneQuestionDataUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        // A missing extra reads as 0, which is handled as a success.
                        int restReturnCode = intent.getIntExtra("restReturnCode", 0);
                        String restReturnMessage = intent.getStringExtra("restReturnMessage");
                        if (restReturnCode > 0) {
                            // A deferred start or teammates launch is dropped with its spinner; a
                            // new tap asks for the data again.
                            cancelIndeterminateProgressIfRunning();
                            startImmediate = false;
                            shouldStartTeammates = false;
                            // A 403 also hides the start buttons, so play can't be begun from this
                            // screen.
                            if (restReturnCode == HttpStatus.SC_FORBIDDEN) {
                                mCaptainPregameButtons.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "This tour has already been played, or was not bought", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(getApplicationContext(), restReturnCode + " " + restReturnMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Takes the zone afresh from the zone play before its questions are
                            // checked below.
                            currentZone = currentZonePlay.zone();
                            // A success code whose message is not "OK" falls back to cached
                            // questions. For example, code 0 with 12 cached questions shows the
                            // no-connectivity toast, marks the data usable and starts if Go was
                            // tapped; with no cached questions, play is blocked and the method
                            // returns.
                            if (!"OK".equals(restReturnMessage) && currentZone!= null) {
                                List<Question> questions = currentZone.getQuestions();
                                if (questions == null || questions.size() == 0) {
                                    cancelIndeterminateProgressIfRunning();
                                    mCaptainPregameButtons.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), restReturnMessage, Toast.LENGTH_LONG)
                                        .show();
                                    return;
                                } else {
                                    Toast.makeText(getApplicationContext(), "No connectivity but question data exists for this zone",
                                            Toast.LENGTH_LONG).show();
                                    are_questions_updated=true;
                                    if (startImmediate)
                                        startQuestions();
                                }
                            } else {
                                // Reached on "OK" or when the zone is null; the data then counts
                                // as usable even if no question list is found, and only the
                                // deferred start needs a list.
                                are_questions_updated=true;
                                if (currentZone != null && currentZone.getQuestions() != null) {
                                    if (startImmediate)
                                        startQuestions();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "Error: the question data could not be retrieved", Toast.LENGTH_LONG).show();
                                }
                            }
                            
                            // Runs after both branches above, but not after the early return for
                            // missing questions.
                            if (shouldStartTeammates) {
                                startTeammatesActivity();
                            }
                        }
                }
            
        };

        /**
         * Handles the postPlayer result; only a success code with the message "OK" opens the first
         * question of the zone.
         */
        private final BroadcastReceiver mPostPlayerReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The spinner is dismissed here only if neither request is still pending; the
                    // "OK" branch below dismisses it in every case.
                    if (!is_player_update_pending() && !is_zone_update_pending()) {
                        cancelIndeterminateProgressIfRunning();
                    }
                        
                        int restReturnCode = intent.getIntExtra("restReturnCode", 0);
                        String restReturnMessage = intent.getStringExtra("restReturnMessage");
                        
                        if (restReturnCode > 0) {
                            if (restReturnCode == HttpStatus.SC_FORBIDDEN) {
                                mCaptainPregameButtons.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "This tour has already been played, or was not bought", Toast.LENGTH_LONG).show();
                            } else if (restReturnCode == RestIntentService.HTTP_TOO_MANY_REQUESTS) {
                                Toast.makeText(getApplicationContext(), "Waiting on a previous request to refresh customer info", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), restReturnCode + " " + restReturnMessage, Toast.LENGTH_LONG).show();                            }
                        } else if (!"OK".equals(restReturnMessage)) {
                            if (currentZone.getQuestions() == null) {
                                Toast.makeText(getApplicationContext(), restReturnMessage, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "No connectivity but question data exists for this zone", Toast.LENGTH_LONG).show();                            
                            }
                        } else {
                            cancelIndeterminateProgressIfRunning();
                            // go to first question immediately.
                            Intent goIntent = new Intent();
                            // The question screen gets just the zone id.
                            goIntent.setClass(context, ActivityQuestion.class);
                            goIntent.putExtra("zone_id", currentZone.id);
                            startActivity(goIntent);                    
                        }
                      
                }
                
                
        };
	
        private CustomIndeterminate progressDialog = null;

        /**
         * Pending checks ask RestIntentService by action name; they stop duplicate requests and
         * decide when taps must be deferred.
         */
        protected boolean is_zone_update_pending() {
                return RestIntentService.isRequestPending("com.alterel.getZoneQuestions");
        }
        
        protected boolean is_player_update_pending() {
                return RestIntentService.isRequestPending("com.alterel.postPlayer");
        }
        private AlteRel sb;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
               
                
                sb = AlteRel.getInstance();
                Bundle extras = getIntent().getExtras();
                try {	
                        // Without a zoneplay_id, a non-zero tour_id whose zone play is found
                        // overrides zone_id. For example, tour_id 7 whose play has zone_id 3, with
                        // a zone_id extra of 5, shows zone 3; otherwise the zone play comes from
                        // the cache for that zone.
                        if (!extras.containsKey("zoneplay_id")) {
                                int zone_id = getIntent().getIntExtra("zone_id", 0);
                                int tour_id = getIntent().getIntExtra("tour_id", 0);
                                ZonePlay zp = null;
                                if (tour_id != 0) {
                                        zp = sb.getZonePlayForTour(tour_id);
                                        if (zp != null) {
                                                zone_id = zp.zone_id;
                                        }
                                }
                                mZoneId = zone_id;
                                currentZone = sb.getZone(zone_id);
                                if (zp == null) { // get zoneplay from cache if we don't have one.
                                        zp = sb.getZonePlay(currentZone);
                                }
                                currentZonePlay = zp;
                        } else {
                                int zpid = extras.getInt("zoneplay_id", 0);
                                currentZonePlay = sb.getZonePlay(zpid);
                                // An unknown zone play ends the activity before any layout is set.
                                if (currentZonePlay == null) {
                                    Toast.makeText(this, "Your phone seems to be out of sync with the server. Please" +
                                                " login again or contact customer service if problems persist.", Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }
                                currentZone = currentZonePlay.zone();
                        }
                        // Reloads the zone's tour through the tour DAO, so later reads such as
                        // initMap's see its stored fields.
                        if(currentZone != null)
                        	sb.getDb().getTourDao().refresh(currentZone.tour);
                } catch (SQLException e) {
                	Toast.makeText(this, "Error retrieving zone." + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                	finish();
                	return;
                }


                setContentView(R.layout.activity_zone_start);
                mCaptainPregameButtons = (LinearLayout) findViewById(R.id.captain_pregame_buttons);
                LinearLayout teammatePregameButtons = (LinearLayout) findViewById(R.id.teammate_pregame_buttons);
                // Only the captain's controls are used on this screen.
                teammatePregameButtons.setVisibility(View.GONE);
                
                
                TextView 	activityTitle = (TextView)findViewById(R.id.banner_title);
                TextView 	numChallenges = (TextView)findViewById(R.id.num_challenges);
                TextView 	numPoints = (TextView)findViewById(R.id.num_points);
                TextView	timeToComplete = (TextView)findViewById(R.id.time_to_complete);	
                TextView 	recommendedTimes = (TextView)findViewById(R.id.recommended_times);
                TextView	startingPoint = (TextView)findViewById(R.id.starting_point);
                ImageView	cityImage = (ImageView)findViewById(R.id.city_image);
                transImage = (ImageView)findViewById(R.id.trans_image);
                
				Button navZoneGo = (Button)findViewById(R.id.nav_zone_go);
				Button btnAddTeammates = (Button)findViewById(R.id.add_teammates);
				
				ImageView downloadButton = (ImageView) findViewById(R.id.download_button);
                
                btnAddTeammates.setOnClickListener(this);
				navZoneGo.setOnClickListener(this);
				transImage.setOnClickListener(this);
				downloadButton.setOnClickListener(this);
				
				Tour currentTour = null;
				// A failed lookup is caught here, leaving the tour fields as the layout defines
				// them.
				try {
					currentTour = sb.getTour(currentZonePlay.tour_id);
				} catch (SQLException e) {}
				
				if(currentTour != null){
					if(currentTour.list_photo != null)
						ImageLoader.getInstance().displayImage(getString(R.string.sb_base_url) + currentTour.list_photo, cityImage);
					
					// Strips the " hours" suffix, so "2.5 hours" is shown as "2.5".
					timeToComplete.setText(currentTour.time_to_complete.replace(" hours", ""));
					recommendedTimes.setText(currentTour.recommended_times);
					
					activityTitle.setText(currentTour.short_name);
					numChallenges.setText(Integer.toString(currentTour.question_count));
					numPoints.setText(Integer.toString(currentTour.total_points_available));
					startingPoint.setText(currentTour.starting_point);
				}
				
				// Decides from the cache whether question data is usable, and requests it if not.
				updateZoneData();
                
        // Passes a Captain LastTour built from the zone play's zone_id and id.
        sb.setLastTour(this, sb.new LastTour(AlteRel.TourType.Captain, currentZonePlay.zone_id, 
        										currentZonePlay.id));
				
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Results that arrive while paused are not delivered to this screen; the spinner is
		// dropped too.
		unregisterReceiver(mZoneQuestionDataUpdatedReceiver);
        unregisterReceiver(mPostPlayerReceiver);
        cancelIndeterminateProgressIfRunning();
	}
	
	/**
	 * Clears a pending teammates launch and any spinner before registering the receivers again, so
	 * a late result after returning does not open teammates.
	 */
	@Override
    public void onResume() {
        super.onResume();
        initMap();
        
        shouldStartTeammates=false;
        cancelIndeterminateProgressIfRunning();
        IntentFilter zoneQuestionDataFilter = new IntentFilter("com.alterel.zoneQuestionDataUpdated");
        zoneQuestionDataFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mZoneQuestionDataUpdatedReceiver, zoneQuestionDataFilter);
        IntentFilter postPlayerFilter = new IntentFilter("com.alterel.postPlayerDataUpdated");
        postPlayerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mPostPlayerReceiver, postPlayerFilter);
    }

    /**
     * A valid cached zone marks the data usable. Otherwise the flag is cleared and one
     * getZoneQuestions request is started, unless one is already pending.
     */
    private void updateZoneData() {
        if(currentZone != null && currentZone.isValid(this)) {
                are_questions_updated = true;
        } else {
        	are_questions_updated = false;
            if (!is_zone_update_pending()) {
                // request the zone's question data from the server, update UI as result comes in
                Intent ticketIntent = new Intent("com.alterel.getZoneQuestions", null, this, RestIntentService.class);
                ticketIntent.putExtra("com.alterel.iZoneId", currentZonePlay.zone_id);
                ticketIntent.putExtra("com.alterel.iTourId", currentZonePlay.tour_id);
                startService(ticketIntent);
                
            }
        }
    }
       
    /**
     * Checks by package name; NameNotFoundException means the app is not installed.
     */
    public boolean isGoogleMapsInstalled()
    {
       try
       {
           getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
           return true;
       } 
       catch(PackageManager.NameNotFoundException e)
       {
           return false;
       }
    }

    /**
     * Uses the zone's tour, or the zone play's tour when its tour_id is non-zero; with neither,
     * the map is left untouched.
     */
    private void initMap() {
    	Tour tour = null;
    	if(currentZone != null) {
        	tour = currentZone.tour;
        }else if(currentZonePlay != null && currentZonePlay.tour_id != 0) {
        	tour = currentZonePlay.tour();
        }
    	
    	if(tour != null) {
			try {
				// Must run before CameraUpdateFactory is used.
				MapsInitializer.initialize(this);
				LatLng zone_loc = new LatLng(tour.start_point_latitude, tour.start_point_longitude);
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.thumbnail_map);            
				mMap = mapFragment.getMap();
				if(mMap != null) {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					mMap.moveCamera(CameraUpdateFactory.newLatLng(zone_loc));
					mMap.addMarker(new MarkerOptions().position(zone_loc).title("Current Zone"));
				}
			} catch (GooglePlayServicesNotAvailableException e) {
				Toast.makeText(this, "Google play services not installed, cannot show map ", Toast.LENGTH_SHORT).show();
			}
    	}
    }
    
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.add_teammates:
		    // Defer while data is not ready or a request is pending. The question-data receiver
		    // opens teammates when its result arrives; missing data is asked for again.
		    if (!are_questions_updated) {
		        updateZoneData();
		    }
		    if (!are_questions_updated || is_player_update_pending() || is_zone_update_pending()) {
                shouldStartTeammates = true;
                showSpinner();
                return;
		    }
			startTeammatesActivity();
			break;
		// startQuestions itself defers until the data is ready.
		case R.id.nav_zone_go:
			startQuestions();
			break;
			
		case R.id.trans_image:
			// Logs a "Viewed Map" event with the zone under the key "Zone".
			JSONObject properties = new JSONObject();
	        try {
	            properties.put("Zone", currentZone);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        ActivityMain.getMixpanelInstance().track("Viewed Map", properties);
			
	        if(!isGoogleMapsInstalled()) {
				Toast.makeText(getApplicationContext(), "Please Install Google Maps to get map data", Toast.LENGTH_LONG)
				.show();			}
			else {
			Intent intent = new Intent();
			
			//We do this to not allow people to click the map view when maps return 
			//0.0,0.0 for the location (this happens when there is no map)
			if((currentZone.start_point.latitude != 0.0) && (currentZone.start_point.longitude != 0.0)){
				intent.setClass(this, ActivityMapView.class);
				Bundle bundle = new Bundle();
				bundle.putInt("zone_id", currentZone.id);
				intent.putExtras(bundle); 
				startActivity(intent);
			}
			}
			break;
		// Either shows the ready dialog or starts the download.
		case R.id.download_button:
			executeFullZoneDownload();
			break;
		}
	}
		
	/**
	 * Shows at most one spinner; only cancelIndeterminateProgressIfRunning sets progressDialog
	 * back to null.
	 */
	private synchronized void showSpinner() {
	        if (progressDialog == null) {
    	        progressDialog = CustomIndeterminate.show(this);
    	    }
	}

    private void startQuestions() {
        // The spinner stays up until the postPlayer receiver, or a failed question-data result,
        // dismisses it.
        showSpinner();
        // Posting the player must wait for question data, since the post result opens the first
        // question directly. Missing data is asked for again, e.g. after a failed request.
        if (!are_questions_updated) {
            updateZoneData();
        }
        if (!are_questions_updated || is_player_update_pending() || is_zone_update_pending()) {
              // start once the zone question data has arrived.
              startImmediate = true;
              return;
        }
        if (!is_player_update_pending()) {
            try {
                // Falls back to the cached zone play for the current zone.
                if (currentZonePlay == null) {
                    currentZonePlay = sb.getZonePlay(currentZone);
                }
                // post the player to the server, the result starts the questions
                Intent ticketIntent = new Intent("com.alterel.postPlayer", null, this, RestIntentService.class);
                // The service identifies the play to post by iZonePlayId.
                ticketIntent.putExtra("iZonePlayId", currentZonePlay.id);
                startService(ticketIntent);
            } catch (SQLException e) {
                Toast.makeText(getApplicationContext(), "Could not get your tour information from cache", Toast.LENGTH_SHORT).show();

            }
        }
    }

    private void cancelIndeterminateProgressIfRunning() {
        // Nulling the field lets the next showSpinner create a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss(); 
            progressDialog = null;
        }
    }

    private void startTeammatesActivity() {
        Intent teammatesIntent = new Intent();
        teammatesIntent.setClass(this, ActivityTeammates.class);
        // The teammates screen receives the zone play id.
        teammatesIntent.putExtra("iZonePlayId", currentZonePlay.id);
        startActivity(teammatesIntent);
    }
    
    /**
     * An already downloaded zone only shows the ready dialog. Otherwise a progress dialog with a
     * cancel hook is shown, and downloadZone reports progress and completion through the callback
     * handler.
     */
    private void executeFullZoneDownload() {
		final ZoneDownloadManager dm = sb.getDownloadManager();
		if(dm.isZoneDownloaded(currentZone.id)) {
			showTourDownloadedDialog();
		} else {
			try {
				mDownloadProgressDialog = FragmentZoneDownloadDialog.newInstance(
						currentZone.tour.short_name,
						new FragmentZoneDownloadDialog.CancelClickCallback() {
							@Override
							public void onCancelClicked() {
								Log.d("AlteRel", "Host received notification of cancel. Requesting cancel...");
								// Cancelling asks the download manager to stop; downloadEnded
								// still closes the dialog.
								dm.cancelDownload();
							}
						});
				mDownloadProgressDialog.show(getSupportFragmentManager(), "DownloadProgressDialog");
				// Explicit Callback
				dm.downloadZone(currentZone.id, new ZoneDownloadManager.ZoneDownloadCallbackHandler() {
					public void downloadProgress(ZoneDownloadManager.ProgressResult p) {
						Log.d("AlteRel", "Tick download progress");
						Log.d("AlteRel", p.toString());
						((FragmentZoneDownloadDialog)mDownloadProgressDialog).setProgress(p.progress);
					}
					public void downloadEnded(ZoneDownloadManager.EndResult e) {
						Log.d("AlteRel", "DOWNLOAD ENDED");
						// close progress dialog
						mDownloadProgressDialog.dismiss();
						// Show alert dialog only when every file arrived
						if (e.didSucceed) {
							showTourDownloadedDialog();
						} else {
							Toast.makeText(getApplicationContext(), "The tour could not be fully downloaded", Toast.LENGTH_LONG).show();
						}
					}
				});
			} catch (Exception e) {
				// Any failure closes the progress dialog and is shown to the user.
				Log.d("AlteRel", "ERROR: Error occured!");
				Log.d("AlteRel", e.toString());
				if (mDownloadProgressDialog != null)
					mDownloadProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "The tour could not be downloaded", Toast.LENGTH_LONG).show();
			}
		}
	}
    
	private void showTourDownloadedDialog() {
		// Uses the Holo dialog theme; the dialog only informs, and Okay just closes it.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
				ActivityZoneStart.this,
				android.R.style.Theme_Holo_Dialog);
		alertBuilder.setTitle("Tour Ready")
				.setMessage("All the tour data has been downloaded. You should be able to run without network access.")
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
