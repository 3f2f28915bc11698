// Stand-in for Google Maps v2 (a renderer, not rebuilt): it draws nothing and keeps the markers,
// the camera target and the location source it is given, so a test can read what the map shows.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng target;
	private int mapType;
	private boolean myLocationEnabled;
	private LocationSource locationSource;
	private OnCameraChangeListener cameraListener;

	public void setMapType(int type) {
		mapType = type;
	}

	/** As on a phone, the camera listener hears of the move afterwards, from the main looper, not from inside the call. */
	public void moveCamera(CameraUpdate update) {
		target = update.target;
		final CameraPosition moved = new CameraPosition(target);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (cameraListener != null) {
					cameraListener.onCameraChange(moved);
				}
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options.getPosition(), options.getTitle());
		markers.add(m);
		return m;
	}

	public void clear() {
		markers.clear();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		activateSource();
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
		activateSource();
	}

	private void activateSource() {
		if (myLocationEnabled && locationSource != null) {
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(android.location.Location location) {
				}
			});
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public LatLng getCameraTarget() {
		return target;
	}
}
