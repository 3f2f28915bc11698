/*
 * Shows a zone's starting point on a map and, on request, nearby food, store or bar places around
 * the user's current position. onCreate finds the start point from a stored zone or, failing that,
 * from its tour. onResume starts location updates, sets up the map and registers one broadcast
 * receiver per category, and onPause removes the updates and the receivers again. The activity is
 * itself the map's location source, so fixes from the LocationManager pass through
 * onLocationChanged into the map and into cur_loc. A button click sends a request with cur_loc to
 * RestIntentService, and the matching receiver draws the returned places through updateMapData.
 */
package com.alterel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alterel.R;
import com.alterel.data.Place;
import com.alterel.data.PlaceCollection;
import com.alterel.data.AlteRel;
import com.alterel.data.Tour;
import com.alterel.data.Zone;
import com.alterel.rest.RestIntentService;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMapView extends FragmentActivity implements LocationListener, LocationSource, View.OnClickListener {
	/**
	 * Tracks which category's markers are on the map; INITIAL means only the starting-point marker
	 * is shown. onClick compares against it, so a second press on the same button hides that
	 * category instead of fetching it again.
	 */
	public enum MapState {
		INITIAL, FOOD, STORE, BAR;
	}
	private Zone zone;
	private GoogleMap mMap;
	/**
	 * Holds the places from the latest category response; each receiver replaces it and
	 * updateMapData reads it.
	 */
	private PlaceCollection places;
	private AlteRel sb;
	private MapState mapState;
	
	/**
	 * Holds the map's callback between activate and deactivate and is null otherwise, so fixes are
	 * dropped until the map activates this source.
	 */
	private LocationSource.OnLocationChangedListener onLocationChangedListener;
	private LocationManager locationManager;
	/**
	 * Latest fix forwarded to the map; it stays null until the first one arrives, and both onClick
	 * and the camera fit wait for it.
	 */
	private Location cur_loc;
	
	/**
	 * Start point of the zone or, for followers, of the tour; it places the start marker and the
	 * first camera position.
	 */
	private LatLng zone_loc;
	private double zone_lat;
	private double zone_lng;
	
	private RelativeLayout button_food;
	private RelativeLayout button_store;
	private RelativeLayout button_bar;
	private RelativeLayout button_curloc;
	
	/**
	 * Each of the three receivers reads its own extra key from its own broadcast action. A missing
	 * extra shows an error toast and leaves the map as it is; otherwise the places are drawn.
	 */
	private final BroadcastReceiver mFoodDataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	places = intent.getParcelableExtra("outFood");
        	if (places == null) {
        		Toast.makeText(getApplicationContext(), "Error: the food data could not be retrieved.", Toast.LENGTH_SHORT).show();
        	} else {
        		updateMapData();
        	}
        }
    };
    
	private final BroadcastReceiver mStoreDataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	places = intent.getParcelableExtra("outStore");
        	if (places == null) {
        		Toast.makeText(getApplicationContext(), "Error: the store data could not be retrieved.", Toast.LENGTH_SHORT).show();
        	} else {
        		updateMapData();
        	}
        }
    };
    
	private final BroadcastReceiver mBarDataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	places = intent.getParcelableExtra("outBar");
        	if (places == null) {
        		Toast.makeText(getApplicationContext(), "Error: the bar data could not be retrieved.", Toast.LENGTH_SHORT).show();
        	} else {
        		updateMapData();
        	}
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sb = (AlteRel) getApplicationContext();
		setContentView(R.layout.activity_mapview);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		int zoneId = b.getInt("zone_id");
		// A follower's phone stores no zones, only the zone's tour with its start point.
		Tour tour = null;
		try {
			zone = sb.getZone(zoneId);
			// The tour is looked up only when no zone row exists, so after this block exactly one
			// of zone and tour is non-null.
			tour = (zone == null) ? sb.getTourByZoneId(zoneId) : null;
			if (zone == null && tour == null) {
				// Throwing here sends a missing id down the same toast-and-finish path as a
				// database error, and the return stops onCreate before any field below is set.
				throw new SQLException("no zone " + zoneId);
			}
		} catch (SQLException e) {
			Toast.makeText(this, "Error getting zone " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		zone_lat = (zone != null) ? zone.start_point.latitude : tour.start_point_latitude;
		zone_lng = (zone != null) ? zone.start_point.longitude : tour.start_point_longitude;
		zone_loc = new LatLng(zone_lat, zone_lng);
		
		// Update the title banner with the tour name
		TextView tourTitle = (TextView) findViewById(R.id.banner_title);
		tourTitle.setText((zone != null) ? zone.name : tour.name);
		
		mapState = MapState.INITIAL;
		
		button_food = (RelativeLayout) findViewById(R.id.button_food);
		button_store = (RelativeLayout) findViewById(R.id.button_store);
		button_bar = (RelativeLayout) findViewById(R.id.button_bar);
		button_curloc = (RelativeLayout) findViewById(R.id.button_curloc);
		
		button_food.setOnClickListener(this);
		button_store.setOnClickListener(this);
		button_bar.setOnClickListener(this);
		button_curloc.setOnClickListener(this);
	}
	
	/**
	 * Pairs with onResume: location updates and all three receivers are released here and created
	 * again on every resume.
	 */
	public void onPause() {
        super.onPause();        	
        locationManager.removeUpdates(this);
        unregisterReceiver(mFoodDataUpdatedReceiver);
        unregisterReceiver(mStoreDataUpdatedReceiver);
        unregisterReceiver(mBarDataUpdatedReceiver);
    }
	
	public void onResume() {
        super.onResume();
        // Location updates start before the map is set up, so a fix can be forwarded as soon as
        // the map activates the location source.
        initLocationManager();
        initMap();
        IntentFilter foodFilter = new IntentFilter("com.alterel.foodDataUpdated");
        IntentFilter storeFilter = new IntentFilter("com.alterel.storeDataUpdated");
        IntentFilter barFilter = new IntentFilter("com.alterel.barDataUpdated");
        foodFilter.addCategory(Intent.CATEGORY_DEFAULT);
        storeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        barFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mFoodDataUpdatedReceiver, foodFilter);
        registerReceiver(mStoreDataUpdatedReceiver, storeFilter);
        registerReceiver(mBarDataUpdatedReceiver, barFilter);
	}
	
	private void initLocationManager() {
        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.NO_REQUIREMENT);
        
        String provider;
        provider = locationManager.getBestProvider(locationCriteria, true);
        if (provider == null) {
        	Toast.makeText(getApplicationContext(), "Please enable location service to get your current location", Toast.LENGTH_SHORT).show();
        }
        else {
        	// Updates arrive at most every 5 * 60 * 1000 = 300000 ms (five minutes) and only after
        	// a move of 50 meters. With no enabled provider only the toast is shown and cur_loc
        	// stays null, so the category buttons keep asking the user to wait.
        	locationManager.requestLocationUpdates(provider, 5 * 60 * 1000, 50, this); // provider, minTime (ms), minDistance (meters), listener
        }
	}
	
	private void initMap() {
        try {
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
        FragmentManager fmanager = getSupportFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fmanager.findFragmentById(R.id.full_mapview);
        // getMap may return null; then none of the setup below runs and mMap stays null.
        mMap = mapFragment.getMap();
        if(mMap != null) {
        	mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); // set to MAP_TYPE_SATELLITE for fun
        	mMap.setMyLocationEnabled(true);
        	mMap.setLocationSource(this);
        	// Zoom 16 frames the start point closely until a fix lets the camera listener widen
        	// the view.
        	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(zone_loc, 16));
        	unpinMap();
        	// The markers of a category shown before are gone, so none is shown any more.
        	mapState = MapState.INITIAL;
        	// On the first camera change after cur_loc is known, the view is fitted to a box
        	// around both the fix and the start point with 100 pixels of padding. While cur_loc is
        	// null the listener stays installed and tries again on the next change.
        	mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition arg0) {
					if (cur_loc != null) {
						// show both the starting point and the user's current location on screen
						LatLngBounds.Builder builder = new LatLngBounds.Builder();
						LatLng[] allLocations = new LatLng[]{
								new LatLng(cur_loc.getLatitude(), cur_loc.getLongitude()),
								new LatLng(zone_lat, zone_lng)};
					    for (LatLng l : allLocations) {
					        builder.include(l);
					    }
					    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
					    // don't listen for future camera changes otherwise it'll keep re-centering
					    mMap.setOnCameraChangeListener(null);
					}
				}
        	});
        }
	}
	
	private void unpinMap() {
		// clear removes every marker, category places included, so the start marker has to be
		// added back each time.
		mMap.clear();
    	mMap.addMarker(new MarkerOptions().position(zone_loc).title("Starting Point"));
	}

	@Override
	public void onLocationChanged(Location location) {
		if (onLocationChangedListener != null) { // onLocationChanged may get called before the map is ready
		  // Forwarding happens first, so the map's own location display updates even when cur_loc
		  // is not replaced below.
		  onLocationChangedListener.onLocationChanged(location);
		  if (mMap != null && cur_loc != location) { // if cur_loc == location (object equality), we're probably just refreshing user's current location
			  cur_loc = location;
			  Toast toast = Toast.makeText(getApplicationContext(), "Current location has been updated", Toast.LENGTH_SHORT);
		      toast.show();
		  }
		}
	}
	
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		onLocationChangedListener = listener;
	}

	@Override
	public void deactivate() {
		onLocationChangedListener = null;
	}

	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(this, "Location provider disabled", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(this, "Location provider enabled", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Toast.makeText(this, "Location Changed", Toast.LENGTH_SHORT).show();
	}
	
	private void updateMapData() {
		// Markers are added without clearing first; onClick has already called unpinMap before
		// sending the request, so the map shows only the start marker and this category's places.
		for (Place place : places.getPlaces()) {
        	mMap.addMarker(new MarkerOptions().position(new LatLng(place.getLat(), place.getLng())).title(place.getName()));
        }
		// cur_loc is set at this point because category requests are only sent from onClick after
		// its null check.
		CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(cur_loc.getLatitude(), cur_loc.getLongitude()), 16);
		mMap.animateCamera(cu);
	}

	@Override
	public void onClick(View v) {
		// If the current location hasn't been fetched yet, show toast
		if (cur_loc == null) {
			Toast toast = Toast.makeText(getApplicationContext(), "Please wait until current location is fetched", Toast.LENGTH_SHORT);
		    toast.show();
		} else {
			Intent restIntent;
			switch (v.getId()) {
			// Each category case clears the map first. If that category was already shown it just
			// returns to INITIAL; otherwise it records the new state, sends cur_loc's coordinates
			// to RestIntentService under the category's action and logs an analytics event with
			// the zone. The places are drawn later, when the service's broadcast reaches the
			// matching receiver.
			case R.id.button_food:
				unpinMap();
				if (mapState != MapState.FOOD) {
					mapState = MapState.FOOD;
					restIntent = new Intent("com.alterel.getFood", null, this, RestIntentService.class);
					restIntent.putExtra("latitude", cur_loc.getLatitude());
					restIntent.putExtra("longitude", cur_loc.getLongitude());
					startService(restIntent);
					
					JSONObject properties = new JSONObject();
					try {
						properties.put("Zone", zone);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ActivityMain.getMixpanelInstance().track("Viewed Food", properties);
				} else {
					mapState = MapState.INITIAL;
				}
				break;
			case R.id.button_store:
				unpinMap();
				if (mapState != MapState.STORE) {
					mapState = MapState.STORE;
					restIntent = new Intent("com.alterel.getStore", null, this, RestIntentService.class);
					restIntent.putExtra("latitude", cur_loc.getLatitude());
					restIntent.putExtra("longitude", cur_loc.getLongitude());
					startService(restIntent);
					
					JSONObject properties = new JSONObject();
					try {
						properties.put("Zone", zone);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ActivityMain.getMixpanelInstance().track("Viewed Stores", properties);
				} else {
					mapState = MapState.INITIAL;
				}
				break;
			case R.id.button_bar:
				unpinMap();
				if (mapState != MapState.BAR) {
					mapState = MapState.BAR;
					restIntent = new Intent("com.alterel.getBar", null, this, RestIntentService.class);
					restIntent.putExtra("latitude", cur_loc.getLatitude());
					restIntent.putExtra("longitude", cur_loc.getLongitude());
					startService(restIntent);
					
					JSONObject properties = new JSONObject();
					try {
						properties.put("Zone", zone);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ActivityMain.getMixpanelInstance().track("Viewed Bars", properties);
				} else {
					mapState = MapState.INITIAL;
				}
				break;
			case R.id.button_curloc:
				// Recenters on the latest fix at the same zoom as the category views, leaving
				// markers and mapState unchanged.
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(cur_loc.getLatitude(), cur_loc.getLongitude()), 16);
				mMap.animateCamera(cu);
				
				JSONObject properties = new JSONObject();
				try {
					properties.put("Zone", zone);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ActivityMain.getMixpanelInstance().track("Viewed Current Location", properties);
				break;
			}
		}
	}
	
}
