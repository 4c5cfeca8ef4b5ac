/*
 * Runs the party-closing flow inside one activity. onCreate locks the orientation to sensor
 * landscape on large screens and to portrait elsewhere, inflates the shared drawer layout, reads
 * the party id and closed flag from the launching intent and passes them to
 * PartyClosingHostCartFragment.viewHostCart. Later screens go into the content frame through
 * replaceFragment, which keeps no history, or addFragment, which animates and pushes onto the back
 * stack. onBackPressed uses that back stack to decide when the whole activity finishes. Start and
 * stop are reported to the inherited mobileLibraryManager.
 */
package com.nordenia.partyplanning.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;

import com.nordenia.partyplanning.ui.PartyClosingHostCartFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.interfaces.IMenuActivity;

public class PartyClosingActivity extends BaseFragmentActivity implements IMenuActivity{
    /**
     * Request code that viewClosingWizard passes to startActivityForResult; the calling activity
     * matches it in onActivityResult.
     */
    public static final int REQUEST_PARTY_CLOSING_CODE=1;
    protected DrawerLayout mDrawerLayout;
    /**
     * Intent extra key for the closed flag; viewClosingWizard never sets it, so launches through
     * that helper read false.
     */
    public static final String PARTY_CLOSING_IDENTIFIER = "partyClosed";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is requested before setContentView so the layout is built once for the
        // locked orientation.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.stencil__activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // A missing extra gives party id 0 and partyClosed false.
        long partyId = getIntent().getLongExtra("partyId", 0);
        boolean partyClosed = getIntent().getBooleanExtra(PARTY_CLOSING_IDENTIFIER, false);
        PartyClosingHostCartFragment.viewHostCart(this, partyId, partyClosed);
    }

    @Override
    public void onDestroy() {
        // The action bar is hidden before super.onDestroy runs.
        if (getActionBar().isShowing())
            getActionBar().hide();

        super.onDestroy();
    }

    public static void viewClosingWizard(Activity actvt, Long partyId) {
        final Intent intent = new Intent(actvt, PartyClosingActivity.class);
        intent.putExtra("partyId", partyId);
        actvt.startActivityForResult(intent, REQUEST_PARTY_CLOSING_CODE);
    }

    /**
     * Masks out the size bits of screenLayout; the size constants rise with screen size, so LARGE
     * and XLARGE both count as a tablet.
     */
    public boolean isTablet() {
        return (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // No back stack entry is added, so Back does not return to the replaced fragment.
        fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void addFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // The four animations cover forward enter and exit, then pop enter and exit when Back
        // reverses this transaction.
        fm.beginTransaction()
                .setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out,
                        R.animator.slide_right_in, R.animator.slide_right_out)
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void onBackPressed() {
        // If the base handling leaves the back stack empty, the activity finishes as well, so
        // backing out of the first added fragment closes the flow.
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            finish();

    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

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
