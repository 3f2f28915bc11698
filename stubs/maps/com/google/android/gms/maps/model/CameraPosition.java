// Stand-in for Google Maps v2 (a renderer, not rebuilt): where the camera looks.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;

	public CameraPosition(LatLng target) {
		this.target = target;
	}
}
