/*
 * Renders a one-text row naming a city in the home list. The base class inflates the section
 * header layout and stores the holder built here as the row's tag, and getView then writes the
 * city name into the title view on every bind, whether the row is new or recycled.
 */
package com.alterel.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alterel.R;

/**
 * City header row shown above that city's tours.
 */
public class OAASectionHeader extends OutAndAboutListItem {
	/**
	 * With the adapter's count of five, 4 is the highest id allowed.
	 */
	static final int VIEW_TYPE_ID = 4;

	private String mCityName = null;

	public OAASectionHeader(String cityName) {
		mCityName = cityName;
	}

	public int getViewTypeId() {
		return VIEW_TYPE_ID;
	}

	protected int getLayout() {
		return R.layout.oaa_section_header;
	}

	protected Object createViewHolder(View v) {
		ViewHolder vh = new ViewHolder();
		vh.titleView = (TextView) v.findViewById(R.id.oaa_section_title);
		return vh;
	}

	public View getView(View convertView, LayoutInflater inflater) {
		View view = super.getView(convertView, inflater);
		ViewHolder vh = (ViewHolder) view.getTag();
		vh.titleView.setText(mCityName);
		return view;
	}

	static private class ViewHolder {
		TextView titleView;
	}
}
