/*
 * Shows stored facts one at a time, each with title, text and photo, and lets the user vote on
 * each by tapping a thumbs icon or by dragging a floating copy of the photo toward the left or
 * right edge. Facts are read in id order from the local database into a queue, and each is deleted
 * from the database when shown; once fewer than five remain, a page of more is requested from
 * RestIntentService using a saved offset and a limit of 20. A broadcast receiver, registered
 * between onResume and onPause, handles the reply: it prefetches the images, advances the offset
 * and, on the first load, shows the first fact. Views and votes are reported to Mixpanel. Sharing
 * goes through a Facebook agent, which gets the activity's create, resume, pause, result and save
 * calls forwarded.
 */
package com.alterel.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.alterel.R;
import com.alterel.data.DatabaseHelper;
import com.alterel.data.Infact;
import com.alterel.data.AlteRel;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.social.FacebookSharingAgent;
import com.alterel.utility.social.ShareResponse;
import com.alterel.utility.social.ShareResponseHandler;
import com.alterel.utility.social.ShareableEntity;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInfactuation extends SbActivity {

    /**
     * Settings key under which the paging offset is stored as a decimal string, so a later launch
     * resumes paging from where the last reply left it.
     */
    public static final String INFACT_OFFSET_K = "infact_offset_k";
    /**
     * Settings key for the tutorial flag. While it is unset, the tutorial overlay is shown when
     * the loading spinner is dismissed, and the flag is then stored as "false".
     */
    public static final String INFACT_SHOW_TUTORIAL_K =
        "infact_show_tutorial_k";

    // Private
    private BroadcastReceiver mFactListener;
    /**
     * Offset of the next page to request. Each reply advances it by its batch size, and it is
     * reset to 0 when a reply is shorter than mLimit.
     */
    private int mOffset = 0;
    /**
     * Page size sent with every request, and also the most rows moved from the database into the
     * queue at one time.
     */
    private int mLimit = 20;
    /**
     * Total count reported by the latest reply; it is only logged.
     */
    private int mTotalCount = 0;

    private int mFetchThreshold = 5;
    /**
     * Fact currently on screen; sharing, Learn More and the vote events read its fields. It is
     * null until the first fact is shown.
     */
    private Infact mCurrentFact = null;
    /**
     * True from fetchMoreFacts until a reply is handled. It blocks duplicate fetches and makes the
     * receiver ignore replies when no request is waiting.
     */
    private boolean isRequestOutstanding = false;
    /**
     * Guards registration so that unregisterReceiver is called only on a receiver that is
     * registered.
     */
    private boolean isListeningForFactResponse = false;
    /**
     * True until the first fact is on screen. While it is set, a reply shows a fact directly and
     * the first image gets a listener that ends the spinner; after that, facts change through a
     * fade.
     */
    private boolean shouldInitialize = true;
    /**
     * Non-null only while the loading dialog is up; stopProgressSpinner relies on this to run its
     * teardown once.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Lets the global layout listener run setupDynamicUi on the first layout pass only.
     */
    private boolean shouldInitUI = true;
    /**
     * Screen x positions, in pixels, that a dragged photo's horizontal midpoint must pass to count
     * as a vote: left of mLeftPixelBarrier is thumbs down, right of mRightPixelBarrier is thumbs
     * up.
     */
    private int mLeftPixelBarrier;
    private int mRightPixelBarrier;

    // Queue
    Queue<Infact> factQ;

    // DB stuff
    DatabaseHelper db;
    AlteRel sb;

    // UI
    TextView mTitleView;
    TextView mFactTextView;
    ImageView mThumbsUpView;
    ImageView mThumbsDownView;
    RelativeLayout mTutorialOverlay;

    // Views and animations
    ImageView mFactPhoto;
    ImageView mFbImageView;
    Animation mCoverFadeOut;
    Animation mInfactFadeInAnim;
    Animation mInfactFadeOutAnim;
    FrameLayout mLoadingCover;
    RelativeLayout mRootLayout;

    /**
     * Created in onCreate; the lifecycle methods below forward their calls to it.
     */
    FacebookSharingAgent mFacebookAgent;

    // Floating view
    ImageView mFloatingFactPhoto;

    // Learn More view
    TextView mLearnMoreView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sb = (AlteRel) getApplicationContext();
        db = sb.getDb();

        setContentView(R.layout.activity_infactuation);

        factQ = new LinkedList<Infact>(); 

        // GETTING UI TOGETHER...

        // roots
        mRootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        
        // Title
        mTitleView = (TextView) findViewById(R.id.title_view);

        // Fact text 
        mFactTextView = (TextView) findViewById(R.id.fact_text);

        // Thumbs Up
        mThumbsUpView = (ImageView) findViewById(R.id.thumbs_up);
        // A tap on an icon and a drag to its side both end in the same thumbsUpAction or
        // thumbsDownAction.
        mThumbsUpView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                thumbsUpAction();
            }
        });

        // Thumbs Down
        mThumbsDownView = (ImageView) findViewById(R.id.thumbs_down);
        mThumbsDownView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                thumbsDownAction();
            }
        });

        // Image
        mFactPhoto = (ImageView) findViewById(R.id.infact_photo);

        // Loading
        mLoadingCover = (FrameLayout) findViewById(R.id.loading_cover);

        // Learn More
        mLearnMoreView = (TextView) findViewById(R.id.learn_more_text);
        mLearnMoreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the current fact's learn_more_url in whatever app handles ACTION_VIEW for
                // that URI.
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(mCurrentFact.learn_more_url));
                startActivity(browserIntent);
            }
        });

        // FB share button
        mFbImageView = (ImageView) findViewById(R.id.fb_share);
        mFbImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever message the share response carries is shown as a long toast.
                mFacebookAgent.share(getShareableEntity(),
                        new ShareResponseHandler() {
                    @Override
                    public void onCompleted(ShareResponse response) {
                        Toast.makeText(ActivityInfactuation.this,
                                response.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // Exit fade animation
        mCoverFadeOut = AnimationUtils.loadAnimation(this,
                R.anim.infact_fade_out);

        // Fact view animations
        mInfactFadeInAnim = AnimationUtils.loadAnimation(this,
                R.anim.infact_fade_in);
        // Fade-out of the whole root layout. Its end listener swaps in the next fact and fades
        // back in, so the content changes while the screen is faded out.
        mInfactFadeOutAnim = AnimationUtils.loadAnimation(this,
                R.anim.infact_fade_out); 
        mInfactFadeOutAnim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // updateView runs only when the fade-out ends, so the old fact stays visible until
                // the screen has faded.
                updateView();
                // Restores the icons' resting alpha, which a drag may have changed.
                resetThumbsAlpha();
                mRootLayout.startAnimation(mInfactFadeInAnim);
            }

    	});

        // Floating image view
        mFloatingFactPhoto = (ImageView) findViewById(
                R.id.floating_infact_photo);
        // Drag handler for the floating photo. It moves the photo by changing its RelativeLayout
        // margins, and on release returns it to where the press started.
        mFloatingFactPhoto.setOnTouchListener(new OnTouchListener() {

            // Margins at the moment of the press, restored on release so the photo snaps back.
            int baseLeft;
            int baseTop;
            int baseRight;
            int baseBottom;

            // Last raw screen coordinates; each move applies only the change since the previous
            // event.
            int prevY;
            int prevX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stays false for any action other than down, up and move, such as cancel.
                boolean retVal = false;
                RelativeLayout.LayoutParams params = (
                        RelativeLayout.LayoutParams) v.getLayoutParams();
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Returning true for the press is what makes the view receive the move and
                        // up events that follow.
                        retVal = true;
                        // Half opacity while held. On release the alpha is set to 0.
                        v.setAlpha(0.5f);

                        baseLeft = params.leftMargin;
                        baseTop = params.topMargin;
                        baseRight = params.rightMargin;
                        baseBottom = params.bottomMargin;

                        prevX = (int) event.getRawX();
                        prevY = (int) event.getRawY();
                        
                        v.setLayoutParams(params);
                        break;

                    case MotionEvent.ACTION_UP:
                        retVal = true;
                        // The midpoint uses getLeft(), the position from the last layout, not the
                        // margins held in params.
                        int midPointX = mFloatingFactPhoto.getLeft() +
                            (mFloatingFactPhoto.getWidth() / 2);
                        // Example on a 1080-pixel-wide screen, where the barriers are 216 and 756:
                        // a midpoint of 150 votes down, 800 votes up, and 500 casts no vote.
                        int bucket = checkBucket(midPointX);
                        if (bucket == -1) {
                            thumbsDownAction();
                        } else if (bucket == 1) {
                            thumbsUpAction();
                        } else {
                            // No vote: the icons return to their resting alpha and the same fact
                            // stays on screen.
                            resetThumbsAlpha();
                            Log.d("AlteRel", "No dice.");
                        }

                        // undo moves...
                        v.setAlpha(0.0f);
                        params.leftMargin = baseLeft;
                        params.topMargin = baseTop;
                        params.bottomMargin = baseBottom;
                        params.rightMargin = baseRight;
                        v.setLayoutParams(params);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        retVal = true;
                        // Margins shift by the finger's change in raw screen position since the
                        // last event, so the photo follows the finger.
                        params.topMargin += ((int) event.getRawY()) - prevY;
                        params.bottomMargin -= ((int) event.getRawY()) - prevY;

                        params.leftMargin += ((int) event.getRawX()) - prevX;
                        params.rightMargin -= ((int) event.getRawX()) - prevX;

                        // Animate Thumbs...
                        midPointX = mFloatingFactPhoto.getLeft() +
                            (mFloatingFactPhoto.getWidth() / 2);
                        // Cross-fades the icons by position. At the left barrier thumbs up is 0
                        // and thumbs down is 1, at the right barrier the reverse, and the two
                        // alphas always sum to 1.
                        float tuv = getThumbsUpAlpha(midPointX);
                        mThumbsUpView.setAlpha(tuv);
                        mThumbsDownView.setAlpha(1f - tuv);

                        // Stored only after the margins are updated, so the next event measures
                        // its change from here.
                        prevY = (int) event.getRawY();
                        prevX = (int) event.getRawX();

                        v.setLayoutParams(params);
                        break;
                }
                return retVal;
            }
            
        });
        
        // Overlay for Tutorial
        mTutorialOverlay = (RelativeLayout) findViewById(
                R.id.infact_tutorial_overlay);
        // A tap anywhere on the tutorial overlay hides it.
        mTutorialOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mTutorialOverlay.setVisibility(View.GONE);
            }
        });

        // Sizes and positions read in setupDynamicUi are 0 before the first layout pass, so the
        // first call waits for it. The listener stays registered, but shouldInitUI makes later
        // passes do nothing.
        final ViewTreeObserver vto = mRootLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (shouldInitUI) {
                    setupDynamicUi();
                    shouldInitUI = false;
                }
            }
            
        });

        // Barriers come from the display width. Take a quarter of the width; the left barrier sits
        // at 0.8 quarters from the left edge, and the right barrier at 1.2 quarters from the right
        // edge. Example: width 1080 gives a quarter of 270, a left barrier of 216 and a right
        // barrier of round(1080 - 324) = 756, leaving the middle 540 pixels as the no-vote zone.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int qWidth = size.x / 4;
        mLeftPixelBarrier = Math.round(qWidth * 0.8f);
        mRightPixelBarrier = Math.round(size.x - (qWidth * 1.2f));

        // Fire up the Facebook agent...
        mFacebookAgent = new FacebookSharingAgent(this);
        mFacebookAgent.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before any request is sent below, so a receiver is in place before the reply
        // can arrive.
        startFactListener();

        // A request still pending from before the pause is sent again, since its reply may have
        // been broadcast while no receiver was registered.
        if (isRequestOutstanding) {
            fetchMoreFacts();
        }

        // Runs only until the first fact is shown. It restores the saved offset, then either shows
        // a stored fact at once or waits for a server reply behind the spinner.
        if (shouldInitialize) {
            String savedOffset = sb.getSetting(INFACT_OFFSET_K);
            // A missing setting keeps the default offset of 0.
            if (savedOffset != null) {
                mOffset = Integer.parseInt(savedOffset);
            }

            long dbInfactCount;
            try {
                dbInfactCount = sb.getDb().getInfactDao().countOf();
            } catch (SQLException e) {
                throw new RuntimeException("SQLException thrown while " +
                        "attempting to get the count of existing facts!");
            }
            // With facts already stored, the cover fades out and the first fact is shown without a
            // request; updateView fetches more later if few remain.
            if (dbInfactCount != 0) {
                // We have some old facts, display them!
                mLoadingCover.startAnimation(mCoverFadeOut);
                mLoadingCover.setVisibility(View.GONE);
                showNewFact();

            } else {
                // Going to have to do a hard pull at this point, unless one was just sent again
                startProgressSpinner();
                // Skipped when the re-send above already started a request, so one resume sends at
                // most one request.
                if (!isRequestOutstanding) {
                    fetchMoreFacts();
                }
            }
        } 

        mFacebookAgent.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused, no reply is handled. A pending request stays marked outstanding and is
        // sent again on resume.
        stopFactListener();

        mFacebookAgent.onPause();

        // Also dismisses a spinner left up by a load still in progress, which hides the loading
        // cover too.
        stopProgressSpinner();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFacebookAgent.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFacebookAgent.onSaveInstanceState(outState);
    }

    /**
     * The dialog is kept in a field so stopProgressSpinner can dismiss it.
     */
    private void startProgressSpinner() {
        mProgressDialog = ProgressDialog.show(this, "", "Loading...");
    }

    private void stopProgressSpinner() {
        // Acts only while a dialog is up, so the later of several calls (onPause, the image
        // listener, the no-connection path) does nothing.
        if (!(mProgressDialog == null)) {
            mLoadingCover.startAnimation(mCoverFadeOut);
            mLoadingCover.setVisibility(View.GONE);
            // The tutorial shows on the first spinner dismissal while the setting is absent.
            // Because only null is tested, any stored value suppresses it afterward.
            String showTutorial = sb.getSetting(INFACT_SHOW_TUTORIAL_K);
            if (showTutorial == null) {
                mTutorialOverlay.setVisibility(View.VISIBLE);
                mTutorialOverlay.startAnimation(mInfactFadeInAnim);
                sb.setSetting(INFACT_SHOW_TUTORIAL_K, String.valueOf(false));
            }
            mProgressDialog.dismiss();
            // Cleared so that a second call does nothing.
            mProgressDialog = null;
        }
    }

    private void startFactListener() {
        // A new receiver object is built whenever the activity is not listening, which after
        // onPause means every resume; the previous one was unregistered in onPause.
        if (!isListeningForFactResponse) {
            mFactListener = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // A request sent again on resume may get its first reply too; once one reply
                    // has been taken, the other is ignored so the offset advances only once.
                    if (!isRequestOutstanding) {
                        return;
                    }
                    int returnCode = intent.getIntExtra("restReturnCode", 0);
                    String responseMessage = intent.getStringExtra(
                            "restReturnMessage");

                    // With no data connection the user is sent back to the mode choice screen,
                    // and CLEAR_TOP removes the activities above it.
                    if (returnCode == RestIntentService.RESPONSE_CODE_NOCONNECTION) {
                        Toast.makeText(ActivityInfactuation.this,
                                responseMessage, Toast.LENGTH_LONG).show();
                        stopProgressSpinner();
                        Intent cxMissingIntent = new Intent();
                        cxMissingIntent.setClass(
                            ActivityInfactuation.this,
                            ActivityModeChoice.class);
                        cxMissingIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(cxMissingIntent);
                        finish();
                    } else {
                        // The facts themselves are not taken from this intent; showNewFact and
                        // updateView read them from the database.
                        mTotalCount = intent.getIntExtra("total_count", 0);
                        int batchSize = intent.getIntExtra("batch_size", 0);
                        ArrayList<String> imageUrls = (
                                ArrayList<String>) intent.getSerializableExtra(
                                        "prefetch_image_urls");
                        boolean first_fact = true;
                        for (String image_url : imageUrls) {
                            
                            // Each relative image path is joined to the fact_baseurl resource and
                            // "/media/uploads/", the same way updateView builds the display URL.
                            String factImageUrl = getResources().getString(
                                R.string.fact_baseurl) +
                                "/media/uploads/" +
                                image_url;

                            Log.d("AlteRel", String.format(
                                    "URL: %s", factImageUrl));

                            // Only the first image of the first load gets a listener, so the
                            // spinner stays up until that image has loaded. The other URLs are
                            // loaded with no listener, only to fetch them ahead of display.
                            if (first_fact && shouldInitialize) {
                                ImageLoader.getInstance().loadImage(
                                        factImageUrl,
                                        new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {}

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                                        Log.d("AlteRel", String.format(
                                                    "FAILURE LOADING FAILED: %s", imageUri));
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {}

                                    @Override
                                    public void onLoadingComplete(String uri,
                                            View view, Bitmap bitmap) {
                                        // Stops the spinner and fills both photo views with the
                                        // loaded image, then re-runs setupDynamicUi so the icons
                                        // are placed against the frame as it now stands.
                                        stopProgressSpinner();
                                        ImageLoader.getInstance().displayImage(uri, mFactPhoto);
                                        ImageLoader.getInstance().displayImage(uri, mFloatingFactPhoto);
                                        setupDynamicUi();
                                    }

                                });

                                first_fact = false;
                            } else {
                                ImageLoader.getInstance().loadImage(
                                        factImageUrl,
                                        null);
                            }
                        }

                        Log.d("AlteRel",
                            String.format("Got response... Total: %d Batch: %d",
                                    mTotalCount, batchSize));
                        // A batch shorter than mLimit is taken as the end of the list, and paging
                        // wraps to the start. Example with limit 20 and offset 40: a batch of 20
                        // moves the offset to 60, while a batch of 7 sets it back to 0.
                        if (batchSize < mLimit) {
                            mOffset = 0;
                        } else {
                            mOffset += batchSize;
                        }
                        // Saved on every reply, so onResume can pick paging up from here after a
                        // restart.
                        sb.setSetting(
                            INFACT_OFFSET_K,
                            String.valueOf(mOffset));
                        // Cleared before showNewFact, so a fetch triggered from updateView can
                        // start again at once.
                        isRequestOutstanding = false;
                        // Only the first load shows a fact here. Later replies show nothing
                        // themselves; the next fact comes from the database on the next vote.
                        if (shouldInitialize) {
                            showNewFact();
                        }
                    }
                }
            };
        }
        // Listens for the "com.alterel.gotInfacts" broadcast with the default category; each
        // registration here is paired with the unregister in onPause.
        IntentFilter filter = new IntentFilter("com.alterel.gotInfacts");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(mFactListener, filter);
        isListeningForFactResponse = true;
    }

    private void stopFactListener() {
        if (isListeningForFactResponse) {
            unregisterReceiver(mFactListener);
        }
        isListeningForFactResponse = false;
    }

    /**
     * Sends offset and limit to RestIntentService as a "com.alterel.getInfacts" request. The reply
     * arrives as a broadcast and is handled by the receiver from startFactListener.
     */
    private void fetchMoreFacts() {
        Log.d("AlteRel", String.format(
                "Fetching... Offest: %d, Limit: %d",
                mOffset, mLimit));
        Intent i = new Intent("com.alterel.getInfacts", null, this, RestIntentService.class);
        i.putExtra("offset", mOffset);
        i.putExtra("limit", mLimit);
        startService(i);
        // The receiver accepts one reply while this is set and drops the rest until the next
        // request.
        isRequestOutstanding = true;
    }

    private void showNewFact() {
        // The queue is refilled only when empty, from the lowest ids still stored. Since each
        // shown fact has already been deleted, those rows are exactly the facts not yet displayed.
        if (factQ.isEmpty()) {
            loadQueueFromDb(mLimit);
        }

        // After the first fact, changes go through the fade-out, whose end listener calls
        // updateView; the first fact is shown at once.
        if (!shouldInitialize) {

            mRootLayout.startAnimation(mInfactFadeOutAnim);
        } else {
            // Just do it...
            updateView();
            shouldInitialize = false;
        }
    }

    private void updateView() {
        // An empty queue here means the database had nothing to refill it with, so the user is
        // sent back to ActivityModeChoice.
        if (factQ.isEmpty()) {
            stopProgressSpinner();
            Toast.makeText(ActivityInfactuation.this,
                "Missing facts! Are you sure you have a data connection?",
                Toast.LENGTH_LONG).show();

            Intent cxMissingIntent = new Intent();
            cxMissingIntent.setClass(
                ActivityInfactuation.this,
                ActivityModeChoice.class);
            cxMissingIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(cxMissingIntent);
            finish();
        } else {
            Infact newFact = factQ.remove();
            mCurrentFact = newFact;

            // Delete item from db.
            long dbInfactCount;
            try {
                Dao<Infact, Integer> dao = sb.getDb().getInfactDao();
                // Deleted as soon as it is shown, so each fact appears once and is not shown again
                // after a restart.
                dao.delete(newFact);
                dbInfactCount = dao.countOf();
            } catch (SQLException e) {
                throw new RuntimeException(String.format(
                            "Attempted to delete fact %s from " +
                            "database resulted in SQL " +
                            "error! ID: %d",
                            newFact.title,
                            newFact.id));
            }

            // With a threshold of 5, the next page is requested as soon as fewer than 5 facts
            // remain stored, unless a request is already pending. This lets the fetch run while
            // the user reads the facts still queued.
            if (dbInfactCount < mFetchThreshold && !isRequestOutstanding) {
                Log.d("AlteRel", "DB below threshold, FETCHING NEW FACTS");
                // We need to query for more facts.
                fetchMoreFacts();
            }

            mTitleView.setText(newFact.title);
            mFactTextView.setText(newFact.fact_text);
            // The fixed photo and the floating drag copy get the same image.
            String factImageUrl = getResources().getString(
                    R.string.fact_baseurl) + "/media/uploads/" + newFact.photo_url;
            ImageLoader.getInstance().displayImage(factImageUrl, mFactPhoto);
            ImageLoader.getInstance().displayImage(factImageUrl, mFloatingFactPhoto);
            // Re-run for each fact so the icons are placed from the frame's current position and
            // height.
            setupDynamicUi();

            // Builds a UTC timestamp for the view event.
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // The pattern has no zone suffix even though the time is in UTC. "SSS" pads
            // milliseconds to three digits: 5 ms prints as "005" and 123 ms as "123".
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            df.setTimeZone(tz);
            String isoDate = df.format(new Date());
            Log.d("AlteRel", String.format("ISODATE: %s", isoDate));

            try {
                JSONObject j = new JSONObject();
                // Event properties: the fact path by slug, the current user id as the session, and
                // an agent string made of "Android-" followed directly by the version name and
                // environment resources.
                j.put("path", String.format("/infactuation/%s", mCurrentFact.slug));
                j.put("session_id", String.valueOf(sb.getCurrentUserId()));
                j.put("agent", String.format("Android-%s%s",
                    getString(R.string.app_version_name),
                    getString(R.string.environment)));
                // org.json drops a key that is put with a null value, so the object carries no
                // visit_id entry.
                j.put("visit_id", null);
                j.put("created", isoDate);

                // A failure to build the JSON is only printed; the fact is still shown.
                ActivityMain.getMixpanelInstance().track("Fact Viewed", j);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /*    Dragging System       */

    private int checkBucket(int xLoc) {
        // Both barriers are exclusive: a midpoint exactly on a barrier returns 0, which casts no
        // vote.
        int bucket = 0;
        if (xLoc < mLeftPixelBarrier) {
            bucket = -1; // Left
        } else if (xLoc > mRightPixelBarrier) {
            bucket = 1; // Right
        }
        return bucket;
    }

    /**
     * Maps the midpoint linearly from 0 at the left barrier to 1 at the right, clamped outside
     * that range. With barriers 216 and 756, a midpoint of 486 gives (486 - 216) / 540 = 0.5.
     */
    private float getThumbsUpAlpha(int xLoc) {
        float alpha = 0;
        if (xLoc < mLeftPixelBarrier) {
            alpha = 0;
        } else if (xLoc > mRightPixelBarrier) {
            alpha = 1f;
        } else {
            float limitAdjusted = mRightPixelBarrier  - mLeftPixelBarrier;
            float locAdjusted = xLoc - mLeftPixelBarrier;
            alpha = locAdjusted / limitAdjusted;
        }
        return alpha;
    }

    private void resetThumbsAlpha() {
        // 0.7 is the resting alpha for both icons; during a drag they range between 0 and 1.
        mThumbsDownView.setAlpha(0.7f);
        mThumbsUpView.setAlpha(0.7f);
    }

    private void loadQueueFromDb(int queryLimit) {
        List<Infact> infactObjects;
        try {
            Dao<Infact, Integer> dao = db.getInfactDao();
            // Fetches at most queryLimit rows in ascending id order. Because updateView deletes
            // each shown fact, repeated calls move forward through the table.
            PreparedQuery<Infact> preparedQuery = dao.queryBuilder().orderBy(
                    "id", true).limit(Long.valueOf(queryLimit)).prepare();
        	infactObjects = dao.query(preparedQuery);
        } catch (SQLException e) {
            // Any SQL failure is rethrown as a RuntimeException.
            throw new RuntimeException("Problem querying for infacts.");
        }

        // Log out the actual facts...
        Log.d("AlteRel", "==============================");
        Log.d("AlteRel", "     Loading db into queue    ");
        Log.d("AlteRel", "==============================");
        int log_i = 0;
        // Logs the rows just fetched, then everything now in the queue.
        for (Infact f : infactObjects) {
            Log.d("AlteRel",
                    String.format("%d:%d - %s", log_i, f.id, f.title));
            log_i++;
        }
        Log.d("AlteRel", "==============================");
        Log.d("AlteRel", "    FactQ...");
        Log.d("AlteRel", "==============================");

        // Rows are appended, not replacing what is queued; showNewFact calls this only when the
        // queue is empty.
        if (infactObjects != null) {
            factQ.addAll(infactObjects);
        }

        for (Infact f : factQ) {
            Log.d("AlteRel", String.format("%d - %s", f.id, f.title));
        }

        Log.d("AlteRel", "==============================");
        Log.d("AlteRel", "     Done loading...");
        Log.d("AlteRel", "==============================");

    }

    /**
     * Share content: the current photo URL, built like the displayed one, and the fact text
     * followed by a link made from the slug.
     */
    private ShareableEntity getShareableEntity() {
        return new ShareableEntity(
                getResources().getString(
                    R.string.fact_baseurl) + "/media/uploads/" + mCurrentFact.photo_url,
                String.format(
                    "%s - http://factshare.example/infactuation/%s",
                    mCurrentFact.fact_text,
                    mCurrentFact.slug));
    }

    /**
     * Centers both thumbs icons vertically on the photo frame and aligns the floating photo's top
     * with the frame's top. Example: frame top 100 and height 400 give a middle of 300; with a
     * 60-pixel icon the top margin is 300 - 30 = 270.
     */
    private void setupDynamicUi() {
        // Side icons centered on the picture
        ImageView thumbsUpView = (ImageView) findViewById(R.id.thumbs_up);
        ImageView thumbsDownView = (ImageView) findViewById(R.id.thumbs_down);
        ImageView floating_photo = (ImageView) findViewById(
                R.id.floating_infact_photo);

        FrameLayout factFrame = (FrameLayout) findViewById(
                R.id.infact_photo_frame);

        int ftop = factFrame.getTop();
        int fmid = factFrame.getHeight() / 2;
        int tuv_half_height = thumbsUpView.getHeight() / 2;
        Log.d("AlteRel", String.format("ftop: %s", ftop));

        int thumbTopPx = (ftop + fmid) - tuv_half_height;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbsUpView.getLayoutParams();
        params.topMargin = thumbTopPx;
        thumbsUpView.setLayoutParams(params);

        RelativeLayout.LayoutParams dparams = (RelativeLayout.LayoutParams) thumbsDownView.getLayoutParams();
        dparams.topMargin = thumbTopPx;
        thumbsDownView.setLayoutParams(dparams);

        RelativeLayout.LayoutParams tparams = (
                RelativeLayout.LayoutParams) floating_photo.getLayoutParams();
        tparams.topMargin = ftop;
        floating_photo.setLayoutParams(tparams);
    }

    /**
     * Sends a Thumbs Up event with the current fact's path and moves on to the next fact; in this
     * class, the vote is recorded only through this event.
     */
    private void thumbsUpAction() {
        try {
            JSONObject j = new JSONObject();
            j.put("Fact URL", String.format("/infactuation/%s", mCurrentFact.slug));
            ActivityMain.getMixpanelInstance().track("Thumbs Up", j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showNewFact();
    }

    /**
     * Same as thumbsUpAction, but sends a Thumbs Down event.
     */
    private void thumbsDownAction() {
        try {
            JSONObject j = new JSONObject();
            j.put("Fact URL", String.format("/infactuation/%s", mCurrentFact.slug));
            ActivityMain.getMixpanelInstance().track("Thumbs Down", j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showNewFact();
    }

}
