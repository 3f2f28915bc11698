/*
 * Holds process-wide app state and acts as the data front door for the rest of the app. onCreate
 * stores the instance in a static field, sets up the image loader, wipes the default
 * SharedPreferences when the stored app version differs from the running one, and then builds the
 * database helper and download manager. Login state (REST user name, password, current user id)
 * and the last tour are kept in default SharedPreferences. Entity lookups and updates go through
 * the DatabaseHelper's DAOs. Follower state controllers are kept only in an in-memory map.
 */
package com.alterel.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alterel.R;
import com.alterel.utility.ZoneDownloadManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlteRel extends Application {
	public enum TourType {
		Captain, Follower;

		/**
		 * Maps each constant to the lowercase string stored in preferences; getVal is the inverse,
		 * so "captain" and "follower" round-trip.
		 */
		static public String getString(TourType t) {
			String s;
			switch (t) {
			case Captain:
				s = "captain";
				break;
			case Follower:
				s = "follower";
				break;
			default:
				throw new RuntimeException("Unrecognized TourType!");
			}
			return s;
		}

		/**
		 * Matching is exact and case-sensitive. Any other string throws RuntimeException, and a
		 * null string throws NullPointerException from s.equals.
		 */
		static public TourType getVal(String s) {
			TourType type;			
			if (s.equals("captain")) {
				type = Captain;
			} else if (s.equals("follower"))  {
				type = Follower;
			} else {
				throw new RuntimeException("Unrecognized string for TourType!");
			}
			return type;
		}
	}

	/**
	 * Non-static inner class, so instances need an enclosing AlteRel.
	 */
	public class LastTour {
		public TourType type;
		public int zoneplay_id;
		public int zone_id;
		
		public LastTour(TourType type, int zone_id, int zoneplay_id) {
			this.type = type;
			this.zoneplay_id = zoneplay_id;
			this.zone_id = zone_id;
		}
	}

	/**
	 * Keyed by id. Registering the same key again replaces the earlier controller, and nothing
	 * here removes entries.
	 */
	private Map<Integer, FollowerStateController> mFollowerStateControllerMap = new HashMap<Integer, FollowerStateController>();
	
	private ZoneDownloadManager downloadManager;
	private static final String LAST_TOUR_TYPE_K = "last_tour_type";
	private static final String LAST_TOUR_ZP_ID_K = "last_tour_zp_id";
	private static final String LAST_TOUR_Z_ID_K = "last_tour_z_id";
	public static boolean show_follower_button_overlay = true;
	public static boolean show_follower_swipe_overlay = true;
	public static boolean show_add_teammates_overlay = true;
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	public static final Long MS_IN_24_HRS = 86400000L;

	/**
	 * Assigned in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static AlteRel singleton;

	public static AlteRel getInstance() {
		return singleton;
	}

	private DatabaseHelper db;

	public DatabaseHelper getDb() {
		return db;
	}

	private String mUserName;
	private String mPassword;
	private int currentUserId;

	/**
	 * Expired when no refresh time is stored (0), or when more than 24 hours have passed. For
	 * example, with now = 100,000,000 and last = 10,000,000, 100,000,000 − 86,400,000 = 13,600,000
	 * > 10,000,000, so it is expired.
	 */
	public boolean isExpired() {
		long lastCityRefresh = PreferenceManager.getDefaultSharedPreferences(this).getLong("lastCityRefresh", 0);
		return (lastCityRefresh == 0) || System.currentTimeMillis() - MS_IN_24_HRS > lastCityRefresh;
	}


	/**
	 * After the first call the value is cached in mUserName, so the preference is read at most
	 * once per process unless clearCredentials or setUname changes the field.
	 */
	public String getUname() {
		if (mUserName == null) {
			// Fall back to the stored value, then to the default from resources
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			mUserName = prefs.getString("REST_USERNAME", getApplicationContext().getString(R.string.rest_user_name));
		}
		return mUserName;
	}

	public void setUname(String value) {
		mUserName = value;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString("REST_USERNAME", value).commit();
	}

	public String getPassword() {
		if (mPassword == null) {
			// Fall back to the stored value, then to the default from resources
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			mPassword = prefs.getString("REST_PASSWORD", getApplicationContext().getString(R.string.rest_password));
		}
		return mPassword;
	}

	public void setPassowrd(String value) {
		mPassword = value;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString("REST_PASSWORD", value).commit();
	}

	/**
	 * Writes to preferences only when the id actually changes, so repeated calls with the same id
	 * cost nothing.
	 */
	public void setCurrentUserId(int userId) {

		if (this.currentUserId != userId) {
			this.currentUserId = userId;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEd = prefs.edit();
			prefsEd.putInt("currentUserId", currentUserId).commit();
		}
	}

	public int getCurrentUserId() {

		// 0 means "not loaded" as well as "no user", so while no non-zero id is stored the
		// preferences are checked again on every call.
		if (currentUserId == 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefs.contains("currentUserId")) {
				currentUserId = prefs.getInt("currentUserId", 0);
			}
		}
		return currentUserId;
	}

	/**
	 * Resets the customer data in the database, restores the default REST credentials from
	 * resources, wipes all default preferences and closes any Facebook session. The SQLException
	 * from the database reset propagates before any preference is touched.
	 */
	public void clearCredentials() throws SQLException {

		db.resetCustomerData();

		mUserName = getApplicationContext().getString(R.string.rest_user_name);
		mPassword = getApplicationContext().getString(R.string.rest_password);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEd = prefs.edit();

		// Any stored id is erased anyway by the clear below; this call mainly resets the in-memory
		// field to 0, so IsUserLoggedIn turns false.
		setCurrentUserId(0);
		prefsEd.clear().commit();
		// Writes the default credentials back after the clear, so that the next getUname and
		// getPassword read them from preferences.
		prefsEd.putString("REST_USERNAME", mUserName).commit();
		prefsEd.putString("REST_PASSWORD", mPassword).commit();


		closeFacebookSession();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so that code run during the rest of startup can use
		// getInstance.
		AlteRel.singleton = this;

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory().cacheOnDisc().build();

		ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).threadPoolSize(2).build();

		ImageLoader.getInstance().init(imageLoaderConfig);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		String storedAppVersion = prefs.getString("AppVersion", "null").toString();
		final String runningAppVersion = getResources().getString(R.string.app_version_name);
		// A fresh install or a changed version name wipes every default preference, including
		// credentials, current user id, last tour and lastCityRefresh, which makes isExpired
		// return true afterwards.
		if (storedAppVersion == "null" || !runningAppVersion.equals(storedAppVersion)) {
			// No stored version yet, or the version changed: clear the settings
			appUpdate();
		}
		// Recorded after the possible wipe, so the next launch with the same version skips
		// appUpdate.
		prefsEditor.putString("AppVersion", runningAppVersion).commit();

		// Created only after the preference reset; getDb and every DAO-based method below rely on
		// this field being set.
		db = new DatabaseHelper(getApplicationContext());

		downloadManager = new ZoneDownloadManager(this);

	}

	private void appUpdate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.clear();
		prefsEditor.commit();
	}

	public List<City> getCities() throws SQLException {
		return db.getDao(City.class).queryForAll();
	}

	public Tour getTourByZoneId(int zoneId) throws SQLException {
		// Returns the first tour whose primary zone matches, or null when none does.
		List<Tour> tours = db.getTourDao().queryForEq("primary_zone_id", zoneId);
		if (tours.size() == 0) {
			return null;
		} else {
			return tours.get(0);
		}
	}

	/**
	 * Scans the tour's zone plays in query order and returns the first one marked playable, or
	 * null when none is.
	 */
	public ZonePlay getZonePlayForTour(int tourId) throws SQLException {

		List<ZonePlay> zoneplays = db.getZonePlayDao().queryForEq("tour_id", tourId);
		for (ZonePlay play : zoneplays) {
			if (play.playable) {
				return play;
			}
		}
		return null;
	}

	public Tour getTour(int tourId) throws SQLException {
		return db.getTourDao().queryForId(tourId);
	}

	public Zone getZone(int zoneId) throws SQLException {
		return db.getZoneDao().queryForId(zoneId);
	}

	public ZonePlay getZonePlay(int id) throws SQLException {
		return db.getZonePlayDao().queryForId(id);
	}

	public ZonePlay getZonePlay(Zone zone) throws SQLException {
		// Takes the first zone play for the zone; an empty result makes get(0) throw
		// IndexOutOfBoundsException.
		return db.getZonePlayDao().queryForEq("zone_id", zone.id).get(0);
	}

	public Question getQuestion(int id) throws SQLException {
		// Ids of 0 or below return null without touching the database.
		return (id > 0) ? db.getQuestionDao().queryForId(id) : null;
	}

	public void updateZone(Zone zone) throws SQLException {
		db.getZoneDao().update(zone);
	}

	public void updateZonePlay(ZonePlay zp) throws SQLException {
		db.getZonePlayDao().update(zp);
	}

	public City getCity(int id) throws SQLException {
		return db.getCityDao().queryForId(id);
	}

	/**
	 * When no saved state exists, returns a new, unsaved state linked to the question; it is
	 * stored only once it is passed to updateQuestionGameState.
	 */
	public QuestionGameState getQuestionGameState(Question question) throws SQLException {
		QuestionGameState state;
		List<QuestionGameState> items = db.getDao(QuestionGameState.class).queryForEq("question_id", question.id);
		if (items.size() == 0) {
			state = new QuestionGameState();
			state.question = question;
		} else {
			state = items.get(0);
		}
		return state;
	}

	public void updateQuestionGameState(QuestionGameState state) throws SQLException {
		db.getDao(QuestionGameState.class).createOrUpdate(state);
	}

	@Override
	public void onTerminate() {
		DatabaseHelper.getInstance(getApplicationContext()).close();
		super.onTerminate();
	}

	/**
	 * Returns null when no user is logged in (id 0); otherwise it loads the customer row by the
	 * current id.
	 */
	public Customer getCustomer() throws SQLException {
		return this.getCurrentUserId() > 0 ? AlteRel.getInstance().getDb().getCustomerDao()
				.queryForId(this.getCurrentUserId()) : null;
	}

	public boolean IsUserLoggedIn() {
		
		return (this.getCurrentUserId() != 0);
	}

	public void RegisterFollowerStateController(Integer p_pzpId, FollowerStateController p_FollowerController) {
		mFollowerStateControllerMap.put(p_pzpId, p_FollowerController);
	}
	
	public FollowerStateController getFollowerStateController(Integer p_pzpId) {
		return mFollowerStateControllerMap.get(p_pzpId);
	}

	/**
	 * Checks for the maps app by package name; a NameNotFoundException from the package manager
	 * means it is not installed.
	 */
	public boolean isGoogleMapsInstalled() {
		boolean installed = false;
		try {
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Stores the tour as three keys in one commit; the type is saved via TourType.getString.
	 */
	public void setLastTour(Context c, LastTour tour) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = p.edit();
		editor.putString(LAST_TOUR_TYPE_K, AlteRel.TourType.getString(tour.type));
		
		editor.putInt(LAST_TOUR_ZP_ID_K, tour.zoneplay_id);
		editor.putInt(LAST_TOUR_Z_ID_K, tour.zone_id);
		editor.commit();
	}
	
	public LastTour getLastTour(Context c) {

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		// The type key alone decides whether a last tour exists. Missing id keys read as 0, and a
		// stored type string that getVal does not recognise throws.
		return p.contains(LAST_TOUR_TYPE_K) ? new LastTour(AlteRel.TourType.getVal(
				p.getString(LAST_TOUR_TYPE_K, "")), p.getInt(LAST_TOUR_Z_ID_K, 0), p.getInt(LAST_TOUR_ZP_ID_K, 0))
				: null;
	}
	
	/**
	 * Returns null for an unknown key. Database errors are rethrown unchecked with the key in the
	 * message.
	 */
	public String getSetting(String key) {
		SbSetting s;
		try {
			s = db.getSettingDao().queryForId(key);
		}
		catch(SQLException e) {
			throw new RuntimeException(String.format("Error thrown while retreiving setting %s:\n", key), e);
		}		
		return (s == null) ? null : s.value;
	}

	public void setSetting(String key, String value) {
		try {
			SbSetting.CreateOrUpdate(key, value, this.db);
		} catch (Exception e) {
			throw new RuntimeException(String.format("Error thrown while storing setting %s:\n", key), e);
		}
	}
	
	public void resetLastTour(Context c) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
		// Removes the three last-tour keys only when the type key is present; otherwise it does
		// nothing.
		if (p.contains(LAST_TOUR_TYPE_K)) {
			SharedPreferences.Editor editor = p.edit();
			editor.remove(LAST_TOUR_TYPE_K);
			editor.remove(LAST_TOUR_ZP_ID_K);
			editor.remove(LAST_TOUR_Z_ID_K);
			editor.commit();
		}
	}
	
	public void closeFacebookSession() {
		Session s = Session.getActiveSession();
		if (s != null) {
			s.closeAndClearTokenInformation();
		}
	}

	public ZoneDownloadManager getDownloadManager() {
		return downloadManager;
	}


}
