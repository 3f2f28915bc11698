// Stand-in for Google Maps v2 (a renderer, not rebuilt): a marker the map holds.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title;

	public Marker(LatLng position, String title) {
		this.position = position;
		this.title = title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
