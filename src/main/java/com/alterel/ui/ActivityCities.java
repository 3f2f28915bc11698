/*
 * Shows the cities stored in the local database with their tour counts, and opens ActivityTours
 * for a tapped city. updateCityData runs a raw SQL query through DatabaseHelper and loads the
 * string rows into CityAdapter. It runs at creation and again whenever the city-data broadcast
 * arrives while the activity is resumed. If RestIntentService reports a city update in progress on
 * resume, a progress dialog shows and row clicks are off until the broadcast or onPause restores
 * them.
 */
package com.alterel.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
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

/**
 * Lists the cities and the number of tours for each city.
 * Clicking a row item brings up {@link ActivityTours} and shows the tours for that city.
 */
public class ActivityCities extends SbActivity implements AdapterView.OnItemClickListener 
	{

	private AlteRel sb;
	
	private CustomIndeterminate progressDialog = null;
	private CityAdapter cityAdapter = null;
	private ListView cityListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sb = (AlteRel) getApplicationContext();

		setContentView(R.layout.activity_cities);

		TextView title = (TextView)findViewById(R.id.banner_title);
		title.setText("Locations");
		
		// Set up screen layout
		cityListView = (ListView)findViewById(R.id.list_cities);
		cityAdapter = new CityAdapter(this);
		cityListView.setAdapter(cityAdapter);
		cityListView.setOnItemClickListener(this);
		cityListView.setEmptyView(findViewById(R.id.no_cities));

		updateCityData();
	}
	
	@Override
	public void onPause() {
	    super.onPause();	    
	    unregisterReceiver(mCityDataUpdatedReceiver);
	    // Dismissing here also restores the item listener. onResume shows a new dialog if the
	    // update is still running.
	    cancelIndeterminateProgressIfRunning();
	}
	  
	@Override
	public void onResume() {
	    super.onResume();

	    IntentFilter filter = new IntentFilter("com.alterel.cityDataUpdated");
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    registerReceiver(mCityDataUpdatedReceiver, filter);

	    if (RestIntentService.isCityDataUpdating()) {
	    	progressDialog = CustomIndeterminate.show(this);
			cityListView.setOnItemClickListener(null);
	    }
	}

	private final BroadcastReceiver mCityDataUpdatedReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Update data for activity
	        updateCityData();
			cancelIndeterminateProgressIfRunning();
	    }	
	};
	
	/**
	 * Retrieve city data from the database and update UI.
	 * Displays the list of cities and the number of playable tours for each city
	 */
	private void updateCityData() {
	
		// The column order sets the row indices the adapter reads: 0 id, 1 name, 2 top_image, 3
		// slug, 4 num_tours_available, 5 num_playable_tours. The inner join on tour leaves out
		// cities with no tours. count(zoneplay.id) counts only matched playable rows, so a city
		// without any gives 0. Rows sort by that count, highest first, then by name.
		String sql = "select city.id, city.name, city.top_image, city.slug, city.num_tours_available, "
				+ "count(zoneplay.id) as num_playable_tours "
				+ "from city inner join tour on tour.city_id = city.id "
				+ "left join zone on tour.primary_zone_id = zone.id "
				+ "left join zoneplay on tour.id = zoneplay.tour_id and zoneplay.playable = 1 "
				+ "group by city.id order by num_playable_tours desc, city.name";
		
		try {
			List<String[]> cities = DatabaseHelper.getInstance(sb.getApplicationContext()).getCityDao().queryRaw(sql).getResults();
			cityAdapter.clear();
			cityAdapter.setData(cities);
			cityAdapter.notifyDataSetChanged();
    	} catch (SQLException se) {
    		Toast.makeText(this.getApplicationContext(), "Error loading city information " + se.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent=new Intent();
		intent.setClass(this, ActivityTours.class);
		// Column 0 holds the city id as text and is passed on as an int extra.
		intent.putExtra("city_id", Integer.parseInt(cityAdapter.getItem(position)[0]));
		startActivity(intent);
	}

	private void cancelIndeterminateProgressIfRunning() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		cityListView.setOnItemClickListener(this);
	}
	
	public class RouteHolder {
		ImageView cityImage;
		TextView cityName;
		TextView tourInfo;
	}
	
	public class CityAdapter extends ArrayAdapter<String[]> {
		private final LayoutInflater mInflater;
		
		public CityAdapter(Context context) {
			super(context, R.layout.listview_cities);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
		
		@TargetApi(11)
		public void setData(List<String[]> data) {
	        clear();
	        if (data != null) {
	            // addAll exists only from API 11, so older versions add the rows one at a time.
	            if (Build.VERSION.SDK_INT >= 11) {
	            	addAll(data);
	            } else {
	                for (String[] item : data) {
	                    add(item);
	                }
	            }
	        }
	    }

		@Override
		public void notifyDataSetChanged() {
	        super.notifyDataSetChanged();
	    }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RouteHolder holder;
			// A ViewHolder keeps references to children views to avoid unnecessary calls to findViewById() on each row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listview_cities, parent, false);

				holder = new RouteHolder();
				holder.cityImage = (ImageView) convertView.findViewById(R.id.city_image);
				holder.cityName = (TextView) convertView.findViewById(R.id.city_name);
				holder.tourInfo = (TextView) convertView.findViewById(R.id.tour_info);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (RouteHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			String[] city = getItem(position);

			// Private-tour cities use a bundled image and show their playable count as the total,
			// so column 4 is not read for them.
			boolean isPrivateTourCity = City.isPrivateTourCity(Integer.parseInt(city[0])); 
			
			if (isPrivateTourCity) {
				holder.cityImage.setImageResource(R.drawable.private_tour_image);
			} else {
				ImageLoader.getInstance().displayImage(getString(R.string.sb_base_url) + city[2], holder.cityImage);
			}

			holder.cityName.setText(city[1]);
			
			int playableTours = Integer.parseInt(city[5]);
			int totalTours = (isPrivateTourCity ? playableTours : Integer.parseInt(city[4]));
			// Only a count above 1 takes the plural, so 0 reads "0 tour". Example: 3 total with 2
			// playable gives "3 tours, 2 tours ready to play " with a trailing space. With 0
			// playable the second part is left off.
			String totalTourPlural = (totalTours > 1 ? "s" : "");
			String tourText = totalTours + " tour" + totalTourPlural;
			if (playableTours > 0) {
				tourText += ", " + playableTours + " tour" + (playableTours > 1 ? "s" : "") + " ready to play ";
			}
			holder.tourInfo.setText(tourText);

			return convertView;
		}
	}
}
