/*
 * Sends a password-reset request for the typed email address and reports the outcome. A click on
 * the send button checks the field, shows a progress dialog, detaches the click listener and
 * starts RestIntentService with the sendPasswordReset action. The service's answer comes back as a
 * passwordResetSent broadcast, which the receiver turns into a toast and, on success, a jump to
 * the login screen. The receiver is registered only between onResume and onPause, so replies sent
 * while the activity is paused do not reach it.
 */
package com.alterel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alterel.data.AlteRel;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.CustomIndeterminate;

public class ActivityForgotPassword extends SbActivity implements View.OnClickListener {
    /**
     * Application object fetched in onCreate; the receiver uses it as the context for the login
     * intent.
     */
    private AlteRel sb; 

    private EditText   et_forgot_email;
    private Button     nav_send_it;
    
    private CustomIndeterminate progressDialog;
    
    private final BroadcastReceiver mForgotPasswordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing code reads as 0, so only an explicit 404 selects the not-found message.
            int restReturnCode = intent.getIntExtra("restReturnCode", 0);
            String restReturnMessage = intent.getStringExtra("restReturnMessage");
            // Runs before any toast so the dialog closes and the send button works again whatever
            // the outcome.
            cancelIndeterminateProgressIfRunning();
            if (restReturnCode == 404) {
                Toast.makeText(getApplicationContext(), "This email address was not found in our system.", Toast.LENGTH_LONG).show();
            } else if (!"OK".equals(restReturnMessage)) {
                // Any other failure, or no data connection: the service's message says what went wrong.
                Toast.makeText(getApplicationContext(), restReturnMessage, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Success! You will receive an email shortly, with a link to set your new password.", Toast.LENGTH_LONG).show();
                Intent nextIntent = new Intent();
                nextIntent.setClass(sb, ActivityLogin.class);
                startActivity(nextIntent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // app-wide data
        sb = (AlteRel)getApplicationContext();

        setContentView(com.alterel.R.layout.activity_forgot_password);
        
        et_forgot_email = (EditText)findViewById(com.alterel.R.id.et_forgot_email);
        nav_send_it     = (Button)findViewById(com.alterel.R.id.nav_send_it);
        nav_send_it.setOnClickListener(this);

    }

    private void startIndeterminateProgress() {
        progressDialog = CustomIndeterminate.show(this);
        // Detaching the listener stops repeated taps from starting a second request while one is
        // pending.
        nav_send_it.setOnClickListener(null);
    }

    private void cancelIndeterminateProgressIfRunning() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Re-attached even when no dialog was showing, so the button is usable after any reply.
        nav_send_it.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String email = et_forgot_email.getText().toString();
        // Only an exactly empty field is rejected; an address of spaces is still sent to the
        // service.
        if (email.equals("")) {      
            Toast.makeText(this, "Email cannot be blank.", Toast.LENGTH_LONG).show();
        } else {
            startIndeterminateProgress();
            Intent forgotPasswordIntent = new Intent("com.alterel.sendPasswordReset", null, getApplicationContext(), RestIntentService.class);
            forgotPasswordIntent.putExtra("PARAM_IN_EMAIL", email);
            startService(forgotPasswordIntent);
        }

    }
    
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mForgotPasswordReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.alterel.passwordResetSent");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Paired with the unregister in onPause, so the receiver is registered only while the
        // activity is resumed.
        registerReceiver(mForgotPasswordReceiver, filter);
    }
}
