/*
 * A tour row for a list: it holds a tour's image URL, title, description and zoneplay id, and
 * fills a reused row view with them. The superclass builds or reuses the view using getLayout and
 * createViewHolder, and getView then reads the holder back from the view's tag and sets the text
 * and image.
 */
package com.alterel.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.R;

public class OAATourItem extends OutAndAboutListItem {
    
    /**
     * Returned by getViewTypeId as this item's row type.
     */
    static final int VIEW_TYPE_ID = 0;
    
    private Context mContext = null;
    private String mImageUrl = null;
    private String mTitle = null;
    private String mDesc = null;
    private int mZoneplayId = 0;
 
    OAATourItem(Context context, String imageUrl, String title, String desc, int zoneplayId) {
        super();
        mContext = context;
        mImageUrl = imageUrl;
        mTitle = title;
        mDesc = desc;
        mZoneplayId = zoneplayId;
    }
     
    @Override
    public int getViewTypeId() {
        return VIEW_TYPE_ID;
    }
     
    @Override
    protected int getLayout() {
        return R.layout.oaa_tour_item;
    }
     
    @Override
    protected Object createViewHolder(View v) {
    	// The holder keeps the three child views, so binding a reused row needs no new
    	// findViewById lookups.
    	ViewHolder vh = new ViewHolder();
    	vh.tourTitleView = (TextView) v.findViewById(R.id.oaa_tour_title);
    	vh.tourDescriptionView = (TextView) v.findViewById(R.id.oaa_tour_desc);
    	vh.tourImageView = (ImageView) v.findViewById(R.id.oaa_tour_image);
        return vh;    
    }
     
    @Override
    public View getView(View convertView, LayoutInflater inflater) {
        View view = super.getView(convertView, inflater);
        // The cast relies on the view's tag being the holder that createViewHolder built for this
        // layout.
        ViewHolder vh = (ViewHolder) view.getTag();
        
        vh.tourTitleView.setText(mTitle);
        
        vh.tourDescriptionView.setText(mDesc);
        
        // SET until the URL comes down
        Drawable placeholderImage = mContext.getResources().getDrawable(R.drawable.placeholder);
        // Setting the placeholder first keeps a recycled row from showing the previous tour's
        // picture while the new one loads.
        vh.tourImageView.setImageDrawable(placeholderImage);
        
        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader is a shared singleton, and displayImage fetches in the background and fills
        // the view when the image arrives.
        imageLoader.displayImage(mImageUrl, vh.tourImageView);
        
        return view;
    }
    
    public int getZonePlayId() {
    	return mZoneplayId;
    }
    
    private static class ViewHolder {
    	TextView tourTitleView; 
    	TextView tourDescriptionView;
    	ImageView tourImageView;
    }
}
