/*
 * Bottom tab strip of the question screen with home, team, map, hint and skip buttons.
 * _initFragmentView finds the five buttons, _setupListeners attaches handlers and
 * _nullifyListeners removes them. The handlers read the current zone and question from the host
 * ActivityQuestion, which is captured in onActivityCreated, so clicks depend on that having run.
 * The map button chooses between a custom image map and the Google Maps based view.
 */
package com.alterel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alterel.R;
import com.alterel.data.Question;
import com.alterel.data.Tour;
import com.alterel.data.Zone;

import org.json.JSONException;
import org.json.JSONObject;

/* The bottom tab strip displayed on the question screen */
public class FragmentQuestionTabstrip extends ClickListeningFragment {
	private RelativeLayout mButtonHome;
	private RelativeLayout mButtonTeam;
	private RelativeLayout mButtonMap;
	private RelativeLayout mButtonHint;
	private RelativeLayout mButtonSkip;
	private ActivityQuestion mHostActivity;

	protected int _getLayoutId() {
		return R.layout.fragment_question_tabstrip;
	}

	public void _initFragmentView (View v) {
		mButtonHome = (RelativeLayout) v.findViewById(R.id.button_home);
		mButtonTeam = (RelativeLayout) v.findViewById(R.id.button_team);
		mButtonMap = (RelativeLayout) v.findViewById(R.id.button_map);
		mButtonHint = (RelativeLayout) v.findViewById(R.id.button_hint);
		mButtonSkip = (RelativeLayout) v.findViewById(R.id.button_skip);
	}

	protected void _setupListeners() {
		mButtonHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(v.getContext(), ActivityModeChoice.class);
				// Finishes every activity above an existing ActivityModeChoice in the task, so the
				// question screens do not stay on the back stack.
				intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		mButtonTeam.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The teammates screen receives the current zone play's id under the key
				// iZonePlayId; this throws NullPointerException if the current zone or its zone
				// play is null.
				Intent intent = new Intent();
				intent.setClass(v.getContext(), ActivityTeammates.class);

				// get the current zone play id
				intent.putExtra("iZonePlayId", mHostActivity.getCurrentZone().getZonePlay().id);

				startActivity(intent);
			}
		});
		mButtonMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Zone currentZone = mHostActivity.getCurrentZone();
				Tour currentTour = currentZone.tour;
				Question currentQuestion = mHostActivity.getCurrentQuestion();

				// If there is no custom map for this challenge or the tour, just show google maps.
				if (currentTour.custom_map == null && currentQuestion.custom_map == null) {
					launchGoogleMapsActivity();
				}
				// Otherwise, show the custom map.
				else {
					String map_url = null;

					// The question's map takes precedence over the tour's. With both set, the
					// question's path is used; with only the tour's set, the tour's path is used.
					if (currentQuestion.custom_map != null) {
						map_url = currentQuestion.custom_map;
					}
					else if (currentTour.custom_map != null) {
						map_url = currentTour.custom_map;
					}

					if (map_url != null) {
						Intent intent = new Intent();
						// The stored map path is relative, so the sb_base_url string resource is
						// prepended to form the full address passed as map_url, along with the
						// zone id.
						intent.putExtra("map_url", getResources().getString(R.string.sb_base_url) + map_url);
						intent.putExtra("zone_id", currentZone.id);
						intent.setClass(mHostActivity, ActivityImageMap.class);
						mHostActivity.startActivity(intent);
					}
					else {
						// Assume its google maps as a default fallback if we don't immediately find a custom map..
						launchGoogleMapsActivity();
					}
				}
			}
		});
		mButtonHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hint is shown first, then a "Viewed Hint" analytics event is recorded with
				// the zone and the question type. A JSONException while building the properties is
				// only printed, and the event is still sent with whatever properties were added.
				mHostActivity.showHintOverlay();

				JSONObject properties = new JSONObject();
				try {
					properties.put("Zone", mHostActivity.getCurrentZone());
					properties.put("Question Type", mHostActivity.getCurrentQuestion().type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ActivityMain.getMixpanelInstance().track("Viewed Hint", properties);

			}
		});
		mButtonSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host activity handles skipping entirely.
				mHostActivity.skipTheChallenge();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws if the host is anything other than ActivityQuestion; the field stays
		// null until this runs.
		mHostActivity = (ActivityQuestion)getActivity();
	}

	protected void _nullifyListeners() {
		mButtonHome.setOnClickListener(null);
		mButtonTeam.setOnClickListener(null);
		mButtonMap.setOnClickListener(null);
		mButtonHint.setOnClickListener(null);
		mButtonSkip.setOnClickListener(null);
	}

	/**
	 * If Google Maps is not installed, the user only sees a long toast. Otherwise ActivityMapView
	 * opens with the current zone's id under zone_id.
	 */
	private void launchGoogleMapsActivity() {
		Intent intent = new Intent();
		if (!mHostActivity.isGoogleMapsInstalled()) {
			Toast.makeText(mHostActivity.getApplicationContext(), "Please Install Google Maps to get map data", Toast.LENGTH_LONG).show();
		}
		else {
			intent.putExtra("zone_id", mHostActivity.getCurrentZone().id);
			intent.setClass(mHostActivity.getApplicationContext(), ActivityMapView.class);
			startActivity(intent);
		}
	}
}
