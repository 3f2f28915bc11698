/*
 * Shows one fact screen for a follower. onCreate reads the fact text, image URL, team score and
 * zone short name from the arguments Bundle, and _initFragmentView binds them to the layout's
 * views. The image loads through Universal Image Loader's shared instance, and tapping it asks the
 * host ActivityFollower to show the same URL zoomed. Build instances with newInstance so the
 * arguments exist before onCreate reads them.
 */
package com.alterel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.R;

public class FragmentFollowerFact extends ClickListeningFragment {

    /**
     * Argument key for the fact text; callers put the string under this key in the Bundle passed
     * to newInstance.
     */
    public static final String FACT_TEXT = "com.alterel.fragmentfollowerfact.fact_text";
    public static final String FACT_IMAGE_URL = "com.alterel.fragmentfollowerfact.fact_image_url";

    private String mFactText;
    private TextView mFactTextView;

    private ImageView mFactImage;
    private String mFactImageUrl;

    private int mTotalScore;
    private TextView mTotalScoreView;

    private String mZoneShortName;
    private TextView mZoneShortNameView;

    private ActivityFollower mHostActivity; // for callbacks.

    /**
     * The framework keeps arguments set here when it recreates the fragment, so onCreate can read
     * them again after a rebuild.
     */
    public static FragmentFollowerFact newInstance(Bundle args) {
        FragmentFollowerFact fragment = new FragmentFollowerFact();
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mFactText = args.getString(FACT_TEXT);
        mFactImageUrl = args.getString(FACT_IMAGE_URL);
        // Score and zone name use literal keys rather than constants of this class. A missing int
        // key yields 0 and a missing string yields null, which the text views show as "0" and as
        // empty text.
        mTotalScore = args.getInt("com.alterel.followerstatecontroller.team_score");
        mZoneShortName = args.getString("com.alterel.followerstatecontroller.zone_short_name");
    }

    @Override
    protected void _initFragmentView(View v) {
        mFactTextView = (TextView) v.findViewById(R.id.fact_text);
        mFactTextView.setText(mFactText);

        mZoneShortNameView = (TextView) v.findViewById(R.id.zone_short_name);
        mZoneShortNameView.setText(mZoneShortName);

        mTotalScoreView = (TextView) v.findViewById(R.id.total_score);
        mTotalScoreView.setText(String.valueOf(mTotalScore));

        mFactImage = (ImageView) v.findViewById(R.id.fact_image);
        ImageLoader.getInstance().displayImage(mFactImageUrl, mFactImage);
        // The cast throws ClassCastException if the host is not an ActivityFollower; the image
        // click handler uses this field later.
        mHostActivity = (ActivityFollower) getActivity();
        mFactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHostActivity.zoomImage(mFactImageUrl);
            }
        });
    }

    @Override
    protected void _setupListeners() {

    }

    @Override
    protected void _nullifyListeners() {

    }

    @Override
    protected int _getLayoutId() {
        return R.layout.fragment_follower_fact;
    }
}
