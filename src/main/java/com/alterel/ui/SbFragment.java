/*
 * Base fragment that inflates a layout chosen by the subclass and hands the new view to the
 * subclass for set-up. It keeps that view until the view is destroyed.
 */
package com.alterel.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class SbFragment extends Fragment {

	private View mFragmentView;
	
	private boolean mIsFragmentViewInitialized = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInsatceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the parent
		// itself.
		mFragmentView = inflater.inflate(_getLayoutId(), parent, false);

		_initFragmentView(mFragmentView);
		
		// The flag is set only after _initFragmentView returns, so it reports completed set-up.
		isFragmentViewInitialized(true);

		return mFragmentView;
	}
	
	protected View getFragmentView() {
		return mFragmentView;
	}
	
	protected boolean isFragmentViewInitialized() {
		return mIsFragmentViewInitialized;
	}

	private void isFragmentViewInitialized(boolean isViewInitialized) {
		mIsFragmentViewInitialized = isViewInitialized;
	}

	@Override
	public void onDestroyView() {
		// getFragmentView returns null from here until the next onCreateView.
		mFragmentView = null;
		super.onDestroyView();
	}

	protected abstract int _getLayoutId();

	protected abstract void _initFragmentView(View view);
}
