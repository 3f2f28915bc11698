/*
 * Shows the facts for one answered question as swipeable pages, after the question screen starts
 * it with extras naming the zone, question, result code, score and an optional photo. onCreate
 * loads the zone, zone play and question from the application object and builds
 * FactFragmentAdapter, whose first page depends on the result code and on whether a photo was
 * taken. It then picks the first overlay: the guide on a zone's first fact view, the fading
 * correct-answer overlay, or the plain facts view. Overlays and click listeners are switched
 * together, so the info, guide and overlay taps are wired only in the matching state. Page
 * changes, image zoom and Facebook sharing send analytics events, and the sharing agent is handed
 * the lifecycle, saved-state and activity-result calls.
 */
package com.alterel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.R;
import com.alterel.data.Illustration;
import com.alterel.data.PointOfInterest;
import com.alterel.data.Question;
import com.alterel.data.AlteRel;
import com.alterel.data.Zone;
import com.alterel.data.ZonePlay;
import com.alterel.utility.CustomIndeterminate;
import com.alterel.utility.social.FacebookSharingAgent;
import com.alterel.utility.social.ShareResponse;
import com.alterel.utility.social.ShareResponseHandler;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This activity class is responsible for the tab fragments displaying
 *  the caption and photos of a question.
 */
public class ActivityFacts extends SbActivity implements View.OnClickListener, FragmentFact.OnFactImageClickedListener {
	/**
	 * These are the codes carried in the "result" extra. The switch in onCreate and the adapter
	 * compare against these values.
	 */
	public static final int CORRECT = 0;
	public static final int INCORRECT = 1;
	public static final int SKIPPED = 2;
	
	/**
	 * Application object that loads and saves zones, zone plays and questions and gives the
	 * download manager used for zoomed images.
	 */
	private AlteRel sb;
	
	private FactFragmentAdapter factFragmentAdapter;
	private PageIndicator pageIndicator;
	private ViewPager viewPager;
	private ImageView zoomLayout;
	private RelativeLayout factLayout;
    /**
     * One of CORRECT, INCORRECT or SKIPPED. Bundle.getInt returns 0 for a missing extra, so an
     * intent without "result" is treated as CORRECT.
     */
    private int result;
    /**
     * A non-null value marks a photo question: the correct overlay is skipped and the share text
     * changes. The adapter gets its own copy and adds a photo page only when the value is also not
     * blank.
     */
    private String photoUri;
    private int score;
    private int totalScore;
    private RelativeLayout guide_overlay;
    private TextView totalScore_text;
    private TextView zoneShortName;
   
    private RelativeLayout correct_overlay;
    private TextView correct_points;
    
    private LinearLayout info_overlay;
    private ImageView info_button;
    private ImageView info_closebutton;
    private TextView infoAuthor;
    private TextView infoLicense;
    
    private FrameLayout fragment_facts_tabstrip;

    private FacebookSharingAgent facebookAgent;
    private Zone currentZone;
    private ZonePlay currentZonePlay;
    private Question currentQuestion;

    /**
     * Photo file paths from the starting intent, kept only so getPhotoPaths can return them.
     */
    private String tempPhotoPath;
    private String origPhotoPath;
    private CustomIndeterminate progressDialog;

    /**
     * Stays false until the end of onCreate. showFactsView and resetOverlaysAndClickListeners
     * check it before reaching the tab strip fragment, whose add transaction was only committed,
     * not yet run, while onCreate is still going.
     */
    private boolean mIsSelfCreated = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application context is cast to the app's own Application subclass, which holds the
		// data access methods.
		sb = ((AlteRel) getApplicationContext());

        score = 0;
        totalScore = 0;
        tempPhotoPath = null;
        origPhotoPath = null;
        progressDialog = null;

        // unpack extras on newly spawned activity
        final Bundle extras = getIntent().getExtras();
		// getInt gives 0 when a key is absent, so a missing id reaches the lookups below as 0.
		final int question_id = extras.getInt("question_id");
		final int zone_id = extras.getInt("zone_id");
		photoUri = extras.getString("photoUri");
        result = extras.getInt("result");
        score = extras.getInt("score");
        totalScore = extras.getInt("totalScore");
        tempPhotoPath = getIntent().getStringExtra("tempPhotoPath");
        origPhotoPath = getIntent().getStringExtra("origPhotoPath");

		// Any failure in these three lookups ends the activity before the layout is set, so no
		// view field is assigned on that path.
		try {
			currentZone = sb.getZone(zone_id);
            currentZonePlay = sb.getZonePlay(currentZone);
            currentQuestion = sb.getQuestion(question_id);
		} catch (Exception e) {
			Toast.makeText(this, "Error loading zone " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			// The question screen reads the result's intent, so it gets the empty one Back sends.
			setResult(RESULT_CANCELED, new Intent());
			finish();
			return;
		}

		setContentView(R.layout.activity_facts);

		factLayout = (RelativeLayout) findViewById(R.id.fact_layout);
		zoomLayout = (ImageView) findViewById(R.id.zoom_layout); 
		
		zoneShortName = (TextView) findViewById(R.id.zone_short_name);
		
		totalScore_text = (TextView) findViewById(R.id.total_score);
		totalScore_text.setText(Integer.toString(totalScore));
		
		guide_overlay = (RelativeLayout) findViewById(R.id.guide_overlay);
		correct_overlay = (RelativeLayout) findViewById(R.id.correct_overlay);
		correct_points = (TextView) findViewById(R.id.correct_points);			
		
		info_overlay = (LinearLayout) findViewById(R.id.info_overlay);
		info_button = (ImageView) findViewById(R.id.info_button);
		info_closebutton = (ImageView) findViewById(R.id.info_closebutton);
		
		infoAuthor = (TextView) findViewById(R.id.info_author);
		infoLicense = (TextView) findViewById(R.id.info_license);
		
		zoneShortName.setText(currentZone.tour.short_name);

        // The adapter reads result and currentZone in its constructor, so it must be built after
        // both are set.
        factFragmentAdapter = new FactFragmentAdapter(getSupportFragmentManager(), currentQuestion, photoUri);

		viewPager = (ViewPager) findViewById(R.id.fact_section);
		viewPager.setAdapter(factFragmentAdapter);
        // Keeps up to five pages on each side of the current one alive, so swiping back does not
        // rebuild their fragments.
        viewPager.setOffscreenPageLimit(5);
		// Any touch on the pager hides the info overlay. Returning false lets the pager still
		// handle the swipe.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	info_overlay.setVisibility(View.GONE);
		    	
		   	    return false;
		    }
		});

		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator.setViewPager(viewPager);
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageSelected(int position) {
				// Fact Number is the pager position, so on a photo question position 0 is the
				// user's photo, not an illustration.
				JSONObject properties = new JSONObject();
				try {
					properties.put("Zone", currentZone);
					properties.put("Question Type", currentQuestion.type);
					properties.put("Question Number", currentQuestion.id);
					properties.put("Fact Number", position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				ActivityMain.getMixpanelInstance().track("Viewed Fact", properties);
			}
		});

        zoomLayout.setOnClickListener(this);
		fragment_facts_tabstrip = (FrameLayout) findViewById(R.id.fragment_facts_tabstrip);

        // After a recreation the fragment manager has already restored the tab strip. Reusing it
        // stops a second copy from being added to the same container.
        FragmentManager fm = getSupportFragmentManager();
        Fragment tabStripFragment = fm.findFragmentById(R.id.fragment_facts_tabstrip);
        if (tabStripFragment == null) {
            tabStripFragment = new FragmentFactsTabstrip();
            fm.beginTransaction().add(R.id.fragment_facts_tabstrip, tabStripFragment).commit();
        }

        // on the first fact read in this zone, remember it and show the guide
        if (!currentZone.first_fact_read) {
            // The flag is set in memory before the save. If the save fails it is only logged, so
            // the guide is not shown again in this session, but it may come back once the zone is
            // reloaded from storage.
            currentZone.first_fact_read = true;
            try {
                sb.updateZone(currentZone);
            } catch (SQLException e) {
                Log.e("ActivityFacts", "Can't save zone first fact read info");
            }
            showGuideOverlay();
        }

        // On a correct answer the overlay's animation end leads to showFactsView. Incorrect and
        // skipped results go straight to the facts view. The guide overlay, if shown above, stays
        // until it is tapped.
        switch(result) {
			case CORRECT:
                showCorrectOverlay();
				break;
			case INCORRECT:
				showFactsView();
				break;
			case SKIPPED:
				showFactsView();
				break;
		}

        // Created after the early return in the load-failure branch, so the agent exists only when
        // loading succeeded.
        facebookAgent = new FacebookSharingAgent(this);
        facebookAgent.onCreate(savedInstanceState);

        mIsSelfCreated = true;
	}

    /**
     * Forwards the pause to the sharing agent after the superclass call.
     */
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        facebookAgent.onPause();
    }

    public void onResume() {
        super.onResume();  // Always call the superclass method first
        // Each resume, including the return from a share dialog, logs a view of fact 0, whatever
        // page is showing.
        facebookAgent.onResume();

        // track
        JSONObject properties = new JSONObject();
        try {
            properties.put("Zone", currentZone);
            properties.put("Question Type", currentQuestion.type);
            properties.put("Fact Number", 0);

            ActivityMain.getMixpanelInstance().track("Viewed Fact", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void onBackPressed() {
		// Back first closes a zoomed image and only leaves the activity when no image is zoomed.
		// It returns RESULT_CANCELED with an empty intent.
		if(zoomLayout.getVisibility() == View.VISIBLE) {
			closeZoomedImage();
		} else {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
	}

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.facebookAgent.onSaveInstanceState(bundle);
    }
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.info_button:
				showInfoOverlay();
				break;
			
			case R.id.info_closebutton:
				hideInfoOverlay();
				break;
				
			case R.id.correct_overlay:
				// Stops the fade on the correct overlay without changing its visibility or
				// listener here.
				correct_overlay.clearAnimation();
				break;
				
			case R.id.guide_overlay:
				// The guide's listener is removed as it hides, so a later tap on the hidden view
				// does nothing.
				guide_overlay.setVisibility(View.GONE);
				guide_overlay.setOnClickListener(null);
				showFactsView();
				break;
				
			case R.id.zoom_layout:
				closeZoomedImage();
				break;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.facebookAgent.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Safe to call more than once: the field is cleared after the first dismiss.
     */
    private void cancelIndeterminateProgressIfRunning() {
        // cancel progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

	/**
	 * Resets every overlay, then wires only the info button. The close button is wired later by
	 * showInfoOverlay.
	 */
	private void showFactsView() {
		resetOverlaysAndClickListeners();
        info_button.setOnClickListener(this);
        info_closebutton.setOnClickListener(null);
		
		if(mIsSelfCreated) {
			// The tab strip fragment must implement ClickListeningFragment, or this cast throws.
			ClickListeningFragment f = (ClickListeningFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_facts_tabstrip);
			f.SetupListeners();
		}	
	}

	/**
	 * Hides the correct overlay and unwires the info controls and, once onCreate is done, the tab
	 * strip's listeners.
	 */
	private void resetOverlaysAndClickListeners() {
		correct_overlay.setVisibility(View.GONE);
		correct_overlay.setOnClickListener(null);
		info_button.setOnClickListener(null);
        info_closebutton.setOnClickListener(null);

		if(mIsSelfCreated) {
			ClickListeningFragment f = (ClickListeningFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_facts_tabstrip);
			f.NullifyListeners();	
		}		
	}
	
	private void showInfoOverlay() {
		// Credits and license follow the visible page. On a photo question page 0 gives empty
		// strings.
		infoAuthor.setText(factFragmentAdapter.getCredits(viewPager.getCurrentItem()));
		infoLicense.setText(factFragmentAdapter.getLicense(viewPager.getCurrentItem()));
		info_overlay.setVisibility(View.VISIBLE);
		info_closebutton.setOnClickListener(this);
	}

	private void hideInfoOverlay() {
		info_overlay.setVisibility(View.GONE);
		info_closebutton.setOnClickListener(null);
	}

	private void showGuideOverlay() {
		Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		guide_overlay.setVisibility(View.VISIBLE);
		guide_overlay.startAnimation(fadeInAnimation);
		guide_overlay.setOnClickListener(this);
	}

	/**
	 * Only questions without a photo show the points overlay. The fade-out plays while it is
	 * visible, and its end hides it and switches to the facts view.
	 */
	private void showCorrectOverlay() {
		if (photoUri == null) {
			final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
	
			correct_overlay.setVisibility(View.VISIBLE);
			correct_overlay.startAnimation(fadeOutAnimation);
			correct_overlay.setOnClickListener(this);
			correct_points.setText(Integer.toString(score));
			
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                	correct_overlay.setVisibility(View.GONE);
            		correct_overlay.setOnClickListener(null);
                	showFactsView();
                }
              });
		} else {
			showFactsView();
		}
			
	}

	@Override
	public void onFactImageClicked() {
		String imageUri = factFragmentAdapter.getImageUri(viewPager.getCurrentItem());
		ImageLoader.getInstance().displayImage(sb.getDownloadManager().getImageUrl(imageUri), zoomLayout);
		factLayout.setVisibility(View.GONE);
		zoomLayout.setVisibility(View.VISIBLE);
		
		JSONObject properties = new JSONObject();
		try {
			properties.put("Zone", currentZone);
			properties.put("Question Type", currentQuestion.type);
			properties.put("Question Number", currentQuestion.id);
			properties.put("Fact Number", viewPager.getCurrentItem());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ActivityMain.getMixpanelInstance().track("Viewed Fact Image", properties);
	}

	public Zone getCurrentZone() {
		return currentZone;
	}
	
	public Question getCurrentQuestion() {
		return currentQuestion;
	}

	/**
	 * Page 0 is built from the question result; later pages map to the point of interest's
	 * illustrations. With a photo and 3 illustrations the count is 4: page 0 is the photo, and
	 * page 2 maps to illustration 1. Without a photo the count is 3: page 0 shows illustration 0's
	 * image with the result caption, and page 2 is illustration 2.
	 */
	class FactFragmentAdapter extends FragmentPagerAdapter {  
        private PointOfInterest poi;
        private String firstImageUri;
        private String firstCaption;

        private boolean isPhotoOp;
        private int illustrationOffset;

        public FactFragmentAdapter(FragmentManager fm, Question question, String photo) {
            super(fm);

            poi = question.poi;

            // Blank or whitespace-only photo strings count as no photo, so no extra page is added.
            isPhotoOp = photo != null && photo.trim().length() > 0;
            illustrationOffset = isPhotoOp ? 1 : 0;

            // select the first caption depending on the question result
            switch(result) {
                case CORRECT:
                    firstCaption = question.correct_long;
                    if (firstCaption == null || "".equals(firstCaption) || " ".equals(firstCaption)) {
                        firstCaption = question.response_if_correct;
                    }
                    if (firstCaption != null) {
                        firstCaption = firstCaption.replaceFirst("Correct! ", "");
                    }
                    break;
                case INCORRECT:
                    firstCaption = question.incorrect_long;

                    if (firstCaption == null || "".equals(firstCaption) || " ".equals(firstCaption)) {
                        firstCaption = question.response_if_incorrect;
                    }
                    break;
                case SKIPPED:
                    firstCaption = question.skipped_long;
                    if (firstCaption != null) {
                        firstCaption = firstCaption.replaceFirst("You've skipped it. " , "");
                    }
                    break;
            }

            // sanitize caption
            if (firstCaption != null && firstCaption.trim().length() == 0) {
                firstCaption = null;
            }

            if (isPhotoOp) {
                // default caption
                if (firstCaption == null) {
                    // Photo pages with no result text get a fixed caption built from the tour's
                    // short name.
                    firstCaption = "Having fun on our Stray Boots tour, " + currentZone.tour.short_name + "!";
                } else {
                    firstCaption = firstCaption.replaceFirst("Great! ", "");
                }

                firstImageUri = "file://" + photo.trim();
            } else if (poi.getIllustrations().size() > 0) {
                Illustration illustration = poi.getIllustrations().get(0);
                // With no photo, page 0 reuses illustration 0's image. Its caption is used only
                // when the result gave none.
                firstImageUri = getString(R.string.fact_baseurl) + illustration.image;

                if (firstCaption == null) {
                    firstCaption = illustration.caption;
                    if (firstCaption != null) {
                        firstCaption = firstCaption.replaceFirst("Correct! ", "");
                    }
                }
            } else {
                // An empty string, not null, so callers that concatenate or load the URI get a
                // value.
                firstImageUri = "";  // to catch NPE
            }

            // sanitize caption
            if (firstCaption == null) {
                // Final fallback, so getCaption(0) is never null.
                firstCaption = "oops! missing caption";
            }
        }

        /**
         * Page 0 always returns the URI chosen in the constructor. With a photo, page n maps to
         * illustration n minus 1. Without a photo the index is used as is, so page 1 is
         * illustration 1.
         */
        protected String getImageUri(int position) {
            if (position == 0) {
                return firstImageUri;
            }

            if (isPhotoOp) {
                position -= illustrationOffset;
            }

            return getString(R.string.fact_baseurl) + poi.getIllustrations().get(position).image;
        }

        protected String getCaption(int position) {
            if (position == 0) {
                return firstCaption;
            }

            if (isPhotoOp) {
                position -= illustrationOffset;
            }

            return poi.getIllustrations().get(position).caption;
        }

        /**
         * Unlike the image and caption, page 0 here has a special value only for photos. Without a
         * photo it reads illustration 0, which matches the image shown on that page.
         */
        protected String getLicense(int position) {
            if (isPhotoOp) {
                if (position == 0) {
                    return "";
                }

                position -= illustrationOffset;
            }

            return poi.getIllustrations().get(position).license;
        }

        protected String getCredits(int position) {
            if (isPhotoOp) {
                if (position == 0) {
                    return "";
                }

                position -= illustrationOffset;
            }

            return poi.getIllustrations().get(position).credits;
        }

        @Override
        public Fragment getItem(int position) {
           	String imageUri = getImageUri(position);
            String fact = getCaption(position);
            // The last flag is true only for the user's photo page.
            return FragmentFact.newInstance(imageUri, fact, position == 0 && isPhotoOp);
        }
        
        @Override
        public int getCount() {
        	// A null illustration list counts as zero, so a photo question with no illustrations
        	// still has its one photo page.
        	int illustrationCount = 0;
        	
        	if(poi.getIllustrations() != null) {
        		illustrationCount = poi.getIllustrations().size();
        	}
        	
            return illustrationCount + illustrationOffset;
        }        
    }

    /**
     * The share text is built in layers: a default line, replaced by a photo line when photoUri is
     * set, and replaced by the tour's custom copy when that is non-empty. Then the current caption
     * is added, with "Did you know... " in front only for non-photo questions, and a closing
     * invitation comes last. For example, custom copy "Go" and caption " Tall " give "Go! Tall "
     * followed by the invitation.
     */
    public void ShareButtonPressed() {
        // start progress dialog
        progressDialog = CustomIndeterminate.show(this);

        // build sharing text, then message and share!
        String custom_copy = currentZone.tour.custom_facebook_copy;
        String tourName = currentZone.tour.name;
        String shareBody = "Learning tons on our Stray Boots tour: " + tourName + "! ";

        if (photoUri != null) {
            shareBody = "Check out this pic from our Stray Boots tour: " + tourName + "! ";
        }

        if (custom_copy != null && custom_copy.length() > 0) {
            shareBody = custom_copy + "! ";
        }

        String caption = factFragmentAdapter.getCaption(viewPager.getCurrentItem());
        if (caption != null && caption.length() > 0) {
            if (photoUri == null) {
                shareBody += "Did you know... ";
            }

            shareBody += caption.trim() + " ";
        }

        shareBody += "Join the fun: www.alterel.com";
        String shareImageUri = factFragmentAdapter.getImageUri(viewPager.getCurrentItem());

        // The progress dialog is dismissed both in the completion callback and when share throws,
        // so it does not stay open either way.
        try {
            trackStartedFactSharing(shareImageUri);
            facebookAgent.share(shareImageUri, shareBody, new ShareResponseHandler() {
                @Override
                public void onCompleted(ShareResponse response) {

                    trackFinishedFactSharing();
                    cancelIndeterminateProgressIfRunning();
                    Toast.makeText(ActivityFacts.this, response.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (final Exception err) {
            cancelIndeterminateProgressIfRunning();
            Toast.makeText(getApplicationContext(),
                    "Error sharing to Facebook: " + err.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The event records the image URI being shared, taken from the current page.
     */
    private void trackStartedFactSharing(String shareImageUri) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Zone", currentZone);
            properties.put("Question Type", currentQuestion.type);
            properties.put("Question Number", currentQuestion.id);
            properties.put("Shared Link", shareImageUri);

            ActivityMain.getMixpanelInstance().track("Started Sharing Fact", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from the completion callback, which is reached whatever message the response carries.
     */
    private void trackFinishedFactSharing() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Zone", currentZone);
            properties.put("Question Type", currentQuestion.type);
            properties.put("Question Number", currentQuestion.id);
            properties.put("Social Network", "Facebook");

            ActivityMain.getMixpanelInstance().track("Shared Fact Photo", properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the placeholder drawable back so the view no longer holds the last zoomed image.
     */
    public void closeZoomedImage() {
		zoomLayout.setVisibility(View.GONE);
		factLayout.setVisibility(View.VISIBLE);
		zoomLayout.setImageResource(R.drawable.scratch_image);
	}

    /**
     * Returns null when no temporary photo path was passed. Otherwise the map has both keys, and
     * the original path may be null.
     */
    public Map<String, String> getPhotoPaths() {
        Map<String, String> photoPaths = null;
        if (tempPhotoPath != null) {
            photoPaths = new HashMap<String, String>();
            photoPaths.put("tempPhotoPath", tempPhotoPath);
            photoPaths.put("origPhotoPath", origPhotoPath);
        }

        return photoPaths;
    }
}
