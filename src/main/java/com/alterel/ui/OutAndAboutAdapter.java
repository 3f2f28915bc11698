package com.alterel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter for the ActivityMain list. Each item supplies its own view type and view.
 */
public class OutAndAboutAdapter extends BaseAdapter {
	/**
	 * Tour item, text button, continue tour, placeholder and section header (ids 0 to 4).
	 */
	private static final int VIEW_TYPE_COUNT = 5;

	private final LayoutInflater mInflater;
	private List<OutAndAboutListItem> mItems;

	public OutAndAboutAdapter(Context context, List<OutAndAboutListItem> items) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
	}

	public List<OutAndAboutListItem> getBackingList() {
		return mItems;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public OutAndAboutListItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).getViewTypeId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list only hands back a view of the same type, so the item can reuse it.
		return mItems.get(position).getView(convertView, mInflater);
	}
}
