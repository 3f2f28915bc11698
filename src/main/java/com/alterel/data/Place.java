/*
 * Carries a name and a latitude/longitude pair between Android components as a Parcelable.
 * writeToParcel writes the three fields, and CREATOR rebuilds a Place through the private Parcel
 * constructor, which must read them back in the same order. The public no-argument constructor
 * leaves the name null and both coordinates zero until the setters run.
 */
package com.alterel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named map point from a Places search.
 */
public class Place implements Parcelable {
	private String mName;
	private double mLat;
	private double mLng;

	public Place() {
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public double getLat() {
		return mLat;
	}

	public void setLat(double lat) {
		mLat = lat;
	}

	public double getLng() {
		return mLng;
	}

	public void setLng(double lng) {
		mLng = lng;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parcel constructor reads in this order.
		out.writeString(mName);
		out.writeDouble(mLat);
		out.writeDouble(mLng);
	}

	public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
		@Override
		public Place createFromParcel(Parcel in) {
			return new Place(in);
		}

		@Override
		public Place[] newArray(int size) {
			return new Place[size];
		}
	};

	/**
	 * Reads the string and then two doubles; swapping the two readDouble calls would silently
	 * exchange latitude and longitude.
	 */
	private Place(Parcel in) {
		mName = in.readString();
		mLat = in.readDouble();
		mLng = in.readDouble();
	}
}
