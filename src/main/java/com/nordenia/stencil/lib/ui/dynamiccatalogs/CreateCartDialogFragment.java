/*
 * Shows a frameless dialog in which the user names a new shopping cart and, when the partyPlanning
 * resource flag is off, picks a buyer type from a list split out of the arguments. Save is enabled
 * only for a non-empty name and, without party planning, a chosen buyer type. Saving appends a
 * yyMMdd date to the name and checks it case-insensitively against existing carts. It then inserts
 * a cart row for the current profile and the argument party, may set that party's state to 1, and
 * notifies whichever of the five listeners the caller set.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.partyplanning.core.checkout.JsonExtraData;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.adapter.BuyerTypeAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CreateCartDialogFragment extends BaseDialogFragment implements View.OnClickListener, BuyerTypeAdapter.OnBuyerTypeClickListener {

    public static final String EXTRA_PARTY_ID = "partyId",
            EXTRA_TYPE_BUYER = "buyerType",
            EXTRA_PARTY_STATE = "partyStatus";

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    private PopupEditText nameEdit;

    private String mPartyId;
    private int mPartyState;

    private Button cancel;
    private Button save;
    private ListView discriminator;

    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
    private DynamicCatalogFragment.NewCartContentListener newCartContentListener;

    private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;
    private DynamicCatalogListFragment.NewCartListContentListener newCartListContentListener;

    private Cart.OnCartCreatedListener onCartCreatedListener;

    private BuyerTypeAdapter discriminatorAdapter;

    private boolean fromDynCatList;

    /**
     * Holds the value of R.bool.partyPlanning; when true, the buyer-type list is hidden and a name
     * alone enables Save.
     */
    private boolean hasPartyPlannig;

    public void setOnCartCreatedListener(Cart.OnCartCreatedListener listener) {

        onCartCreatedListener = listener;
    }

    private String buyerType;

    /**
     * Buyer types parsed from the argument, or null when the argument string is empty; the first
     * entry is the fallback when the user picks none.
     */
    private String[] buyerTypes;

    /**
     * The type picked in the list, reset to null on each creation, so outside party planning Save
     * stays disabled until a pick is made.
     */
    private String currentSelectBuyerType;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        // The buyer-type argument is read only when arguments exist; an empty string leaves
        // buyerTypes null, so the list gets no entries.
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            buyerType = bundle.getString(EXTRA_TYPE_BUYER);

            // split takes a regular expression, so the pipe sits in a character class to be
            // matched literally; "A|B" yields {"A", "B"}.
            if(buyerType.length() > 0)
                buyerTypes = buyerType.split("[|]");
        }

        currentSelectBuyerType = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.stencil__fragment_newshopping_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = this.getArguments();
        // Arguments are required here; the party id and state come from them and are later written
        // into the cart and used to update the party row.
        fromDynCatList = bundle.getInt("type") == 2;

        mPartyId = bundle.getString(EXTRA_PARTY_ID);

        mPartyState = bundle.getInt(EXTRA_PARTY_STATE);

        nameEdit = (PopupEditText) view.findViewById(R.id.stencil__shoppingcart_name);
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if (!hasPartyPlannig) {
                    if (s.length() == 0 || currentSelectBuyerType == null) {
                        save.setEnabled(false);
                    } else {
                        save.setEnabled(true);
                    }
                } else {
                    if (s.length() > 0)
                        save.setEnabled(true);
                    else
                        save.setEnabled(false);

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancel = (Button) view.findViewById(R.id.stencil__shoppingcart_cancel_button);
        cancel.setOnClickListener(this);
        save = (Button) view.findViewById(R.id.stencil__shoppingcart_save_button);
        save.setOnClickListener(this);
        discriminator = (ListView) view.findViewById(R.id.stencil__dynamic_catalog_buyer_type);

        hasPartyPlannig =  getResources().getBoolean(R.bool.partyPlanning);

        if(!hasPartyPlannig){
            List<String> discriminators = new ArrayList<String>();
            if(buyerTypes != null){
                discriminators = Arrays.asList(buyerTypes);
            }

            boolean flagSelectDefaultType = true;

            // The third argument is true whichever way the condition goes, since
            // flagSelectDefaultType is fixed to true.
            discriminatorAdapter = new BuyerTypeAdapter(getActivity(), discriminators, newCartContentListener != null ?  true : flagSelectDefaultType) ;
            discriminator.setAdapter(discriminatorAdapter);
            discriminatorAdapter.setOnBuyerTypeClickListener(CreateCartDialogFragment.this);

        }else{
            discriminator.setVisibility(View.GONE);
        }

        // The Runnable runs on the main thread's queue half a second later, after the dialog has
        // been shown, and then focuses the name field and opens the keyboard.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                nameEdit.requestFocus();
                Utils.showKeyboard(nameEdit);
            }
        }, 500);

    }

    @Override
    public void onClick(View v) {

        if (v == cancel) {
            dismiss();
        } else if (v == save) {
            try {
                // With no pick, the first parsed buyer type is used; under party planning the list
                // is hidden, so this is how a type gets set there when the arguments carry types.
                // If buyerTypes is null, the cart is stored with a null buyer type.
                if(currentSelectBuyerType == null && buyerTypes != null){
                    currentSelectBuyerType = buyerTypes[0];
                }
                createNewShoppingCart();
                // The dialog is dismissed once createNewShoppingCart returns, whether it inserted
                // a cart or showed the duplicate-name alert; a LeapException skips this and leaves
                // the dialog open.
                dismiss();
            } catch (LeapException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Inserts one cart row if the dated name is free and otherwise shows an alert; an empty name
     * does nothing. The listener calls and the party update happen only after the insert.
     */
    private void createNewShoppingCart() throws LeapException {

        String nameCartEdit = nameEdit.getText().toString();

        if (nameCartEdit.length() > 0) {

            // The suffix is the device-local date as two-digit year, month and day, so the same
            // typed name yields the same stored name only on the same day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.getDefault());
            Date dateNow = Calendar.getInstance().getTime();
            String nameDate = sdf.format(dateNow);
            String cartName = nameCartEdit;

            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ContentUriCarts contentCarts = new ContentUriCarts(getActivity());
            // A clash counts only against carts whose sincronized value is 0 (the bound argument)
            // or 4; a cart with the same dated name in any other sync state does not block
            // creation. lower() on both sides makes the comparison case-insensitive.
            String selection = "lower(name) = lower(?) AND (sincronized=? OR (sincronized = 4 ))";
            String notSyncronized = String.valueOf(0);

            Cursor cursor = contentCarts.query(CartsQuery.PROJECTION,
                    selection,
                    new String[]{cartName + " - " + nameDate, notSyncronized}, null);

            // An empty result means the name is free; a null cursor skips both the insert and the
            // alert.
            if (cursor != null && !cursor.moveToNext()) {

                ContentValues values = new ContentValues();

                // The current time in milliseconds serves as the cart id and is also embedded in
                // extra_data; creation_date reads the clock again, so it can differ by a
                // millisecond.
                String cartId = String.valueOf(System.currentTimeMillis());

                values.put("cart_id", cartId);
                values.put("cart_type", "0");
                values.put("party_id", mPartyId);
                values.put("is_host", 0);
                values.put("creation_date", String.valueOf(System.currentTimeMillis()));
                values.put("name", cartName + " - " + nameDate);
                values.put("total", "0");
                values.put("buyerType", currentSelectBuyerType);
                values.put("buyer", profile.subscriberId);
                // sincronized 0 marks the new cart as not yet synced, the same value the duplicate
                // query binds.
                values.put("type_order", 0);
                values.put("sincronized", 0);
                values.put("extra_data", JsonExtraData.getJsonItems(null, mPartyId, cartId));

                contentCarts.insert(values);

                // A null party id or "0" (the CartPreferences default) skips this; any other id
                // must parse as a long. The party row is set to state 1 only when the passed state
                // was non-zero.
                if(!(mPartyId==null || Long.valueOf(mPartyId)==0) ){
                    if(mPartyState!=0){

                        StencilContentUri content = new StencilContentUri(getActivity());
                        ContentValues valuesParty = new ContentValues();
                        valuesParty.put("state", 1);
                        getActivity().getContentResolver().update(content.getPartiesUri(), valuesParty, "subscriber_id=? AND party_id=?", new String[]{profile.subscriberId, mPartyId});
                    }
                }

                // Listeners fire in a fixed order: catalog new-cart, catalog refresh, list
                // new-cart, list refresh, then onCartCreatedListener with the cart read back by id
                // from the provider.
                if (newCartContentListener != null) {
                    newCartContentListener.newCart(cartId);
                }
                if (refreshContentListener != null) {
                    refreshContentListener.refreshCartList();
                }

                if (newCartListContentListener != null) {
                    newCartListContentListener.newCart(cartId);
                }
                if (refreshListContentListener != null) {
                    refreshListContentListener.refreshCartList();
                }

                if (onCartCreatedListener != null) {
                    onCartCreatedListener.OnCartCreated(contentCarts.getCartItemById(cartId));
                }


                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

                dismiss();

            } else {
                DialogFragment df = MyAlertDialogFragment.newInstance(getResources(), getString(R.string.stencil__catalog_shoppingcart_duplicate));
                showDialogOnTop(df);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener) {
        refreshContentListener = listener;
    }

    public void seNewCartContentListener(DynamicCatalogFragment.NewCartContentListener listener) {
        newCartContentListener = listener;
    }

    public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener listener) {
        refreshListContentListener = listener;
    }

    public void setNewCartListContentListener(DynamicCatalogListFragment.NewCartListContentListener listener) {
        newCartListContentListener = listener;
    }


    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void OnBuyerTypeClick(int position, String type) {
        // Save is enabled only when a name is already typed; this never disables it, since picking
        // a type cannot make the input invalid.
        if(nameEdit.getText().length() > 0)
            save.setEnabled(true);

        currentSelectBuyerType = type;
    }
}
