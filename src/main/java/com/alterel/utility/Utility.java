package com.alterel.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alterel.data.AlteRel;
import com.alterel.data.City;
import com.alterel.ui.ActivityCities;
import com.alterel.ui.ActivityTours;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

public class Utility {
	private static final int BUFFER_SIZE = 8192;

	/**
	 * True when the device has a connected network.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Returns fallback when text is null or empty.
	 */
	public static String getTextOrDefault(String text, String fallback) {
		return (text == null || text.length() == 0) ? fallback : text;
	}

	/**
	 * Touching any view under root except a text field hides the soft keyboard.
	 */
	public static void setupSoftKeyboardDismissal(final Activity activity, View root) {
		if (root == null) {
			return;
		}
		if (!(root instanceof EditText)) {
			root.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(activity);
					// not consumed, so the view still handles the touch
					return false;
				}
			});
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				setupSoftKeyboardDismissal(activity, group.getChildAt(i));
			}
		}
	}

	private static void hideSoftKeyboard(Activity activity) {
		View focused = activity.getCurrentFocus();
		if (focused != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	/**
	 * Copies from into to, replacing its content.
	 */
	public static void copyWithStreams(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Intent for browsing tours: the city list, or straight to that city's tours when only one
	 * city is stored.
	 */
	public Intent chooseCitiesOrTours() {
		AlteRel context = AlteRel.getInstance();
		Intent intent = new Intent();
		intent.setClass(context, ActivityCities.class);
		try {
			List<City> cities = context.getCities();
			if (cities.size() == 1) {
				intent.setClass(context, ActivityTours.class);
				intent.putExtra("city_id", cities.get(0).id);
			}
		} catch (SQLException e) {
			Log.e("AlteRel", "Problem reading cities: ", e);
		}
		return intent;
	}
}
