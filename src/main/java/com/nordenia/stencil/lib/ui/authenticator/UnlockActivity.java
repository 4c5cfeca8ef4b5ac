/*
 * Unlock screen: the user enters a PIN for a shown username, and the activity logs in and moves to
 * the next screen. onCreate may skip the screen through automatic login. A full PIN starts either
 * a remote login in the background LoginTask or, when launched with a SessionExpired flag, a
 * direct local login. Remote success opens ChangePinActivity or CheckVersionActivity, and failures
 * show an alert and clear the PIN. With billing enabled, onStart loads purchases into
 * listInventory, which LoginTask reads to decide on the subscription timer.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.Purchase;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.BuySubscriptionHelperImpl;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.ExitAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PinView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnlockActivity extends BaseFragmentActivity implements
        MyAlertDialogFragment.MyAlertDialogFragmentListener, View.OnClickListener,
        BuySubscriptionHelperImpl.ItemsLoadedListener, AnonymousSignupOrLoginTask.DialogListener {

    private static final Logger LOG = LoggerFactory.getLogger(UnlockActivity.class);

    @Inject
    private Application application;
    @Inject
    private AuthenticatorService authenticatorModule;
    @Inject
    private CommonsService commonModuleManager;
    @Inject
    private DirectorService director;
    @Inject
    private FactoryMenu factoryMenu;
    @Inject
    private MessagingModuleManager messagingModuleManager;
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    private PinView pinView;
    private TextView textViewUsername;
    private Button buttonAbout;
    private Button buttonSwitchUser;
    private Button buttonHelp;
    /**
     * Set only from the SessionExpired intent extra; the PIN listener uses it to choose local or
     * remote login.
     */
    private boolean hasEventSessionExpired;
    private ImageView imageViewLoginIcon;
    private BuySubscriptionHelperImpl subscriptionItemHelper;
    /**
     * Recreated empty on every onStart and filled by purchasedProductsLoaded; LoginTask treats an
     * empty list as no purchases loaded.
     */
    private List<Purchase> listInventory;
    /**
     * Dialog ids passed to MyAlertDialogFragment and returned to onPositiveClick, where only
     * ALERT_POISON finishes the activity.
     */
    private static final int ALERT_SIMPLE = 1;
    private static final int ALERT_POISON = 2;
    private String buyUsername;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // call the authenticator module to login automatically
        doLoginAutomatic();

        // doLoginAutomatic may already have called finish(); that does not end onCreate, so the
        // views below are still inflated and wired.
        setContentView(R.layout.stencil__activity_authenticator_unlock);
        imageViewLoginIcon = (ImageView) findViewById(R.id.stencil__authenticator_login_logo_image);
        buttonSwitchUser = (Button) findViewById(R.id.stencil__authenticator_switch_user_button);
        buttonAbout = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
        buttonHelp = (Button) findViewById(R.id.stencil__authenticator_login_help_button);
        pinView = (PinView) findViewById(R.id.stencil__authenticator_login_pin_edit);
        textViewUsername = (TextView) findViewById(R.id.stencil__authenticator_login_username_textview);
        Intent intent = getIntent();
        if(intent != null  && intent.hasExtra("username")){
        	buyUsername = intent.getStringExtra("username");
        }

        if (intent != null && intent.hasExtra("SessionExpired")) {
            hasEventSessionExpired = intent.getBooleanExtra("SessionExpired", false);
            //Sets the previos username if session expired
            if (hasEventSessionExpired) {
                setCurrentProfile();
            }

        }

        /*
         * Button of switch user.
         */
        buttonSwitchUser.setOnClickListener(this);

        /*
         * Button of about.
         */
        if (buttonAbout != null &&  buttonHelp != null ) {
            // About and Help are wired only when both exist in the layout; if they are absent,
            // onClick never matches them.
            buttonAbout.setOnClickListener(this);
            buttonHelp.setOnClickListener(this);
        }

        // Runs after setCurrentProfile, so a username extra replaces the profile name shown for an
        // expired session.
        if(buyUsername != null){
        	textViewUsername.setText(buyUsername);
        }

        /*
         * Edit of pin.
         */
        pinView.setOnFullPinListener(new PinView.OnFullPinListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onFullPin(View v, String pin) {
                // for auto focus out of the PINEdit view
                if (imageViewLoginIcon != null) {
                    // Moving focus to the logo takes it off the PinView before the login starts.
                    imageViewLoginIcon.requestFocus();
                }

                // login to the app
                String username = textViewUsername.getText().toString();
                String password = pin;
                // A normal unlock goes through doLogin's background task; after an expired
                // session, doLoginLocal checks the PIN directly in this callback.
                if (!hasEventSessionExpired) {
                    doLogin(username, password);
                } else {
                    doLoginLocal(username, password);
                }
                Utils.hideKeyboard(v);
            }
        });

        TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
        if (tvVersion != null) {
            try {
                // The label is filled from this package's versionName; on NameNotFoundException
                // the trace is printed and the label keeps its layout text.
                tvVersion.setText(getString(R.string.stencil__myaccount_version,
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        setBackground(findViewById(R.id.stencil__authenticator_login_background));

        setLoginIcon();
    }

    /*
	* Sets the current profile name, this method is used when the session is expired
	 */
    private void setCurrentProfile() {
        try {
            Profile profile =  mobileLibraryManager.getProfileService().getCurrentProfile();
            // Cuts the email at the first '#', so "alice#abc" shows "alice"; no '#' (-1) or a '#'
            // at position 0 shows the whole email.
            int index = profile.email.indexOf("#");
            if (index > 0) {
                textViewUsername.setText(profile.email.substring(0, index));
            } else {
                textViewUsername.setText(profile.email);
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }




	/*
	 * Do Login Locally
	 */
    private void doLoginLocal(String username, String password) {
        // Checked directly, with no task. On success the activity only finishes and starts no next
        // screen; on failure it shows an error and clears the PIN for another try.
        boolean loginSuccessful = authenticatorModule.loginLocal(username, password);
        if (loginSuccessful) {
            finish();
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
                    getString(R.string.stencil__dialog_Error),
                    getString(R.string.stencil__authenticator_error_login),
                    getString(android.R.string.ok), null);
            showDialogOnTop(dialog);
            pinView.clearPin();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mobileLibraryManager.trackActivityStart(this);

        // isTablet decides the orientation: sensor landscape on tablets, portrait otherwise.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // On Start Initiallize the ArrayList of PurchaseItems and get ready requerinment for
        // in app subscriptions
        listInventory = new ArrayList<Purchase>();
        // Billing is on only when the resource string equals exactly "TRUE"; any other value skips
        // the helper, so listInventory stays empty.
        boolean useBilling = getString(R.string.STENCIL_ENABLE_BILLING).equals("TRUE");
        if (useBilling) {
            subscriptionItemHelper = new BuySubscriptionHelperImpl(application, mobileLibraryManager,messagingModuleManager);
            subscriptionItemHelper.setItemsLoadedListener(this);
            // Results come back through the ItemsLoadedListener callbacks below, where
            // purchasedProductsLoaded replaces listInventory.
            subscriptionItemHelper.init(this,true, true);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Any exception from the tracking call is ignored, so onStop always completes.
        if (mobileLibraryManager != null) {
            try {
                mobileLibraryManager.trackActivityStop(this);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens an exit confirmation dialog instead of closing the screen.
        DialogFragment dialog = ExitAlertDialogFragment.newInstance();
        showDialogOnTop(dialog);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(buttonSwitchUser)) {
            goToLogin();
        } else if (view.equals(buttonAbout)) {
            // About and Help both need a reachable network; without one, an ALERT_SIMPLE error
            // dialog is shown instead of the activity.
            if (DeviceConnection.networkReachable()) {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
                        getString(R.string.stencil__dialog_Error),
                        getString(R.string.stencil__no_internet_connection),
                        getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        } else if (view.equals(buttonHelp)) {
            if (DeviceConnection.networkReachable()) {
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
                        getString(R.string.stencil__dialog_Error),
                        getString(R.string.stencil__no_internet_connection),
                        getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        }
    }

    @Override
    public void onPositiveClick(int id) {

        // Only OK on the ALERT_POISON dialog finishes the screen; ALERT_SIMPLE dialogs close with
        // no further action.
        switch (id) {
            case ALERT_POISON:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }


    /**
     * Logouts and Go to Login.
     */
    private void goToLogin() {
        try {

            // Logout runs first; if it throws LeapException, the steps below are skipped and the
            // user stays here with the error only logged.
            mobileLibraryManager.getProfileService().logout();
            // The metadata key "com.nordenia.stencil.LoginClass" can name another login screen;
            // without it, LoginActivity is used.
            Intent loginIntent = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
            if (loginIntent == null) {
                loginIntent = new Intent(this, LoginActivity.class);
            }

            startActivity(loginIntent);
            finish();

        } catch (LeapException e) {
            LOG.error("logout()", e);
        }
    }

    /**
     * Logins the new user.
     */
    public void doLogin(String username, String password) {
        LOG.debug("{}", username);
        // Marks this as a logged-in session before the task starts; switching from anonymous wipes
        // the stored status feeds.
        clearSyncStatus(false);
        String fieldLogin = application.getString(R.string.LOGIN_FIELD);

        if (fieldLogin.equals("firstPartOfEmail")) {
            if (username.indexOf("@") == -1) {
                String loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                String s = username.concat(loginEmailSufix);
                new LoginTask()
                        .execute(new String[]{s, password});
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
                        getString(R.string.stencil__dialog_Error),
                        getString(R.string.stencil__authenticator_error),
                        getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
                pinView.clearPin();
            }

        } else {
            new LoginTask()
                    .execute(new String[]{username, password});
        }
    }

    /**
     * Do login automatic. Notifies the authenticator module when the user is logged in and the pin is remembered.
     */
    private void doLoginAutomatic() {
        Boolean isLoginAutomatic;
        boolean isLogged;
        boolean rememberPin;
        try {

            isLoginAutomatic = application.getResources().getBoolean(R.bool.LOGIN_AUTOMATIC);
            isLogged = mobileLibraryManager.getProfileService().isLogged();
            // All three must hold: the config flag, a logged-in profile, and a remembered PIN.
            // Otherwise the screen stays for PIN entry. A LeapException here is only printed and
            // leads to the same result.
            if (isLoginAutomatic && isLogged) {
                rememberPin = mobileLibraryManager.getProfileService().getCurrentProfile().rememberPin;
                if (rememberPin) {
                    authenticatorModule.notifyLoginAutomatic();
                    // When pin is saved, go to the version check
                    startActivity(new Intent(this, CheckVersionActivity.class));
                    finish();
                }

            }
        } catch (LeapException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Clear sync status between offline anonymous and login session.
     *
     * @param fromAnonymous true for offline anonymous and false for login session.
     */
    private void clearSyncStatus(boolean fromAnonymous) {
        // The two flags are preference booleans that are only ever set to true here. Logged-in
        // after anonymous-only (flag false): remove all status feeds, then set the session flag.
        // Anonymous after session-only (flag true): remove all, then set the anonymous flag. Any
        // other combination only sets the matching flag. A removeAll failure is printed, and the
        // flag is still set.
        UserDataUtil dataUtil = new UserDataUtil(getApplicationContext());
        if (dataUtil.isThereAnAnonymousSession() && !dataUtil.isThereASession()
                && !fromAnonymous) {
            StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
            try {
                statusFeedDAO.removeAll();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
            dataUtil.setASession();
        } else if (dataUtil.isThereASession() && !dataUtil.isThereAnAnonymousSession()
                && fromAnonymous) {
            StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
            try {
                statusFeedDAO.removeAll();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
            dataUtil.setAnAnonimousSession();
        } else {
            if (fromAnonymous) {
                dataUtil.setAnAnonimousSession();
            } else {
                dataUtil.setASession();
            }
        }
    }

    /**
     * onPreExecute shows a progress dialog, doInBackground runs the login off the UI thread, and
     * onPostExecute routes on the UI thread. The LeapException is kept in a field because the
     * background step cannot show UI.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {

        private LeapException exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
            showDialogOnTop(progress);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String username = params[0];
            String password = params[1];
            Boolean changePin = null;
            try {
                changePin = authenticatorModule.login(username, password);
            } catch (LeapException e) {
                exception = e;
            }
            // Stays null when login throws; onPostExecute then takes the exception branch, so the
            // null Boolean is never unboxed.
            return changePin;
        }

        @Override
        protected void onPostExecute(Boolean changePin) {

            if (exception == null) {
                // The subscription timer starts only when no purchases are loaded (billing off or
                // not yet returned), an activity is active, and validatePurchaseExpiration returns
                // true.
                if (listInventory.size() == 0 && BaseFragmentActivity.hasActiveActivity() &&
                        authenticatorModule.validatePurchaseExpiration()) {
                    ApplicationBack.startCheckSubscriptionTimer(authenticatorModule, application);
                }
                if (changePin) {
                    startActivity(new Intent(UnlockActivity.this, ChangePinActivity.class));
                } else {
                    startActivity(new Intent(UnlockActivity.this, CheckVersionActivity.class));
                }
                finish();
            } else {
                // The progress dialog is dismissed before the error dialog goes on top.
                dismissDialogOnTop(progress);
                DialogFragment dialog;
                // Domain "LeapMobileLibrary" with code 367 shows the poison-pill message under
                // ALERT_POISON, so OK finishes the screen. Any other error shows the exception's
                // description under ALERT_SIMPLE.
                if (exception.domain.equals("LeapMobileLibrary") && exception.code == 367) {
                    dialog = MyAlertDialogFragment.newInstance(ALERT_POISON,
                            getString(R.string.stencil__dialog_Error),
                            getString(R.string.stencil__authenticator_login_poison_pill),
                            getString(android.R.string.ok), null);

                } else {
                    dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
                            getString(R.string.stencil__dialog_Error),
                            exception.description,
                            getString(android.R.string.ok), null);
                }

                showDialogOnTop(dialog);
                // Clearing the PIN lets the user enter it again right away.
                pinView.clearPin();
            }
        }
    }

    @Override
    public void iabStartedSuccess() {

    }

    @Override
    public void iabStartedFail() {

    }

    @Override
    public void purchasedProductsLoaded() {
        // Replaces the empty list from onStart; any purchased items make its size nonzero, which
        // keeps LoginTask from starting the timer.
        listInventory = subscriptionItemHelper.getPurcahsedItems();
        System.out.println(listInventory);

    }

    @Override
    public void inventoryLoaded() {

    }

    @Override
    public DrawerLayout getDrawerLayout() {
        // This screen has no navigation drawer.
        return null;
    }

    // Setting the background image source
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackground(View view) {

        String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
        // The brand feed id comes from FEED_PREFIX plus "_Brand", so the prefix "X" passes
        // "X_Brand" to name2Id; setLoginIcon builds the same id.
        String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");
        String path = commonModuleManager.getLoginBackground(brandFeedId);

        if (path != null) {
            File image = new File(path);
            // The background is replaced only when the path is non-null, the file exists and the
            // view was found; otherwise the layout's own background stays. View.setBackground
            // needs API 16, hence @TargetApi.
            if (view != null && image.exists()) {
                Drawable drawable = Drawable.createFromPath(image.getAbsolutePath());
                view.setBackground(drawable);
            }
        }

    }

    private void setLoginIcon() {
        String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
        String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");
        String path = commonModuleManager.getLoginIcon(brandFeedId);

        if (path != null) {
            File image = new File(path);
            if (image.exists()) {
                // The whole file is decoded into a bitmap; if the path is null or the file is
                // missing, the layout's default icon stays.
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                imageViewLoginIcon.setImageBitmap(bitmap);
            }
        }

    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        // Dialogs raised by AnonymousSignupOrLoginTask go through the same on-top show and dismiss
        // helpers as this activity's own dialogs.
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }
}
