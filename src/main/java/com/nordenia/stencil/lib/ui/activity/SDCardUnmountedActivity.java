/*
 * Shows a screen while external storage is unavailable, letting the user close it or open the
 * system storage settings. On start, if the library manager reports it is initialized, a
 * background task asks the director service to stop, shows a progress dialog, and polls a
 * lock-guarded flag until one of the stop callbacks runs. A failed stop then opens an error dialog
 * built from the returned error. Activity tracking starts in onStart and stops in onStop, and a
 * remount sends the user back to the splash screen.
 */
package com.nordenia.stencil.lib.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.DialogUtil;

import roboguice.inject.InjectView;

public class SDCardUnmountedActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Inject
	private DirectorService director;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@InjectView(android.R.id.button1)
	private Button closeBtn;

	@InjectView(android.R.id.button2)
	private Button mountBtn;

	/**
	 * Holds the most recent stop task so onDestroy can cancel it and close its dialog; it stays
	 * null when the manager was not initialized at start.
	 */
	private StopTask stopTask;

	/*
	 * (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stencil__activity_sdcardunmounted);
		closeBtn.setOnClickListener(this);
		mountBtn.setOnClickListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		/* Por su tardanza debe ser puesto en background */
		if (mobileLibraryManager.isInitialized()) {
			stopTask = new StopTask();
			stopTask.execute();
			
		}

		/* Comenzamos el tracker */
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		/* Paramos el tracker */
		mobileLibraryManager.trackActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		/* the stop goes on, but its progress and its result go with the screen */
		if (stopTask != null) {
			stopTask.cancel(false);
			stopTask.dialog.dismiss();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity#notifyExternalStorageChange(boolean)
	 */
	@Override
	protected void notifyExternalStorageChange(boolean ejected) {
		// An ejection while this screen is shown is ignored; a remount restarts from the splash
		// screen and finishes this one.
		if (!ejected) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(closeBtn)) {
			finish();
		} else if (v.equals(mountBtn)) {
			try {
				// Memory card settings are tried first; if no activity handles that action,
				// internal storage settings are tried, and if that also fails a short toast is
				// shown.
				startActivity(new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS));
			} catch (final ActivityNotFoundException e) {
				try {
					startActivity(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
				} catch (final ActivityNotFoundException ee) {
					Toast.makeText(SDCardUnmountedActivity.this, R.string.stencil__activity_not_found, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity#getDrawerLayout()
	 */
	@Override
	public DrawerLayout getDrawerLayout() {
		// This screen has no navigation drawer.
		return null;
	}

	private class StopTask extends AsyncTask<Void, Void, Void> {

		private Dialog dialog;

		/**
		 * Set to true by whichever callback runs first; the polling loop ends only once it is
		 * true.
		 */
		private boolean down = false;

		/* guards down and, with it, the result the callback sets */
		private final Object lock = new Object();

		private boolean shuttingDownSuccessful;

		private LeapError downError;

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so the user cannot dismiss it while
			// the stop runs.
			dialog = ProgressDialog.show(SDCardUnmountedActivity.this, "Shutdown", "Shutdown mobile library", true, false);
		}

		@Override
		protected Void doInBackground(Void... values) {
			director.stop(new StopCallback() {

				@Override
				public void stopSucessful() {
					shuttingDownSuccessful = true;
					synchronized (lock) {
						down = true;
					}

				}

				@Override
				public void stopFailed(final LeapError error) {
					downError = error;
					synchronized (lock) {
						down = true;
					}

				}
			});

			// The callbacks never call notify, so each wait ends on its 100 ms timeout and the
			// flag is checked again. The wait releases the lock so the callbacks can set the flag,
			// and an interrupt just starts another round.
			while (true) {
				synchronized (lock) {
					if (down) {
						return null;
					} else {
						try {
							lock.wait(100);
						} catch (InterruptedException e) {

						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(final Void ignore) {
			dialog.dismiss();
			// This runs only if the task was not cancelled. On failure the title joins code and
			// domain, so code 5 with domain "net" gives "5 - net".
			if (!shuttingDownSuccessful) {
				final String title = downError.code + " - " + downError.domain;
				DialogUtil.closeDialog(SDCardUnmountedActivity.this, title, downError.description).show();
			}
		}
	}
}
