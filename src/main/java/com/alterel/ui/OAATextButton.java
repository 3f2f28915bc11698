/*
 * Out-and-about list item showing one clickable text label. The constructor keeps the text and the
 * listener, and getView binds both to the TextView reached through the ViewHolder in the row's
 * tag. Its view type id is 1.
 */
package com.alterel.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alterel.R;

public class OAATextButton extends OutAndAboutListItem {
    static final int VIEW_TYPE_ID = 1;

    String mButtonText = null;
    View.OnClickListener mClickListener;

    /**
     * The constructor is package-private, so only code in com.alterel.ui can create this item.
     */
    OAATextButton(String buttonText, View.OnClickListener clickListener) {
        mButtonText = buttonText;
        mClickListener = clickListener;
    }

    public int getViewTypeId() {
        return VIEW_TYPE_ID;
    }

    protected int getLayout() {
        return R.layout.oaa_text_button;
    }

    protected Object createViewHolder(View v) {
        ViewHolder vh = new ViewHolder();
        vh.buttonTextView = (TextView) v.findViewById(R.id.oaa_tb_text);
        return vh;
    }

    public View getView(View convertView, LayoutInflater inflater) {
        View view = super.getView(convertView, inflater);
        ViewHolder vh = (ViewHolder) view.getTag();

        // Text and listener are set again on every call, so a recycled row does not keep another
        // item's label or click handler.
        vh.buttonTextView.setText(mButtonText);
        vh.buttonTextView.setOnClickListener(mClickListener);

        return view;
    }

    static private class ViewHolder {
        TextView buttonTextView;
    }
}
