/*
 * Abstract base activity that connects each screen to the injected MobileLibraryManager and keeps
 * a static reference to the latest activity for app-wide popups. It manages fragments in
 * R.id.content_frame, and its lifecycle flags decide how dialogs are committed. A receiver
 * registered in onCreate and removed in onDestroy forwards eject and mount events for removable
 * storage to the notifyExternalStorageChange hook. Other helpers detect anonymous users, storage
 * state and tablets, and build an intent for an activity named in manifest meta-data.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryManagerImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.PurchaseDialogFragment;
import com.nordenia.stencil.lib.ui.interfaces.IMenuActivity;
import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.List;

import roboguice.activity.RoboFragmentActivity;

public abstract class BaseFragmentActivity extends RoboFragmentActivity implements IMenuActivity, MobileLibraryManagerImpl.TimeOutListener{
	/*
	 * UI variable
	 */
	protected DrawerLayout mDrawerLayout;
	protected ListView mRightDrawerList, mLeftDrawerList;
	protected List<MenuItem> items;
	protected ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Shared by all subclasses. onCreate, onResume and onPause only ever assign this to it.
	 */
	private static BaseFragmentActivity currentActivity;
	private boolean activityIsVisible;
	private boolean activityIsCreated;
	
	/**
	 * RoboGuice fills this during super.onCreate, so it is used only after that call.
	 */
	@Inject
	protected MobileLibraryManager mobileLibraryManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("BaseFragmentActivity", "Activity -  "+getClass().getName());
		currentActivity = this;
		activityIsCreated = true;
		this.registerExternalStorageListener();
		// The listener is set again in onResume, so with several activities the one resumed most
		// recently receives the timeouts.
		this.mobileLibraryManager.setTimeoutListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		activityIsVisible = true;
		currentActivity = this;
		this.mobileLibraryManager.setTimeoutListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		activityIsVisible = false;
		currentActivity = this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityIsCreated = false;
		unRegisterExternalStorageListener();
	}
	
	public static boolean hasActiveActivity() {
		// Stays true once any subclass instance has run onCreate, since nothing here sets the
		// field back to null.
		return currentActivity != null;
	}
	
	public static void notifyPurchase() {
		if (currentActivity != null) {
			DialogFragment newFragment = new PurchaseDialogFragment();
			// The transaction is added to the back stack before show commits it, so pressing back
			// pops and dismisses the purchase dialog.
			FragmentTransaction ft = currentActivity.getSupportFragmentManager().beginTransaction().addToBackStack(null);
		    newFragment.show(ft, null);
		}
	}
	
	@Override
	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}
	
	@Override
	public void lockApp(){
		
	}
	
	public void addFragment(Fragment newFragment) {
		FragmentManager fm = getSupportFragmentManager();
		// The four animations are enter, exit, pop-enter and pop-exit. With addToBackStack, back
		// restores the previous fragment using the slide-right pair.
		fm.beginTransaction()
		.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out, R.animator.slide_right_in, R.animator.slide_right_out)
    .replace(R.id.content_frame, newFragment)
    .addToBackStack(null)
    .commit();
	}
	
	public void replaceFragment(Fragment newFragment) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			// Popping inclusively to the first entry empties the back stack. The new fragment is
			// committed without a back-stack entry, so it becomes the new root.
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		fm.beginTransaction()
		.replace(R.id.content_frame, newFragment)
		.commit();
	}
	
	//--------------------------------------------------------------------------
	// Protected Methods 
	
	protected final void showDialogOnTop(DialogFragment dialog) {
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction().add(dialog, null);
		// Visible uses commit. Created but paused uses commitAllowingStateLoss, since commit after
		// state saving throws. After onDestroy, nothing is committed.
		if (activityIsVisible) {
			ft.commit();
		} else if (activityIsCreated) {
			ft.commitAllowingStateLoss();
		}
	}
	
	protected final void dismissDialogOnTop(DialogFragment dialog) {
		if (activityIsVisible) {
			dialog.dismiss();
		} else {
			dialog.dismissAllowingStateLoss();
		}
	}
	
	protected boolean isUserAnonymous() {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			// Only a non-empty anonymousId marks the user as anonymous. A LeapException from the
			// profile service is printed and counts as not anonymous.
			if (profile.anonymousId != null  && !profile.anonymousId.equals("")) {
				return true;
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	//--------------------------------------------------------------------------
	// External Storage Listeners
	
	private BroadcastReceiver mUnmountReceiver = null;
	
	@SuppressLint("NewApi")
	private void registerExternalStorageListener() {
		// isExternalStorageRemovable exists only from Gingerbread on, so older devices are assumed
		// to have removable storage.
		boolean isExternalStorageRemovable = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? true : Environment.isExternalStorageRemovable();
		// The null check stops a repeat call from registering a second receiver. Non-removable
		// storage gets no receiver at all.
		if (mUnmountReceiver == null && isExternalStorageRemovable) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context pContext, Intent pIntent) {
					final String action = pIntent.getAction();
					if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
						notifyExternalStorageChange(true);
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						notifyExternalStorageChange(false);
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry a file: data URI, and a filter without a data scheme would
			// not match them.
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}
	
	private void unRegisterExternalStorageListener() {
		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
			// Clearing the field lets a later registerExternalStorageListener call register again.
			mUnmountReceiver = null;
		}
	}
	
	/**
	 * Metodo para notificar que un almacenamiento externo ha sido desmontado o
	 * se encuentra listo para su lectura y escritura.
	 * @param pIsEjected: Un atributo <code>boolean</code> para distinguir si el almacenamiento se desmonto o se monto.
	 */
	protected void notifyExternalStorageChange(boolean pIsEjected) {	
	}
	
	protected boolean isMountedExternalStorage() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		// Only the read-write MEDIA_MOUNTED state counts. MEDIA_MOUNTED_READ_ONLY and every other
		// state return false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		}
		return result;
	}
	
	//--------------------------------------------------------------------------
	// General Methods
	
	public boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Reads the String stored under metaAttr in the application's manifest meta-data as a class
	 * name and returns an explicit ACTION_MAIN intent for it. It returns null for a null context,
	 * an unknown package, absent meta-data or a missing key, and the named class itself is not
	 * looked up here.
	 */
	public static Intent loadActivityFromMetadata(Context ctx, String metaAttr) {
		Intent intent = null;
		if (ctx != null) {
			ApplicationInfo ai = null;
			try {
				ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) { 
				return intent;
			}
			if (ai != null && ai.metaData != null) {
				String className = ai.metaData.getString(metaAttr);
				if (className != null) {
					intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(ctx.getApplicationContext(), className));
				}
			}
		}
		return intent;
	}
	
}
