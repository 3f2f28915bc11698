/*
 * Shows one fact as an image with a caption, built from the arguments set by newInstance and read
 * back in onCreate. A user photo is loaded from its own location after its memory-cache copy is
 * removed, while other images go through the download manager's getImageUrl. Taps on the image go
 * to the host activity, and onAttach requires that activity to implement
 * OnFactImageClickedListener.
 */
package com.alterel.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.alterel.R;
import com.alterel.data.AlteRel;

public final class FragmentFact extends Fragment {
    public static final String ACTION_FACTIMAGEZOOM = "com.alterel.factImageZoom";
    
    /**
     * Bundle keys shared by newInstance and onCreate, which must use the same ones.
     */
    private static final String KEY_IMAGE = "com.alterel.Image";
    private static final String KEY_TEXT = "com.alterel.Text";
    private static final String KEY_USERPHOTO = "com.alterel.Boolean";

    /**
     * Each FragmentFact keeps its own image, text and flag, set from its arguments in onCreate.
     */
    private String mFactImage = null;
    /**
     * This default text stays only when the fragment has no arguments; with arguments, a missing
     * text key gives null.
     */
    private String mFactText = "These are not the texts you are looking for.";
    public String getFactText() {
		return mFactText;
	}
	private boolean mIsPhotoOp = false;

    /**
     * Values go in as arguments rather than fields, so the framework restores them when it
     * recreates the fragment.
     */
    public static FragmentFact newInstance(String factImage, String factText,
            boolean isPhotoOp) {
        final FragmentFact fragment = new FragmentFact();

        final Bundle args = new Bundle();
        args.putString(KEY_IMAGE, factImage);
        args.putString(KEY_TEXT, factText);
        args.putBoolean(KEY_USERPHOTO, isPhotoOp);
        fragment.setArguments(args);
        
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, the default values above are kept.
        if (args != null) {
            mFactImage = args.getString(KEY_IMAGE);
            mFactText = args.getString(KEY_TEXT);
            mIsPhotoOp = args.getBoolean(KEY_USERPHOTO);
        }
    }

    /**
     * 
     * The Fact Layout just a big image with a short description.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fact, null);

        ImageView factImageView = (ImageView) view.findViewById(R.id.fact_image);
        TextView factCaption = (TextView) view.findViewById(R.id.fact_text);

        if (mIsPhotoOp) {
            // Drops any memory-cached bitmap for this URI, so the image is decoded again instead
            // of reused.
            MemoryCacheUtil.removeFromCache(mFactImage, ImageLoader.getInstance().getMemoryCache());
            // RGB_565 uses 2 bytes per pixel instead of 4, and IN_SAMPLE_INT scales the image down
            // by an integer factor, to save memory.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
            ImageLoader.getInstance().displayImage(mFactImage, factImageView, options);
        } else {
            // mFactImage is resolved to a URL by the download manager.
            ImageLoader.getInstance().displayImage(((AlteRel) getActivity().getApplication())
                    .getDownloadManager().getImageUrl(mFactImage), factImageView);
        }
        factCaption.setText(mFactText);

        factImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // mCallback is set in onAttach, which runs before the view is created.
                mCallback.onFactImageClicked();
            }
        });
        return view;
    }
    
    
    // The container Activity must implement this interface so the frag can deliver messages
    public interface OnFactImageClickedListener {
        /** Called when the fact image is clicked */
        public void onFactImageClicked();
    }
    
    /**
     * The host activity, checked in onAttach.
     */
    OnFactImageClickedListener mCallback;
 // Override onAttach in the fragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnFactImageClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFactImageClickedListener");
        }
    }
    
}
