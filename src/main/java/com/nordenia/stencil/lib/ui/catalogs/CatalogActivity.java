/*
 * Hosts one catalog screen and picks its content from the orientation and the bookdynamic intent
 * flag. In portrait with that flag it shows a DynamicCatalogFragment with the action bar;
 * otherwise it shows a new CatalogFragment without the action bar. Both fragments get the
 * launching intent's extras as arguments. Fragments are placed into content_frame only by
 * onConfigurationChanged, which onResume calls, so content first appears on resume. It also opens
 * an unlock screen when the app locks and reports start and stop for analytics.
 */
package com.nordenia.stencil.lib.ui.catalogs;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

public class CatalogActivity extends BaseFragmentActivity {

    private DynamicCatalogFragment mDynamicCatalogFragment;
    private CatalogFragment mCatalogFragment;
    private FragmentManager fm;

    private boolean isBookdynamic;
    private boolean isBookproduct;
	private boolean isPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stencil__activity_fragment_container);

        isBookdynamic = getIntent().getBooleanExtra(CatalogFragment.EXTRA_BOOKDYNAMIC, false);
        isBookproduct = getIntent().getBooleanExtra(CatalogFragment.EXTRA_BOOKPRODUCT, false);

        fm = getSupportFragmentManager();

        // Fragments are built only on a fresh start; after recreation these fields stay null and
        // onConfigurationChanged builds what it needs.
        if (savedInstanceState == null) {
            mCatalogFragment = new CatalogFragment();
            mCatalogFragment.setArguments(getIntent().getExtras());

            mDynamicCatalogFragment = new DynamicCatalogFragment();
            mDynamicCatalogFragment.setArguments(getIntent().getExtras());
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

		// No transaction runs while paused; onResume replays this with the current configuration,
		// so a rotation made while paused is applied on return.
		if (!isPaused) {
			if (isBookdynamic
					&& newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// only for bookdynamic and portrait
				getActionBar().show();

				if (mDynamicCatalogFragment == null) {
					mDynamicCatalogFragment = new DynamicCatalogFragment();
					mDynamicCatalogFragment.setArguments(getIntent().getExtras());
				}
				fm.beginTransaction().replace(R.id.content_frame, mDynamicCatalogFragment).commit();
			} else {
				//for landscape or a simple catalog
				getActionBar().hide();
				// A new CatalogFragment is made on every call, while the dynamic fragment is
				// reused once it exists.
				mCatalogFragment = new CatalogFragment();
				mCatalogFragment.setArguments(getIntent().getExtras());
				fm.beginTransaction().replace(R.id.content_frame, mCatalogFragment).commit();
			}
		}
    }

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		onConfigurationChanged(getResources().getConfiguration());
	}

    @Override
    public void lockApp() {
        super.lockApp();
    	System.out.println("@@@CLoseApp-MainActivity");

        if (!isUserAnonymous()) {
            // Falls back to UnlockActivity when the metadata lookup gives no intent; the
            // SessionExpired extra is set in both cases.
            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.UnlockActivity");
            if (intent == null) {
                intent = new Intent(this, UnlockActivity.class);
            }
            intent.putExtra("SessionExpired", true);
            startActivity(intent);
        }
    }

    /* View Analytics */

	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

}
