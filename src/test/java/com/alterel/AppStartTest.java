/*
 * Checks application start-up in the test phone environment. The application object must be the
 * shared instance, with its database and download manager ready. Start-up keeps or resets settings
 * depending on the stored AppVersion. The manifest's launcher intent must open the account screen,
 * which leads to the intro once services have run.
 */
package com.alterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alterel.data.AlteRel;
import com.alterel.ui.ActivityCreateAccount;
import com.alterel.ui.ActivityIntro;

public class AppStartTest extends PhoneHost {
	@Test
	public void applicationStartsAndClearsSettingsOfAnotherVersion() {
		AlteRel app = (AlteRel) RuntimeEnvironment.getApplication();
		assertSame(app, AlteRel.getInstance());
		assertNotNull(app.getDb());
		assertNotNull(app.getDownloadManager());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("3.2.0", prefs.getString("AppVersion", null));

		prefs.edit().putString("REST_USERNAME", "kept@example.com").commit();
		app.onCreate();
		assertEquals("kept@example.com", prefs.getString("REST_USERNAME", null));

		// With an older version stored, the next onCreate clears the other settings and records
		// the current version; with the current version stored, the username set earlier survives.
		prefs.edit().putString("AppVersion", "3.1.0").commit();
		app.onCreate();
		assertFalse(prefs.contains("REST_USERNAME"));
		assertEquals("3.2.0", prefs.getString("AppVersion", null));
	}

	@Test
	public void launcherOfTheManifestOpensTheFirstScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alterel");
		assertEquals(ActivityCreateAccount.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(ActivityCreateAccount.class, launch).setup();
		// Services started by the first screen are run before the intro is expected.
		runServices();
		next(ActivityIntro.class);
	}
}
