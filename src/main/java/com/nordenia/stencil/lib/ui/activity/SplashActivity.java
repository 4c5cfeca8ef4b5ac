/*
 * Launches the app. onCreate fixes the screen orientation, shows the splash layout, flags old
 * cache files and starts a background task. The task starts the director and waits for its
 * callback, then on the UI thread routes to a screen named in manifest metadata, falls back to
 * LoginActivity, or shows an error dialog built from the failure. A static init flag on
 * ApplicationBack lets only the first launch in a process do this work; a later launch, or an
 * intent with the clear-stack action, ends the process instead.
 */
package com.nordenia.stencil.lib.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StartCallback;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.utils.CacheManager;
import com.nordenia.stencil.lib.ui.util.DialogUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * SplashActivity
 * 
 *  Description: Splash screen activity of Stencil. This activity is responsible
 *  to start leaplibrary service and direct stencil to the correct activity. It
 *  is divided in some steps, shown bellow:
 * 		1- Set the orientation for the device (smartphone/tablet)
 * 		2- Shows splash screen
 * 		3- Flag old cached files for removal
 * 		4- Start the service via DirectorService
 * 		5- Verify the logged in profiles and the last subscriber anonymous status
 * 		6- Redirect to the login or first time activity configured in the manifest metadata
 *  
 */
public class SplashActivity extends BaseFragmentActivity implements AnonymousSignupOrLoginTask.DialogListener {
	 /**
	  * Action compared in onCreate; an intent carrying it finishes this activity and ends the
	  * process.
	  */
	 public static final String CLEAR_STACK_AND_CLOSE_APP = "CLEAR_STACK";

	/**
	 * Starts the library service inside StartTask and later supplies the last subscriber who
	 * logged in.
	 */
	@Inject
	private DirectorService director;

    /**
     * Used to write the "TO_LOAD" flag into the "loadResources" preferences before moving on.
     */
    @Inject
    private Application application;

	/**
	 * Built in onCreate before StartTask runs, because onPreExecute shows it and onPostExecute
	 * dismisses it.
	 */
	private DialogFragment progress;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        String actionIntent = getIntent().getAction();
        // System.exit does not return, so the rest of onCreate is skipped for this action.
        if (actionIntent != null && actionIntent.equals(CLEAR_STACK_AND_CLOSE_APP)) {
            finish();
            System.exit(0);
        }

		// Tablets that are landscape or square get a sensor-landscape lock, while a tablet held in
		// portrait keeps its default; phones are locked to portrait.
		if (isTablet()) {
			if (getScreenOrientation() != Configuration.ORIENTATION_PORTRAIT)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The static flag makes the start sequence run once per process; a second run exits the
		// process.
		if(ApplicationBack.init==false){
            ApplicationBack.init=true;

            // Set Views
            setContentView(R.layout.stencil__splash);

            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__stencil_preparing));

            // Remove Old files
            CacheManager.setRemoveOldFilesFlag(this);

            // Shows the progress dialog, waits for the director on a worker thread, then routes on
            // the UI thread.
            new StartTask().execute();

        }else{
            System.exit(0);
        }
	}
	
	/**
	 * Returns the screen orientation
	 * 
	 * @return
	 */
    public int getScreenOrientation(){
        // Compares the default display's sides: for example 800x1280 gives portrait, 1280x800
        // landscape, and equal sides square.
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if(getOrient.getWidth() == getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{ 
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else { 
                 orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity#getDrawerLayout()
	 */
	@Override
	public DrawerLayout getDrawerLayout() {
		// The splash screen has no drawer.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask.DialogListener#onDialogShow(android.support.v4.app.DialogFragment)
	 */
	@Override
	public void onDialogShow(DialogFragment dialog) {
		// Lets dialogs raised by AnonymousSignupOrLoginTask be shown through the base activity's
		// helper.
		showDialogOnTop(dialog);
	}

	/* (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask.DialogListener#onDialogDismis(android.support.v4.app.DialogFragment)
	 */
	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	/**
	 * Verify if the conciliation mode flag stored in the session preferences is true.
	 * 
	 * @return
	 */
	private boolean inConciliationMode() {
		// A missing or empty value becomes "false", and Boolean.parseBoolean accepts only "true"
		// ignoring case, so any other text gives false.
		String conciliationMode = getSharedPreferences("Session", MODE_PRIVATE).getString("isConciliationMode", "false");
		
		if ( conciliationMode.equals("") ) {
			conciliationMode = null;
		}
		
		if ( conciliationMode == null ) {
			conciliationMode = "false";
		}

		return Boolean.parseBoolean(conciliationMode);
	}

	/**
	 * Turns the director's callback-based start into a blocking wait on a worker thread, so
	 * onPostExecute runs only once a result is known.
	 */
	private class StartTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set by startFailed; read in onPostExecute only when startedSuccessful is still false.
		 */
		private LeapError startedError;
		private boolean startedSuccessful;
		private boolean started = false;
		/* guards started and, with it, the result the callback sets */
		private final Object lock = new Object();

		@Override
		protected void onPreExecute() {
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each callback records its result, then sets started under the lock, which releases
			// the wait loop below.
			director.start(new StartCallback() {

				@Override
				public void startSuccess() {
                    startedSuccessful = true;
					synchronized (lock) {
						started = true;
					}
				}

				@Override
				public void startFailed(LeapError error) {
                    startedError = error;
					synchronized (lock) {
						started = true;
					}
				}
			});
			// Poll until the director reports the start result
			while (true) {
				// The flag is checked under the lock and the wait lasts at most 100 ms a round, so
				// the loop wakes even though neither callback calls notify; an interrupt just
				// starts another round.
				synchronized (lock){
					if (started){
						break;
					}
					try {
						lock.wait(100);
					} catch (InterruptedException e) {}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);
            // Login activity named in manifest metadata under this key; when absent, the tablet
            // and logged-in branches fall back to LoginActivity.
            Intent intent = loadActivityFromMetadata(SplashActivity.this, "com.nordenia.stencil.LoginClass");
            if (startedSuccessful){
				// Tablets skip the profile check and go to the login screen.
				if (isTablet()) {
					application.getSharedPreferences("loadResources", 0).edit().putBoolean("TO_LOAD", true).commit();
                    if (intent == null) {
						intent = new Intent(SplashActivity.this, LoginActivity.class);
					}
                }else{
                    boolean logedIn=false;
                    try {
                        // Any locally stored profile email counts as logged in; if the lookup
                        // throws, logedIn stays false.
                        ProfileService profilerServ=mobileLibraryManager.getProfileService();
                        SubscriberInfoVOList subscribers=profilerServ.localProfileEmailList();
                        logedIn=subscribers.size() > 0;
                    }catch (LeapException ex){
                        ex.printStackTrace();
                    }
                    String anonymousId=null;
                    SubscriberInfoVO  subscriberInfoVO=director.getLastSubscriberLoggedIn();
                    if (subscriberInfoVO != null) {
                        anonymousId = subscriberInfoVO.anonymousId;
                    }

                    // A logged-in user without an anonymous id goes to login. If the last
                    // subscriber has an anonymous id, anonymous signup or login runs on a
                    // single-thread executor and the method returns without finishing, so this
                    // activity stays up to host its dialogs. Otherwise a first-time activity from
                    // metadata, if configured, replaces the login intent.
                    if (logedIn && anonymousId == null) {
						application.getSharedPreferences("loadResources", MODE_PRIVATE).edit().putBoolean("TO_LOAD", true).commit();

						if (intent==null) {
							intent = new Intent(SplashActivity.this, LoginActivity.class);
						}
					} else {
						if (anonymousId != null) {
							Executor e = Executors.newSingleThreadExecutor();
							e.execute(
									  new AnonymousSignupOrLoginTask
											  (SplashActivity.this, SplashActivity.this, "","").future());
							return;
						}
						Intent intentFirstTimeActivity = loadActivityFromMetadata(SplashActivity.this, "com.nordenia.stencil.FirstTimeClass");
						if (intentFirstTimeActivity != null) {
							intent = intentFirstTimeActivity;
						}
						
					}
                }
				// The splash is finished after launching the next screen, so back does not return
				// to it.
				startActivity(intent);
				finish();
			}else{
				// Title joins code and domain, e.g. code 500 and domain "auth" give "500 - auth";
				// the description becomes the dialog body.
				String title = startedError.code+" - "+startedError.domain;
				DialogUtil.closeDialog(SplashActivity.this,title,startedError.description).show();
            }
		}
	}
}
