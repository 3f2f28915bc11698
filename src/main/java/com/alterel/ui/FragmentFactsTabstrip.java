/*
 * Bottom tab strip for an ActivityFacts host with four buttons. Home and next close the host with
 * result code 1 or RESULT_OK. Team opens ActivityTeammates for the current zone's play, and share
 * hands the press back to the host. View references are found in _initFragmentView, and
 * _setupListeners attaches handlers that read those fields and mHostActivity, so it must run after
 * the view is built. mHostActivity itself is only assigned in onActivityCreated, and
 * _nullifyListeners detaches all four handlers.
 */
package com.alterel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alterel.R;

import java.util.Map;

public class FragmentFactsTabstrip extends ClickListeningFragment{
	
	private RelativeLayout mButtonHome;
	private RelativeLayout mButtonTeam;
	private RelativeLayout mButtonShare;
	private ImageView mButtonNext;
	
	/**
	 * Cast from getActivity() in onActivityCreated; every click handler and the last-question
	 * check go through it, so the host must be an ActivityFacts.
	 */
	private ActivityFacts mHostActivity;
	
	@Override
	protected int _getLayoutId() {
		return R.layout.fragment_facts_tabstrip;
	}

	@Override
	protected void _initFragmentView(View v) {
		
		this.mButtonHome = (RelativeLayout) v.findViewById(R.id.button_home);
		this.mButtonTeam = (RelativeLayout) v.findViewById(R.id.button_team);
		this.mButtonShare = (RelativeLayout) v.findViewById(R.id.button_share);
		this.mButtonNext = (ImageView) v.findViewById(R.id.button_next);
		
	}

	@Override
	public void _setupListeners() {
		this.mButtonHome.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				// result code 1: closed via the home button
				mHostActivity.setResult(1, returnIntent);
				mHostActivity.finish();
			}
		});
		
		this.mButtonTeam.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(v.getContext(), ActivityTeammates.class);
				// The teammates screen gets the id of the play for the zone the host is showing
				// right now, under the extra key iZonePlayId.
				intent.putExtra("iZonePlayId", mHostActivity.getCurrentZone().getZonePlay().id);
				startActivity(intent);
				
			}
		});
		
		this.mButtonShare.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mHostActivity.ShareButtonPressed();
			}
		});
		
		this.mButtonNext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				
				Map<String, String> photoPaths = mHostActivity.getPhotoPaths();
				
				// With no path map neither extra is added; a map that lacks one of the keys still
				// puts that extra, with a null value.
				if (photoPaths != null) {
					returnIntent.putExtra("tempPhotoPath", photoPaths.get("tempPhotoPath"));
					returnIntent.putExtra("origPhotoPath", photoPaths.get("origPhotoPath"));
				}
				
				// RESULT_OK: advance to the next question
				mHostActivity.setResult(Activity.RESULT_OK, returnIntent);
				mHostActivity.finish();
				// Called right after finish so the closing screen slides out to the left while the
				// one beneath slides in from the right.
				mHostActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		this.mHostActivity = (ActivityFacts) getActivity();
		// On the last question only the image changes; the click still returns RESULT_OK.
		if (mHostActivity.getCurrentZone().isLastQuestion(mHostActivity.getCurrentQuestion().id)){
			// Only the button image is swapped here; the click handler above is unchanged and
			// still finishes with RESULT_OK.
			mButtonNext.setImageDrawable(mHostActivity.getResources().getDrawable(R.drawable.button_endtour));
		}
	}

	@Override
	public void _nullifyListeners() {
		this.mButtonHome.setOnClickListener(null);
		this.mButtonTeam.setOnClickListener(null);
		this.mButtonShare.setOnClickListener(null);
		this.mButtonNext.setOnClickListener(null);
	}
}
