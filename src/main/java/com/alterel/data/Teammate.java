package com.alterel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A teammate to invite, passed to RestIntentService in a parcelable list.
 */
public class Teammate implements Parcelable {
	private String mEmail;
	private String mName;

	public Teammate(String email, String name) {
		mEmail = email;
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public String getEmail() {
		return mEmail;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parcel constructor reads in this order.
		out.writeString(mEmail);
		out.writeString(mName);
	}

	public static final Parcelable.Creator<Teammate> CREATOR = new Parcelable.Creator<Teammate>() {
		@Override
		public Teammate createFromParcel(Parcel in) {
			return new Teammate(in);
		}

		@Override
		public Teammate[] newArray(int size) {
			return new Teammate[size];
		}
	};

	private Teammate(Parcel in) {
		mEmail = in.readString();
		mName = in.readString();
	}
}
