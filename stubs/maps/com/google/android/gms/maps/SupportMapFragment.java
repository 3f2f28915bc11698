// Stand-in for Google Maps v2 (a renderer, not rebuilt): a blank view holding one GoogleMap model.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = new View(getActivity());
		v.setBackgroundColor(Color.rgb(200, 222, 200));
		return v;
	}

	public GoogleMap getMap() {
		return map;
	}
}
