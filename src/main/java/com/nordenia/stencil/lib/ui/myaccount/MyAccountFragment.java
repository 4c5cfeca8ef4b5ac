/*
 * Android fragment for the signed-in user's account screen. It lets the user edit their name,
 * shows their e-mail read-only, changes the PIN through two PIN entries, and offers help, logout,
 * reconciliation and badge reset, plus optional language and merchant-account sections.
 * onViewCreated binds the views, loads the current data on the UI thread with loadMyData, and
 * shows or hides sections from resource flags. Clicks go through onClick; actions that need
 * confirmation open an alert tagged with an ALERT_ id, and the choice returns through
 * onPositiveClick. Server work runs in AsyncTask inner classes that show a progress dialog, do the
 * call in the background and report the result on the UI thread.
 */
package com.nordenia.stencil.lib.ui.myaccount;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Space;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.cashcarry.account.MerchantAccountRequestFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.AccountService;
import com.nordenia.stencil.lib.core.account.entity.MyData;
import com.nordenia.stencil.lib.core.account.entity.MyDataInformation;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.Type;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.HelpActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.EditTextWatcher;
import com.nordenia.stencil.lib.ui.util.LeapErrorUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PinView;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lint warning is suppressed because touch listeners are set on the name fields without
 * calling performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class MyAccountFragment extends BaseFragment implements View.OnClickListener,
        PinView.OnFullPinListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
    private static final Logger LOG = LoggerFactory.getLogger(MyAccountFragment.class);

    /**
     * These ids are passed to MyAlertDialogFragment.newInstance together with this fragment as
     * listener, and come back as the argument of onPositiveClick. ALERT_SIMPLE tags the no-network
     * dialog, which is built without a listener, so onPositiveClick has no branch for it.
     */
    private static final int ALERT_LOGOUT = 1;
    private static final int ALERT_RECONCILE = 2;
    private static final int ALERT_RESET_BADGES = 3;
    private static final int ALERT_SIMPLE = 4;

    // Dependencies
    @Inject
    private AuthenticatorService authenticatorModule;
    @Inject
    private CommonsService commonsModule;
    @Inject
    private ResourcesService resourceService;
    @Inject
    private MessagesService messagesService;
    /**
     * In the code shown, its only use is to send a log entry when an update or PIN change fails
     * with a central error.
     */
    @Inject
    TTAHelper ttaService;
    @Inject
    private Application application;
    @Inject
    private MobileLibraryManager mobileLibraryModule;

    @Inject
    private AccountService myAccountModule;

    private TextView tvLogout;
    private TextView tvVersion;
    private PopupEditText firstNameEdit;
    private PopupEditText lastNameEdit;
    private PopupEditText eMailEdit;

    private PinView pinView;
    private PinView confirmPinView;

    private Button update1Btn;
    private Button resetBtn;
    private Button countToZeroBtn;
    private Button reconciliateBtn;

    private TextView tvCodeDistributor;
    private TextView tvCodeDistributorTitle;

    /**
     * Read from R.bool.HIDE_LASTNAME in onViewCreated. When true, the last-name field is hidden,
     * only the first name and e-mail drive the update button, and the first name is also sent as
     * the last name.
     */
    private boolean isHideLastName;
    private Space spaceView;

    /**
     * Built fresh by doUpdatePersonalInformation just before UpdatePersonalInformation runs; that
     * task reads it on its background thread. The local MyData in loadMyData is a different type
     * and does not touch this field.
     */
    private MyDataInformation myData;

    private View languageView;

    /**
     * Added to both name fields, so each keystroke recomputes whether the update button is
     * enabled.
     */
    private TextWatcher personalInformationWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updatePersonalInformationButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // ignored
        }

        @Override
        public void afterTextChanged(Editable s) {
            // ignored
        }
    };

    private Button helpBtn;
    private Button requestMerchantAccountBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the screen opens, even though the layout holds
        // editable fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // set the view
        return inflater.inflate(R.layout.stencil__fragment_myaccount_myaccount, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Boolean.valueOf wraps the resource value and it is auto-unboxed again, so the field
        // simply equals the resource boolean.
        isHideLastName = Boolean.valueOf(application.getResources().getBoolean(R.bool.HIDE_LASTNAME));

        tvVersion = (TextView) view.findViewById(R.id.stencil__myaccount_version);
        tvLogout = (TextView) view.findViewById(R.id.stencil__myaccount_logout);

        firstNameEdit = (PopupEditText) view.findViewById(R.id.stencil__myaccount_first_name_edit);
        lastNameEdit = (PopupEditText) view.findViewById(R.id.stencil__myaccount_last_name_edit);
        spaceView = (Space) view.findViewById(R.id.stencil__myaccount_space);
        eMailEdit = (PopupEditText) view.findViewById(R.id.stencil__myaccount_email_edit);

        pinView = (PinView) view.findViewById(R.id.stencil__pin);
        confirmPinView = (PinView) view.findViewById(R.id.stencil__confirmpin);

        update1Btn = (Button) view.findViewById(R.id.stencil__myaccount_update1_button);
        resetBtn = (Button) view.findViewById(R.id.stencil__myaccount_reset_button);
        helpBtn = (Button) view.findViewById(R.id.stencil__myaccount_help_button);
        countToZeroBtn = (Button) view.findViewById(R.id.stencil__myaccount_reset_badges_button);
        reconciliateBtn = (Button) view.findViewById(R.id.stencil__myaccount_reconcilite_button);
        tvCodeDistributorTitle = (TextView) view.findViewById(R.id.stencil__myaccount_code_distr_title);
        tvCodeDistributor = (TextView) view.findViewById(R.id.stencil__myaccount_code_distr);

        // getDistributor returns an empty string when the profile has no distributor alias or the
        // lookup fails, so the text view is never given null.
        tvCodeDistributor.setText(getDistributor());

        String title = getString(R.string.stencil__item_myaccount);
        ActionBarCustomizationUtil.makeActionBar(title, getActivity());

        // Configure the validators
        Resources res = getResources();

        firstNameEdit.setValidator(new NameValidator(res, R.string.stencil__myaccount_firstname_required,
                R.string.stencil__myaccount_firstname_invalid));
        // Two watchers per field: this one updates the button state, and EditTextWatcher is given
        // the field itself.
        firstNameEdit.addTextChangedListener(personalInformationWatcher);
        firstNameEdit.addTextChangedListener(new EditTextWatcher(firstNameEdit));

        lastNameEdit.setValidator(new NameValidator(res, R.string.stencil__myaccount_lastname_required,
                R.string.stencil__myaccount_lastname_invalid));
        lastNameEdit.addTextChangedListener(personalInformationWatcher);
        lastNameEdit.addTextChangedListener(new EditTextWatcher(lastNameEdit));
        update1Btn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);
        countToZeroBtn.setOnClickListener(this);
        reconciliateBtn.setOnClickListener(this);

        pinView.setOnFullPinListener(this);
        confirmPinView.setOnFullPinListener(this);

        resetBtn.setOnClickListener(this);

        // Some layouts may omit the version view, so it is only filled when present.
        if (tvVersion != null) {
            try {
                // ---get the package info---
                PackageInfo pi = getActivity().getPackageManager().getPackageInfo(
                        getActivity().getPackageName(), 0);
                String versionName = pi.versionName;
                // The version name is inserted into a format string, so the wording comes from
                // resources.
                tvVersion.setText(getString(R.string.stencil__myaccount_version, versionName));
            } catch (PackageManager.NameNotFoundException e1) {
                // On failure the version view keeps whatever text the layout gives it.
                e1.printStackTrace();
            }
        }

        if (tvLogout != null) {
            tvLogout.setOnClickListener(this);
        }
        // setText inside loadMyData fires personalInformationWatcher, which may enable the button;
        // the next line resets it, and the block further down decides the final state.
        loadMyData();

        update1Btn.setEnabled(false);

        // Reconciliation cannot be started while the library is already in conciliation mode. The
        // button is also disabled after the user confirms a reconciliation.
        if (mobileLibraryModule.isConciliationMode()) {
            reconciliateBtn.setEnabled(false);
        } else {
            reconciliateBtn.setEnabled(true);
        }

        // On tablets the hidden field stays INVISIBLE, so it keeps its space, and a spacer is
        // shown. On phones GONE removes it from the layout entirely.
        if (isHideLastName) {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                lastNameEdit.setVisibility(View.INVISIBLE);
                spaceView.setVisibility(View.VISIBLE);
            } else {
                lastNameEdit.setVisibility(View.GONE);
            }
        }
        // Touching a name field clears any partly typed PIN, while a fully entered PIN is kept.
        // Returning false lets the edit text handle the touch normally.
        View.OnTouchListener fristNameEditTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!pinView.isFullPin()) {
                    pinView.clearPin();
                }
                if (!confirmPinView.isFullPin()) {
                    confirmPinView.clearPin();
                }
                return false;
            }
        };
        firstNameEdit.setOnTouchListener(fristNameEditTouchListener);
        // Same PIN-clearing rule as for the first-name field.
        View.OnTouchListener lastNameEditTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!pinView.isFullPin()) {
                    pinView.clearPin();
                }
                if (!confirmPinView.isFullPin()) {
                    confirmPinView.clearPin();
                }
                return false;
            }
        };
        lastNameEdit.setOnTouchListener(lastNameEditTouchListener);
        // With the cashCarry flag the merchant-account button is shown, and it opens
        // MerchantAccountRequestFragment with from_main set to false. Without the flag the
        // distributor code is hidden: INVISIBLE on tablets, GONE on phones.
        if (getResources().getBoolean(R.bool.cashCarry)) {
            requestMerchantAccountBtn = (Button) view.findViewById(R.id.stencil__myaccount_req_merch_acc_button);
            requestMerchantAccountBtn.setVisibility(View.VISIBLE);
            requestMerchantAccountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MerchantAccountRequestFragment fragment = new MerchantAccountRequestFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("from_main", false);
                    fragment.setArguments(bundle);
                    ((MainActivity) getActivity()).addFragment(fragment);
                }
            });
        } else {
            if (isTablet()) {
                tvCodeDistributorTitle.setVisibility(View.INVISIBLE);
                tvCodeDistributor.setVisibility(View.INVISIBLE);
            } else {
                tvCodeDistributorTitle.setVisibility(View.GONE);
                tvCodeDistributor.setVisibility(View.GONE);
            }
        }

        // requestMerchantAccountBtn is only assigned in the cashCarry branch, hence the null
        // check. Once the profile carries the request extension, the button stays visible but
        // disabled.
        if (existMerchantAccount() && (requestMerchantAccountBtn != null)
                && (requestMerchantAccountBtn.getVisibility() == View.VISIBLE)) {
            requestMerchantAccountBtn.setEnabled(false);
        }

        // Final update-button state. Example: first name "Ana" with an empty last name enables it.
        // An empty first name reaches the inner test, which then fails and disables the button.
        // When the last name is hidden, the button keeps the disabled state set above.
        if (firstNameEdit.getText().length() > 0) {
            update1Btn.setEnabled(true);
        } else {
            if (!isHideLastName) {
                if ((firstNameEdit.getText().length() > 0)
                        && (lastNameEdit.getText().length() > 0)) {
                    update1Btn.setEnabled(true);
                } else {
                    update1Btn.setEnabled(false);
                }
            }
        }

        // LANGUAGE

        boolean languageActivate = Boolean.valueOf(application.getResources().getBoolean(R.bool.STENCIL_LANGUAGE_ACTIVATE));

        // The language layout may be missing from the inflated view, so every use below checks for
        // null.
        languageView = view.findViewById(R.id.stencil__myaccount_language_layout);

        // The language section is shown only when the flag is on, the layout exists, the maximum
        // is above zero and at least one language code is configured. Otherwise it is hidden.
        if (languageActivate) {
            String[] languages = getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
            int Max = getResources().getInteger(R.integer.STENCIL_MAX_LANGUAGES);
            if ((languageView != null) && (Max > 0) && ((languages.length) > 0)) {
                Button languageButton = (Button) view.findViewById(R.id.stencil__myaccount_language_button);
                TextView LanguagesSelected = (TextView) view.findViewById(R.id.stencil__myaccount_language_tv);

                // Checking Languages selected on MyAccount's pannel
                ClearanceLevelVOList Clearencesize = new ClearanceLevelVOList();
                StringBuilder sb = new StringBuilder();
                try {
                    // If the clearances cannot be read, the empty list created above remains, so
                    // no language is listed.
                    Clearencesize = authenticatorModule.getClearances();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Each configured code yields a name in the device locale for display and a
                // US-English name for matching. A language is listed when some clearance realm
                // equals its US-English name. Example: code "de" matches a realm "German"; the
                // special code "EN_US" must match "English USA".
                for (String iso : languages) {
                    Locale loc = new Locale(iso);
                    String dn;
                    String dnAux;
                    if (iso.equals("EN_US")) {
                        loc = new Locale("EN");
                        dn = loc.getDisplayName() + " USA";
                        dnAux = loc.getDisplayName(Locale.US) + " USA";
                    } else {
                        dn = loc.getDisplayName();
                        dnAux = loc.getDisplayName(Locale.US);
                    }
                    // Capitalises the first letter of the display name, e.g. "français" becomes
                    // "Français".
                    dn = dn.substring(0, 1).toUpperCase() + dn.substring(1);
                    for (ClearanceLevelVO c : Clearencesize) {
                        if (c.realm.equals(dnAux)) {
                            // Each match is padded with a space on both sides, so neighbouring
                            // names end up two spaces apart.
                            sb.append(' ').append(dn).append(' ');
                            break;
                        }
                    }
                }

                String detailLanguage;
                SpannableStringBuilder builder = new SpannableStringBuilder();
                int Color = getResources().getColor(R.color.stencil__blue);
                detailLanguage = sb.toString();
                // The label text is followed by the matched names in grey bold, rendered as HTML.
                LanguagesSelected.setText(Html.fromHtml(getString(R.string.stencil__myaccount_language_text) + "<font color=grey> <b>"
                        + detailLanguage + "</font><br><br></b>"));

                languageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Reads the user's data again at click time, so LanguagesFragment
                            // receives the current e-mail and the full name as "first last".
                            MyData myData = myAccountModule.getMyData();
                            LanguagesFragment languageFragment = LanguagesFragment.createInstance(myData.email, myData.firstName + " "
                                    + myData.lastName);
                            ((MainActivity) getActivity()).addFragment(languageFragment);
                        } catch (LeapException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // If Max language doesnt valid value disable language view
                if (languageView != null) {
                    languageView.setVisibility(View.GONE);
                }
            }
        } else {
            // If language is disable get control over languageView
            if (languageView != null) {
                languageView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns true only when the current profile has the HasBeenRequestedMerchantAccount
     * extension. Any LeapException from the profile or extension lookup counts as "not requested".
     */
    private boolean existMerchantAccount() {
        boolean exist = false;

        try {
            final String EXTENSION_REQUEST_MERCHANT_ACCOUNT = "HasBeenRequestedMerchantAccount";

            Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();

            ExtensionVO requestMerchantAccountExtension =
                    authenticatorModule.getExtension(profile, EXTENSION_REQUEST_MERCHANT_ACCOUNT);

            if (requestMerchantAccountExtension != null) {
                exist = true;
            }

        } catch (LeapException e) {
        }

        return exist;
    }

    /**
     * ValidatorUtils.check returns true when a field fails, as its use in
     * doUpdatePersonalInformation shows, so the button is enabled only when every listed field
     * passes. The e-mail field is part of this check but not of the submit check.
     */
    private void updatePersonalInformationButton() {
        if (isHideLastName) {
            PopupEditText[] views = new PopupEditText[] {firstNameEdit, eMailEdit};
            update1Btn.setEnabled(!ValidatorUtils.check(views, false));
        } else {
            PopupEditText[] views = new PopupEditText[] {firstNameEdit, lastNameEdit, eMailEdit};
            update1Btn.setEnabled(!ValidatorUtils.check(views, false));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fetches the user's data synchronously on the UI thread and fills the fields. The e-mail
     * field is then made read-only.
     */
    private void loadMyData() {
        LOG.info("loadMyData");
        try {
            MyData myData = myAccountModule.getMyData();
            LOG.info("getMyDataSuccessful");

            if (isHideLastName) {
                firstNameEdit.setText(myData.firstName);
            } else {
                firstNameEdit.setText(myData.firstName);
                lastNameEdit.setText(myData.lastName);
            }
            String email = myData.email;
            String firstPartOfEmail = application.getString(R.string.LOGIN_FIELD);
            // When the login field is configured as "firstPartOfEmail", only the part before "@"
            // is shown, e.g. "name@host" becomes "name". An address without "@" is shown
            // unchanged.
            if ((firstPartOfEmail.equals("firstPartOfEmail"))) {
                // Re-calculate Email-field with TrimValue
                int indexOfAt = email.indexOf("@");

                if (indexOfAt != -1) {
                    email = email.substring(0, indexOfAt);
                }
            }

            eMailEdit.setText(email);
            eMailEdit.setPoputEditEnabled(false);
        } catch (LeapException exception) {
            // The error message defaults to the exception description. Library errors with code 6
            // use the "username in use" text, and central errors are translated by LeapErrorUtil.
            LOG.error("getMyDataFailed: {}", exception);
            String message = exception.description;
            if (exception.domain.equals("LeapMobileLibrary")) {
                if (exception.code == 6) {
                    message = getString(R.string.stencil__myaccount_usernameinuse);
                } else if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
                    message = LeapErrorUtil.getErrorFromLeapCentral(getActivity(), exception);
                }
            }

            DialogFragment alert = MyAlertDialogFragment.newInstance(getResources(), message);
            showDialogOnTop(alert);

        }
    }

    /**
     * Dispatches on the identity of the clicked view. Update clears both PIN entries first, so
     * half-typed PINs are not left behind after saving names.
     */
    @Override
    public void onClick(View v) {
        if (v == update1Btn) {
            pinView.clearPin();
            confirmPinView.clearPin();
            doUpdatePersonalInformation();
        } else if (v == resetBtn) {
            doResetPin();
        } else if (v == tvLogout) {
            DialogFragment alert =
                    MyAlertDialogFragment.newInstance(this, ALERT_LOGOUT, getString(R.string.stencil__myaccount_logout),
                            getString(R.string.stencil__myaccount_logout_dialog), getString(android.R.string.ok),
                            getString(android.R.string.cancel));
            showDialogOnTop(alert);

        } else if (v == helpBtn) {
            // Help opens only with a reachable network; otherwise a plain error dialog is shown.
            if (DeviceConnection.networkReachable()) {
                Intent myIntent = new Intent(getActivity(), HelpActivity.class);
                startActivity(myIntent);
            } else {

                DialogFragment alert =
                        MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
                                getString(R.string.stencil__dialog_Error), getString(R.string.stencil__no_internet_connection),
                                getString(android.R.string.ok), null);
                showDialogOnTop(alert);
            }
        } else if (v == countToZeroBtn) {

            DialogFragment alert =
                    MyAlertDialogFragment.newInstance(this, ALERT_RESET_BADGES,
                            getString(R.string.stencil__myaccount_reset_badges_dialog_title),
                            getString(R.string.stencil__myaccount_reset_badges_dialog), getString(android.R.string.ok),
                            getString(android.R.string.cancel));
            showDialogOnTop(alert);

        } else if (v == reconciliateBtn) {
            DialogFragment alert =
                    MyAlertDialogFragment.newInstance(this, ALERT_RECONCILE, null, getString(R.string.stencil__myaccount_reconcile_dialog),
                            getString(android.R.string.ok), getString(android.R.string.cancel));
            showDialogOnTop(alert);
        }

    }

    /**
     * Runs the reconciliation synchronously on the UI thread. On a LeapException an error dialog
     * is shown; onPositiveClick disables the button whatever the outcome.
     */
    private void reconciliate() {
        try {
            commonsModule.reconciliate();
        } catch (LeapException exception) {
            DialogFragment progress =
                    MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__dialog_Error),
                            getString(R.string.stencil__myaccount_reconcilite_Error), getString(android.R.string.ok), null);
            showDialogOnTop(progress);
        }

    }

    /**
     * Interface of callbacks sent back from the PinView class.
     */
    @Override
    public void onFullPin(View v, String pin) {
        if (v == pinView) {
            confirmPinView.requestFocus();
        } else if (v == confirmPinView) {
            resetBtn.setEnabled(true);
            resetBtn.requestFocus();
            Utils.hideKeyboard(v);
        }
    }

    /**
     * Validates the fields and updates the name and e-mail of the current user
     */
    private void doUpdatePersonalInformation() {
        // Only the name fields are validated, with the flag true. Any failure shows one generic
        // error dialog and nothing is sent.
        if (isHideLastName) {
            PopupEditText[] views = new PopupEditText[] {firstNameEdit};
            if (ValidatorUtils.check(views, true)) {
                showError(getString(R.string.stencil__myaccount_myaccount_errors));
                return;
            }
        } else {
            PopupEditText[] views = new PopupEditText[] {firstNameEdit, lastNameEdit};
            if (ValidatorUtils.check(views, true)) {
                showError(getString(R.string.stencil__myaccount_myaccount_errors));
                return;
            }

        }

        // The field rather than a local variable is used because the AsyncTask started below reads
        // it.
        this.myData = new MyDataInformation();

        // With the last name hidden, the first name is sent as both first and last name.
        if (isHideLastName) {
            myData.firstName = firstNameEdit.getText().toString();
            myData.lastName = firstNameEdit.getText().toString();
        } else {
            myData.firstName = firstNameEdit.getText().toString();
            myData.lastName = lastNameEdit.getText().toString();
        }

        myData.email = eMailEdit.getText().toString();
        String firstPartOfEmail = application.getString(R.string.LOGIN_FIELD);

        // In "firstPartOfEmail" mode the field should hold only the local part. With no "@"
        // present, the configured suffix is appended and the update is sent, e.g. "name" plus a
        // suffix of "@host" gives "name@host". If an "@" is present, an error is shown and nothing
        // is sent.
        if ((firstPartOfEmail.equals("firstPartOfEmail"))) {
            int indexOfAt = myData.email.indexOf("@");
            if (indexOfAt == -1) {
                // @-symbol disappear
                String sufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                myData.email = myData.email.concat(sufix);
                new UpdatePersonalInformation().execute();

            } else {
                DialogFragment progress =
                        MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__dialog_Error),
                                getString(R.string.stencil__authenticator_error), getString(android.R.string.ok), null);
                showDialogOnTop(progress);

            }
        } else {
            // In any other login mode the e-mail is sent exactly as the field shows it.
            new UpdatePersonalInformation().execute();
        }
    }

    /**
     * On the server side, reset the password for the currently logged in user
     */
    private void doResetPin() {
        // Both PINs are trimmed and passed as new and confirmation values. This code does not
        // compare them; changePassword receives both.
        LOG.info("onClickResetPinButton");
        new ResetPinTask().execute(pinView.getPin().trim(), confirmPinView.getPin().trim());
    }

    /**
     * ASync calls
     */

    private class UpdatePersonalInformation extends AsyncTask<Void, Void, Void> {
        private LeapException exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_updating));
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads the fragment's myData field, so it must be set before execute is called,
                // as doUpdatePersonalInformation does.
                myAccountModule.updateMyInformationData(myData);
                LOG.info("updateMyDataSuccessful");
            } catch (LeapException exception) {
                LOG.error("updateMyInformationData", exception);
                this.exception = exception;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is dismissed before either the result or the error dialog is
            // shown.
            dismissDialogOnTop(progress);
            if (exception != null) {
                String message = exception.description;
                // Central library errors get a translated message; any other error shows its raw
                // description.
                if (exception.domain.equals("LeapMobileLibrary")) {
                    if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
                        message = LeapErrorUtil.getErrorFromLeapCentral(getActivity(), exception);
                    }
                }

                DialogFragment progress =
                        MyAlertDialogFragment.newInstance(0,
                                getString(R.string.stencil__myaccount_update_error), message, getString(android.R.string.ok), null);
                showDialogOnTop(progress);

                // Central errors are also reported through ttaService with the raw description.
                if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
                    ttaService.sendLog("Error", exception.description, "", "", "", "");
                }
            } else {
                DialogFragment progress =
                        MyAlertDialogFragment
                                .newInstance(0, getString(R.string.stencil__myaccount_updated_title),
                                        getString(R.string.stencil__myaccount_updated), getString(android.R.string.ok), null);
                showDialogOnTop(progress);
                // After a successful save the button is disabled until the next edit re-enables it
                // through the watcher.
                update1Btn.setEnabled(false);
            }
        }

    }

    /**
     * Calls changePassword off the UI thread with the new PIN and its confirmation, then reports
     * the outcome.
     */
    private class ResetPinTask extends AsyncTask<String, Void, Void> {
        private LeapException exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_resetpin_updating));
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(String... params) {
            // The parameter order, new then confirmation, matches the arguments passed in
            // doResetPin.
            String newpassword = params[0];
            String confirmpassword = params[1];

            try {
                authenticatorModule.changePassword(newpassword, confirmpassword);
            } catch (LeapException exception) {
                this.exception = exception;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissDialogOnTop(progress);
            if (exception == null) {
                DialogFragment progress =
                        MyAlertDialogFragment
                                .newInstance(0, getString(R.string.stencil__myaccount_resetpin_title),
                                        getString(R.string.stencil__myaccount_resetpin_reset), getString(android.R.string.ok), null);
                showDialogOnTop(progress);
            } else {
                String message = exception.description;
                if (exception.domain.equals("LeapMobileLibrary")) {
                    if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
                        message = LeapErrorUtil.getErrorFromLeapCentral(getActivity(), exception);
                    }
                }

                showError(message);

                if (LeapErrorUtil.isErrorFromLeapCentral(exception)) {
                    ttaService.sendLog("Error", exception.description, "", "", "", "");
                }

            }

            // Both entries are cleared on success and on failure, and focus returns to the first
            // PIN for a new attempt.
            pinView.clearPin();
            pinView.requestFocus();
            confirmPinView.clearPin();

        }
    }

    /**
     * Marks as read every resource in the document, video and combined document-and-video
     * categories, then every message. Each message is followed by a 100 ms pause, so 20 messages
     * take at least two seconds of sleep.
     */
    private class ResetBadgesTask extends AsyncTask<Void, Void, Void> {
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__myaccount_reset_badges));
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each type is fetched and marked separately, with the same type passed to setAsReaded
            // that the categories were read with.
            List<Category> categories = resourceService.getCategories(Type.DOCUMENT);
            for (Category category : categories) {
                List<Resource> resources = category.getResources();
                for (Resource resource : resources) {
                    resourceService.setAsReaded(Type.DOCUMENT, resource.getContent().assetId);
                }
            }

            categories = resourceService.getCategories(Type.VIDEO);
            for (Category category : categories) {
                List<Resource> resources = category.getResources();
                for (Resource resource : resources) {
                    resourceService.setAsReaded(Type.VIDEO, resource.getContent().assetId);
                }
            }

            categories = resourceService.getCategories(Type.DOCUMENT_AND_VIDEO);
            for (Category category : categories) {
                List<Resource> resources = category.getResources();
                for (Resource resource : resources) {
                    resourceService.setAsReaded(Type.DOCUMENT_AND_VIDEO, resource.getContent().assetId);
                }
            }

            List<Messages> messages = messagesService.getMessages();

            for (Messages resource : messages) {
                messagesService.setAsReaded(resource.getId());
                try {
                    // The pause only spaces out the calls; an interruption is printed and the loop
                    // continues with the next message.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissDialogOnTop(progress);
            // No listener is passed, so dismissing this confirmation does not call
            // onPositiveClick.
            DialogFragment alert =
                    MyAlertDialogFragment.newInstance(null, 0,
                            getString(R.string.stencil__myaccount_reset_badges),
                            getString(R.string.stencil__myaccount_reset_badges_success), getString(android.R.string.ok), null);
            showDialogOnTop(alert);
        }
    }

    /**
     * Shared helper for error dialogs with a fixed title and a single OK button.
     */
    private void showError(String errorMessage) {
        DialogFragment progress =
                MyAlertDialogFragment.newInstance(0, getString(R.string.stencil__dialog_Error),
                        errorMessage, getString(android.R.string.ok), null);
        showDialogOnTop(progress);

    }

    /**
     * Logs out through the library's profile service, then starts the login activity named in the
     * activity metadata under "com.nordenia.stencil.LoginClass", falling back to LoginActivity,
     * and finishes the current activity. If logout throws, the error is only logged and the user
     * stays on this screen.
     */
    private void logout() {
        BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
        try {
            ProfileService profileService =
                    (ProfileServiceImpl) MobileLibraryFactory.getInstance().getProfileService();
            profileService.logout();

            Intent loginIntent = BaseFragmentActivity.loadActivityFromMetadata(act, "com.nordenia.stencil.LoginClass");
            if (loginIntent == null) {
                loginIntent = new Intent(act, LoginActivity.class);
            }
            startActivity(loginIntent);
            getActivity().finish();
        } catch (LeapException e) {
            LOG.error("logout()", e);
        }
    }

    /**
     * Maps the confirmed alert id to its action. Reconciliation disables its button after the call
     * returns, whether it succeeded or not.
     */
    @Override
    public void onPositiveClick(int ids) {
        if (ids == ALERT_LOGOUT) {
            logout();
        } else if (ids == ALERT_RECONCILE) {
            reconciliate();
            reconciliateBtn.setEnabled(false);
        } else if (ids == ALERT_RESET_BADGES) {
            ResetBadgesTask resetBadgesTask = new ResetBadgesTask();
            resetBadgesTask.execute();
        }

    }

    @Override
    public void onNegativeClick(int ids) {
        // Nothing

    }

    /**
     * Returns the value of the profile's DistributorAlias extension, or an empty string when the
     * extension is absent or a LeapException occurs.
     */
    private String getDistributor() {
        String codeDistributor = "";
        try {
            // Get the ID for the current profile
            Profile profile = mobileLibraryModule.getProfileService().getCurrentProfile();
            ExtensionVO extensionDistributor = authenticatorModule.getExtension(profile, "DistributorAlias");

            if (extensionDistributor != null) {
                codeDistributor = extensionDistributor.getValue();
            }
        } catch (LeapException e) {
            // EXCEPTION THROWN = NO DISTRIBUTOR
        }

        return codeDistributor;
    }

}
