package com.alterel.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A teammate to invite, passed to RestIntentService in a parcelable list.
 */
public class Teammate extends Contact implements Parcelable {
	private static final long serialVersionUID = 1L;

	public Teammate(String email, String name) {
		super(email, name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parcel constructor reads in this order.
		out.writeString(getEmail());
		out.writeString(getName());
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
		this(in.readString(), in.readString());
	}
}
