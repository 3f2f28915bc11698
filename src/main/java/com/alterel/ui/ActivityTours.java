/*
 * Lists a city's tours from the local database and opens each according to its state. The city id
 * in the launching Intent drives a raw SQL query whose rows, as String arrays, feed TourAdapter. A
 * row click starts a tour the user can already play, requests a free tour through
 * RestIntentService, or opens a purchase web page. The free-tour reply arrives as a broadcast,
 * handled only between onResume and onPause. A progress dialog is shown while that request is
 * pending.
 */
package com.alterel.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.R;
import com.alterel.data.City;
import com.alterel.data.DatabaseHelper;
import com.alterel.data.AlteRel;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.CustomIndeterminate;

import java.sql.SQLException;
import java.util.List;

public class ActivityTours extends SbActivity implements AdapterView.OnItemClickListener {

	private AlteRel sb;
	private ListView tourListView;
	private TourAdapter tourAdapter = null;
	/**
	 * Shared by showSpinner and cancelIndeterminateProgressIfRunning; null means no dialog is up.
	 */
	CustomIndeterminate progressDialog;
	/**
	 * Stays null when the city id is absent or its lookup fails.
	 */
	private City city;

	/**
	 * View holder kept in each row's tag so recycled rows skip the findViewById lookups.
	 */
	public class RouteHolder {
		ImageView tourImage;
		TextView tourName;
		TextView tourTagline;
		ImageView tourAvailability;
	}

	/**
	 * Each item is one query row. Indexes follow the SELECT order: 0 id, 1 playable sum, 2 primary
	 * zone, 5 photo, 6 name, 7 tagline, 8 url, 9 is_free.
	 */
	public class TourAdapter extends ArrayAdapter<String[]> {

		private final LayoutInflater mInflater;

		public TourAdapter(Context context) {
			super(context, R.layout.listview_tours);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * ArrayAdapter.addAll exists only from API 11, so older devices add rows one at a time;
		 * null data leaves the adapter empty.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void setData(List<String[]> data) {
			clear();
			if (data != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					addAll(data);
				} else {
					for (String[] appEntry : data) {
						add(appEntry);
					}
				}
			}
		}

		/**
		 * Only delegates to ArrayAdapter.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

        /**
         * Populate new items in the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RouteHolder holder;

            // Inflates and caches the holder only for a new row; a recycled view reuses the holder
            // from its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_tours, parent, false);

                holder = new RouteHolder();
                holder.tourImage = (ImageView)convertView.findViewById(R.id.tour_image);
                holder.tourName = (TextView) convertView.findViewById(R.id.tour_name);
                holder.tourTagline = (TextView) convertView.findViewById(R.id.tour_tagline);
                holder.tourAvailability = (ImageView) convertView.findViewById(R.id.tour_availability);

                convertView.setTag(holder);
            } else {

                holder = (RouteHolder) convertView.getTag();
            }

            // Reads through the activity's adapter field, which is this adapter once onCreate has
            // set it.
            String[] tour = tourAdapter.getItem(position);

            // The photo column holds a path relative to the sb_base_url string resource.
            if (tour[5] != null) {
	            ImageLoader.getInstance().displayImage(getString(R.string.sb_base_url) + tour[5], holder.tourImage);
            }

            holder.tourName.setText(tour[6]);
            holder.tourTagline.setText(tour[7] + "  ");

            // A tour with no zoneplay rows has a null sum, which fails to parse and stays 0.
            int numPlayableZoneplays = 0;
            try {
                numPlayableZoneplays = Integer.parseInt(tour[1]);
            } catch (Exception e) {
            }

            // A failed parse means not free, so the buy icon is chosen.
            boolean isFree = false;
            try {
                isFree = Integer.parseInt(tour[9]) != 0;
            } catch (Exception e) {
            }

            // Playable wins over free. For example, playable "0" with is_free "1" shows
            // round_free, and null with "0" shows round_buy.
            if (numPlayableZoneplays > 0) {
                holder.tourAvailability.setImageDrawable(getResources().getDrawable(R.drawable.round_play));
            } else if (isFree) {
                holder.tourAvailability.setImageDrawable(getResources().getDrawable(R.drawable.round_free));
            } else {
                holder.tourAvailability.setImageDrawable(getResources().getDrawable(R.drawable.round_buy));
            }

            return convertView;
        }
    }

	/**
	 * Handles "com.alterel.gotZoneFree", the reply to loadFreeTour. A success opens the granted
	 * zoneplay in ActivityZoneStart.
	 */
	private final BroadcastReceiver mFreeZonePlayReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int restReturnCode = intent.getIntExtra("restReturnCode", 0);
			String restReturnMessage = intent.getStringExtra("restReturnMessage");
			// Defaults to 0 when the reply carries no zoneplay id.
			int zoneplayid = intent.getIntExtra("zoneplay_id", 0);

			// cancel the progress bar
			cancelIndeterminateProgressIfRunning();

			// A reply counts as failed when the code is positive or the message is not exactly
			// "OK"; the toast then shows both, e.g. "500 Server error".
			if (restReturnCode > 0 || !"OK".equals(restReturnMessage)) {
				Toast.makeText(getApplicationContext(), restReturnCode + " " + restReturnMessage, Toast.LENGTH_LONG).show();

			} else {

				try {
					// The result of the lookup is not kept; if it throws SQLException, the trace
					// is printed and ActivityZoneStart is not started.
					sb.getZonePlay(zoneplayid);

					Intent i = new Intent();
					i.setClass(sb, ActivityZoneStart.class);
					i.putExtra("zoneplay_id", zoneplayid);
					startActivity(i);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sb = (AlteRel) getApplicationContext();

		setContentView(R.layout.activity_tours);

		tourListView = (ListView) findViewById(R.id.list_tours);
		tourAdapter = new TourAdapter(this);
		tourListView.setAdapter(tourAdapter);
		tourListView.setOnItemClickListener(this);
		tourListView.setEmptyView(findViewById(R.id.no_tours));

		// title and banner
	    TextView activityTitle = (TextView) findViewById(R.id.banner_title);
	    ImageView banner_image = (ImageView)findViewById(R.id.banner_image);

	    // Without a city id the list stays empty, showing the no_tours view, and the banner gets
	    // no click handler.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null && extras.containsKey("city_id")) {
    		int city_id = extras.getInt("city_id");

	    	try {
	    		city = sb.getCity(city_id);
	    		// A missing city is turned into an SQLException so it shares the toast below.
	    		if (city == null) {
	    			throw new SQLException("no city " + city_id);
	    		}

	    		// The left join keeps tours with no zoneplay rows, whose playable sum is then
	    		// null. Rows are sorted by that sum, highest first, then by name.
	    		String sql = "select tour.id, sum(zoneplay.playable) as playable, tour.primary_zone_id, tour.short_name, city.slug as cityslug, tour.list_photo, tour.name, tour.tagline, tour.url, tour.is_free "
			    	    + "from city "
				    	+ "inner join tour on tour.city_id = city.id " + "left join zoneplay on zoneplay.tour_id = tour.id "
					    + "where city.id = " + city_id + " "
				    	+ "group by tour.id "
					    + "order by playable desc, tour.name";

	    		// queryRaw returns each row as a String array of the selected columns.
	    		List<String[]> tours = DatabaseHelper.getInstance(sb.getApplicationContext()).getTourDao().queryRaw(sql).getResults();

	    		tourAdapter.clear();
		        tourAdapter.setData(tours);
		        tourAdapter.notifyDataSetChanged();
	    	} catch (SQLException e) {
	    		Toast.makeText(getApplicationContext(), "Error loading city information " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
	    	}

		    // Without its city the screen stays with an empty list, as without a city id.
		    if (city != null) {
			    activityTitle.setText(city.getName());
		    }
		    // The banner leads back to ActivityCities, clearing any activities above it.
		    banner_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ActivityCities.class);
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
        } else {

    		Toast.makeText(getApplicationContext(), "Error loading tours, no city id provided", Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onResume() {
		super.onResume();

		// Dismisses any spinner left over from before the pause, whose reply may have been missed.
		cancelIndeterminateProgressIfRunning();

		// Registration has to happen before the reply to a free-tour request can be seen.
		IntentFilter freeZoneFilter = new IntentFilter("com.alterel.gotZoneFree");
		freeZoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

		registerReceiver(mFreeZonePlayReceiver, freeZoneFilter);
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterReceiver(mFreeZonePlayReceiver);

		cancelIndeterminateProgressIfRunning();
	}

	/**
	 * Creates the dialog only if none is showing, so repeated calls leave a single dialog.
	 */
	private synchronized void showSpinner() {
        if (progressDialog == null) {
            progressDialog = CustomIndeterminate.show(this);
        }
    }

    private void cancelIndeterminateProgressIfRunning() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String[] tour = tourAdapter.getItem(position);

		// A non-null sum means the tour has at least one zoneplay row, even when that sum is "0";
		// such tours start directly.
		if (tour[1] != null) {
			Intent intent = new Intent();
			intent.setClass(this, ActivityZoneStart.class);
			intent.putExtra("zone_id", Integer.parseInt(tour[2]));

            if (tour[0] != null) {
				intent.putExtra("tour_id", Integer.parseInt(tour[0]));
			}
			startActivity(intent);
		} else {
			// Free tours without zoneplays need a server grant; the spinner appears only if a
			// request was actually sent.
			if (tour[9] != null && Integer.parseInt(tour[9]) != 0) {
				if (loadFreeTour(Integer.parseInt(tour[2]))) {
					showSpinner();
				}
			} else {
				// not owned and not free: open the purchase page
				Uri uriUrl = Uri.parse(getString(R.string.buytours_weblink) + tour[8]);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
			}
		}
	}

	/**
	 * Returns true only when a request was sent.
	 */
	private boolean loadFreeTour(Integer zoneId) {
		// The request carries the tour's primary zone id.
		if (sb.IsUserLoggedIn()) {
			Intent freeZoneScreenIntent = new Intent("com.alterel.postZoneFree", null, this, RestIntentService.class);
			freeZoneScreenIntent.putExtra("com.alterel.iZoneId", zoneId);
			startService(freeZoneScreenIntent);
			return true;
		} else {

			try {
                // Shown only to a user who is not logged in. "Browse" simply closes the dialog;
                // "Login" opens ActivityMain with CLEAR_TOP.
                AlertDialog popup = new AlertDialog.Builder(this)
                        .setTitle("Login")
                        .setMessage("For a free tour, login or signup for a Stray Boots account (or you can just keep browsing)")
                        .setNegativeButton("Browse", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setPositiveButton("Login", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(sb.getApplicationContext(), ActivityMain.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }).create();
                popup.show();
            } catch (Exception ex) {
                Log.e("AlteRel", "Exception:", ex);
            }
		}
		// Covers the logged-out path, so the caller shows no spinner.
		return false;
	}
}
