package com.nordenia.stencil.lib.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.polls.PollsService;
import com.nordenia.stencil.lib.ui.adapter.MenuAdapter;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.authenticator.UnlockActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.ExitAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MerchantAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.menu.MenuItem;
import com.nordenia.stencil.lib.ui.poll.PollDialogFragment;
import com.nordenia.stencil.lib.ui.resource.ListAdapter;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;

import java.security.InvalidParameterException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

	/**
	 * Dialog ids passed to MyAlertDialogFragment.newInstance and returned in onPositiveClick. Only
	 * ALERT_LOGOUT triggers an action.
	 */
	private static final int ALERT_MERCHANT = 1;
	private static final int ALERT_LOGOUT = 2;
	private static final int ALERT_ERROR = 3;

	private static final String ARG_NEEDBYRECREATED = "recreated";

	private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

	/**
	 * Index into the menu items for the entry selected at start. It is required: absent or -1
	 * makes onCreate throw.
	 */
	public static final String EXTRA_OPTION = "option";

	@Inject
	private FactoryMenu factoryMenu;

	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject 
	private PollsService pollsModule;

	@Inject
	private CommonsService commonModuleManager;
	
	@Inject
	private AuthenticatorService authenticatorModule;
	
	private LinearLayout leftDrawerLinearLayout;

	private DialogFragment dialog;
	
	@Override
	public void addFragment(final Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		// Added to the back stack so onBackPressed can pop back to the previous fragment.
		fm.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	/**
	 * Add the polls list in the top.
	 */
	private void addPollsInTop() {
		final PollDialogFragment dialogPolls = new PollDialogFragment();
		dialogPolls.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Limpia el stack del Back 
	 */
	public void clearBackStack() {
		/* Forzamos un vaciado del back stack */
		FragmentManager fm = getSupportFragmentManager();
		for(int i=0; i < fm.getBackStackEntryCount(); i++){
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry in one call. The count is
			// re-read each pass, so it drops to zero after the first.
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public ListAdapter getCategoriesAdapter() {
		// Returns null until setCategoriesAdapter or setMenuListRightAdapter installs an adapter,
		// since onCreate sets it to null.
		return (ListAdapter) mRightDrawerList.getAdapter();
	}
	
	public ListView getMenuListRight() {
		return this.mRightDrawerList;
	}

	public ListAdapter getMenuListRightAdapter() {
		return (ListAdapter) this.mRightDrawerList.getAdapter();
	}

	/**
	 * Switch to home
	 */
	public void goHome() {
		mDrawerItemClickListener.selectItem(0);
	}

	/**
	 * Seleccionamos la opción de My Oprder
	 */
	public void goOrderInfo() {
		// The "my order" position comes from a string resource. A non-numeric value throws
		// NumberFormatException.
		mDrawerItemClickListener.selectItem(Integer.parseInt(getString(R.string.networkbuilder_myorder_menu_idx)));
	}

	public void goPos(int pos) {
		mDrawerItemClickListener.selectItem(pos);
	}

	/* (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity#notifyExternalStorageChange(boolean)
	 */
	@Override
	protected void notifyExternalStorageChange(final boolean ejected) {
		if (ejected) {
			startActivity(new Intent(this, SDCardUnmountedActivity.class));
			finish();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

		// Back first closes an open drawer, then pops a fragment. Only with an empty back stack
		// does it ask to exit.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT) || mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			mDrawerLayout.closeDrawers();
		} else {
			/* Assume that exists mechanism(s) to allow Fragment management by this activity. */
			if (!getSupportFragmentManager().popBackStackImmediate()) {
				
				final DialogFragment dialog = ExitAlertDialogFragment.newInstance();
				showDialogOnTop(dialog);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/* Pass any configuration change to the drawer toggle. */
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		/* Informar que el tablet será landscape */
		if (isTablet()) {
			// Tablets use sensor landscape and phones are fixed to portrait. This is requested
			// before the layout is set.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.stencil__activity_main);
		leftDrawerLinearLayout = (LinearLayout) findViewById(R.id.left_drawer_layout);
		getString(R.string.BackgroundTimeoutInSeconds);
		List<Setting> settings = commonModuleManager.getSettings();
		Setting setting;
		for (int j = 0; j < settings.size(); j++) {
			setting = settings.get(j);
			if((setting != null)&&(setting.key.equals("BackgroundTimeoutInSeconds"))) {
			}
		}
		
		/* Associate the variables with the layout elements. */
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mLeftDrawerList = (ListView) findViewById(R.id.left_drawer);
		mRightDrawerList = (ListView) findViewById(R.id.right_drawer);
		/* Chequeo de sdcard */
		if (!isMountedExternalStorage()) {
			startActivity(new Intent(this, SDCardUnmountedActivity.class));
			finish();
			return;
		}
		/* Verificamos que el hilo principal esta iniciado, en tal case se aplica el relaunch */
		if (!mobileLibraryManager.isInitialized()) {
			LOG.info("relaunch");
			/* Comenzamos el splash */
			startSplashActivity();

		} else {
			int initialItem = -1;
			/* Verificación del intent */
			final Intent intent = getIntent();
			if (intent != null) {
				initialItem = intent.getIntExtra(EXTRA_OPTION, -1);
			}

			// A null intent or a missing extra leaves -1. This fails before items.get is called
			// with it. An index past the item count would still throw at items.get.
			if (initialItem == -1) {
				throw new InvalidParameterException("Absent or invalid option value");
			}

			/* Configuración inicial */
			/* Posibles capturas para obtener si se está o no reconstruyendo */
			if ((savedInstanceState == null)||(!savedInstanceState.getBoolean(ARG_NEEDBYRECREATED))) {
				/* Definimos el set de menus */
				items = this.factoryMenu.getItems(this);
				/* Establemos la selección predefinida */
				// cargamos la página principal
				items.get(initialItem).click(this);
				items.get(initialItem).setChecked(true);

				// Chequeamos polls para desplegarlos
				if (this.pollsModule.findPolls() != null) {
					this.addPollsInTop();	
				}

				// Agregamos el menú left
				mLeftDrawerList.addHeaderView(factoryMenu.getHeader(this));
				/* Se configura el listener para el activado por las flechas laterales */
				if (mDrawerLayout != null) {
					mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
					mDrawerToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout, R.drawable.ic_menu_menu, R.string.app_name, R.string.app_name) {
						/** Called when a drawer has settled in a completely closed state. */
						@Override
						public void onDrawerClosed(final View view) {
							MainActivity.this.invalidateOptionsMenu();
						}

						/** Called when a drawer has settled in a completely open state. */
						@Override
						public void onDrawerOpened(final View drawerView) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							// Hides the soft keyboard so it does not cover the opened drawer.
							imm.hideSoftInputFromWindow(mLeftDrawerList.getWindowToken(), 0);

							MainActivity.this.invalidateOptionsMenu();
						}
					};
					mDrawerLayout.setDrawerListener(mDrawerToggle);
				}
				/* Agregamos el adapter */
				final MenuAdapter adapterLeft = new MenuAdapter(this, items);
				/* define the adapter which will be used in each item */
				for (final MenuItem item : items) {
					// Every item shares the single adapter also set on the left list.
					item.setAdapter(adapterLeft);
				}

				// The listener is given the items, drawer and list before it is attached below.
				// initialItem marks the current selection.
				mDrawerItemClickListener.init(this, mDrawerLayout, items, mLeftDrawerList, initialItem);
				mLeftDrawerList.setAdapter(adapterLeft);
				mLeftDrawerList.setOnItemClickListener(mDrawerItemClickListener);

				/* Habilitamos el right drawer */
				mRightDrawerList.setDividerHeight(1);
				mRightDrawerList.setAdapter(null);

				/* Bloqueamos los drawers cerrados: se desactivan los swipe */
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


				SharedPreferences prefs = getSharedPreferences("Session", 0);
				// Cleared on a fresh start so onResume does not jump to "my order". "{}" is an
				// empty JSON object for the cart data.
				prefs.edit().putBoolean("TO_NB", false).commit();
				// clean the NetworkBuilder cart
				prefs = getSharedPreferences("Session", 0);
				prefs.edit().putString("TO_NB_DATA", "{}").commit();

				// The merchant check applies only to logged-in users, and only when the cashCarry
				// resource flag is on.
				if (!isUserAnonymous() && getResources().getBoolean(R.bool.cashCarry)) {
					verifyMerchantAccount();
				}
				
				/* Button login logout */
				final Button loginLogoutButton = (Button) findViewById(R.id.stencil__menu_login_button);
				if(loginLogoutButton != null) {
					// The label follows the anonymous-login extra of the launching intent.
					if(isAnonymous()) {
						loginLogoutButton.setText(R.string.stencil__menu_login);
					} else {
						loginLogoutButton.setText(R.string.stencil__menu_logout);
					}
					loginLogoutButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							String runAction = "";
							if(isAnonymous()) {
								/* Unlock and open Members area activity */
								runAction = getString(R.string.stencil_members_area_message);
							} else {
								/* Logout */
								runAction = getString(R.string.stencil_members_area_logout);
							}
							/* Build and show message for go to login result from anonymous or for logout from login */
							final DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_LOGOUT, null, runAction, getString(android.R.string.ok), getString(android.R.string.cancel));
							showDialogOnTop(dialog);
						}
					});

				}
			}
		}
	}
	

	/**
	 * Whether this activity was launched with an anonymous login.
	 */
	public boolean isAnonymous() {
		// False when there is no intent or the extra is absent.
		boolean anonymousLogin = false;
		/* Retrieve parameters */
		final Intent intent = getIntent();
		if (intent != null && intent.hasExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM)) {
			anonymousLogin  = intent.getBooleanExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM, false);
		}
		return anonymousLogin;
		}
	
	@Override
	public void onPositiveClick(int id) {
		switch (id) {
			case ALERT_LOGOUT:
				/* Close and unlock menu before of call logout */
				closeDrawer();
				/* Run logout task */
				new LogoutTask().execute();
				break;

			default:
				break;
		}
	}

	@Override
	public void onNegativeClick(int id) {

	}
	
	protected void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(leftDrawerLinearLayout);
			}
		}
	
	

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPostCreate(android.os.Bundle)
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			// Syncs the toggle icon with the drawer state after any restore.
			mDrawerToggle.syncState();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {

		super.onResume();

		SharedPreferences prefs = getApplicationContext().getSharedPreferences("Session", 0);
		boolean goNbCheckin = prefs.getBoolean("TO_NB", false);
		// TO_NB is reset to false in onCreate's setup. When it is true, the "my order" entry is
		// opened, but the check mark and last selection are moved back to item 0 (home). An index
		// of -1 in the resource turns this off.
		if (goNbCheckin) {
			int idx = Integer.parseInt(getResources().getString(R.string.networkbuilder_myorder_menu_idx));
			if (idx > -1) {
				mDrawerItemClickListener.selectItem(idx);
				items.get(idx).setChecked(false);
				items.get(0).setChecked(true);
				mDrawerItemClickListener.setLastItemSelected(0);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		/* Marcamos que el activity se está recreando */
		outState.putBoolean(ARG_NEEDBYRECREATED, true);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		/* Verificamos que el hilo principal esta iniciado, en tal case se aplica el relaunch */
		if (mobileLibraryManager.isInitialized() == false) {
			LOG.info("relaunch");
			/* Comenzamos el splash */
			startSplashActivity();
		} else {
			// A null items list means the menu was never built in this instance (see onCreate), so
			// the user is logged out instead of left with an empty drawer.
			if (items != null) {
				/* Subscribe all the components */
				for (final MenuItem item : items) {
					// Subscribed here, then unsubscribed in onStop.
					item.subscribe();
				}
			}else{
				logout();
			}
			/* Comenzamos el tracker */
			mobileLibraryManager.trackActivityStart(this);
			

		}
	}
	@SuppressWarnings("deprecation")
	private void logout(){
		// Runs the logout synchronously on the calling thread, unlike LogoutTask. On a
		// LeapException it only logs, and the activity stays open.
		try{
			/* Stop && clean the lib and if ok start the login activity */
			final ProfileService profileService = (ProfileServiceImpl) MobileLibraryFactory.getInstance().getProfileService();
			profileService.logout();
			// The login screen class can be overridden through manifest metadata. With none, the
			// default LoginActivity is used.
			Intent intent = loadActivityFromMetadata(MainActivity.this, "com.nordenia.stencil.LoginClass");
			if (intent == null) {
				intent = new Intent(MainActivity.this, LoginActivity.class);
			}
			startActivity(intent);
			/* Terminate the MainActivity */
			finish();
		}catch(LeapException e){
			LOG.error("logout()",e);
			
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		/* Verificamos que el hilo principal esta iniciado, en tal case se aplica el relaunch */
		if (mobileLibraryManager.isInitialized() == false) {
			LOG.info("relaunch");
			/* Comenzamos el splash */
			startSplashActivity();
		} else {
			if (items != null) {
				/* Unsubscribe all the components */
				for (final MenuItem item : items) {
					item.unsubscribe();
				}
			}
			/* Paramos el tracker */
			mobileLibraryManager.trackActivityStop(this);
		}
	}

	@Override
	public void replaceFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			// Popping from the first entry, inclusive, empties the whole stack. The new fragment
			// is committed without addToBackStack, so it becomes the root and Back from it reaches
			// the exit dialog.
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		// replace the content
		fm.beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	public void setCategoriesAdapter(final ListAdapter listAdapter) {
		mRightDrawerList.setAdapter(listAdapter);
		// Clears any earlier item listener. Category rows get no click handling here.
		mRightDrawerList.setOnItemClickListener(null);
	}

	/**
	 * Define the right/secondary list of items/options.
	 * @param listAdapter the adapter
	 */
	public void setMenuListRightAdapter(final ListAdapterMenuRight listAdapter) {
		mRightDrawerList.setAdapter(listAdapter);
	}

	/**
	 * Start the splash activity.
	 */
	private void startSplashActivity() {
		// Same metadata override for the splash screen. finish keeps this activity out of the task
		// so Back cannot return to it.
		Intent intentDeviceTest = loadActivityFromMetadata(MainActivity.this, "com.nordenia.stencil.SplashActivityClass");
		if (intentDeviceTest == null) {
			intentDeviceTest = new Intent(this, SplashActivity.class);
		}
		startActivity(intentDeviceTest);
		finish();

	}

	/* (non-Javadoc)
	 * @see com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity#lockApp()
	 */
	@Override
	public void lockApp() {
		super.lockApp();
		System.out.println("@@@CLoseApp-MainActivity");
		// Anonymous users are never sent to the unlock screen.
		if(!isUserAnonymous()){
			Intent intent = loadActivityFromMetadata(MainActivity.this, "com.nordenia.stencil.UnlockActivity");
			if (intent == null) {
				intent = new Intent(this, UnlockActivity.class);
			}
			intent.putExtra("SessionExpired", true);
			startActivity(intent);
		}
	}

	private static final String EXTENSION_USER_MERCHANT_ACCOUNT = "UserMerchantAccount";
	private static final String EXTENSION_REQUEST_MERCHANT_ACCOUNT = "HasBeenRequestedMerchantAccount";
	
	private void verifyMerchantAccount() {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			ExtensionVO userMerchantAccountExtension = authenticatorModule.getExtension(profile, EXTENSION_USER_MERCHANT_ACCOUNT);
			// The merchant dialog appears only when the profile has neither the account extension
			// nor the request marker. A LeapException means no dialog.
			if (userMerchantAccountExtension == null) {
				ExtensionVO requestMerchantAccountExtension = authenticatorModule.getExtension(profile, EXTENSION_REQUEST_MERCHANT_ACCOUNT);
				if (requestMerchantAccountExtension == null) {
					final DialogFragment dialog = MerchantAlertDialogFragment.newInstance();
					showDialogOnTop(dialog);		
				}
			}
		} catch (LeapException e) {
			// LeapException ignored
		}
		
	}
	


	private class LogoutTask extends AsyncTask<Void, Void, Intent> {

		private DialogFragment progress;
		private boolean errors;
		private String message;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

		@Override
		protected Intent doInBackground(Void... values) {
			Intent intent = null;
			try {
				ProfileService profileService = mobileLibraryManager.getProfileService();
				profileService.logout();
				intent = loadActivityFromMetadata(MainActivity.this, "com.nordenia.stencil.LoginClass");
				if (intent == null) {
					intent = new Intent(MainActivity.this, LoginActivity.class);
				}
				intent.putExtra(LoginActivity.ANONYMOUS_LOGIN_PARAM, false);
			} catch (LeapException e) {
				// Makes onPostExecute show the error message instead of finishing.
				errors = true;
				message = e.getMessage();
				intent = null;
			}
			return intent;
		}

		@Override
		protected void onPostExecute(final Intent result) {
			// The progress dialog is dismissed on both success and error.
			dismissDialogOnTop(progress);
			if (!errors) {
				/* Start the login activity if the operation was successful */
				if (result != null) {
					startActivity(result);
				}
				/* Close this activity */
				finish();
			} else {
				/* Build and show error message */
				final DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_ERROR, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
		
	}

}
