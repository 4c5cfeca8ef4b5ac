/*
 * Shows a form that e-mails one stored cart and then navigates back according to where it was
 * opened from. onViewCreated reads the fragment arguments, fills the name field from the cart name
 * and the e-mail field from the current profile, and wires the buttons and validators. A click on
 * send first checks purchase expiration, then validates name and e-mail and starts SendListTask.
 * That task reads the cart and its items from the content provider, builds the message from the
 * form and profile, and hands both to the catalog service on a background thread. On success an
 * alert with ALERT_CHANGE is shown, and its OK button drives the back-navigation in
 * onPositiveClick; failures show an error dialog instead.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.LeapErrorUtil;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Form to send the cart content by e-mail
 *
 */
public class SendCartFragment extends BaseFragment implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    private final static String TAG = SendCartFragment.class.getName();

    /**
     * Dialog id of the success alert; onPositiveClick acts only on this id, while error dialogs
     * use 0.
     */
    private static final int ALERT_CHANGE = 1;

    /**
     * Argument key for the cart id, read as a String in onViewCreated and used as the cart_id
     * filter in provider queries.
     */
    public static final String EXTRA_CART_ID = "cartId";

    public static final String EXTRA_CART_NAME = "cartName";

    public static final String EXTRA_SEND_CART = "sendCart";


    /**
     * Values of the EXTRA_SEND_CART argument that choose the exit after a successful send: CATALOG
     * opens a DynamicCatalogFragment, ORDER pops two back-stack entries, CATALOG_PAGE pops three
     * and MYORDERS pops one.
     */
    public static final int SEND_CART_CATALOG = 1;

    public static final int SEND_CART_ORDER = 2;

    public static final int SEND_CART_CATALOG_PAGE = 3;

    public static final int SEND_CART_MYORDERS = 4;

    /**
     * Read from EXTRA_SEND_CART with a default of 0, which matches none of the SEND_CART_ values,
     * so onPositiveClick then leaves the screen as it is.
     */
    private int sendCart;

    private PopupEditText nameEdit;

    private PopupEditText emailEdit;

    private PopupEditText noteEdit;

    private Button cancel;

    private Button send;

    /**
     * Set in onViewCreated and read by getEMail for the sender fields; it stays null if the
     * profile service throws first.
     */
    private Profile profile;

    private String cartId;

    private String cartName;

    private String cartTotal;

    /**
     * Passed to sendCartInfo, forwarded to DynamicCatalogFragment, and in onPause decides whether
     * the action bar is hidden.
     */
    private boolean fromCatalogs;

    private int totalItems;

    private String memberType;

    /**
     * Read from the "sincronized" argument and written back under the same key in
     * onSaveInstanceState.
     */
    private int syncronized;

    private int carType;

    private String catalogId;

    private String catalogName;

    private String catalogTitle;

    /**
     * Sends the carts and the e-mail in SendListTask's background step.
     */
    @Inject
    private DynamicCatalogService dynamicCatalogService;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private TTAHelper ttaService;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    // ____________________________________________________________________
    // BaseFragment methods implementation =====================================
    // ____________________________________________________________________

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.stencil__activity_sendlisthopping_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nameEdit = (PopupEditText) view.findViewById(R.id.stencil__sendlistshoppingcart_name);
        emailEdit = (PopupEditText) view.findViewById(R.id.stencil__sendlistshoppingcart_email);
        noteEdit = (PopupEditText) view.findViewById(R.id.stencil__sendlistshoppingcart_note);

        cancel = (Button) view.findViewById(R.id.stencil__sendlistshoppingcart_cancel_button);
        cancel.setOnClickListener(this);
        send = (Button) view.findViewById(R.id.stencil__sendlistshoppingcart_send_button);
        send.setOnClickListener(this);

        // Only name and e-mail get validators; the note is free text, and onClick checks just
        // these two fields.
        Resources res = getResources();
        nameEdit.setValidator(new NameValidator(res, R.string.stencil__authenticator_name_required, R.string.stencil__authenticator_name_invalid));
        emailEdit.setValidator(new EmailValidator(res, R.string.stencil__authenticator_email_required, R.string.stencil__authenticator_email_invalid));
        try {
            // Builds an action bar with the send title and a back icon that pops the back stack;
            // any exception is printed and ignored so the form still sets up.
            ActionBarCustomizationUtil.makeActionBar(
                    getString(R.string.stencil__catalog_list_send_title), "", 0, null, "",
                    R.drawable.back_big, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            backFragment();
                        }
                    }, getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without arguments every field keeps its default, so cartId stays null and the provider
        // queries filter on null.
        Bundle args = getArguments();
        if (args != null) {
            cartId = args.getString(EXTRA_CART_ID);
            cartName = args.getString(EXTRA_CART_NAME);
            catalogId = args.getString("catalogId");
            catalogName = args.getString("name");
            catalogTitle = args.getString("title");
            fromCatalogs = args.getBoolean("fromCatalogs", false);
            sendCart = args.getInt(EXTRA_SEND_CART);
            cartTotal = args.getString("total");
            totalItems = args.getInt("totalItems");
            memberType = args.getString("MemberType");
            carType = args.getInt("cartType");
            syncronized = args.getInt("sincronized");
            // When only the id was passed, the display name is looked up in the carts provider.
            if ((cartName == null) && (cartId != null)) {
                ContentUriCarts content = new ContentUriCarts(getActivity());
                cartName = content.getNameCart(cartId);
            }
        }

        try {
            // Cuts the name at the first dash and also drops the character just before it, so
            // "Weekly order - 12" (dash at 13) becomes substring(0, 12) = "Weekly order"; a dash
            // at index 0 leaves the name untouched.
            if (cartName != null && cartName.length() > 0) {
                int index = cartName.indexOf("-");
                if (index > 0) {
                    cartName = cartName.substring(0, index - 1);
                }
                nameEdit.setText(cartName.trim());
            }

            // Only a profile with an empty anonymousId prefills the e-mail; a LeapException is
            // printed and the fields keep whatever was set before it.
            profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            if (profile.anonymousId == null || profile.anonymousId.length() == 0) {
                String email = profile.email;
                // The stored e-mail may carry a "#" suffix that is not part of the address
                int hashIndex = email.indexOf("#");
                // A hash at index 0 leaves an empty address in the field.
                if (hashIndex >= 0) {
                    email = email.substring(0, hashIndex);
                }
                emailEdit.setText(email);
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    /**
     * cartId must be decimal text here, since Long.parseLong throws on null or other text;
     * fromCatalogs is always stored as false.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_CART_ID, Long.parseLong(cartId));
        outState.putString(EXTRA_CART_NAME, cartName);
        outState.putString("total", cartTotal);
        outState.putInt("totalItems", totalItems);
        outState.putBoolean("fromCatalogs", false);
        outState.putString("MemberType", memberType);
        outState.putInt("sincronized", syncronized);
        outState.putInt("cartType", carType);

    }

    /**
     * Pops one back-stack entry; when the fragment is detached getActivity() is null, and the
     * resulting NullPointerException is printed and ignored.
     */
    private void backFragment(){
        try{
            // Obtain a reference to the fragment manager.
            FragmentManager fm = getActivity().getSupportFragmentManager();

            fm.popBackStack();
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the activity's action bar on leaving only when the screen was opened from catalogs
        // and the bar is currently showing.
        if (fromCatalogs && getActivity().getActionBar().isShowing()) {
            this.getActivity().getActionBar().hide();
        }
    }

    // ____________________________________________________________________
    // OnClickListener methods implementation =====================================
    // ____________________________________________________________________

    @Override
    public void onClick(View view) {
        // Buttons are matched by reference against the views stored in onViewCreated.
        if (view == cancel) {
           backFragment();
        } else if (view == send) {
            // When the purchase check returns true, the purchase notice replaces sending and no
            // validation runs.
            if(authenticatorService.validatePurchaseExpiration()){
                BaseFragmentActivity.notifyPurchase();
            }else{
                PopupEditText[] views = { nameEdit, emailEdit };
                // check returns true when any field fails; a fresh task is created per click
                // because an AsyncTask instance can run only once.
                boolean hasError = ValidatorUtils.check(views, true);
                if (!hasError) {
                    new SendListTask().execute();
                }
            }
        }
    }

    // ____________________________________________________________________
    // MyAlertDialogFragmentListener methods implementation =====================================
    // ____________________________________________________________________

    @Override
    public void onPositiveClick(int dialogId) {
        // Only the success alert navigates; any other dialog id falls through with no action.
        switch (dialogId) {
            case ALERT_CHANGE:
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // CATALOG rebuilds the catalog screen with the cart and catalog arguments; an
                // activity that is neither BaseFragmentActivity nor Gallery gets no navigation.
                if (sendCart == SEND_CART_CATALOG ){
                    DynamicCatalogFragment dynamicCatalogFragment = new DynamicCatalogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_CART_ID, cartId);
                    bundle.putString("catalogId", catalogId);
                    bundle.putString("name", catalogName);
                    bundle.putString("title", catalogTitle);
                    bundle.putBoolean("fromCatalogs", fromCatalogs);
                    dynamicCatalogFragment.setArguments(bundle);

                    if (getActivity() instanceof BaseFragmentActivity){
                        ((BaseFragmentActivity) getActivity()).replaceFragment(dynamicCatalogFragment);
                    }else if (getActivity() instanceof Gallery){
                        ((Gallery) getActivity()).replaceFragment(dynamicCatalogFragment);
                    }
                }else if (sendCart == SEND_CART_ORDER){
                    // The pop counts unwind the screens stacked above each entry point; each
                    // popBackStack call is queued separately.
                    fm.popBackStack();
                    fm.popBackStack();
                }else if (sendCart == SEND_CART_CATALOG_PAGE){
                    fm.popBackStack();
                    fm.popBackStack();
                    fm.popBackStack();
                }else if (sendCart == SEND_CART_MYORDERS){
                    fm.popBackStack();
                }
        }

    }

    /**
     * Dismissing the alert needs no follow-up.
     */
    @Override
    public void onNegativeClick(int dialogId) {
    }

    // ____________________________________________________________________
    // Methods =====================================
    // ____________________________________________________________________

    private List<Cart> getCarts() {


        // Loads the carts whose cart_id equals cartId, each with its items from a second query; an
        // unknown id yields an empty list, and the method runs on the task's background thread.
        ContentUriCarts content = new ContentUriCarts(getActivity());

        String where = "cart_id=?";

        // Firing query for carts - start
        Cursor cursor = content.query(CartsQuery.PROJECTION, where, new String[] { cartId }, null);

        List<Cart> carts = new ArrayList<Cart>();

        while (cursor.moveToNext()) {
            Cart cart = new Cart();
            // Indexes come from CartsQuery, so CARTID reads column 1 (cart_id), not column 0
            // (_id).
            cart.id = cursor.getLong(CartsQuery.CARTID);
            cart.creationDate = cursor.getLong(CartsQuery.DATETIME);
            cart.name = cursor.getString(CartsQuery.NAME);
            cart.buyerType = cursor.getString(CartsQuery.BUYERTYPE);

            // Firing query for cart's items

            List<CartItem> items = new ArrayList<CartItem>();
            // Items are matched by the cart's cart_id value, passed as text for the selection
            // argument.
            Cursor cursorItems = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION,
                    "cart_id=?", new String[] { String.valueOf(cart.id) }, null);

            while (cursorItems.moveToNext()) {
                CartItem item = new CartItem();
                item.catalogId = cursorItems.getString(CartItemsQuery.CATALOGID);
                item.catalogPage = cursorItems.getString(CartItemsQuery.CATALOGPAGE);
                item.description = cursorItems.getString(CartItemsQuery.DESCRIPTION);
                item.quantity = cursorItems.getInt(CartItemsQuery.QUANTITY);
                item.sku = cursorItems.getString(CartItemsQuery.SKU);
                // basePrice is filled from the unit_price column at index 7.
                item.basePrice = cursorItems.getString(CartItemsQuery.UNITPRICE);
                item.uom = cursorItems.getString(CartItemsQuery.OUM);
                items.add(item);
            }
            cart.items = items;
            carts.add(cart);

            // Each item cursor is closed once its cart is built, so only one item cursor is open
            // at a time.
            if (cursorItems != null) {
                cursorItems.close();
            }
        }
        // Closing cursor
        if (cursor != null) {
            cursor.close();
        }
        return carts;
    }

    /**
     * Builds the message from the three form fields; the sender fields come from the profile, so
     * with a null profile they stay unset.
     */
    private EMail getEMail() {
        EMail email = new EMail();
        email.destination = emailEdit.getText().toString();
        email.name = nameEdit.getText().toString();
        email.notes = noteEdit.getText().toString();

        if (profile != null) {
            String pEmail;
            // A signed-in profile sends its stored address as sender, while an anonymous one uses
            // the typed address instead.
            if (profile.anonymousId == null || profile.anonymousId.length() == 0) {
                pEmail = profile.email;
            } else {
                pEmail = emailEdit.getText().toString();
            }
            // Drops the hash suffix as in onViewCreated; text without "#" is kept whole.
            if(pEmail.indexOf("#") >= 0) {
                pEmail = pEmail.substring(0, pEmail.indexOf("#"));
            }

            email.profFirstName = profile.firstName;
            email.profLastName = profile.lastName;
            email.profEmail = pEmail;
        }
        return email;
    }

    /**
     * Runs the send off the UI thread: onPreExecute shows progress, doInBackground queries and
     * sends, and errors are kept in fields so onPostExecute can report them on the UI thread.
     */
    private class SendListTask extends AsyncTask<Void, Void, Void> {

        private LeapException leapException;
        private JSONException jsonException;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(
                    getString(R.string.stencil__catalog_list_send));
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both calls run on the background thread, and getEMail reads the current text of the
            // form widgets.
            List<Cart> carts = getCarts();
            EMail eMail = getEMail();
            try {
                // At most one of the two exception fields is set per run; any other exception is
                // not caught here.
                dynamicCatalogService.sendCartInfo(carts, eMail, fromCatalogs);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonException = e;
            } catch (LeapException e) {
                leapException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Progress is dismissed first, so the result or error dialog replaces it.
            dismissDialogOnTop(progress);

            // A JSON error wins; with no LeapException either, the send is treated as successful.
            if (jsonException != null) {
                showError(jsonException.getMessage());
            } else if (leapException == null) {
                SendCartFragment.this.getResources().getBoolean(R.bool.cashCarry);

                // This fragment is the listener and ALERT_CHANGE the id, so pressing OK leads into
                // onPositiveClick's navigation.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        SendCartFragment.this, ALERT_CHANGE, getString(R.string.stencil__catalog_list_send_title),
                                getString(R.string.stencil__catalog_list_send_successful),
                        getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            } else {

                // The description is shown by default; for errors from the library domain that the
                // helper classifies as server errors, a localized message replaces it.
                String message = leapException.description;
                if (leapException.domain.equals("LeapMobileLibrary") && LeapErrorUtil.isErrorFromLeapCentral(leapException)) {
                    message = LeapErrorUtil.getErrorFromLeapCentral(SendCartFragment.this.getActivity(), leapException);
                }
                // After the dialog, server-classified errors are also logged through the telemetry
                // helper with their raw description.
                showError(message);

                // Send Error Telemetry to LeapCentral
                if (LeapErrorUtil.isErrorFromLeapCentral(leapException))
                    ttaService.sendLog("Error", leapException.description, "", "", "", "");
            }
        }

    }

    /**
     * Resets the sincronized column to 0 for the rows of this cart through the provider's update.
     */
    private void updateCartSincronized() {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues values = new ContentValues();
        values.put("sincronized", 0);

        String whereUpdate = "cart_id=?";
        content.update(values, whereUpdate, new String[]{cartId});
    }

    /**
     * Error dialogs use id 0, which onPositiveClick ignores, so confirming an error stays on the
     * form.
     */
    private void showError(String message) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(
                0, getString(R.string.stencil__dialog_Error),  message,
                getString(android.R.string.ok), null);
        showDialogOnTop(dialog);
    }

    /**
     * Column indexes below must follow the PROJECTION order; reordering or inserting a column
     * requires updating them.
     */
    private interface CartsQuery {
        String[] PROJECTION = {
                "carts._id",
                "carts.cart_id",
                "carts.creation_date",
                "carts.name",
                "carts.buyerType",
        };

        int CARTID = 1;
        int ID = 0;
        int DATETIME = 2;
        int NAME = 3;
        int BUYERTYPE = 4;
    }

    /**
     * Same rule as CartsQuery: each constant is the position of its column in PROJECTION, with OUM
     * at 8 reading the uom column.
     */
    private interface CartItemsQuery {
        String[] PROJECTION = {
                "cart_items._id",
                "cart_items.catalog_id",
                "cart_items.catalog_page",
                "cart_items.description",
                "cart_items.quantity",
                "cart_items.sku",
                "cart_items.origin_price",
                "cart_items.unit_price",
                "cart_items.uom",

        };

        int ID = 0;
        int CATALOGID = 1;
        int CATALOGPAGE = 2;
        int DESCRIPTION = 3;
        int QUANTITY = 4;
        int SKU = 5;
        int ORIGINPRICE = 6;
        int UNITPRICE = 7;
        int OUM = 8;

    }
}
