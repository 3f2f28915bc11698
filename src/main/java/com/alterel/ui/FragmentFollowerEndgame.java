/*
 * End-of-zone summary screen for a follower. It takes the team score, maximum points, completed
 * and total challenge counts and a closing message from its arguments in onCreate.
 * _initFragmentView writes them into text views and wires a go button. Tapping the go button
 * raises the go overlay, and tapping the overlay hides it again; the overlay is the only state
 * that changes after setup.
 */
package com.alterel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.R;

public class FragmentFollowerEndgame extends SbFragment {
	public final static String POINTS_MAX = "com.alterel.fragmentfollowerendgame.points_max";
	public final static String CHALLENGES_COMPLETED = "com.alterel.fragmentfollowerendgame.challenges_completed";
	public final static String CHALLENGES_TOTAL = "com.alterel.fragmentfollowerendgame.challenges_total";
	public final static String ENDGAME_MESSAGE = "com.alterel.fragmentfollowerendgame.endgame_message";


	
	private int mPointsScored;
	private int mPointsMax;
	private int mChallengesCompleted;
	private int mChallengesTotal;
	private String mEndgameMessage;
	
	private TextView mPointsScoredView;
	private TextView mPointsMaxView;
	private TextView mChallengesCompletedView;
	private TextView mChallengesTotalView;
	private TextView mCelebrateTextView;
	private RelativeLayout mGoOverlay;
	private Button mGoButton;

	public static FragmentFollowerEndgame newInstance(Bundle b){
		FragmentFollowerEndgame f = new FragmentFollowerEndgame();
		f.setArguments(b);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The team score is read under the follower state controller's key, not a key defined
		// here, so callers must set that key for the score to be non-zero.
		mPointsScored = args.getInt("com.alterel.followerstatecontroller.team_score");
		mPointsMax = args.getInt(POINTS_MAX);
		mChallengesCompleted = args.getInt(CHALLENGES_COMPLETED);
		mChallengesTotal = args.getInt(CHALLENGES_TOTAL);
		// Missing int keys read as 0, and a missing message reads as null.
		mEndgameMessage = args.getString(ENDGAME_MESSAGE);
	}
	
	@Override
	protected void _initFragmentView(View v) {
		
		mPointsScoredView = (TextView) v.findViewById(R.id.points_scored);
		// Integer.toString shows the numbers as they are, for example 35 scored out of 50.
		mPointsScoredView.setText(Integer.toString(mPointsScored));
		
		mPointsMaxView = (TextView) v.findViewById(R.id.points_max);
		mPointsMaxView.setText(Integer.toString(mPointsMax));
		
		mChallengesCompletedView = (TextView) v.findViewById(R.id.challenges_completed);
		mChallengesCompletedView.setText(Integer.toString(mChallengesCompleted));
		
		mChallengesTotalView = (TextView) v.findViewById(R.id.challenges_total);
		mChallengesTotalView.setText(Integer.toString(mChallengesTotal));
		
		mCelebrateTextView = (TextView) v.findViewById(R.id.celebrate_text);
		mCelebrateTextView.setText(mEndgameMessage);
		
		this.mGoButton = (Button) v.findViewById(R.id.go_button);
		this.mGoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				showGoOverlay();
			}
		});
		
		this.mGoOverlay = (RelativeLayout) v.findViewById(R.id.go_overlay);
		this.mGoOverlay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				hideGoOverlay();
			}
		});
		
	}
	
	@Override
	protected int _getLayoutId() {
		return R.layout.fragment_follower_zone_end;
	}

	
	private void showGoOverlay() {
		// Raised above its sibling views first so it draws over the rest of the summary when made
		// visible.
		this.mGoOverlay.bringToFront();
		this.mGoOverlay.setVisibility(View.VISIBLE);
	}

	private void hideGoOverlay() {
		// GONE rather than INVISIBLE, so the hidden overlay takes no space and gets no taps until
		// the go button shows it again.
		this.mGoOverlay.setVisibility(View.GONE);
	}
}
