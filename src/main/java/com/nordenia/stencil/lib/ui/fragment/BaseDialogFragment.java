/*
 * A RoboGuice dialog-fragment base that tracks whether it is attached and resumed. Subclasses use
 * this to show or dismiss further dialogs without a plain commit after state has been saved.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import roboguice.fragment.RoboDialogFragment;

public class BaseDialogFragment extends RoboDialogFragment {
	
	/**
	 * Set in onAttach and cleared in onDetach. The resumed state is tracked separately in onResume
	 * and onPause.
	 */
	private boolean fragmentIsAttached;
	private boolean fragmentIsVisible;

	public BaseDialogFragment() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		fragmentIsAttached = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		fragmentIsVisible = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		fragmentIsVisible = true;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		fragmentIsAttached = false;
	}
	
	//--------------------------------------------------------------------------
	// General Methods
	
	public boolean isTablet() {
		// The size bits are masked out of screenLayout, so large and xlarge screens count as
		// tablets and small or normal ones do not.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	//--------------------------------------------------------------------------
	// Protected Methods 
	
	protected final void showDialogOnTop(DialogFragment dialog) {
		FragmentTransaction ft = this.getFragmentManager().beginTransaction().add(dialog, null);
		// When resumed, a plain commit is used. When paused but attached, commitAllowingStateLoss
		// is used, since commit after state saving throws. When detached, the transaction is built
		// but never committed, so no dialog appears.
		if (fragmentIsVisible) {
			ft.commit();
		} else if (fragmentIsAttached) {
			ft.commitAllowingStateLoss();
		}
	}
	
	protected final void dismissDialogOnTop(DialogFragment dialog) {
		if (fragmentIsVisible) {
			dialog.dismiss();
		} else {
			dialog.dismissAllowingStateLoss();
		}
	}
}
