/*
 * Base activity that gives subclasses the shared app state and database helper. While it is in the
 * foreground it listens for an upgrade broadcast and shows a dialog whose OK button opens the
 * supplied link. The receiver is registered in onResume and unregistered in onPause, so the two
 * calls must stay paired.
 */
package com.alterel.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.alterel.data.DatabaseHelper;
import com.alterel.data.AlteRel;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SbActivity extends FragmentActivity {
	
	// allow other activities easy access to the global app state
	AlteRel sb = AlteRel.getInstance();

	/**
	 * Passes the application context rather than this activity to the helper, so the helper does
	 * not tie itself to one screen.
	 */
	public DatabaseHelper getDb() {
		return DatabaseHelper.getInstance(AlteRel.getInstance().getApplicationContext());
	}

	/**
	 * Expects a string extra named "json" holding an object with string fields "message" and
	 * "link". The message becomes the dialog text and the link is opened on OK.
	 */
	private final BroadcastReceiver showUpgradeAlert = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String json = intent.getStringExtra("json");
				JSONTokener tokener = new JSONTokener(json);
				
				JSONObject jobj = null;
				// nextValue returns whatever JSON value comes first, so an array or bare string
				// fails the cast and goes to the catch below.
				jobj = (JSONObject)tokener.nextValue();
				final String warning = jobj.getString("message");
				final String url = jobj.getString("link");
				// The dialog is built on the context the broadcast was delivered with, which here
				// is this activity.
				AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
				alertbox.setTitle("Upgrade Alert");
				alertbox.setMessage(warning);
				alertbox.setIcon(android.R.drawable.ic_dialog_alert);
				alertbox.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent in = new Intent(Intent.ACTION_VIEW);
						in.setData(Uri.parse(url));
						SbActivity.this.startActivity(in);
					}
				});
 
				// Cancel only closes the dialog, since dialog buttons dismiss it on their own.
				alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { }
				});
				alertbox.create().show();
			} catch (JSONException | ClassCastException | NullPointerException e) {
				// A reply body that is missing or not a JSON object is reported like a parse error.
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	};
	
   @Override
   public void onResume() {
       super.onResume();
       // The action string must match the one the sender uses, and the sender's intent must carry
       // the DEFAULT category.
       IntentFilter showUpgradeAlertFilter = new IntentFilter("com.alterel.updateRequired");
       showUpgradeAlertFilter.addCategory(Intent.CATEGORY_DEFAULT);
       // Only the app's own service sends this broadcast; other apps must not reach the dialog.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
           // The exported-flag overload exists only from API 33, so older releases use the
           // two-argument form.
           registerReceiver(showUpgradeAlert, showUpgradeAlertFilter, Context.RECEIVER_NOT_EXPORTED);
       } else {
           registerReceiver(showUpgradeAlert, showUpgradeAlertFilter);
       }
   }
   
   @Override
   public void onPause() {
       super.onPause();
       // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
       // must match the registration in onResume.
       unregisterReceiver(showUpgradeAlert);
   }
}
