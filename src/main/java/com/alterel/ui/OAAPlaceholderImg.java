/*
 * Out-and-about list item that shows only the fixed placeholder layout, with view type id 3 and no
 * view holder.
 */
package com.alterel.ui;

import android.view.LayoutInflater;
import android.view.View;

import com.alterel.R;

public class OAAPlaceholderImg extends OutAndAboutListItem {
    static final int VIEW_TYPE_ID = 3;

    public int getViewTypeId() {
        return VIEW_TYPE_ID;
    }

    protected Object createViewHolder(View v) {
        // No child views are bound, so there is nothing to hold.
        return null;
    }

    protected int getLayout() {
        return R.layout.oaa_placeholder;
    }

    public View getView(View convertView, LayoutInflater inflater) {
        return super.getView(convertView, inflater);
    }
}
