/*
 * Sends an incoming catalog request to one of two places, based on boolean extras read in
 * onCreate: a DynamicCatalogFragment hosted in this activity's content frame, or the Gallery
 * activity. When the fragment is shown, the screen orientation is pinned. If a later configuration
 * change reports landscape, control passes to Gallery and this activity finishes. Back presses go
 * first to a fragment tagged "CheckOut" and then to the back stack. lockApp sends users who are
 * not anonymous to an unlock screen, and onStart/onStop report visibility to mobileLibraryManager.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;

public class DynamicCatalogActivity extends BaseFragmentActivity
{
	private DynamicCatalogFragment mDynamicCatalogFragment;
	/**
	 * These flags are copied from the intent extras and stay false when the intent has no extras.
	 */
	private boolean bookdynamic;
	private boolean bookproducts;
	private boolean bookresources;
	private boolean dynamic;
	private boolean switchCatalog;

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stencil__activity_fragment_container); 
		Bundle args = getIntent().getExtras();
		if (args != null)
		{
			bookdynamic = args.getBoolean("bookdynamic");
			// The key read here is "bookproduct", not "bookproducts".
			bookproducts = args.getBoolean("bookproduct");
			bookresources = args.getBoolean("bookresources");
			dynamic = args.getBoolean("dynamic", false);
			switchCatalog = args.getBoolean("switch");
		} //dynamic catalogs are bound to orientation
		// The fragment is hosted here only when dynamic is true and neither book flag is set. For
		// example, dynamic=true with bookdynamic=false shows the fragment, locked to sensor
		// portrait on phones and sensor landscape on tablets.
		if ( (!bookdynamic && !bookproducts) && dynamic  )
		{
			if (!isTablet()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			FragmentManager fm = getSupportFragmentManager();
			mDynamicCatalogFragment = new DynamicCatalogFragment();
			mDynamicCatalogFragment.setArguments(getIntent().getExtras());
			fm.beginTransaction().replace(R.id.content_frame, mDynamicCatalogFragment).commit();
		}
		else if ( bookdynamic)
		{
			// In landscape without the "switch" flag, bookdynamic requests go to Gallery. With the
			// flag they stay here. In portrait, only tablets are forced to landscape.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				if (!switchCatalog) {
					Intent catalogActivity = new Intent(this, Gallery.class);
					// The extras are non-null here, because bookdynamic can only be true after it
					// was read from them.
					catalogActivity.putExtras(getIntent().getExtras());
					startActivity(catalogActivity);
					finish();
				} else {
					if (!isTablet()) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
					FragmentManager fm = getSupportFragmentManager();
					mDynamicCatalogFragment = new DynamicCatalogFragment();
					mDynamicCatalogFragment.setArguments(getIntent().getExtras());
					fm.beginTransaction().replace(R.id.content_frame, mDynamicCatalogFragment).commit();
				}
			}
			else {
				
				if (isTablet()) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
				FragmentManager fm = getSupportFragmentManager();
				mDynamicCatalogFragment = new DynamicCatalogFragment();
				mDynamicCatalogFragment.setArguments(getIntent().getExtras());
				fm.beginTransaction().replace(R.id.content_frame, mDynamicCatalogFragment).commit();
			}

		}
		else
		{
			// This covers every other combination, including an intent with no extras, so args is
			// null-checked before it is copied.
			Intent catalogActivity = new Intent(this, Gallery.class);
			if (args != null)
				catalogActivity.putExtras(args);
			startActivity(catalogActivity);
			finish();
		}

	}

	@Override
	public void onBackPressed ()
	{
		FragmentManager fragmentManager =  getSupportFragmentManager();
		// An open checkout fragment handles back itself, so the back stack is not popped while it
		// is showing.
		CheckOutCartFragment checkOutFragment = (CheckOutCartFragment) fragmentManager.findFragmentByTag("CheckOut");
		if (checkOutFragment != null)
		{
			checkOutFragment.OnBackStack();
		}
		else if (!fragmentManager.popBackStackImmediate())
		{
			//nothing was popped from the back stack so inform activity
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Intent catalogActivity = new Intent(this, Gallery.class);
			catalogActivity.putExtras(getIntent().getExtras());
			// The forwarded extras keep every original flag except "switch", which is cleared.
			catalogActivity.putExtra("switch", false);
			startActivity(catalogActivity);
			finish();
		}
	}

    /**
     * Popping the first entry inclusively empties the whole back stack and returns to the root
     * fragment. This does nothing when the stack is already empty.
     */
    public void initialFragment() {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0)
			{
				fm.popBackStack(fm.getBackStackEntryAt(0).getId(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
	}

	@Override
	public void lockApp() {
		super.lockApp();
		System.out.println("@@@CLoseApp-MainActivity");
		if(!isUserAnonymous()){
			// A metadata lookup can supply a different unlock activity. UnlockActivity is the
			// fallback when none is found.
			Intent intent = loadActivityFromMetadata(this,"com.nordenia.stencil.UnlockActivity");
			if (intent == null)
				intent = new Intent(this,UnlockActivity.class);

			intent.putExtra("SessionExpired", true);
			startActivity(intent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This is paired with trackActivityStop in onStop, so every visible period is reported as
		// a start and a stop.
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}
}
