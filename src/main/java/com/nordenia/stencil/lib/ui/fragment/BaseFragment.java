/*
 * An abstract RoboGuice fragment base that tracks attach and resume state and collects every
 * PopupEditText of its view for validation. It offers helpers to swap fragments in the view's
 * container and to show dialogs without a plain commit after state saving. The validation list is
 * rebuilt in onViewCreated, so check only sees fields of the current view, and the keyboard is
 * hidden on every pause.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

public abstract class BaseFragment extends RoboFragment {
	
	/**
	 * The attach flag is set in onAttach and cleared in onDetach. The visible flag follows
	 * onResume and onPause, and it picks the commit style in showDialogOnTop.
	 */
	private boolean fragmentIsAttached;
	private boolean fragmentIsVisible;
	
	protected final Gson gson = new Gson();

	private OnMenuPressedListener onMenuPressedListener;

	/**
	 * List of the PopupEditText fields in the fragment's view.
	 * Used for validate fields
	 */
	private List<PopupEditText> validables = new ArrayList<PopupEditText>();

	public BaseFragment(){
	}

	//--------------------------------------------------------------------------
	// Life-Cycle Methods
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This runs after super, once the view exists. Until then validables is an empty list and
		// check covers no fields.
		this.fetchValidators(view);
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
    	Utils.hideKeyboard(getView());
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
	// Listeners Definitions
	
	public static interface OnNextClickListener {
		public void onNextClick();
		public void onBackClick();
	}
	
	public static interface OnMenuPressedListener {
		public void onMenuPressed();
	}

	//--------------------------------------------------------------------------
	// General Methods
	
	public boolean isTablet() {
		// Masks the size bits of screenLayout: large and xlarge screens count as tablets, small
		// and normal ones do not.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public final void setupMenu(String title, int rLeftDrawable, OnNextClickListener leftClick, int rRightDrawable, OnNextClickListener rightClick) {
	}
	
	//--------------------------------------------------------------------------
	// Protected Methods 
	
	protected final boolean replaceCurrentFragment(BaseFragment newFragment,boolean goToBackStack) {
		View v = getView();
		boolean result = true;
		if (v != null) {
			// The container id comes from the parent of this fragment's own view, so that parent
			// must be a ViewGroup with an id.
			int rContainerId = ((ViewGroup) v.getParent()).getId();
			FragmentTransaction ftr = getFragmentManager().beginTransaction();
			ftr.replace(rContainerId, newFragment);
			if (goToBackStack) { // Add the fragment to backstack
				ftr.addToBackStack(null);
			}
			ftr.commit();
		} else {
			// getView is null before onCreateView and after onDestroyView. In that case nothing is
			// committed, and false tells the caller.
			result = false;
		}
		return result;
	}
	
	protected final void replaceAllStackFragments(BaseFragment newFragment) {
		View v = getView();
		if (v != null) {
			FragmentManager fm = getFragmentManager();
			int rContainerId = ((ViewGroup) v.getParent()).getId();
			if (fm.getBackStackEntryCount() > 0) {
				// Popping inclusively to the first entry's id empties the whole back stack. The
				// replace that follows is not added to it, so back cannot return to earlier
				// fragments.
				fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			FragmentTransaction trasaction = fm.beginTransaction();
			trasaction.replace(rContainerId, newFragment);
			trasaction.commit();
		}
	}
	
	protected final void showDialogOnTop(DialogFragment dialog) {
		FragmentTransaction ft = this.getFragmentManager().beginTransaction().add(dialog, null);
		// Resumed uses commit. Paused but attached uses commitAllowingStateLoss, since commit
		// after state saving throws. When detached, nothing is committed.
		if (fragmentIsVisible) {
			ft.commit();
		} else if (fragmentIsAttached) {
			ft.commitAllowingStateLoss();
		}
	}
	
	protected final void dismissDialogOnTop(DialogFragment dialog) {
		// When not resumed, dismissAllowingStateLoss is used, because a plain dismiss can throw
		// after state saving.
		if (fragmentIsVisible) {
			dialog.dismiss();
		} else {
			dialog.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * Check if all PopupEditText in the view is correct
	 *
	 * @return true if all the field in the validables list is in the expected format
	 */
	public boolean check(boolean showErrors){
		return ValidatorUtils.check(this.validables, showErrors);
	}
	
	/**
	 * Find all the PopupEditText in the view
	 * @param view where search. In this case the root view of the fragment.
	 */
	private View fetchValidators(View view) {
		this.validables = ValidatorUtils.getAllPopupEditTextFromView(view);
		return view;
	}
	
	public void showActionBar(boolean isVisible){
		// Does nothing when there is no activity or no action bar.
		if(this.getActivity() != null && this.getActivity().getActionBar() != null){
			if(isVisible){
				this.getActivity().getActionBar().show();
			} else {
				this.getActivity().getActionBar().hide();
			}
		}
	}
}
