/*
 * Turns locally stored follower sync data into an ordered list of pager screens and builds the
 * content bundle each screen's fragment is created from. InitDatabase fetches the DAOs and starts
 * a sync through RestIntentService. The service's reply reaches mFollowerDataReceiver, which maps
 * the return code to a result and tells the callback. Except when there is no connection, the
 * receiver then rebuilds the screen manifest through RefreshState; it broadcasts the current
 * page's content whenever the manifest is not empty. The manifest and the two page/challenge maps
 * are shared state filled by RefreshState and read by the fragment, map, share and captain-index
 * methods. InitDatabase must run before any query method, since the DAOs start null.
 */
package com.alterel.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.alterel.R;
import com.alterel.rest.RestIntentService;
import com.alterel.ui.ActivityFollower;
import com.alterel.ui.FragmentFollowerChallenge;
import com.alterel.ui.FragmentFollowerEndgame;
import com.alterel.ui.FragmentFollowerFact;
import com.alterel.ui.SbFragment;
import com.alterel.utility.social.ShareableEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class FollowerStateController {

	/**
	 * Keys for the content bundles and for the CONTENT_UPDATE broadcast intent that carries them;
	 * the fragments' own keys are written inline in packContentBundle.
	 */
	public static final String ZONE_SHORT_NAME = "com.alterel.followerstatecontroller.zone_short_name";
	public static final String TEAM_SCORE = "com.alterel.followerstatecontroller.team_score";
	public static final String CONTENT_UPDATE = "com.alterel.followerstatecontroller.content_update";
	public static final String NO_CONNECTION_UPDATE = "com.alterel.followerstatecontroller.no_connection_update";
	public static final String INITIAL_LOAD = "com.alterel.followerstatecontroller.initial_load";
	
	/**
	 * Pager position of the page being shown; used as a manifest key by the receiver,
	 * getMapOverrideUrl and getShareableEntity, so it must name an existing entry.
	 */
	private int mCurrentScreenIndex = 0;
	/**
	 * Stays true until the first CONTENT_UPDATE broadcast is actually sent, so only that broadcast
	 * carries INITIAL_LOAD as true.
	 */
	private boolean mInitialLoad = true;
	/**
	 * Guards against registering mFollowerDataReceiver twice; unregisterFollowerDataListener
	 * resets it.
	 */
	private boolean mIsListeningFollowerSync = false;
	private Context mContext;
	private int mZoneplayId;
	private int mZoneId;
	private FollowerRoot mRoot;
	private FollowerSyncCallback mFollowerSyncCallback;
	
	/**
	 * processSyncResultCode yields Success for OK and ACCEPTED, NoConnection for the no-connection
	 * code, and UnrecoverableFailure for every other code.
	 */
	public enum FollowerSyncResult {
		Success,
		NoConnection,
		UnrecoverableFailure,
	}

	public interface FollowerSyncCallback {
		void onFollowerSyncCompleted(FollowerSyncResult result);
	}
	
	private enum ScreenType {
		Challenge,
		Fact,
		Endgame,
	}
	
	/**
	 * Id is the FollowerScreen id for a Challenge, the fact id for a Fact and empty for the
	 * Endgame. Index is 1-based: the challenge number among all challenges, or the fact's number
	 * within its challenge; the Endgame uses 0.
	 */
	private class ScreenManifestEntry {
		public ScreenManifestEntry(ScreenType type, String id, int index) {
			mType = type;
			mId = id;
			mIndex = index;
		}
		
		private ScreenType mType;
		public ScreenType getType() {
			return mType;
		}
		
		private String mId;
		public String getId() {
			return mId;
		}
		
		private int mIndex;
		public int getIndex() {
			return mIndex;
		}
	}
	
	/**
	 * Manifest keys are pager positions from 0. The challenge-to-page map goes from a zero-based
	 * challenge number to its page, and the page-to-challenge map goes from every page to the
	 * challenge that owns it.
	 */
	private Map<Integer, ScreenManifestEntry> mScreenManifest = new HashMap<Integer, ScreenManifestEntry>();
	private Map<Integer, Integer> mChallengeToPageLookup = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> mPageToChallengeLookup = new HashMap<Integer, Integer>();
	
	private Dao<FollowerRoot, Integer> mFollowerRootDao;
	private Dao<FollowerScreen, String> mFollowerScreenDao;
	private Dao<FollowerFactObject, String> mFollowerFactObjectDao;
	private Dao<AnswerPack, String> mAnswerPackDao;
	
	/**
	 * Only stores the ids; no database access happens until InitDatabase.
	 */
	public FollowerStateController(Context context, int zoneplay_id, int zone_id) {
		mContext = context;
		mZoneplayId = zoneplay_id;
		mZoneId = zone_id;
	}
	
	public void SetCurrentScreenIndex(int screenIndex) {
		mCurrentScreenIndex = screenIndex;
	}

	public boolean isListeningFollowerSync() {
		return mIsListeningFollowerSync;
	}

	/**
	 * Told to redraw from RefreshState when the screen count changes; may stay null, in which case
	 * nothing is notified.
	 */
	ActivityFollower.FollowerGameplayPagerAdapter mPagerAdapter = null;
	public void setPagerAdapter(ActivityFollower.FollowerGameplayPagerAdapter pagerAdapter) {
		mPagerAdapter = pagerAdapter;
	}
	
	/**
	 * DAOs come from the shared DatabaseHelper; a failure is rethrown unchecked, so the controller
	 * is never left without DAOs and still running.
	 */
	public void InitDatabase() {
		try {
			DatabaseHelper db = DatabaseHelper.getInstance(mContext);
			mFollowerRootDao = db.getFollowerRootDao();
			mFollowerScreenDao = db.getFollowerScreenDao();
			mFollowerFactObjectDao = db.getFollowerFactObjectDao();
			mAnswerPackDao = db.getAnswerPackDao();
		} catch (SQLException e) {
			Log.e("AlteRel", "Unable to initialize the Follower connection to database: ", e);
			throw new RuntimeException(e);
		}
		
		//Kick off a sync. This will launch a service on a different thread, and when complete,
		//it will broadcast to anyone registered with a specific action filter.
		FollowerSync();
	}

	/**
	 * Registers the receiver first so the service's reply broadcast is not missed; the reply then
	 * arrives asynchronously in mFollowerDataReceiver.
	 */
	public void FollowerSync() {
		if (!mIsListeningFollowerSync) {
			registerFollowerDataListener();
		}

		Intent intent = new Intent("com.alterel.getFollowerData", null, mContext, RestIntentService.class);
		intent.putExtra("zoneplay_id", mZoneplayId);
		mContext.startService(intent);
	}
	
	/**
	 * Loads the screen, sets its answer_seen flag and writes the whole row back.
	 */
	public void SetAnswerSeen(String id) {
		try {
			FollowerScreen s = mFollowerScreenDao.queryForId(id);
			s.answer_seen = true;
			mFollowerScreenDao.createOrUpdate(s);
		} catch (SQLException e) {
			String message = String.format("Error loading answer pack: %s", id);
			Log.e("AlteRel", message);
			throw new RuntimeException(message);
		}
	}
	
	public void RefreshState() {
		// Kept so the adapter is notified only when the number of screens changes; changed content
		// with the same count sends no notification.
		int previousScreenCount = mScreenManifest.size();
		try {
			//Get the root object from the database
			mRoot = mFollowerRootDao.queryForId(mZoneplayId);
			// Challenges for this zoneplay in their stored order; the root's id column holds the
			// zoneplay id.
			List<FollowerScreen> screens = mFollowerScreenDao.query(mFollowerScreenDao.queryBuilder().orderBy("index", true).where().eq("follower_root_id", mZoneplayId).prepare());

			//Build the screen index lookup table
			int i, j, k;
			List<String> factIdList;
			i = j = 0;
			k = 1;
			for(FollowerScreen s : screens) {
				mChallengeToPageLookup.put(k-1, j);
				mPageToChallengeLookup.put(j, k-1);
				mScreenManifest.put(i++, new ScreenManifestEntry(ScreenType.Challenge, s.id, k));
				
				// The facts collection is walked only to gather ids; closing in finally releases
				// its cursor even if the walk throws.
				CloseableWrappedIterable<FollowerFactObject> itr = s.facts.getWrappedIterable();
				factIdList = new ArrayList<String>();
				try { 
				  for (FollowerFactObject f : itr) {
					factIdList.add(f.id);
				  }
				  j++;
				} finally { 
				  // Please close the results!
				  itr.close();
				}
				
				int l = 1;
				// Facts are queried again by id so they come out ordered by their own index
				// column; l numbers them from 1 within this challenge.
				for(FollowerFactObject f : mFollowerFactObjectDao.query(mFollowerFactObjectDao.queryBuilder().orderBy("index", true).where().in("id",  factIdList).prepare())) {
					mScreenManifest.put(i++, new ScreenManifestEntry(ScreenType.Fact, f.id, l++));
					mPageToChallengeLookup.put(j, k-1);
					j++;
				}
				k++;
			}
						
			//If the end game has been accessed, inject this screen as the last screen. The root is
			//null when no sync has ever stored it.
			if (mRoot != null && mRoot.viewed_end_game) {
				// The manifest is not cleared between refreshes, so an Endgame already in the last
				// slot must not be appended again. If new screens overwrote its key, it is
				// appended after them.
				if(mScreenManifest.get(mScreenManifest.size()-1).getType() != ScreenType.Endgame) {
					mScreenManifest.put(mScreenManifest.size(), new ScreenManifestEntry(ScreenType.Endgame, "", 0));
				}
			}
		} catch (SQLException e) {
			Log.e("AlteRel", "SQLException while refreshing follower state: ", e);
			throw new RuntimeException(e);
		}
		
		int newScreenCount = mScreenManifest.size();
		
		//Notify the pager adapter that the screen set is changed
		if (previousScreenCount != newScreenCount && mPagerAdapter != null)
		{
			mPagerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds the fragment for one pager position from its manifest entry; screenIndex must be an
	 * existing key. The Endgame branch also calls resetLastTour, so the context must be an
	 * AlteRel.
	 */
	public Fragment GetGameplayFragment(int screenIndex) {

		SbFragment fragment;

		ScreenManifestEntry screen = mScreenManifest.get(screenIndex);
		if(screen.getType() == ScreenType.Challenge) {
			fragment = FragmentFollowerChallenge.newInstance(packContentBundle(screen));
		} else if(screen.getType() == ScreenType.Fact) {
			fragment = FragmentFollowerFact.newInstance(packContentBundle(screen));
		} else if(screen.getType() == ScreenType.Endgame) {
			((AlteRel)mContext).resetLastTour(mContext);
			fragment = FragmentFollowerEndgame.newInstance(packContentBundle(screen));
		} else {
			String message = "Pager requested unknown screen type";
			Log.e("AlteRel", message);
			throw new RuntimeException(message);
		}
		
		return fragment;
	}

	/**
	 * Every bundle gets the tour short name and the captain score, so mRoot must already be loaded
	 * by RefreshState. The rest depends on the screen type.
	 */
	private Bundle packContentBundle(ScreenManifestEntry screen) {
		Bundle b = new Bundle();
		Tour tour;
		try {
			tour = ((AlteRel)mContext).getTourByZoneId(mZoneId);
		} catch (SQLException e) {
			Log.e("AlteRel", "Problem retrieving tour:", e);
			throw new RuntimeException(e);
		}
		
		b.putString(ZONE_SHORT_NAME, tour.short_name);
		b.putInt(TEAM_SCORE, mRoot.captain_score);
		
		// Relative image paths from the database are joined to this base string.
		String imageUrlPrefix = mContext.getResources().getString(R.string.fact_baseurl);
		switch(screen.getType()) {
		case Challenge:
			FollowerScreen fs;
			try {
				fs = mFollowerScreenDao.queryForId(screen.getId());
				// Refresh loads the pack's columns into the screen's foreign object before they
				// are read below.
				mAnswerPackDao.refresh(fs.answer_pack);
			} catch (SQLException e) {
				Log.e("AlteRel", "SQL exception caught while querying for FollowerScreen:", e);
				throw new RuntimeException(e);
			}
			b.putString("com.alterel.fragmentfollowerchallenge.id", fs.id);
			b.putInt("com.alterel.fragmentfollowerchallenge.challenge_type", fs.challenge_type);
			b.putString("com.alterel.fragmentfollowerchallenge.question_text", fs.question_text);
			b.putInt("com.alterel.fragmentfollowerchallenge.score_before_question", fs.score_before_question);
			// current_challenge is the 1-based challenge number from the manifest, not the pager
			// position.
			b.putInt("com.alterel.fragmentfollowerchallenge.current_challenge", screen.getIndex());
			b.putInt("com.alterel.fragmentfollowerchallenge.total_challenges", mRoot.zoneplay_max_index);
			b.putBoolean("com.alterel.fragmentfollowerchallenge.answer_seen", fs.answer_seen);
			if(fs.question_image_url != null) { 
				b.putString("com.alterel.fragmentfollowerchallenge.question_image_url", imageUrlPrefix + fs.question_image_url);
			}
		
			// Without a pack, points, answers and the answer photo keys are simply absent from the
			// bundle.
			if(fs.answer_pack != null) {	
				b.putInt("com.alterel.fragmentfollowerchallenge.points", fs.answer_pack.points);
				if(fs.answer_pack.answer_photo_url != null) {
					b.putString("com.alterel.fragmentfollowerchallenge.answer_photo_url", imageUrlPrefix + fs.answer_pack.answer_photo_url);
				}
				if(fs.answer_pack.correct_answer != null) {
					b.putString("com.alterel.fragmentfollowerchallenge.correct_answer", fs.answer_pack.correct_answer);
				}
				try {
					b.putSerializable("com.alterel.fragmentfollowerchallenge.answers", fs.answer_pack.GetAnswerList());
				} catch (JSONException e) {
					Log.e("StayBoots", "Problem reading answerlist json:", e);
					throw new RuntimeException(e);
				}				
			}
			
			break;
		case Fact:
			FollowerFactObject f;
			try {	
				f = mFollowerFactObjectDao.queryForId(screen.getId());
			} catch (SQLException e) {
				Log.e("AlteRel", "SQL exception caught while querying for FollowerFactObject:", e);
				throw new RuntimeException(e);
			}
			b.putString("com.alterel.fragmentfollowerfact.fact_text", f.fact_text);
			b.putString("com.alterel.fragmentfollowerfact.fact_image_url", imageUrlPrefix + f.fact_image_url);
			break;
			
		case Endgame:
			// challenges_completed is the number of correct answers counted by getCorrectCount,
			// set against the tour's total available points.
			int maxPoints = tour.total_points_available;
			String endgameMessage = tour.endgame_message;
			
			b.putInt("com.alterel.fragmentfollowerendgame.points_max", maxPoints);
			b.putInt("com.alterel.fragmentfollowerendgame.challenges_completed", getCorrectCount());
			b.putInt("com.alterel.fragmentfollowerendgame.challenges_total", mRoot.zoneplay_max_index);
			b.putString("com.alterel.fragmentfollowerendgame.endgame_message", endgameMessage);
			break;
			
		default:
				String errorMessage = "Bundle requested for unknown screen type - FollowerStateController";
				Log.e("AlteRel", errorMessage);
				throw new RuntimeException(errorMessage);
		}
		
		return b;
	}

	public int GetScreenCount() {
		return mScreenManifest.size();
	}
	
	/**
	 * For a non-Endgame page, re-queries the challenges in the same order as RefreshState and
	 * picks the one owning the current page. Example: page 2 maps to challenge 0, the first
	 * screen. A null custom_map, or the Endgame page, falls back to the tour's map.
	 */
	public String getMapOverrideUrl() {
		String mapUrl = null;
		ScreenManifestEntry manifestEntry = mScreenManifest.get(mCurrentScreenIndex);
		if (manifestEntry.getType() != ScreenType.Endgame)
		{
			List<FollowerScreen> followerScreens;
			try 
			{
				followerScreens = mFollowerScreenDao.query(mFollowerScreenDao.queryBuilder()
				                                                             .orderBy("index", true)
				                                                             .where()
				                                                             .eq("follower_root_id", mZoneplayId)
				                                                             .prepare());
			}
			catch (SQLException e)
			{
				Log.e("AlteRel", "SQL exception caught while querying for FollowerScreen: ", e);
				throw new RuntimeException(e);
			}
			
			FollowerScreen screen = followerScreens.get(mPageToChallengeLookup.get(mCurrentScreenIndex));
			
			mapUrl = screen.custom_map;
		}
		
		if (mapUrl == null) {
			Tour tour;
			try 
			{
				tour = ((AlteRel)mContext).getTourByZoneId(mZoneId);
			}
			catch (SQLException e)
			{
				Log.e("AlteRel", "Problem retrieving tour:", e);
				throw new RuntimeException(e);
			}
			
			mapUrl = tour.custom_map;				
		}

		return mapUrl;
	}

	/**
	 * Challenge and Endgame pages share the tour photo and tour text. A Fact page shares its own
	 * image and fact text.
	 */
	public ShareableEntity getShareableEntity() {
		ShareableEntity entity;
		ScreenManifestEntry screen = mScreenManifest.get(mCurrentScreenIndex);		
		String imageUrlPrefix = mContext.getResources().getString(R.string.fact_baseurl);
		String tourUrlPrefix = mContext.getResources().getString(R.string.sb_base_url);
		StringBuilder sb = new StringBuilder();

		ScreenType screenType = screen.getType();
		Tour tour;
		try {
			tour = ((AlteRel)mContext).getTourByZoneId(mZoneId);
		} catch (SQLException e) {
			Log.e("AlteRel", "SQL exception caught while querying for Zone: ", e);
			throw new RuntimeException(e);
		}
		String custom_copy = tour.custom_facebook_copy;
		
		switch (screenType) {
		case Challenge:
		case Endgame:
			if (custom_copy != null) {
				sb.append(custom_copy);
				sb.append(" Join the fun: www.alterel.com");
			} else {
				// Only the verb tense differs: present for a challenge and past for the endgame.
				sb.append(screenType == ScreenType.Challenge ? "Learning tons about " : "Learned tons about ");
				sb.append(tour.short_name);
				sb.append(" on our Stray Boots game! Wanna learn something too? Join in the fun: www.alterel.com"); 
			}
			entity = new ShareableEntity(tourUrlPrefix + tour.list_photo, sb.toString());
			break;
		case Fact:
			FollowerFactObject f;
			try {	
				f = mFollowerFactObjectDao.queryForId(screen.getId());
			} catch (SQLException e) {
				Log.e("AlteRel", "SQL exception caught while querying for FollowerFactObject: ", e);
				throw new RuntimeException(e);
			}

			if (custom_copy != null) {
				sb.append(custom_copy);
				sb.append(" Did you know... ");
				// Every occurrence of these two words is removed from the fact text before it is
				// shared.
				sb.append(f.fact_text.replace("Great!", "").replace("Correct!", ""));
				sb.append(" Join the fun: www.alterel.com");
			} else {
				sb.append("Learning tons about the city on our Stray Boots game! ");
				sb.append("Did you know... ");
				sb.append(f.fact_text.replace("Great!", "").replace("Correct!", ""));
				sb.append(" Join the fun: www.alterel.com");
			}
			entity = new ShareableEntity(imageUrlPrefix + f.fact_image_url, sb.toString());
			break;
		default:
			throw new RuntimeException("Unknown challenge type!");
		}
		
		return entity;
	}

	/**
	 * Counts answers, not screens: each screen's pack is refreshed and every answer whose
	 * getCorrect is true adds one. A screen with two correct answers adds 2. The iterator is
	 * closed in finally even when parsing fails.
	 */
	private int getCorrectCount() {
		int numCorrect = 0;
		CloseableWrappedIterable<FollowerScreen> screenIter;
		try {
			screenIter = mRoot.screens.getWrappedIterable();
			try {
				for(FollowerScreen screen : screenIter) {
					// A screen without an answer pack, or a pack without answers, adds nothing.
					if (screen.answer_pack == null) {
						continue;
					}
					((AlteRel)mContext).getDb().getAnswerPackDao().refresh(screen.answer_pack);
					List<Answer> answers = screen.answer_pack.GetAnswerList();
					if (answers == null) {
						continue;
					}
					for(Answer a : answers) {
						if(a.getCorrect()) {
							numCorrect++;
						}
					}
				}
			} finally {
				screenIter.close();
			}
		} catch (SQLException e) {
			Log.e("AlteRel", "Problem iterating screens:", e);
			throw new RuntimeException(e);
		} catch (JSONException e) {
			Log.e("AlteRel", "Problem iterating screens:", e);
			throw new RuntimeException(e);
		}
		
		return numCorrect;
	}

	/**
	 * Handles the sync service's reply. The callback hears the result first. Except when there is
	 * no connection, state is then rebuilt before the current page's content is broadcast. With no
	 * connection, the last loaded state is broadcast again with NO_CONNECTION_UPDATE set. Nothing
	 * is broadcast while no page has been loaded.
	 */
	private final BroadcastReceiver mFollowerDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent returnedIntent) {
			// A reply without the extra reads as 0.
			FollowerSyncResult syncResult = processSyncResultCode(returnedIntent.getIntExtra("restReturnCode", 0));
			if (mFollowerSyncCallback != null) {
				mFollowerSyncCallback.onFollowerSyncCompleted(syncResult);
			}
			
			Intent contentRefreshIntent = new Intent();
			
			// With no connection the manifest from the last load is kept and resent, marked by
			// NO_CONNECTION_UPDATE.
			if (syncResult != FollowerSyncResult.NoConnection) {
				RefreshState();
			} else {
				contentRefreshIntent.putExtra(NO_CONNECTION_UPDATE, true);
			}
			
			// Until a sync has stored some state there is no page to send.
			if (mScreenManifest.isEmpty()) {
				return;
			}
			
			contentRefreshIntent.setAction(CONTENT_UPDATE);
			contentRefreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current page's bundle becomes the broadcast's extras alongside the flags.
			contentRefreshIntent.putExtras(packContentBundle(mScreenManifest.get(mCurrentScreenIndex)));
			contentRefreshIntent.putExtra(INITIAL_LOAD, mInitialLoad);
			
			if (mInitialLoad) {
				mInitialLoad = false;
			}
			
			mContext.sendBroadcast(contentRefreshIntent);
		}
	};
	
	/**
	 * Listens for the sync service's result action in the default category; the flag makes
	 * repeated calls register once.
	 */
	public void registerFollowerDataListener() {
		if (!mIsListeningFollowerSync) {
			mIsListeningFollowerSync = true;
			
			// Create a new filter to receive the result of the Intent Service
			IntentFilter followerDataFilter = new IntentFilter("com.alterel.followerDataUpdated");
			followerDataFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the broadcast receiver
			mContext.registerReceiver(mFollowerDataReceiver, followerDataFilter);
		}
	}

	/**
	 * The flag is cleared first. Unregistering a receiver that is not registered throws
	 * IllegalArgumentException, which is only logged.
	 */
	public void unregisterFollowerDataListener() {
		mIsListeningFollowerSync = false;

		try {
			mContext.unregisterReceiver(mFollowerDataReceiver);
		} catch (IllegalArgumentException e) {
			Log.d("AlteRel", "Broadcast receiver not registered", e);
		}
	}
	
	/**
	 * Holds one callback; a new one replaces the old.
	 */
	public void registerFollowerSyncCallback(FollowerSyncCallback followerSyncCallback) {
		mFollowerSyncCallback = followerSyncCallback;
	}
	
	public void unregisterFollowerSyncCallback() {
		mFollowerSyncCallback = null;
	}
	
	/**
	 * Returns page 0 once the endgame has been viewed. Otherwise it treats captain_index as a
	 * zero-based challenge number; in the RefreshState example, captain_index 1 gives page 3.
	 */
	public int getCurrentCaptainChallengePagerIndex() {
		return mRoot.viewed_end_game ? 0 : mChallengeToPageLookup.get(mRoot.captain_index);
	}
	
	/**
	 * Given an HTTP like code, display a message to the user and return the sync result.
	 * @param code the result code returned by the sync service
	 */
	private FollowerSyncResult processSyncResultCode (int code){
		// Starts as UnrecoverableFailure, and only OK, ACCEPTED and the no-connection code replace
		// it. Every case except the two success codes also shows a long toast.
		FollowerSyncResult syncResult = FollowerSyncResult.UnrecoverableFailure;
		switch (code) {
	      case RestIntentService.HTTP_OK:
	    	  syncResult = FollowerSyncResult.Success;
	    	  break;
	      case RestIntentService.HTTP_ACCEPTED: 
	    	  syncResult = FollowerSyncResult.Success;
	    	  break;
	      case RestIntentService.RESPONSE_CODE_NOCONNECTION: 
	    	  Toast.makeText(mContext, "A data connection is needed to get information from AlteRel", Toast.LENGTH_LONG).show();
	    	  syncResult = FollowerSyncResult.NoConnection;
	    	  break;
	      case RestIntentService.HTTP_NOT_FOUND: 
	    	  Toast.makeText(mContext, "Zoneplay does not exist", Toast.LENGTH_LONG).show();
	    	  break;
	      case RestIntentService.HTTP_EXPECTATION_FAILED: 
	    	  Toast.makeText(mContext, "This customer does not have access to the given zoneplay", Toast.LENGTH_LONG).show();
	    	  break;
	      case RestIntentService.HTTP_UNPROCESSABLE_ENTITY: 
	    	  Toast.makeText(mContext, "No LoginActivity for this customer/device", Toast.LENGTH_LONG).show();
	    	  break;
	      case RestIntentService.HTTP_INTERNAL_ERROR: 
	    	  Toast.makeText(mContext, "An internal error occured. Please contact customer service", Toast.LENGTH_LONG).show();
	    	  break;
	      default: 
	    	  Toast.makeText(mContext, String.format("Unknown response code: %d", code), Toast.LENGTH_LONG).show();
	    	  break;
		}
		
		return syncResult;
	}
}
