package com.alterel.ui;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of the ActivityMain list. Each subclass has its own view type id, layout and view
 * holder.
 */
public abstract class OutAndAboutListItem {

	/**
	 * Distinct per subclass, from 0 to OutAndAboutAdapter's view type count - 1.
	 */
	public abstract int getViewTypeId();

	protected abstract int getLayout();

	/**
	 * Builds the holder kept as the new row view's tag.
	 */
	protected abstract Object createViewHolder(View v);

	/**
	 * Inflates the layout when there is no view to recycle. Subclasses bind their data after
	 * calling this.
	 */
	public View getView(View convertView, LayoutInflater inflater) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(getLayout(), null);
			view.setTag(createViewHolder(view));
		}
		return view;
	}
}
