package com.alterel.ui;

import android.util.SparseArray;
import android.view.View;

/**
 * Child view lookup for recycled list rows. The children found are cached in a SparseArray kept
 * as the row view's tag, so rows passed here must not use their own tag for anything else.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			view.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = view.findViewById(id);
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
