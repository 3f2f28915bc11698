/*
 * List item for the out-and-about list that shows a tour's image, its title and a button, and
 * attaches the constructor's click listener to that button. getView casts the row view's tag to
 * the ViewHolder built by createViewHolder, so the inherited getView must store that holder as the
 * tag. VIEW_TYPE_ID 2 tells this layout apart from the other item kinds.
 */
package com.alterel.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.R;

public class OAAContTour extends OutAndAboutListItem {
    /**
     * Each item class has its own id: 1 for the text button, 2 for this tour item and 3 for the
     * placeholder.
     */
    static final int VIEW_TYPE_ID = 2;
    private String mImageUrl = null;
    private String mTitle = null;
    private View.OnClickListener mClickListener = null;

    public OAAContTour(String imageUrl, String title, View.OnClickListener cl) {
        mImageUrl = imageUrl;
        mTitle = title;
        mClickListener = cl;
    }

    public int getViewTypeId() {
        return VIEW_TYPE_ID;
    }

    protected int getLayout() {
        return R.layout.oaa_conttour_item;
    }

    protected Object createViewHolder(View v) {
        ViewHolder vh = new ViewHolder();
        vh.tourImageView = (ImageView) v.findViewById(R.id.cont_tour_img);
        vh.tourTitleView = (TextView) v.findViewById(R.id.cont_tour_title);
        vh.contTourButtonView = (TextView) v.findViewById(R.id.cont_tour_button);
        return vh;
    }

    public View getView(View convertView, LayoutInflater inflater) {
        View view = super.getView(convertView, inflater);
        ViewHolder vh = (ViewHolder) view.getTag();

        // This binding runs on every call, for recycled rows too, so a reused row gets this item's
        // image, title and listener rather than the previous item's.
        ImageLoader.getInstance().displayImage(this.mImageUrl, vh.tourImageView);
        vh.tourTitleView.setText(this.mTitle);
        vh.contTourButtonView.setOnClickListener(this.mClickListener);

        return view;
    }

    static private class ViewHolder {
        ImageView tourImageView;
        TextView tourTitleView;
        TextView contTourButtonView;
    }
}
