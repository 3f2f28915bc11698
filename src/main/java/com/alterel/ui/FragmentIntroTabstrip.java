/*
 * Each link starts its screen, ActivityLogin or ActivityCreateAccount, and then finishes the host
 * activity, so pressing back does not return to the intro. _initFragmentView must set the views
 * before _setupListeners runs, and _setupListeners also captures the host activity that the
 * handlers use.
 */
package com.alterel.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alterel.R;

/* The tabstrip at the bottom of the intro screen. Offers 'sign in' and
 * 'join' options. */

public class FragmentIntroTabstrip extends ClickListeningFragment {
	private TextView mJoinView;
	private TextView mSignInView;
	private Activity mHostActivity;

	@Override
	protected void _setupListeners() {
		// The host is captured here rather than at click time; both handlers call finish on this
		// same instance.
		mHostActivity = getActivity();

		mSignInView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mHostActivity, ActivityLogin.class);
				startActivity(intent);
				mHostActivity.finish();
			}
		});
		
		mJoinView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mHostActivity, ActivityCreateAccount.class);
				startActivity(intent);
				mHostActivity.finish();
			}
		});
	}
	
	@Override
	protected void _nullifyListeners() {
		// Removing the listeners releases the anonymous classes, which hold references to this
		// fragment and, through it, to the captured host activity.
		mSignInView.setOnClickListener(null);
		mJoinView.setOnClickListener(null);
	}
	
	@Override
	protected void _initFragmentView(View v) {
		mSignInView = (TextView)v.findViewById(R.id.sign_in_text);
		mJoinView = (TextView)v.findViewById(R.id.join_text);
	}

	protected int _getLayoutId() {
		return R.layout.intro_tabstrip;
	}
}
