/*
 * Parses a place-search JSON response into a list of Place objects (name, latitude, longitude) and
 * carries that list across Parcel boundaries as a typed list.
 */
package com.alterel.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlaceCollection implements Parcelable {
	private ArrayList<Place> restaurants;

	/**
	 * Expects a top-level object with a "results" array. Each entry supplies its name and
	 * geometry.location.lat and lng.
	 */
	public PlaceCollection(String p_JsonStr) {
		restaurants = new ArrayList<Place>();

		try {
			final Object json = new JSONTokener(p_JsonStr).nextValue();
			final JSONObject response = (JSONObject) json;
			final JSONArray foodsJson = response.getJSONArray("results");
			final int numFoods = foodsJson.length();
			for (int i = 0; i < numFoods; i++) {
				final JSONObject rawFood = foodsJson.getJSONObject(i);
				final JSONObject location = rawFood.getJSONObject("geometry")
						.getJSONObject("location");

				final Place food = new Place();
				food.setName(rawFood.getString("name"));
				food.setLat(location.getDouble("lat"));
				food.setLng(location.getDouble("lng"));
				this.restaurants.add(food);
			}
		} catch (JSONException e) {
			restaurants = null;
		}
	}

	public ArrayList<Place> getPlaces() {
		return restaurants;
	}

	public void setPlaces(ArrayList<Place> res) {
		restaurants = res;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		// Must stay in step with the private Parcel constructor, which reads the same typed list
		// back using Place.CREATOR.
		out.writeTypedList(restaurants);
	}

	public static final Parcelable.Creator<PlaceCollection> CREATOR = new Parcelable.Creator<PlaceCollection>() {
		@Override
		public PlaceCollection createFromParcel(Parcel in) {
			return new PlaceCollection(in);
		}

		@Override
		public PlaceCollection[] newArray(int size) {
			return new PlaceCollection[size];
		}
	};

	private PlaceCollection(Parcel in) {
		restaurants = new ArrayList<Place>();
		in.readTypedList(restaurants, Place.CREATOR);
	}
}
