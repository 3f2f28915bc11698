// Stand-in for Google Maps v2 (a renderer, not rebuilt): zoom and padding are ignored.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds.getCenter());
	}
}
