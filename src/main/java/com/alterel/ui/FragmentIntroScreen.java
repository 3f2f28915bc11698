/*
 * One page of the intro slideshow. onCreate reads the page index from the "position" argument, and
 * _initFragmentView shows the drawable for that page. Only indexes 0, 1 and 2 have an image.
 */
package com.alterel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alterel.R;

public class FragmentIntroScreen extends SbFragment {
    private ImageView mImage;
    private int mPosition;

    public static FragmentIntroScreen newInstance(Bundle args) {
        FragmentIntroScreen fragment = new FragmentIntroScreen();
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // A missing "position" key yields 0, so a fragment built without it shows the first intro
        // image.
        mPosition = args.getInt("position");

    }

    protected void _initFragmentView(View v) {
        mImage = (ImageView) v.findViewById(R.id.intro_screen_image);
        int imageId = getImageIdForPosition(mPosition);
        mImage.setImageResource(imageId);
    }


    protected int _getLayoutId() {
        return R.layout.intro_screen;
    }

    /**
     * Maps a page index to its drawable; for example, 1 gives intro2. Any other value, such as 3
     * or -1, throws a RuntimeException while the view is built, so whatever creates these pages
     * must stay within three.
     */
    private int getImageIdForPosition(int position) {
        int imageId = 0;

        switch (position) {
            case 0:
                imageId = R.drawable.intro1;
                break;
            case 1:
                imageId = R.drawable.intro2;
                break;
            case 2:
                imageId = R.drawable.intro3;
                break;
            default:
                throw new RuntimeException("Error: Unknown intro screen requested!");
        }
        return imageId;
    }
}
