/*
 * Tests the app's side screens from the captain's account: the zone map with its starting point
 * and nearby food, stores and bars, the tour's image map, the help page with its offline fallback,
 * the intro and how-it-works video, and the fact stream with its paging. Each test drives screens
 * through the host helpers: launch and logIn, click on a view id, next to open the screen the app
 * asked for, runServices to let background services reach the backend, and toast or shown to read
 * what the user sees. The markers helper is also read by FollowerJobsTest.
 */
package com.alterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.alterel.data.AlteRel;
import com.alterel.ui.ActivityHelp;
import com.alterel.ui.ActivityHowItWorks;
import com.alterel.ui.ActivityImageMap;
import com.alterel.ui.ActivityInfactuation;
import com.alterel.ui.ActivityIntro;
import com.alterel.ui.ActivityMapView;
import com.alterel.ui.ActivityModeChoice;
import com.alterel.ui.ActivityQuestion;
import com.alterel.ui.ActivityZoneStart;

public class ExtrasJobsTest extends JobsHost {
	/** The markers on the map stand-in, one line each: title, latitude, longitude. */
	static String markers(ActivityMapView map) {
		StringBuilder shown = new StringBuilder();
		// Each marker is written as "title lat,lng" using the doubles' own string form, so the
		// expected text uses values such as 47.605 and -122.34.
		for (Marker m : ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.full_mapview)).getMap().getMarkers()) {
			shown.append(m.getTitle() + " " + m.getPosition().latitude + "," + m.getPosition().longitude + "\n");
		}
		return shown.toString();
	}

	@Test
	public void mapShowsTheStartingPointAndNearbyPlaces() throws Exception {
		ActivityZoneStart start = captainZoneStart();
		// With no maps app installed, tapping the image only shows a toast and opens no map.
		click(start, R.id.trans_image);
		assertEquals("Please Install Google Maps to get map data", toast());

		installMaps();
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The maps app and the GPS provider must both be ready before the map screen opens.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(start, R.id.trans_image);
		ActivityMapView map = next(ActivityMapView.class);
		String startingPoint = "Starting Point 47.605,-122.34\n";
		assertEquals(startingPoint, markers(map));
		click(map, R.id.button_food);
		// Searches need a current location; until one arrives, the app only asks the user to wait.
		assertEquals("Please wait until current location is fetched", toast());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.6051);
		here.setLongitude(-122.3402);
		// A simulated fix close to the starting point; idle delivers it before the toast is read.
		shadowOf(location).simulateLocation(here);
		idle();
		assertEquals("Current location has been updated", toast());
		click(map, R.id.button_food);
		runServices();
		assertEquals(startingPoint + "Dockside Chowder House 47.6055,-122.3405\nGull and Kettle Cafe 47.6046,-122.3392\n"
				+ "Pier Nine Bakery 47.6058,-122.3395\n", markers(map));
		// A second tap on the same category removes its places, leaving only the starting point.
		click(map, R.id.button_food);
		runServices();
		assertEquals(startingPoint, markers(map));
		click(map, R.id.button_store);
		runServices();
		assertEquals(startingPoint + "Tidewater Books 47.6052,-122.341\nAnchor Outfitters 47.6043,-122.3398\n"
				+ "Harborside Mall 47.6062,-122.3412\n", markers(map));
		// Choosing another category replaces the stores with the bars instead of adding to them.
		click(map, R.id.button_bar);
		runServices();
		assertEquals(startingPoint + "The Salty Lantern 47.6049,-122.3388\nLighthouse Lounge 47.6057,-122.3383\n", markers(map));

		// A zone id with no data makes the screen finish during create and name the id in a toast.
		ActivityMapView lost = Robolectric.buildActivity(ActivityMapView.class, new Intent().putExtra("zone_id", 99)).create().get();
		assertTrue(lost.isFinishing());
		assertEquals("Error getting zone no zone 99", toast());
	}

	@Test
	public void imageMapShowsTheToursOwnMap() throws Exception {
		click(captainZoneStart(), R.id.nav_zone_go);
		runServices();
		click(next(ActivityQuestion.class), R.id.button_map);
		ActivityImageMap map = next(ActivityImageMap.class);
		// The map's address comes from the tour and points at the local backend the tests use.
		assertEquals("http://127.0.0.1:8765/media/maps/harbor-lights-map.png", map.getIntent().getStringExtra("map_url"));
		assertEquals("Harbor Lights Walk\n", shown(map));
		// The image loader fetches the map from the stand-in on its own threads.
		ImageView image = map.findViewById(R.id.image_map);
		// Polls at most 100 times at 50 ms, about five seconds, idling the main looper each time
		// so a finished load can be set on the view.
		for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		assertNotNull(image.getDrawable());
	}

	@Test
	public void helpShowsTheHelpPageOrTheOfflineOne() throws Exception {
		launch();
		click(logIn(CAPTAIN, "secret123"), R.id.help_text);
		ActivityHelp help = next(ActivityHelp.class);
		assertEquals("HELP\n3.2.0D\n", shown(help));
		WebView web = help.findViewById(R.id.webView);
		assertEquals("http://127.0.0.1:8765/help/android/", shadowOf(web).getLastLoadedUrl());

		// A host lookup error reported to the page's client makes the screen toast the description
		// and load the bundled asset page instead.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
				"http://127.0.0.1:8765/help/android/");
		assertEquals("Error: net::ERR_NAME_NOT_RESOLVED\nOpening in offline mode.", toast());
		assertEquals("file:///android_asset/help-android.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void howItWorksReplaysTheIntroOrPlaysTheVideo() throws Exception {
		launch();
		ActivityModeChoice modes = logIn(CAPTAIN, "secret123");
		click(modes, R.id.how_it_works_text);
		ActivityIntro intro = next(ActivityIntro.class);
		// Opened from the mode screen, the intro hides its tab strip.
		assertTrue(intro.getSupportFragmentManager().findFragmentById(R.id.intro_tabstrip).isHidden());
		// DONE closes the intro, which leaves the mode screen behind it.
		tap(intro, "DONE");
		assertTrue(intro.isFinishing());

		// modes is still the screen behind, so it can be clicked again.
		click(modes, R.id.mode_how_it_works);
		ActivityHowItWorks how = next(ActivityHowItWorks.class);
		assertEquals("HOW IT WORKS\n", shown(how));
		ShadowVideoView video = shadowOf((VideoView) how.findViewById(R.id.videoView));
		// The video plays the raw resource through an android.resource URI and starts straight
		// away.
		assertEquals("android.resource://com.alterel/" + R.raw.hiw, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	/** Drags the fact's photo sideways by dx pixels and lets it go. */
	private static void drag(View photo, float dx) {
		// The touch starts at (160,100); the move and the release land dx pixels to the side, with
		// later event times.
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 100, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160 + dx, 100, 0));
		// Idles after the move and after the release so work posted by each runs before the next
		// step.
		idle();
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 160 + dx, 100, 0));
		idle();
	}

	private static String fact(Activity facts) {
		return ((TextView) facts.findViewById(R.id.title_view)).getText().toString();
	}

	@Test
	public void factStreamPagesThroughTheBackendsFacts() throws Exception {
		launch();
		ActivityModeChoice modes = logIn(CAPTAIN, "secret123");
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, the fact screen reports that a connection is needed.
		shadowOf(network).setActiveNetworkInfo(null);
		click(modes, R.id.mode_infacts);
		// nextController keeps the controller so the finishing screen can be paused, stopped and
		// destroyed before the mode screen is expected again.
		ActivityController<ActivityInfactuation> offline = nextController(ActivityInfactuation.class);
		runServices();
		assertEquals("A data connection is needed to get information from AlteRel", toast());
		assertTrue(offline.get().isFinishing());
		offline.pause().stop().destroy();
		next(ActivityModeChoice.class);

		shadowOf(network).setActiveNetworkInfo(online);
		click(modes, R.id.mode_infacts);
		ActivityInfactuation facts = next(ActivityInfactuation.class);
		runServices();
		// Only the text before LEARN MORE is compared.
		assertEquals("How far a lighthouse shines\nA tall lighthouse can be seen about 20 nautical miles away; the curve of the Earth "
				+ "hides it beyond that.\n", shown(facts).substring(0, shown(facts).indexOf("LEARN MORE")));
		click(facts, R.id.learn_more_text);
		// Learn more opens the fact's link as a view intent.
		assertEquals(Uri.parse("https://example.org/facts/lighthouse-range"), shadowOf(facts).getNextStartedActivity().getData());

		// Thumbs up and thumbs down each move on to the next fact, and so does a 150 pixel drag
		// either way; this makes the fifth fact current.
		click(facts, R.id.thumbs_up);
		assertEquals("The stepped lens", fact(facts));
		click(facts, R.id.thumbs_down);
		assertEquals("Heavy anchors", fact(facts));
		View photo = facts.findViewById(R.id.floating_infact_photo);
		drag(photo, 150);
		assertEquals("Why speed is in knots", fact(facts));
		drag(photo, -150);
		assertEquals("Port and starboard", fact(facts));
		// A 10 pixel drag is too short to change the fact.
		drag(photo, 10);
		assertEquals("Port and starboard", fact(facts));

		// The 16th of the first 20 facts leaves 4 unseen: the next batch is fetched.
		for (int i = 0; i < 11; i++) {
			// Eleven more facts make the 16th current: 1 first, 4 by the taps and drags above, 11
			// here.
			click(facts, R.id.thumbs_up);
		}
		runServices();
		AlteRel app = (AlteRel) facts.getApplication();
		// The table now holds the 4 unseen facts of the first batch and the 6 just fetched, and
		// the stored offset still reads 0.
		assertEquals(4 + 6, app.getDb().getInfactDao().countOf());
		assertEquals("0", app.getSetting(ActivityInfactuation.INFACT_OFFSET_K));

		// The 22nd fact leaves 4 again; the 23rd, seen before the page arrives, asks for it no second time.
		for (int i = 0; i < 7; i++) {
			click(facts, R.id.thumbs_up);
		}
		// Facts 17 to 23 are shown here; only one service was started, so the 23rd did not ask for
		// the page again before it arrived.
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		runServices();
		assertEquals("20", app.getSetting(ActivityInfactuation.INFACT_OFFSET_K));
	}
}
