/*
 * Shows one challenge to a team follower and reveals the team's submitted answer once it arrives.
 * Arguments from newInstance are unpacked in onCreate, and _initFragmentView fills the question,
 * zone name, progress and scores from them. If the answer was already seen, the answer layout is
 * rebuilt straight away. While resumed, a receiver listens for content-update broadcasts: each one
 * re-unpacks its extras into the same fields, may build the answer layout through showAnswers, and
 * refreshes the scores. The see-result button asks the host to sync and swaps itself for a
 * spinner, which stays until showAnswers hides it.
 */
package com.alterel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.R;
import com.alterel.data.Answer;
import com.alterel.data.AlteRel;

import java.util.ArrayList;

public class FragmentFollowerChallenge extends ClickListeningFragment {
	public final static String ID = "com.alterel.fragmentfollowerchallenge.id";
	public static final String CHALLENGE_TYPE = "com.alterel.fragmentfollowerchallenge.challenge_type";
	public static final String CURRENT_CHALLENGE = "com.alterel.fragmentfollowerchallenge.current_challenge";
	public static final String TOTAL_CHALLENGES = "com.alterel.fragmentfollowerchallenge.total_challenges";
	public static final String QUESTION_TEXT = "com.alterel.fragmentfollowerchallenge.question_text";
	public static final String POINTS = "com.alterel.fragmentfollowerchallenge.points";
	public static final String SCORE_BEFORE_QUESTION = "com.alterel.fragmentfollowerchallenge.score_before_question";
	public static final String QUESITON_IMAGE_URL = "com.alterel.fragmentfollowerchallenge.question_image_url";
	public static final String ANSWER_PHOTO_URL = "com.alterel.fragmentfollowerchallenge.answer_photo_url";
	public static final String CORRECT_ANSWER = "com.alterel.fragmentfollowerchallenge.correct_answer";
	public static final String ANSWER_SEEN = "com.alterel.fragmentfollowerchallenge.answer_seen";
	public static final String ANSWERS = "com.alterel.fragmentfollowerchallenge.answers";
	
	/**
	 * Challenge type codes compared against the int unpacked from CHALLENGE_TYPE; types 2 and 7
	 * are rejected as unplayable when the view is built.
	 */
	private final int NORMAL_CHALLENGE = 1;
	private final int PHOTO_CHALLENGE =3;
	private final int RIDDLE_CHALLENGE = 4;
	private final int ASK_A_LOCAL_CHALLENGE = 5;
	private final int LAST_CHALLENGE = 6;
	private final int MUSIC_CHALLENGE = 8;
	private final int VISUAL_CHALLENGE = 9;
	private final int INFO_ONLY_CHALLENGE = 2;
	private final int INTRO_CHALLENGE = 7;
	public final static String SKIPPED_Q_COPY = "You skipped the question!";
	public final static int PHOTO_SCALE = 30;
	public final static int TEXT_SIZE = 8;
	private final int CORRECT_ANSWER_COLOR = Color.parseColor("#1f8826");
	private final int CORRECT_ANSWER_BACKGROUND = Color.parseColor("#d7ead8");
	private final int INCORRECT_ANSWER_COLOR = Color.parseColor("#e80000");

	
	private String mId;
	private int mChallengeType;
	private int mCurrentChallenge;
	private int mTotalChallenges;
	private int mScoreBeforeQuestion;
	private int mTeamScore;
	private String mQuestionText;
	private String mQuestionImageUrl;
	private String mAnswerPhotoUrl;
	private String mCorrectAnswer;
	private String mZoneShortName;
	private boolean mAnswerSeen;
	/**
	 * True once this view holds an answer layout, which later content updates leave in place.
	 */
	private boolean mAnswersShown = false;
	/**
	 * Stays null unless a bundle carries POINTS, and null hides the question-value views in
	 * updateScores.
	 */
	private Integer mPoints = null;
	/**
	 * Null means no answer has arrived yet; getAnswerState classifies the list, and
	 * buildAnswersLayout reads entries 0 and 1 by position.
	 */
	private ArrayList<Answer> mAnswers;
	
	private float mDensity;
	
	TextView mQuestionTextView;
	ImageView mPhotoView;
	Button mSeeCaptainResultButton;
	TextView mZoneShortNameView;
	TextView mProgressText;
	ProgressBar mProgressSpinner;
	ProgressBar mProgressBarView;
	TextView mTotalScoreView;
	TextView mQuestionValueView;
	TextView mQuestionValueBoilerplate;
	RelativeLayout mRootLayout;
	
	LinearLayout mSwipeOverlay;
	
	
	private ActivityFollower mHostActivity;

	private enum AnswerState {
		NotAnswered,Answered,Skipped
	};
	
	public static FragmentFollowerChallenge newInstance(Bundle b){
		FragmentFollowerChallenge f = new FragmentFollowerChallenge();
		f.setArguments(b);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		mId = args.getString(FragmentFollowerChallenge.ID);
		unpackContentBundle(args);
		mHostActivity = (ActivityFollower) getActivity();

		// Read once here from the host's display metrics.
		mDensity = mHostActivity.getResources().getDisplayMetrics().density;
	}
	
	@Override
	protected void _initFragmentView(View v) {
		mRootLayout = (RelativeLayout) v.findViewById(R.id.root_layout);
		mAnswersShown = false;
		mSwipeOverlay = (LinearLayout) mHostActivity.findViewById(R.id.tutorial_swipe);
		
		mSeeCaptainResultButton = (Button) v.findViewById(R.id.show_result_button);
		
		mQuestionTextView = (TextView) v.findViewById(R.id.question);
		mQuestionTextView.setText(mQuestionText);
		
		mZoneShortNameView = (TextView) v.findViewById(R.id.zone_short_name);
		mZoneShortNameView.setText(mZoneShortName);
		
		mProgressBarView = (ProgressBar) v.findViewById(R.id.progressbar);
		mProgressBarView.setMax(mTotalChallenges);
		// For example, challenge 3 of 10 gives a bar with max 10 and progress 3, and the label
		// reads "3 of 10".
		mProgressBarView.setProgress(this.mCurrentChallenge);
		
		mProgressText = (TextView) v.findViewById(R.id.progress_text);
		mProgressText.setText(String.format("%d of %d", mCurrentChallenge, mTotalChallenges));
		
		mQuestionValueView = (TextView) v.findViewById(R.id.question_value);
		mQuestionValueBoilerplate = (TextView) v.findViewById(R.id.question_value_boilerplate);
		
		mTotalScoreView = (TextView) v.findViewById(R.id.total_score);
		
		mProgressSpinner = (ProgressBar) v.findViewById(R.id.answer_progress_spinner);

		// An unseen answer only prepares the button label; a seen one rebuilds the answer layout
		// with both flags false, so no seen-marking or result overlay follows, though a
		// NotAnswered state still toasts.
		if (!mAnswerSeen) {
			
			if (mChallengeType == PHOTO_CHALLENGE) {
				mSeeCaptainResultButton.setText("SEE YOUR TEAM'S PHOTO");
			} else if (mChallengeType == INFO_ONLY_CHALLENGE || (mChallengeType == INTRO_CHALLENGE)){
				String message = String.format("Unplayable challenge type given: %d", mChallengeType);
				Log.e("AlteRel", message);
				// Info-only and intro types have no answer to reveal, so building the view for
				// them fails fast instead of showing a dead button.
				throw new RuntimeException(message);
			} else {
				mSeeCaptainResultButton.setText("SEE YOUR TEAM'S ANSWER");
			}
		
		} else {
			showAnswers(false, false);
		}
		updateScores();
	}
	
	private void updateScores() {
		
		mTotalScoreView.setText(String.valueOf(mTeamScore));
		// For example, mTeamScore 40 and mPoints 10 show "40" as the total and "10" as the
		// question value; with no POINTS ever received, both value views are GONE.
		if (mPoints == null) {
			mQuestionValueView.setVisibility(View.GONE);
			mQuestionValueBoilerplate.setVisibility(View.GONE);
		} else {
			mQuestionValueView.setText(String.valueOf(mPoints));
			mQuestionValueView.setVisibility(View.VISIBLE);
			mQuestionValueBoilerplate.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void _setupListeners() {
		mSeeCaptainResultButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The spinner replaces the button until showAnswers hides it again, whether the
				// answer arrived or the team has not answered yet.
				mHostActivity.FollowerSync();
				showProgressSpinner();
			}
		});
		
	}

	@Override
	protected void _nullifyListeners() {
		mSeeCaptainResultButton.setOnClickListener(null);
	}
	@Override
	protected int _getLayoutId() {
		
		return R.layout.fragment_follower_challenge;
	}

	@Override
	public void onResume() {

		super.onResume();
		IntentFilter iff = new IntentFilter("com.alterel.followerstatecontroller.content_update");
		iff.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver-export flag overload exists from API 33; older versions use the
		// two-argument call. The receiver stays registered only between onResume and onPause, so
		// broadcasts that arrive while paused are missed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mHostActivity.registerReceiver(mContentUpdateReceiver, iff, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mHostActivity.registerReceiver(mContentUpdateReceiver, iff);
		}
	}	

	@Override
	public void onPause() {

		super.onPause();
		// Paired with the registration in onResume; unregistering a receiver that is not
		// registered throws, so the two calls must stay balanced.
		mHostActivity.unregisterReceiver(mContentUpdateReceiver);
	}

	/**
	 * Required values use getInt or getString and become 0 or null when their key is absent. The
	 * optional fields below are only overwritten when their key is present, so a later broadcast
	 * without, say, POINTS keeps the earlier value.
	 */
	private void unpackContentBundle(Bundle b) {
		mChallengeType = b.getInt(CHALLENGE_TYPE);
		mCurrentChallenge = b.getInt(CURRENT_CHALLENGE);
		mTotalChallenges = b.getInt(TOTAL_CHALLENGES);
		mQuestionText = b.getString(QUESTION_TEXT);
		mScoreBeforeQuestion = b.getInt(SCORE_BEFORE_QUESTION);
		mTeamScore = b.getInt("com.alterel.followerstatecontroller.team_score");
		mZoneShortName = b.getString("com.alterel.followerstatecontroller.zone_short_name");
		
		if (b.containsKey(QUESITON_IMAGE_URL)) {
			mQuestionImageUrl = b.getString(QUESITON_IMAGE_URL);
		}
		
		if (b.containsKey(POINTS)) {
			mPoints = b.getInt(POINTS);
		}
		
		if (b.containsKey(ANSWER_PHOTO_URL)) {
			mAnswerPhotoUrl = b.getString(ANSWER_PHOTO_URL);
		}
		
		if (b.containsKey(CORRECT_ANSWER)) {
			mCorrectAnswer = b.getString(CORRECT_ANSWER);
		}
		
		if (b.containsKey(ANSWER_SEEN)) {
			mAnswerSeen = b.getBoolean(ANSWER_SEEN);
		}

		if (b.containsKey(ANSWERS)) {
			mAnswers = (ArrayList<Answer>) b.getSerializable(ANSWERS);
		}
	}
	
	/**
	 * fromContentUpdate is true only from the broadcast receiver. It enables marking the answer
	 * seen, the swipe tutorial, and the correct or incorrect overlay. noConnectionUpdate only
	 * suppresses the not-answered toast.
	 */
	private void showAnswers(boolean fromContentUpdate, boolean noConnectionUpdate){
		AlteRel application = (AlteRel) mHostActivity.getApplication();
		boolean showSwipeOverlay = AlteRel.show_follower_swipe_overlay;
		
        switch(getAnswerState()) {
        
        case NotAnswered:
        	if (!noConnectionUpdate) {        
	        	Toast notAnsweredToast = Toast.makeText(getActivity(), "Your team hasn't submitted an answer yet!", Toast.LENGTH_LONG);
	        	notAnsweredToast.show();
        	}
        	hideProgressSpinner();
        	// The button comes back so the follower can ask again after the spinner is hidden.
        	showSeeCaptainResultButton();
        	break;
        
        case Skipped:
        	buildAnswersLayout(true);
        	if (fromContentUpdate) {
        		mHostActivity.SetAnswerSeen(mId);
        		if (showSwipeOverlay) {
        			mHostActivity.showSwipeTutorial();
        		}        		
        	}        	
        	break;
        
	    case Answered:
	    	buildAnswersLayout(false);
	    	if (fromContentUpdate) {
	    		mHostActivity.SetAnswerSeen(mId);
	    		if (showSwipeOverlay) {
	    			mHostActivity.showSwipeTutorial();
	    		}
	    	
		    	// When the swipe tutorial is shown, the correct or incorrect overlay is left out,
		    	// so the two never appear together. Photo challenges never get either overlay.
		    	if (mChallengeType != PHOTO_CHALLENGE && !showSwipeOverlay) {
			        if(isAnswerWrong()){
			        	mHostActivity.showIncorrectOverlay();
			        }
			        else{
			        	mHostActivity.showCorrectOverlay(mPoints);
			        }
		        }
	    	}
	        break;
        }
	}
	
	private AnswerState getAnswerState(){
		// For example, [] or [incorrect] is Skipped, [incorrect, correct] is Answered, and null is
		// NotAnswered.
		if(mAnswers == null){
			return AnswerState.NotAnswered;
		}
		else if(mAnswers.size() == 0 || (mAnswers.size() == 1 && !mAnswers.get(0).getCorrect())){
			return AnswerState.Skipped;
		}
		else{
			return AnswerState.Answered;
		}
	}
	
	private boolean isAnswerWrong(){
		// True only for exactly two entries that are both incorrect; one wrong entry counts as
		// Skipped instead.
		return mAnswers.size() == 2 && !mAnswers.get(0).getCorrect() && !mAnswers.get(1).getCorrect();
	}
	
	/**
	 * Every call adds a new container below the question without removing earlier ones. The
	 * receiver checks mAnswersShown to avoid stacking them.
	 */
	private void buildAnswersLayout(boolean challengeWasSkipped) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.MATCH_PARENT,
	            RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.question);
        
        LayoutInflater inflater = (LayoutInflater) mHostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View answerContainer;
        // A skipped non-photo challenge shows only mCorrectAnswer, which comes from the bundle
        // rather than from the answer list.
        if(challengeWasSkipped && mChallengeType != PHOTO_CHALLENGE){
    		answerContainer = inflater.inflate(R.layout.follower_answer_s,null);
			answerContainer.setLayoutParams(params);
			TextView correctAnswerCopy = (TextView) answerContainer.findViewById(R.id.correct_answer_text);

			correctAnswerCopy.setText(mCorrectAnswer);
        }
        else if(mChallengeType == PHOTO_CHALLENGE){
        	// Photo challenges pick between three layouts: skipped, answered without a photo URL,
        	// or answered with a photo. Only the last gets a tappable image that zooms the same
        	// URL.
        	if(challengeWasSkipped){
        		answerContainer = inflater.inflate(R.layout.follower_answer_photo_s, null);
        	}
        	else if(mAnswerPhotoUrl == null){
        		answerContainer = inflater.inflate(R.layout.follower_answer_photo_bad, null);
        	}
        	else {
        		answerContainer = inflater.inflate(R.layout.follower_answer_photo, null);
        	}
        	answerContainer.setLayoutParams(params);
        	if (!challengeWasSkipped && mAnswerPhotoUrl != null) {
        		mPhotoView = (ImageView) answerContainer.findViewById(R.id.challenge_photo);
        		mPhotoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mHostActivity.zoomImage(mAnswerPhotoUrl);
					}
				});
        		ImageLoader.getInstance().displayImage(mAnswerPhotoUrl, this.mPhotoView);
        	}
        }
        else if(isAnswerWrong()){
    		// Two wrong tries show both wrong texts, with the correct text taken from
    		// mCorrectAnswer because neither entry holds it.
    		answerContainer = inflater.inflate(R.layout.follower_answer_three, null);

    		TextView wrong1 = (TextView) answerContainer.findViewById(R.id.wrong_text_1);
    		wrong1.setText(mAnswers.get(0).getAnswerText());
    		
    		TextView wrong2 = (TextView) answerContainer.findViewById(R.id.wrong_text_2);
    		wrong2.setText(mAnswers.get(1).getAnswerText());
    		
    		TextView correct = (TextView) answerContainer.findViewById(R.id.correct_answer_text);
    		correct.setText(mCorrectAnswer);
        }
        else if(mAnswers.size() == 2 && mAnswers.get(1).getCorrect()){
        	answerContainer = inflater.inflate(R.layout.follower_answer_two, null);
        	
        	TextView wrong = (TextView) answerContainer.findViewById(R.id.wrong_text);
        	wrong.setText(mAnswers.get(0).getAnswerText());
        	
        	TextView correct = (TextView) answerContainer.findViewById(R.id.correct_answer_text);
        	correct.setText(mAnswers.get(1).getAnswerText());
        }
        else{
        	// Every other list falls here and shows only the first entry's text. That covers one
        	// correct entry, two with the first correct, or three or more.
        	answerContainer = inflater.inflate(R.layout.follower_answer_one, null);
        	
        	TextView firstAnswer = (TextView) answerContainer.findViewById(R.id.first_answer);
        	firstAnswer.setText(mAnswers.get(0).getAnswerText());
        }
        hideSeeCaptainResultButton();
        hideProgressSpinner();
        mRootLayout.addView(answerContainer, params);
        mAnswersShown = true;
	}
	
	private void hideSeeCaptainResultButton() {
		if (mSeeCaptainResultButton.getVisibility() != View.GONE) {
			mSeeCaptainResultButton.setVisibility(View.GONE);
		}
	}

	private void showSeeCaptainResultButton() {
		if (mSeeCaptainResultButton.getVisibility() != View.VISIBLE) {
			mSeeCaptainResultButton.setVisibility(View.VISIBLE);
		}

	}

	private void showProgressSpinner() {
		// The spinner only becomes visible from GONE; an INVISIBLE spinner is left as is. The
		// button is hidden either way.
		if (mProgressSpinner.getVisibility() == View.GONE) {
			mProgressSpinner.setVisibility(View.VISIBLE);
		}
		hideSeeCaptainResultButton();
	}

	private void hideProgressSpinner() {
		if (mProgressSpinner.getVisibility() == View.VISIBLE) {
			mProgressSpinner.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Public field so the same instance is passed to both registerReceiver and unregisterReceiver.
	 */
	public BroadcastReceiver mContentUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			unpackContentBundle(intent.getExtras());
			boolean noConnectionUpdate = intent.getBooleanExtra("com.alterel.followerstatecontroller.no_connection_update", false);
			// On the initial load, or once the answers are shown, the answer display and its side
			// effects are skipped, but scores still refresh.
			if(!intent.getBooleanExtra("com.alterel.followerstatecontroller.initial_load", false) && !mAnswersShown){
				showAnswers(true, noConnectionUpdate);	
			}
			updateScores();
		}
	};
}
