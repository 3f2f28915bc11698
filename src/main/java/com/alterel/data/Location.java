/*
 * Holds one coordinate pair, fixed in the constructor, for Java serialization or for conversion to
 * a new JSON object on each getJson call.
 */
package com.alterel.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A latitude/longitude pair, serialized as {"latitude":..,"longitude":..}.
 */
public class Location implements Serializable {
	private static final long serialVersionUID = 1L;

	private double mLatitude;
	private double mLongitude;

	public Location(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	/**
	 * A new object is built per call, so a caller may change the result without touching this
	 * Location; org.json's put throws JSONException for a NaN or infinite coordinate.
	 */
	public JSONObject getJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("latitude", mLatitude);
		json.put("longitude", mLongitude);
		return json;
	}
}
