/*
 * Home screen for the signed-in user: it lists their unfinished, playable tours grouped by city,
 * with a continue-tour entry at the top and browse and account buttons at the bottom. onResume
 * rebuilds the whole list from the local database through generateOutAndAboutList. If
 * RestIntentService is still updating city data, onResume shows a spinner and listens for
 * "com.alterel.cityDataUpdated"; that broadcast runs onResume again to rebuild the list. onPause
 * detaches the listeners, the receiver and the spinner. Signing out clears cookies, the cached
 * refresh time and the credentials, then returns to the login screen. Tours missing from the local
 * store are reported through a shared Mixpanel instance.
 */
package com.alterel.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.alterel.R;
import com.alterel.data.City;
import com.alterel.data.AlteRel;
import com.alterel.data.Tour;
import com.alterel.data.ZonePlay;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.CustomIndeterminate;
import com.alterel.utility.Pair;
import com.alterel.utility.Utility;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends SbActivity implements View.OnClickListener {
	public static String IS_REDEEMING_INVITATION = "com.alterel.activitymain.is_redeeming_invitation";
	public static String INVITATION_ID = "com.alterel.activitymain.invitation_id";
	public static String INVITATION_EMAIL = "com.alterel.activitymain.invitation_email";
	
	/**
	 * Static, so every instance of this screen shares one tracker; it is created on first use and
	 * flushed in onDestroy.
	 */
	private static MixpanelAPI mMixpanel;
	
	private ImageView sign_out_button;
	private ImageView home_button;
	private ListView mOAAListView;
	private CustomIndeterminate progressDialog = null;
	private BroadcastReceiver mCityDataUpdatedReceiver = null;
	private OutAndAboutAdapter mListAdapter;
	private AlteRel sb;
	
	/**
	 * Creates the tracker on the first call with the application context and the mixpanel_token
	 * resource, then returns that same instance on later calls.
	 */
	public static MixpanelAPI getMixpanelInstance() {
		if (mMixpanel == null) {
			mMixpanel = MixpanelAPI.getInstance(AlteRel.getInstance().getBaseContext(), 
					AlteRel.getInstance().getString(R.string.mixpanel_token));
		}
		return mMixpanel;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sb = (AlteRel) this.getApplicationContext();
		this.setContentView(R.layout.activity_tours_home);
		
		sign_out_button = (ImageView) findViewById(R.id.sign_out_button);
		home_button = (ImageView) findViewById(R.id.home_button_t);
		mOAAListView = (ListView) findViewById(R.id.oaa_list_view);

		// Only present when the app was opened from an invitation link.
		android.net.Uri invite_data = getIntent().getParcelableExtra( "invite_data" );

		if (invite_data != null) {
			processInvitation(invite_data);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Detached while paused; onResume sets them again.
		sign_out_button.setOnClickListener(null);
		home_button.setOnClickListener(null);
		
		unregisterCityReceiver();
		// A spinner left up here is dropped; if the update is still running on resume, a new one
		// is shown.
		cancelIndeterminateProgressIfRunning();
	}
	
	@Override
	public void onClick(View v) {
		// The editor is built on every click but is only used by the sign-out branch.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);
		final SharedPreferences.Editor prefsEd = prefs.edit();
		Intent intent = new Intent();
		
		switch (v.getId()) {
		case R.id.continue_tour_button:
			AlteRel.LastTour last_tour = sb.getLastTour(this);
			if (last_tour != null) {
				// Captain ids go as int extras, while Follower ids go as decimal strings, e.g.
				// zone 7 becomes "7"; each start screen has to read the matching type.
				if (last_tour.type == AlteRel.TourType.Captain) {
					intent.putExtra("zoneplay_id", last_tour.zoneplay_id);
					intent.putExtra("zone_id", last_tour.zone_id);
					intent.setClass(this, ActivityZoneStart.class);
				} else if (last_tour.type == AlteRel.TourType.Follower) {
					intent.putExtra("zoneplay_id", Integer.toString(last_tour.zoneplay_id));
					intent.putExtra("zone_id", Integer.toString(last_tour.zone_id));
					intent.setClass(this, ActivityFollowerZoneStart.class);
				} else {
					// Any TourType other than these two aborts with an exception.
					throw new RuntimeException("Unknown TourType!");
				}
			} else {
				Toast.makeText(this, "You haven't started a tour yet!", Toast.LENGTH_SHORT).show();
				// Nulling the intent is what skips startActivity below.
				intent = null;
			}
			
			if (intent != null) {
				startActivity(intent);
			}
			break;
		case R.id.sign_out_button:
			new AlertDialog.Builder(ActivityMain.this)
			.setMessage("Are you sure you want to sign out?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
						@SuppressWarnings("unused") int which) {
					// Clear out the login info 
					try {
						// getInstance throws IllegalStateException until createInstance has run,
						// so the manager is created on that path before cookies are removed.
						CookieSyncManager.getInstance();
					} catch (IllegalStateException e) {
						CookieSyncManager.createInstance(ActivityMain.this);
					}
					CookieManager.getInstance().removeAllCookie();
					
					// Reset our cached version of when we last downloaded from the city table, to get (possibly new) tour data
					prefsEd.putLong("lastCityRefresh", 0).commit();
					
					try {
						sb.clearCredentials();
					} catch (SQLException e) {						
						// A failure here only shows a toast; the sign-out still goes on.
						Toast.makeText(ActivityMain.this, "Error clearing out user information " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
					
					//Send kill signal for sync, data uploads
		    		Intent killIntent = new Intent("com.alterel.kill");
		    		sendBroadcast(killIntent);
		    		
		    		Intent localIntent = new Intent();
		    		localIntent.setClass(sb, ActivityLogin.class);
		    		// CLEAR_TOP together with finish() drops this screen, so Back from login does
		    		// not return to the signed-out home.
		    		localIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(localIntent);
		    		ActivityMain.this.finish();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
						@SuppressWarnings("unused") int which) {}
			})
			.show();
			break;
		case R.id.home_button_t:
			/* This will take the user back to the mode choice activity */
			intent.setClass(this, ActivityModeChoice.class);
		// CLEAR_TOP returns to an existing ModeChoice in the task instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The spinner and receiver are only set up while an update is in progress; otherwise the
		// list is built from whatever is stored now.
		if (RestIntentService.isCityDataUpdating()) {
			registerCityReceiver();
			progressDialog = CustomIndeterminate.show(this);
		}
		
		// Set listeners
		sign_out_button.setOnClickListener(this);
		home_button.setOnClickListener(this);

		// The adapter is rebuilt on every resume, so the list reflects the database after other
		// screens or a city update change it.
		mListAdapter = new OutAndAboutAdapter(this, generateOutAndAboutList());
		mOAAListView.setAdapter(mListAdapter);
		mOAAListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	List<OutAndAboutListItem> listItems = mListAdapter.getBackingList();
            	OutAndAboutListItem li = listItems.get(position);
            	// Only tour rows respond here; headers, the placeholder and the text buttons carry
            	// their own listeners or none.
            	if (li.getViewTypeId() == OAATourItem.VIEW_TYPE_ID) {
            		OAATourItem ti = (OAATourItem)li;
            		Log.d("AlteRel", String.format("Launching zone start for zp id %d", ti.getZonePlayId()));
            		Intent zoneStartIntent = new Intent();
					zoneStartIntent.setClass(ActivityMain.this, ActivityZoneStart.class);
					// Only the zone play id is passed as an int, unlike the continue path, which
					// also sends zone_id.
					zoneStartIntent.putExtra("zoneplay_id", ti.getZonePlayId());
					startActivity(zoneStartIntent);
            	}
            }
        });
	}
	
	@Override
	protected void onDestroy() {
        // Flushing sends queued events before the screen goes away.
        if (mMixpanel != null) {
            mMixpanel.flush();
        }
        super.onDestroy();
    }

	/**
	 * Uses the first path segment as the invitation id, e.g. path "/abc/x" gives "abc"; a Uri with
	 * no path segments makes get(0) throw.
	 */
	private void processInvitation(Uri data) {
		List<String> params = data.getPathSegments(); 

		Intent followerPregameIntent = new Intent();
		followerPregameIntent.setClass(this, ActivityFollowerZoneStart.class);
		followerPregameIntent.putExtra("com.alterel.ActivityFollowerZoneStart.invitation_id", params.get(0));
		startActivity(followerPregameIntent);

	}
	
	private void cancelIndeterminateProgressIfRunning() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private void registerCityReceiver() {
		mCityDataUpdatedReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
				// Running onResume again rebuilds the list from the freshly updated data; it
				// registers again only if an update is still reported.
				cancelIndeterminateProgressIfRunning();
				onResume();
		    }
		};
		
		IntentFilter filter = new IntentFilter("com.alterel.cityDataUpdated");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mCityDataUpdatedReceiver, filter);
	}
	
	private void unregisterCityReceiver() {
		// Makes the call a no-op when nothing is registered, since unregistering an unknown
		// receiver throws.
		if (mCityDataUpdatedReceiver != null) {
			unregisterReceiver(mCityDataUpdatedReceiver);
			mCityDataUpdatedReceiver = null;
		}
	}
	
	/**
	 * Builds the rows in order: the continue-tour item or a placeholder, then each city header
	 * with its tours, then the two text buttons.
	 */
	private List<OutAndAboutListItem> generateOutAndAboutList() {
		List<Pair<Tour, ZonePlay>> tzp = new ArrayList<Pair<Tour, ZonePlay>>();
		try {
			Dao<ZonePlay, Integer> zpDao = sb.getDb().getZonePlayDao();
			List<ZonePlay> allZonePlays = zpDao.queryForAll();
			boolean nullTourOccured = false;
			for (ZonePlay zp: allZonePlays) {
				// Reloads each zone play from the database before its fields are read.
				zpDao.refresh(zp);
				int currentCustomerId = sb.getCurrentUserId();
				// queryForAll returns rows for every user stored on the device, so rows belonging
				// to another customer id are skipped.
				if (currentCustomerId != zp.customer.id) {
					//We queried for too many zp. its for a different user
					continue;
				}
				// Completed or unplayable zone plays are left out entirely.
				if (!zp.already_completed && zp.playable) {
					if (sb.getTour(zp.tour_id)!= null) {
						tzp.add(new Pair<Tour, ZonePlay>(sb.getTour(zp.tour_id), zp));
					} else {
						// A zone play whose tour is missing is left off the list and sent as a
						// "null_tour_event" with its tour, customer and zone play ids plus a
						// timestamp formatted as yyyyMMdd_HHmmss.
						nullTourOccured = true;
						
						// Track the missing tour in Mixpanel
						Calendar cal = Calendar.getInstance();
            		 	SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMdd_HHmmss");
            		 	JSONObject prop = new JSONObject();
            		 	try {
							prop.put("tour_id", zp.tour_id);
							prop.put("customer_id", sb.getCurrentUserId());
							prop.put("zoneplay_id", zp.id);
	            		 	prop.put("datetime", sdf.format(cal.getTime()).toString());
						} catch (JSONException e) {
							Log.e("AlteRel", "ERROR: Couldn't track null_tour_event");
							e.printStackTrace();
						}
						
            		 	ActivityMain.getMixpanelInstance().track("null_tour_event", prop);
					}
				}
			} 
			// One toast covers however many tours were missing.
			if (nullTourOccured) {
				Toast.makeText(this, "Failed retrieve all tours for this account. Please contact customer support.", Toast.LENGTH_LONG).show();
			}
		} catch (SQLException e) {
			// Database errors are rethrown unchecked, which stops the rebuild.
			throw new RuntimeException(e);
		}
		
		// Keyed by city name in a HashMap, so the order of the city sections on screen is not
		// fixed.
		Map<String, List<Pair<Tour, ZonePlay>>> groupByCityMap = new HashMap<String, List<Pair<Tour,ZonePlay>>>();
		for (Pair<Tour, ZonePlay> p: tzp) {
			City c = p.getSecond().tour().city;
			try {
				// Refreshing loads the city row so its name is filled in before grouping.
				sb.getDb().getCityDao().refresh(c);
			} catch (SQLException e) {
				throw new RuntimeException("SQLException while querying for the city");
			}
			// For example, two Paris tours and one Rome tour give {Paris: [a, b], Rome: [c]}.
			if (groupByCityMap.containsKey(c.name)) {
				groupByCityMap.get(c.name).add(p);
			} else {
				List<Pair<Tour, ZonePlay>> newCityList = new ArrayList<Pair<Tour, ZonePlay>>();
				newCityList.add(p);
				groupByCityMap.put(c.name, newCityList);
			}
		}

		List<OutAndAboutListItem> retList = new ArrayList<OutAndAboutListItem>();
		
		// Add the continue tour item
		final AlteRel.LastTour last_tour = sb.getLastTour(this);
		// A last tour whose zone has no stored tour only shows a toast and adds no top row; with
		// no last tour at all, a placeholder image takes that slot.
		if (last_tour != null) {
			Tour tour;
			try {
				tour = sb.getTourByZoneId(last_tour.zone_id);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			if (tour != null) {
				retList.add(new OAAContTour(getString(R.string.sb_base_url) + tour.list_photo, tour.short_name, new View.OnClickListener() {
			    	@Override
				public void onClick(@SuppressWarnings("unused") View v) {
					Intent intent = new Intent();
					
					if (last_tour.type == AlteRel.TourType.Captain) {
						intent.putExtra("zoneplay_id", last_tour.zoneplay_id);
						intent.putExtra("zone_id", last_tour.zone_id);
						intent.setClass(ActivityMain.this, ActivityZoneStart.class);
					} else if (last_tour.type == AlteRel.TourType.Follower) {
						intent.putExtra("zoneplay_id", Integer.toString(last_tour.zoneplay_id));
						intent.putExtra("zone_id", Integer.toString(last_tour.zone_id));
						intent.setClass(ActivityMain.this, ActivityFollowerZoneStart.class);
					} else {
						throw new RuntimeException("Unknown TourType!");
					}
					
					startActivity(intent);
				}
			}));
			} else {
				Toast.makeText(this, "Zone not found, please contact customer service", Toast.LENGTH_LONG).show();
			}
		} else {
			// No tour started yet, show the placeholder image
			retList.add(new OAAPlaceholderImg());
		}
		
		// Each city adds its header and then its tours, skipping the zone already shown as the
		// continue item.
		for (String cityName: groupByCityMap.keySet()) {
			List<Pair<Tour, ZonePlay>> cityPairs = groupByCityMap.get(cityName);
			retList.add(new OAASectionHeader(cityName));
			for (Pair<Tour, ZonePlay> p: cityPairs) {
				Tour t = p.getFirst();
				ZonePlay zp = p.getSecond();
				// Skip this item if it's in the continue tour section
				if (last_tour != null && last_tour.zone_id == zp.zone_id) {
					// Remove the header if there was no item associated with it
					if (cityPairs.size() == 1) {
						// When that skipped zone is the city's only entry, the last row is still
						// the header just added, so removing it drops the empty city section.
						retList.remove(retList.size()-1);
					}
					continue;
				}
				// The zone play id stored in the row is what the item click handler passes to
				// ActivityZoneStart.
				retList.add(new OAATourItem(this, getString(R.string.sb_base_url) + t.list_photo, t.short_name, t.tagline, zp.id));
			}
		}
		
		// Now add the browse tours button
		retList.add(new OAATextButton("BROWSE TOURS", new View.OnClickListener() {
	    	@Override
			public void onClick(@SuppressWarnings("unused") View v) {
				Utility u = new Utility();
		    	// Utility decides whether the browse screen shows cities or tours.
		    	Intent browseToursI = u.chooseCitiesOrTours();
		    	startActivity(browseToursI);
			}
		}));
		
		// Add the my account section
		retList.add(new OAATextButton("MY ACCOUNT", new View.OnClickListener() {
			@Override
			public void onClick(@SuppressWarnings("unused") View v) {
 			   Intent myAccountI = new Intent();
	    	   myAccountI.setClass(ActivityMain.this, ActivityMyAccount.class);

    		   startActivity(myAccountI);
			}
		}));
		return retList;
	}
}
