/*
 * Sets up a fragment's click listeners once its view exists, through the subclass hooks
 * _setupListeners and _nullifyListeners, with mAreListenersSetup keeping either hook from running
 * twice in a row.
 */
package com.alterel.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ClickListeningFragment extends SbFragment {
	protected boolean mAreListenersSetup = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		SetupListeners();
		return getFragmentView();
	}

	public void SetupListeners() {
		if (!areListenersSetup() && isFragmentViewInitialized()) {

			try {
				_setupListeners();
			} catch (Exception e) {
				Log.e("AlteRel", "Problem", e);
			}
			// The flag is set even when the hook threw, so a failed setup is not retried until
			// NullifyListeners clears it.
			areListenersSetup(true);
		}
	}

	
	public void NullifyListeners() {
		if(areListenersSetup() && isFragmentViewInitialized()) {
			_nullifyListeners();
			areListenersSetup(false);
		}
	}
	
	protected abstract void _setupListeners();
	protected abstract void _nullifyListeners();
	
	protected boolean areListenersSetup(){
		return mAreListenersSetup;
	}
	
	protected void areListenersSetup(boolean areListenersSetup) {
		mAreListenersSetup = areListenersSetup;
	}
}
