/*
 * Runs as a single test that starts the launcher's screen and then plays the steps in order: type
 * sets a field found by its id name, tap taps shown text, falling back to an open dialog when the
 * screen lacks it. After launch and after each tap, follow delivers queued requests, opens every
 * started screen in turn, and prints the last screen's text, any shown dialog and the latest
 * toast.
 */
package com.alterel;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

/**
 * The README's start command: boots the app as a phone's launcher would, with the backend
 * stand-in, and prints the visible text of each screen it reaches. The property steps plays a
 * user's input on the way, e.g. -Dsteps="tap:sign in;type:et_email=a@b.com;tap:LOG IN".
 */
public class Phone extends PhoneHost {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alterel");
		Activity screen = follow(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get());
		// An unset property yields one empty step, which matches neither branch and is skipped.
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] kv = step.split(":", 2);
			if (kv[0].equals("type")) {
				String[] field = kv[1].split("=", 2);
				((TextView) screen.findViewById(screen.getResources().getIdentifier(field[0], "id", "com.alterel"))).setText(field[1]);
			} else if (kv[0].equals("tap")) {
				View root = screen.getWindow().getDecorView();
				Dialog d = ShadowDialog.getLatestDialog();
				if (find(root, kv[1]) == null && d != null && d.isShowing()) {
					root = d.getWindow().getDecorView();
				}
				System.out.println("> tap " + kv[1]);
				tap(root, kv[1]);
				screen = follow(screen);
			}
		}
	}

	private Activity follow(Activity screen) throws Exception {
		idle();
		runServices();
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Intents without a component, such as those for other apps, are only printed.
			if (i.getComponent() == null) {
				System.out.println("> opens " + i.getAction() + " " + i.getData());
				continue;
			}
			screen = open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
			runServices();
		}
		System.out.println("=== " + screen.getClass().getSimpleName());
		System.out.print(shown(screen));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.print("[dialog]\n" + visibleText(d.getWindow().getDecorView()));
		}
		if (toast() != null) {
			System.out.println("[toast] " + toast());
			// The toast is cleared so that the next screen does not print it again.
			ShadowToast.reset();
		}
		return screen;
	}
}
