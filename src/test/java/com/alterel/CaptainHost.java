package com.alterel;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Instrumentation;
import android.os.Bundle;
import android.os.Parcel;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.alterel.ui.ActivityMain;
import com.alterel.ui.ActivityModeChoice;

/** The captain's way into the app: launch, log in, and tap what the screens show. */
@Config(shadows = CaptainHost.ParcelledServiceIntents.class)
public abstract class CaptainHost extends PhoneHost {
	/**
	 * A phone parcels a service Intent when it is started, so extras the caller changes afterwards
	 * (ActivityQuestion clears its answer list) do not reach the service.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ParcelledServiceIntents extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			Parcel p = Parcel.obtain();
			service.writeToParcel(p, 0);
			p.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(p);
			p.recycle();
			return super.startService(copy);
		}
	}

	/** The screens in front, listening for replies; on a phone only the top one is. */
	private static final List<Activity> resumed = new ArrayList<Activity>();

	@Before
	public void trackScreens() throws Exception {
		resumed.clear();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity a) {
				resumed.add(a);
			}

			public void onActivityPaused(Activity a) {
				resumed.remove(a);
			}

			public void onActivityCreated(Activity a, Bundle b) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	/**
	 * Opens the screen the app asked for last; the screens behind it pause, as on a phone.
	 * Facebook's login, which the SDK may start meanwhile, is played from the screen's results.
	 */
	public static <T extends Activity> T next(Class<T> screen) {
		pauseAll();
		Intent top;
		while ((top = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
				&& top.getComponent().getClassName().startsWith("com.facebook.")) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return PhoneHost.next(screen);
	}

	/** The user comes back to this screen. */
	static <T extends Activity> T back(T screen) {
		if (!resumed.contains(screen)) {
			pauseAll();
			new Instrumentation().callActivityOnResume(screen);
			idle();
		}
		return screen;
	}

	private static void pauseAll() {
		for (Activity a : new ArrayList<Activity>(resumed)) {
			new Instrumentation().callActivityOnPause(a);
		}
	}

	/** Starts the app as its launcher does, which fetches the cities. */
	public static void launch() throws Exception {
		PhoneHost.launch();
		pauseAll();
	}

	/** Launches, logs in as the captain and opens the home list of tours. */
	static ActivityMain captainHome() throws Exception {
		launch();
		ActivityModeChoice hub = logIn("captain@example.com", "secret123");
		click(hub, R.id.mode_tours);
		return next(ActivityMain.class);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Progress the captain made on another phone, sent to the stand-in as the app sends it. */
	static void playedElsewhere(int zonePlayId, String progressJson) throws Exception {
		api("PUT", "zoneplay/" + zonePlayId + "/", "captain@example.com", "captain-api-key", progressJson);
	}
}
