/*
 * Tests browsing cities and tours, starting a free tour after logging in, and activating a ticket
 * under Robolectric. Purchases and tickets are written straight into the backend before any screen
 * loads. Tour rows are told apart by the drawable resource behind their availability icon, read
 * through image(). Outgoing intents are caught from the application shadow instead of being
 * started, so the tests check their action, target and extras.
 */
package com.alterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alterel.data.AlteRel;
import com.alterel.ui.ActivityActivate;
import com.alterel.ui.ActivityCities;
import com.alterel.ui.ActivityMain;
import com.alterel.ui.ActivityTours;
import com.alterel.ui.ActivityZoneStart;

public class TourJobsTest extends CaptainHost {
	@Test
	public void citiesAndTheirToursOfferPlayFreeOrBuy() throws Exception {
		// These two purchases make one Harbor City tour and one private tour playable for the
		// captain, which is what the "ready to play" counts below reflect.
		backend.recordPurchase("captain@example.com", 102);
		backend.recordPurchase("captain@example.com", 103);
		tap(captainHome(), "BROWSE TOURS");
		ActivityCities cities = next(ActivityCities.class);
		ListView cityRows = (ListView) cities.findViewById(R.id.list_cities);
		assertEquals("Harbor City\n3 tours, 1 tour ready to play \nPrivate Tours\n1 tour, 1 tour ready to play \n"
				+ "Ridgeview\n1 tour\n", visibleText(cityRows));
		// The second row is the private-tours group, which uses a bundled image instead of a city
		// picture.
		assertEquals(R.drawable.private_tour_image, image(cityRows.getChildAt(1), R.id.city_image));

		tap(cities, "Harbor City");
		ActivityTours tours = next(ActivityTours.class);
		assertEquals("Harbor City", text(tours, R.id.banner_title));
		ListView tourRows = (ListView) tours.findViewById(R.id.list_tours);
		String[] names = {"Old Town Mysteries", "Harbor Lights Walk", "Harbor Night Crawl"};
		// Row order and icons go together: the owned tour shows play, the free one free, and the
		// rest buy.
		int[] icons = {R.drawable.round_play, R.drawable.round_free, R.drawable.round_buy};
		assertEquals(3, tourRows.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], ((TextView) tourRows.getChildAt(i).findViewById(R.id.tour_name)).getText());
			assertEquals(icons[i], image(tourRows.getChildAt(i), R.id.tour_availability));
		}

		tap(tours, "Harbor Night Crawl");
		// Tapping a tour the captain can only buy opens the browser at its buy page on the local
		// server, not an in-app screen.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:8765/buy/harbor-night-crawl", browser.getDataString());
		tap(tours, "Old Town Mysteries");
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityZoneStart.class.getName(), start.getComponent().getClassName());
		// Tapping an owned tour starts the zone start screen with the zone id and tour id as
		// extras.
		assertEquals(12, start.getIntExtra("zone_id", 0));
		assertEquals(102, start.getIntExtra("tour_id", 0));

		// Without city_id the screen only toasts; with an unknown id it toasts and shows the
		// empty-list text.
		open(ActivityTours.class, new Intent());
		assertEquals("Error loading tours, no city id provided", toast());
		ActivityTours lost = open(ActivityTours.class, new Intent().putExtra("city_id", 99));
		assertEquals("Error loading city information no city 99", toast());
		assertEquals("No tours to show yet.\n", shown(lost));
	}

	@Test
	public void freeTourAsksToLogInThenStartsItsNewPlay() throws Exception {
		launch();
		ActivityTours tours = open(ActivityTours.class, new Intent().putExtra("city_id", 1));
		tap(tours, "Harbor Lights Walk");
		// While logged out, tapping a free tour asks the user to log in. The positive button leads
		// to the main screen, and the negative one reads Browse.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login", shadowOf(prompt).getTitle());
		assertEquals("Browse", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		next(ActivityMain.class);

		logIn("captain@example.com", "secret123");
		back(tours);
		ConnectivityManager connectivity = (ConnectivityManager) tours.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the app reports the missing connection itself, with code 0,
		// instead of calling the server. The saved info is restored afterwards.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(tours, "Harbor Lights Walk");
		runServices();
		assertEquals("0 A data connection is needed to get information from AlteRel", toast());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		tap(tours, "Harbor Lights Walk");
		runServices();
		ActivityZoneStart start = next(ActivityZoneStart.class);
		// The free tour created a new zone play for zone 11, and the started screen received that
		// play's id.
		JSONObject play = backend.customer("captain@example.com").getJSONArray("zoneplays").getJSONObject(0);
		assertEquals(11, play.getInt("zone_id"));
		assertEquals(play.getInt("id"), start.getIntent().getIntExtra("zoneplay_id", 0));
		assertEquals("Harbor Lights", text(start, R.id.banner_title));
	}

	@Test
	public void ticketAddsItsTourAndLeadsToTheTourList() throws Exception {
		// The ticket is sold before launch, so logging in with it can grant the tour.
		backend.sellTicket("SBTX-4711", 104);
		launch();
		click(logIn("captain@example.com", "secret123"), R.id.mode_activate);
		ActivityActivate activate = next(ActivityActivate.class);
		EditText code = (EditText) activate.findViewById(R.id.et_activate);
		// The code field starts with its prefix filled in, so the test appends only the rest.
		assertEquals("SBTX-", code.getText().toString());
		code.append("0815");
		click(activate, R.id.round_play);
		runServices();
		// An unknown code is refused with 403, and the app shows that status in its toast.
		assertEquals("403 There was an error contacting AlteRel", toast());

		click(activate, R.id.et_clearinput);
		// Appending only the digits works because clearing the input leaves the prefix in place,
		// giving the sold code.
		code.append("4711");
		click(activate, R.id.round_play);
		runServices();
		// Activation marks the ticket used, and no progress dialog is left open.
		assertTrue(backend.state().getJSONArray("tickets").getJSONObject(0).getBoolean("used"));
		for (Dialog spinner : ShadowDialog.getShownDialogs()) {
			assertFalse(spinner.isShowing());
		}
		tap(next(ActivityCities.class), "Harbor City");
		ActivityTours tours = next(ActivityTours.class);
		// The row is two levels above the view showing the tour name.
		View row = (View) find(tours.getWindow().getDecorView(), "Harbor Night Crawl").getParent().getParent();
		// The tour granted by the ticket now shows the play icon.
		assertEquals(R.drawable.round_play, image(row, R.id.tour_availability));
	}

	private static int image(View row, int id) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, which the tests
		// compare with R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
