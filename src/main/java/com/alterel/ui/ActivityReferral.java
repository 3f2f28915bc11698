/*
 * Shows a form for sending a referral for one zone play and posts the entered names, recipient
 * email and message through RestIntentService. It also loads the tour and city shown on the form.
 * onCreate reads the zone and zone play ids from the launching intent and fills labels from
 * optional extras. A failed load finishes the screen at once. The send button validates the form
 * and starts the service; the reply comes back as a broadcast, which the receiver handles only
 * between onResume and onPause and turns into a toast and, on success or an unhandled code, a
 * result for the caller. A contact picker can fill the recipient fields, and onDestroy sends
 * tracking events from flags set along the way.
 */
package com.alterel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alterel.R;
import com.alterel.data.City;
import com.alterel.data.Tour;
import com.alterel.data.ZonePlay;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.Utility;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReferral extends SbActivity implements View.OnClickListener {

	/**
	 * Request code for the contact picker; onActivityResult fills the recipient fields only for
	 * this code and shows an error toast for any other.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	public static final int REFERRAL_RESULT = 1;
	/**
	 * Result code handed to the caller when the zone play, tour or city cannot be loaded in
	 * onCreate.
	 */
	public static final int REFERRAL_RESULT_SQL_ERROR = 2;
	
	private ZonePlay mCurrentZonePlay;
	private Tour mCurrentTour;
	private City mCurrentCity;
	
	/**
	 * Starting text of the personal message box; onClick compares the message being sent against
	 * it to tell whether the user edited it.
	 */
	private String mPrepopulatedMessage;
	private String mSuccessMessage;
	private String mHelpTitle;
	private String mHelpHtml;
	private String mEmptyNameError;
	private String mEmptyEmailError;

	/**
	 * Thrown and caught inside getEmailAndName, so an empty address ends in the same toast as any
	 * other lookup failure.
	 */
	public static class EmptyEmailException extends Exception {
		private static final long serialVersionUID = -1557286730000910097L;
	}
	
	private ImageView mHelpButton;
	
	/**
	 * Set only when the server answers 201; onDestroy reads it to report a form that was closed
	 * without sending.
	 */
	private boolean mReferralSent;
	/**
	 * Set on a valid send whose message differs from mPrepopulatedMessage, and reported in
	 * onDestroy.
	 */
	private boolean mChangedPrepopulatedMessage;
	
	/**
	 * Opens the system contact list; the chosen contact's URI comes back to onActivityResult under
	 * CONTACT_PICKER_RESULT.
	 */
	public void doLaunchContactPicker(View view) {
	   Intent contactPickerIntent =
	      new Intent(Intent.ACTION_PICK,
	                 ContactsContract.Contacts.CONTENT_URI);
	   startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}
	
	/**
	 * Returns {email, name} in that order. On any failure it
	 * shows a toast and returns whatever was read so far, possibly two nulls.
	 */
	private String [] getEmailAndName(Intent contacts_data) {

	   String emailAddress = null;
	   String displayName = null;
	   Cursor c = null;

	   try {
	      String[] projection = new String[]{
	         Email.DISPLAY_NAME, Email.DATA
	      };
	      Uri result = contacts_data.getData();
	      // The last segment of the picked contact URI is the contact id, which selects that
	      // contact's email rows below.
	      String id = result.getLastPathSegment();

	      c = this.getContentResolver().query(
	            ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
	         Email.CONTACT_ID + " = ?",
	         new String[]{id}, null);

	      int emailIdx = c.getColumnIndex(Email.DATA);
	      int nameIdx = c.getColumnIndex(Email.DISPLAY_NAME);

	      // Only the first row the provider returns is used, so a contact with several addresses
	      // yields one of them; no rows leaves both values null.
	      if (c.moveToFirst()) {
	         displayName = c.getString(nameIdx);
	         emailAddress = c.getString(emailIdx);
	      }

	      if(null == emailAddress || emailAddress.length() == 0) {
	         throw new EmptyEmailException();
	      }
	   }
	    catch(Exception e) {
	       Toast toast = Toast.makeText(
	             this, "Sorry! Couldn't find an email address for that contact.", Toast.LENGTH_LONG
	             );
	       toast.show();
	    }
	    finally {
	       // The cursor is closed on every path, including after the thrown exception.
	       if(null != c) {
	        	c.close();
	       }
	    }
	    return new String [] {emailAddress, displayName};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled pick returns with no change and no message.
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        case CONTACT_PICKER_RESULT:
	           EditText editEmail = (EditText) findViewById(R.id.email_address);
	           EditText editName = (EditText) findViewById(R.id.recipient_name);
	           String [] strEmailAndName = getEmailAndName(data);
	           editEmail.setText(strEmailAndName[0]);
	           editName.setText(strEmailAndName[1]);
	           // Clears any empty-field error isValid left on the email box, even when the lookup
	           // found no address.
	           editEmail.setError(null);
	            break;
	        default:
	           Toast error =
	              Toast.makeText(this,
	                  "Sorry! We encountered an error while retrieving contact information.",
	                  Toast.LENGTH_LONG);
	           error.show();
	            break;
	        }
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A screen that finished in onCreate because its zone data failed to load has no form.
		if (mCurrentCity == null) {
			return;
		}
		
		// Called here only for its result. The error marks it puts on empty fields are not seen,
		// because the screen is being destroyed.
		if (!isValid()) {
			trackReferralIncomplete();
		}

		if (!mReferralSent) {
			trackReferralNotSent();
		}
		
		if (mChangedPrepopulatedMessage) {
			trackReferralCustomMessage();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_referral);
		Utility.setupSoftKeyboardDismissal(this, findViewById(R.id.referral_dialog));
		
		Intent i = getIntent();
		// Both ids default to 0 when the extras are absent, and the lookups below then run with 0.
		int iZoneId = i.getIntExtra("zone_id", 0);
		int iZonePlayId = i.getIntExtra("zoneplay_id", 0);
		
		mHelpButton = (ImageView)findViewById(R.id.help_icon);
		mHelpButton.setVisibility(View.VISIBLE);
		mHelpButton.setOnClickListener(this);
		
        try {
        	mCurrentZonePlay = sb.getZonePlay(iZonePlayId);
			mCurrentTour = sb.getTourByZoneId(iZoneId);
			// The city is found through the tour, so a failed tour lookup leaves mCurrentCity
			// null, which onDestroy uses to skip tracking.
			mCurrentCity = sb.getCity(mCurrentTour.city.id);
		} catch (Exception e) {
			// Also a zone id that matches no stored tour.
			Toast toast =
					Toast.makeText(this,
							"Sorry! We encountered an error while retrieving your zone data.",
							Toast.LENGTH_LONG);
			toast.show();
			closeReferralDialog(REFERRAL_RESULT_SQL_ERROR);
			return;
		}
		
		ImageView tourImage = (ImageView)findViewById(R.id.tour_image);
		// The tour's photo path is appended to the base URL resource, and ImageLoader loads the
		// image into the banner.
		String urlForZone = getString(R.string.sb_base_url) + mCurrentTour.list_photo;
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(urlForZone, tourImage);
		
		String strTitle = i.getStringExtra("screen_title");
		String strYourNameFieldLabel = i.getStringExtra("your_name_label");
		String strRecipientFieldLabel = i.getStringExtra("recipient_label");
		String strSubmitButtonText = i.getStringExtra("submit_button_text");
		mHelpTitle = Utility.getTextOrDefault(i.getStringExtra("help_title"), "Help");
		mHelpHtml = Utility.getTextOrDefault(i.getStringExtra("help_html"), "");
		mPrepopulatedMessage = Utility.getTextOrDefault(i.getStringExtra("prepopulated_message"), "");
		mSuccessMessage = Utility.getTextOrDefault(i.getStringExtra("success_message"), "You've sent a free tour!");
		mEmptyNameError = Utility.getTextOrDefault(i.getStringExtra("empty_name_error"), "The name field is empty.\nPlease enter your name");
		mEmptyEmailError = Utility.getTextOrDefault(i.getStringExtra("empty_email_error"), "The email field is empty.\nPlease enter your email address");
		
		// Reset on each create, so the tracking in onDestroy reflects only this form.
		mReferralSent = false;
		mChangedPrepopulatedMessage = false;
		
		EditText yourNameField = (EditText)findViewById(R.id.your_name);
		EditText recipientField = (EditText)findViewById(R.id.email_address);
		yourNameField.setHint(Utility.getTextOrDefault(strYourNameFieldLabel, "Your Name"));
		recipientField.setHint(Utility.getTextOrDefault(strRecipientFieldLabel, "Recipient's Email"));
		
		TextView mBannerTitle = (TextView)findViewById(R.id.banner_title);
		TextView mPersonalMessage = (TextView)findViewById(R.id.personal_message);
		TextView mTourName = (TextView)findViewById(R.id.tour_name);
		TextView mCityName = (TextView)findViewById(R.id.city_name);
		Button mSendTourButton = (Button)findViewById(R.id.send_tour_button);
		mSendTourButton.setOnClickListener(this);
		
		mTourName.setText(mCurrentTour.name);
		mCityName.setText(mCurrentCity.name);
		mBannerTitle.setText(Utility.getTextOrDefault(strTitle, "Give a Free Tour"));
		mSendTourButton.setText(Utility.getTextOrDefault(strSubmitButtonText, "SEND TOUR"));
		// The message box starts with the prepopulated text, which onClick later compares against.
		mPersonalMessage.setText(mPrepopulatedMessage);
		
	}
	
	/**
	 * Each of the four tracking methods sends one named Mixpanel event carrying the zone id and
	 * zone play id of mCurrentZonePlay. A JSONException while building the properties is printed,
	 * and the event is dropped.
	 */
	private void trackReferralIncomplete() {
		JSONObject props = new JSONObject();
		try {
			props.put("Zone", mCurrentZonePlay.zone_id);
			props.put("ZonePlay", mCurrentZonePlay.id);
			ActivityMain.getMixpanelInstance().track("Incomplete Referral Form", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void trackReferralNotSent() {
		JSONObject props = new JSONObject();
		try {
			props.put("Zone", mCurrentZonePlay.zone_id);
			props.put("ZonePlay", mCurrentZonePlay.id);
			ActivityMain.getMixpanelInstance().track("Referral Form Not Sent", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void trackReferralCustomMessage() {
		JSONObject props = new JSONObject();
		try {
			props.put("Zone", mCurrentZonePlay.zone_id);
			props.put("ZonePlay", mCurrentZonePlay.id);
			ActivityMain.getMixpanelInstance().track("Referral Form Custom Message", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void trackReferralComplete() {
		JSONObject props = new JSONObject();
		try {
			props.put("Zone", mCurrentZonePlay.zone_id);
			props.put("ZonePlay", mCurrentZonePlay.id);
			ActivityMain.getMixpanelInstance().track("Did Send Referral", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private SpannableStringBuilder getErrorString(String s) {
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(s);
		// Spans the whole message in red; for example, a 10-character message gets a span from 0
		// to 10.
		ssbuilder.setSpan(fgcspan, 0, s.length(), 0);
		return ssbuilder;
	}
	
	private boolean isValid() {
		TextView yourName = (TextView)findViewById(R.id.your_name);
		TextView recipientEmail = (TextView)findViewById(R.id.email_address);
		
		// Only empty text is checked here; no email format check is made.
		if (yourName.getText().length() == 0 ) {
			yourName.setError(getErrorString(mEmptyNameError));
		}
		
		if (recipientEmail.getText().length() == 0) {
			recipientEmail.setError(getErrorString(mEmptyEmailError));
		}
		
		// Validity is read back from the views' error state, so an error already on a field, from
		// an earlier call or from other code, also makes this false.
		return (yourName.getError() == null && recipientEmail.getError() == null);
	}
	
	@Override
	public void onClick(View target) {
		switch(target.getId()) {
		
		case R.id.send_tour_button:
			// The reply comes back as a "com.alterel.gotReferral" broadcast, which is handled
			// by mReferralReceiver.
			Intent intent = new Intent("com.alterel.postReferral", null, this, RestIntentService.class);
			
			// An invalid form sends nothing and keeps the screen open.
			if (isValid()) {
				EditText yourName = (EditText)findViewById(R.id.your_name);
				EditText recipientEmail = (EditText)findViewById(R.id.email_address);
				EditText personalMessage = (EditText)findViewById(R.id.personal_message);
				EditText recipientName = (EditText)findViewById(R.id.recipient_name);
				
				intent.putExtra("iZonePlayId", mCurrentZonePlay.id);
				intent.putExtra("referrerName", yourName.getText().toString());
				intent.putExtra("recipientName", recipientName.getText().toString());
				intent.putExtra("recipientEmail", recipientEmail.getText().toString());
				
				String strPersonalMessage = personalMessage.getText().toString();
				// The flag is only ever set here and never cleared, so once a sent message
				// differed it stays reported even if a later send restores the original text.
				if (!strPersonalMessage.equals(mPrepopulatedMessage)) {
					mChangedPrepopulatedMessage = true;
				}
				intent.putExtra("personalMessage", strPersonalMessage);
				startService(intent);
				
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
					      "Please double check your information.", Toast.LENGTH_SHORT);
					   toast.show();
			}
			
			break;
		case R.id.help_icon:
			Intent helpIntent = new Intent();
			helpIntent.putExtra("helpTitle", mHelpTitle);
			if (mHelpHtml != null) {
				helpIntent.putExtra("helpHtml", mHelpHtml);
			}
			helpIntent.putExtra("helpLink", getString(R.string.referrals_help_weblink));
			helpIntent.putExtra("helpFile", "file:///android_asset/help-referrals.html");
			helpIntent.setClass(this, ActivityHelp.class);
			startActivity(helpIntent);
			break;
		}
	}
	
	private final BroadcastReceiver mReferralReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing code reads as 0 and falls to the default branch, which closes the screen.
			int iResultCode = intent.getIntExtra("restReturnCode", 0);

			
			switch (iResultCode) {
				
			// 201 Created: the referral is marked sent before closing, so the onDestroy that
			// follows skips the not-sent event, and the caller gets RESULT_OK.
			case HttpStatus.SC_CREATED:
				mReferralSent = true;
				trackReferralComplete();
				Toast toast = Toast.makeText(getApplicationContext(),
						mSuccessMessage, Toast.LENGTH_SHORT);
				toast.show();
				closeReferralDialog(RESULT_OK);
				break;
				
			// These error codes show a toast but leave the form open, so the user can send again.
			case HttpStatus.SC_CONFLICT:
			case HttpStatus.SC_UNPROCESSABLE_ENTITY:
			case HttpStatus.SC_FAILED_DEPENDENCY:
			case HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE:
			case HttpStatus.SC_FORBIDDEN:
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				toast = Toast.makeText(getApplicationContext(),
						"Sorry! We encountered and error while processing your referral.", Toast.LENGTH_SHORT);
				toast.show();
				break;
				
			// 400 also keeps the form open, with the same prompt as a failed local check.
			case HttpStatus.SC_BAD_REQUEST:
				toast = Toast.makeText(getApplicationContext(),
						"Please double check your information.", Toast.LENGTH_SHORT);
				toast.show();
				break;
				
			// Any other code, including 0, ends the screen with RESULT_CANCELED.
			default:
				toast = Toast.makeText(getApplicationContext(),
						"Sorry! We encountered and error while processing your referral.", Toast.LENGTH_SHORT);
				toast.show();
				closeReferralDialog(RESULT_CANCELED);
				break;
				
			}
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so a reply that arrives while the screen is
		// paused is not received.
		unregisterReceiver(mReferralReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("com.alterel.gotReferral");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mReferralReceiver, filter);
	}
	
	/**
	 * Sets the given result code with an empty intent and finishes. It is used for a load failure,
	 * a 201 reply and an unhandled reply code.
	 */
	private void closeReferralDialog(int iResult) {
		Intent intent = new Intent();
		setResult(iResult, intent);
		finish();
	}

}
