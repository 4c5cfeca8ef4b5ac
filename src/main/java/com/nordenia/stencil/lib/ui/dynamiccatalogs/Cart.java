/*
 * Holds the current party, order and cart selection for a catalog screen and keeps it in step with
 * the content provider and the views that show it. Both view-taking constructors read the saved
 * party, state and order ids from CartPreferences and register a receiver for the "Payment"
 * action, which clears the selection, so unregister belongs in the owner's teardown. Two loader
 * callbacks query carts and parties for the current subscriber. When built with a LinearLayout,
 * each carts load becomes a strip of CartView rows; when built with a RelativeLayout, the selected
 * cart is shown in a single slot and the parties, orders and cart tabs drive openFragment.
 * addItemCart writes a product into the selected cart, raising its quantity and total and
 * rebuilding the cart's extra JSON. setMobileLibraryManager, setBaseFragment and
 * setDynamicCatalogService must be called before loading, adding items or opening carts, since
 * those paths use the profile service, loader manager and catalog service.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.partyplanning.core.checkout.CartFragment;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.checkout.JsonExtraData;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.CartView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.utils.Utils;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Cart {
    /**
     * Party id used for carts that belong to no party. It is the fallback when Utils.hasPP is
     * false or the saved party is closed, and createSingleOrder inserts a parties row under it.
     */
    public static final String SINLGE_ORDER_ID = "0";

    /**
     * Tab positions for setTabSelected and openFragment. FRAG_ORDERS and FRAG_CART are also reused
     * as loader ids in restartLoader calls.
     */
    public static final int FRAG_PARTIES = 0;
    public static final int FRAG_ORDERS = 1;
    public static final int FRAG_CART = 2;
    private FragmentActivity mFragmentActivity;
    public FragmentManager mFragmentManager;
    /**
     * Total of the selected cart as a string; after addItemCart it has two decimals. Together with
     * mCartId it decides hasCartSelected.
     */
    private String mCartTotalAmount;
    /**
     * Party whose carts the carts loader selects. openCart parses it with Long.valueOf, so it must
     * hold a numeric string.
     */
    public String mPartyId;
    private MobileLibraryManager mMobileLibraryManager;
    private Cursor mCursorParties;
    private DynamicCatalogService mDynamicCatalogService;
    private RelativeLayout mRelativeContainer;
    private LinearLayout mLinearCartSelected;
    private Party mParty;
    public String mCatalogId;
    /**
     * Id of the cart saved as the current order. An empty string means none. It must not be null,
     * because setTabSelected and onLoadFinished call isEmpty on it.
     */
    public String mOrderId;
    private Cursor mCursorCarts;
    private LinearLayout mLinearCartsProducts;
    public CartUtils mCartUtils;
    /**
     * Sent to the create-cart dialog as "partyStatus". The tabbed constructor reads it only when
     * Utils.hasPP is true; otherwise it stays 0.
     */
    public int mPartyState;
    private BaseFragment mBaseFragment;
    /**
     * Id of the selected cart, or null when none. addItemCart writes into this cart.
     */
    private String mCartId;
    /**
     * Row currently highlighted in the cart strip, kept so it can be greyed out when another row
     * is picked.
     */
    private View tempView;
    private DynamicCatalogListFragment.RefreshCartListContentListener mRefreshCartsListListener;
    /**
     * Product waiting to go into a cart created by openCreateCart; newCartListContentListener adds
     * it once the new id is known.
     */
    private ItemCatalog mItemCatalog;
    private boolean mHidePriceCatalog = false;
    private OnCreateCartListener onCreateCartListener;
    private boolean mIsTablet = false;
    private boolean mIsFirstTime = true;
    /**
     * One-shot flag. The next carts load clears the selection, and opening the orders tab restarts
     * the carts loader; each load sets the flag back to false.
     */
    private boolean mIsRefreshCart = false;
    private boolean mShowActionBar = true;
    /**
     * When true, openFragment pops the back stack only while it holds more than one entry, leaving
     * one entry in place.
     */
    private boolean mStandAlone = false;
    /**
     * While true, the tabbed carts load skips reselecting the saved order; that load then sets it
     * back to false.
     */
    private boolean mStatusParty = false;
    private CartItem mCartItemSelected ;

    /**
     * Catches the IllegalArgumentException raised for a receiver that was never or is no longer
     * registered, so a second call is harmless. Any other IllegalArgumentException is rethrown.
     */
    public void unregister() {
        try{
            mFragmentActivity.unregisterReceiver(receiver);
        }catch (IllegalArgumentException e){
            if(!e.getMessage().contains("Receiver not registered")){
                throw e;
            }
        }
    }

    /**
     * Receives the carts cursor after each carts load in the tabbed layout.
     */
    public interface OnCreateCartListener{
        void onCreateCart(Cursor cursor);
    }

    /**
     * Creates an instance with no activity, views, preferences or registered receiver.
     */
    public Cart() {
    }

    /**
     * Constructor for the layout without tabs: cart rows are drawn into linearCartsProducts by the
     * carts loader.
     */
    public Cart(FragmentActivity fragmentActivity, LinearLayout linearCartsProducts) {
        this.mFragmentActivity = fragmentActivity;
        this.mLinearCartsProducts = linearCartsProducts;
        mFragmentManager = fragmentActivity.getSupportFragmentManager();

        // With Utils.hasPP true the saved party is used; otherwise carts are loaded under the
        // single-orders party.
        if(Utils.hasPP(fragmentActivity)){
            mPartyId = CartPreferences.getPartyId(fragmentActivity);
        }else{
            mPartyId = SINLGE_ORDER_ID;
        }

        // A saved party whose row has state 3 is not reused, and carts fall back to the
        // single-orders party.
        if (isClosedParty(mPartyId)) {
            mPartyId = SINLGE_ORDER_ID;
        }

        // Unlike the tabbed constructor, this one reads the party state even when Utils.hasPP is
        // false.
        mPartyState = CartPreferences.getPartyState(mFragmentActivity);
        mOrderId  = CartPreferences.getOrderId(fragmentActivity);
        mCartUtils = new CartUtils(fragmentActivity);

        // filter is a field initialiser, so it already exists here. Adding the action before
        // registering makes every "Payment" broadcast reach receiver.
        filter.addAction("Payment");
        fragmentActivity.registerReceiver(receiver, filter);
    }

    /**
     * Constructor for the tabbed layout: mRelativeContainer holds the tab buttons, their
     * indicators and the selected-cart slot.
     */
    public Cart(FragmentActivity mFragmentActivity, RelativeLayout mRelativeContainer, boolean mIsTablet) {
        this.mFragmentActivity = mFragmentActivity;
        this.mIsTablet = mIsTablet;
        mFragmentManager = mFragmentActivity.getSupportFragmentManager();
        this.mRelativeContainer = mRelativeContainer;

        if(Utils.hasPP(mFragmentActivity)){
            mPartyId = CartPreferences.getPartyId(mFragmentActivity);
            mPartyState = CartPreferences.getPartyState(mFragmentActivity);
        }else{
            mPartyId = SINLGE_ORDER_ID;
        }

        if (isClosedParty(mPartyId)) {
            mPartyId = SINLGE_ORDER_ID;
        }

        mOrderId = CartPreferences.getOrderId(mFragmentActivity);
        mCartUtils = new CartUtils(mFragmentActivity);

        // Must run before any selection is shown, because it finds mLinearCartSelected, which
        // setCurrentCartSelected and the receiver write into.
        initViewPartiesPocket(mRelativeContainer);

        filter.addAction("Payment");
        mFragmentActivity.registerReceiver(receiver, filter);
    }

    public void setHidePriceCatalog(boolean hidePriceCatalog) {
        this.mHidePriceCatalog = hidePriceCatalog;
    }

    /**
     * The single-orders party row needs the subscriber id from this manager, so it is inserted
     * here. Each call inserts the row again, and how a repeated party_id is handled depends on the
     * provider.
     */
    public void setMobileLibraryManager(MobileLibraryManager mobileLibraryManager) {
        this.mMobileLibraryManager = mobileLibraryManager;
        createSingleOrder();
    }

    public void setBaseFragment(BaseFragment baseFragment) {
        this.mBaseFragment = baseFragment;
    }

    public void setDynamicCatalogService(DynamicCatalogService dynamicCatalogService) {
        this.mDynamicCatalogService = dynamicCatalogService;
    }

    public void setRefreshCartsListListener(DynamicCatalogListFragment.RefreshCartListContentListener refreshCartListContentListener) {
        this.mRefreshCartsListListener = refreshCartListContentListener;
    }

    public DynamicCatalogListFragment.RefreshCartListContentListener getRefreshCartsListListener() {
        return mRefreshCartsListListener;
    }

    public String getCartId() {
        return mCartId;
    }

    public void setCartId(String mCartId) {
        this.mCartId = mCartId;
    }

    public void setPartyId(String mPartyId) {
        this.mPartyId = mPartyId;
    }

    public void setOrderId(String mOrderId) {
        this.mOrderId = mOrderId;
    }

    public void setParty(Party mParty) {
        this.mParty = mParty;
    }

    public String getPartyId() {
        return mPartyId;
    }

    public String getCatalogId() {
        return mCatalogId;
    }

    public boolean isStatusParty() {
        return mStatusParty;
    }

    public void setCatalogId(String mCatalogId) {
        this.mCatalogId = mCatalogId;
    }

    public void setPartyState(int mPartyState) {
        this.mPartyState = mPartyState;
    }

    public void setOnCreateCartListener(OnCreateCartListener onCreateCartListener) {
        this.onCreateCartListener = onCreateCartListener;
    }

    public void setShowActionBar(boolean mShowActionBar) {
        this.mShowActionBar = mShowActionBar;
    }

    public void setStandAlone(boolean mStandAlone) {
        this.mStandAlone = mStandAlone;
    }

    public void setRefreshCart(boolean mIsRefreshCart) {
        this.mIsRefreshCart = mIsRefreshCart;
    }

    public void setStatusParty(boolean mStatusParty) {
        this.mStatusParty = mStatusParty;
    }


    public String getCartTotalAmount() {
        return mCartTotalAmount;
    }

    public void setCartTotalAmount(String mCartTotalAmount) {
        this.mCartTotalAmount = mCartTotalAmount;
    }

    /**
     * Sent as "type" in the bundle built by the instance openCart; 0 until setTypeCatalog changes
     * it.
     */
    private int TYPE_CATALOG = 0;

    public void setTypeCatalog(int typeCatalog){

        TYPE_CATALOG = typeCatalog;

    }

    /**
     * Open Cart Fragment
     * @param cartId
     * @param cartName
     * @param total
     */
    public void openCart(String cartId,String cartName,String total){

        try {
            // a guest's cart: the cash & carry cart, whose checkout is the public order
            String anonymousId = mMobileLibraryManager.getProfileService().getCurrentProfile().anonymousId;
            if (anonymousId != null && anonymousId.length() > 0 && mFragmentActivity.getResources().getBoolean(R.bool.cashCarry)) {
                com.nordenia.stencil.lib.ui.dynamiccatalogs.CartFragment.openCart(mFragmentActivity, cartId, cartName, total, null);
                return;
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }

        CartFragment catalogFragment = new CartFragment();
        catalogFragment.setTempCart(this);
        catalogFragment.setRefreshCartListContentListener(mRefreshCartsListListener);

        Bundle mBundle = new Bundle();
        // Long.valueOf throws NumberFormatException for a non-numeric id; the single-orders id "0"
        // becomes 0L.
        mBundle.putLong("partyId",Long.valueOf(mPartyId));
        mBundle.putString("cartId",cartId);
        mBundle.putString("cartName",cartName);
        mBundle.putString("total",total);
        mBundle.putInt("type",TYPE_CATALOG);
        mBundle.putString("catalog_id",getCatalogId());

        catalogFragment.setArguments(mBundle);

        FragmentManager fm = mFragmentActivity.getSupportFragmentManager();
        // The fragment is added over content_frame, not swapped in, and put on the back stack as
        // "cart", so Back removes it and shows the screen beneath.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up,R.anim.slide_out_up)
                .add(R.id.content_frame,catalogFragment,"cart")
                .addToBackStack("cart")
                .commit();
    }

    /**
     * Stateless variant for callers without a Cart: type is always 2, extraFromCatalog is false,
     * and no temp cart or catalog id is passed.
     */
    public static void openCart(String cartId,String partyId,String cartName,String total,
                                DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListListener,
                                FragmentActivity activity){

        CartFragment catalogFragment = new CartFragment();
        catalogFragment.setRefreshCartListContentListener(refreshCartsListListener);

        Bundle mBundle = new Bundle();
        mBundle.putLong("partyId",Long.valueOf(partyId));
        mBundle.putString("cartId",cartId);
        mBundle.putString("cartName",cartName);
        mBundle.putString("total",total);
        mBundle.putInt("type",2);
        mBundle.putBoolean("extraFromCatalog",false);
        catalogFragment.setArguments(mBundle);

        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up,R.anim.slide_out_up)
                .add(R.id.content_frame,catalogFragment,"cart")
                .addToBackStack("cart")
                .commit();
    }

    /**
     * Clears the selection after a "Payment" broadcast. It empties the shown cart, forgets the
     * order id both in memory and in preferences, saves the single-orders party as current and
     * resets the selection. The action bar is hidden unless mIsTablet is set.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("resourcesLF", "send message");
            if (mLinearCartSelected != null) {
                mLinearCartSelected.removeAllViews();
            }
            mOrderId="";
            CartPreferences.setPartyId(context,SINLGE_ORDER_ID);
            CartPreferences.setOrderId(context,"");
            reset();

            if (!mIsTablet) {
                showActionBar(false);
            }
        }
    };

    /**
     * Field initialisers run before the constructor bodies, so the filter is ready when they add
     * the action.
     */
    IntentFilter filter = new IntentFilter ();

    /**
     * Position of the highlighted row in the cart strip, or -1 when none.
     */
    private int cartSelected = -1;

    /**
     * This method allow to select a Cart by position
     * @param v
     * @param position
     */
    public void cartSelected(View v,int position){

        try {

            if (position == cartSelected) {
                v.findViewById(R.id.stencil__view_indicator).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.stencil__dynamic_cart_name)).setTextColor(ContextCompat.getColor(getActivity(), R.color.stencil__greycondition));

                // reset information of cart
                reset();
            } else {
                // set cart selection
                if(tempView != null){
                    tempView.findViewById(R.id.stencil__view_indicator).setVisibility(View.GONE);
                    ((TextView)tempView.findViewById(R.id.stencil__dynamic_cart_name)).setTextColor(ContextCompat.getColor(getActivity(), R.color.stencil__greycondition));
                }

                v.findViewById(R.id.stencil__view_indicator).setVisibility(View.VISIBLE);
                ((TextView)v.findViewById(R.id.stencil__dynamic_cart_name)).setTextColor(ContextCompat.getColor(getActivity(),R.color.stencil__blue));

                tempView = v;
                cartSelected = position;

                // Both tags are set in getCartsLoaderCallback.onLoadFinished; the amount tag's
                // final value there is the cart total string.
                mCartTotalAmount = (String) v.getTag(R.id.stencil__cart_amount);
                mCartId = (String) v.getTag(R.id.stencil__cart_id);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }


    }

    /**
     * This method marks a cart view as selected.
     * @param v
     */
    public void cartSelected(View v){

        v.findViewById(R.id.stencil__view_indicator).setVisibility(View.VISIBLE);
        ((TextView)v.findViewById(R.id.stencil__dynamic_cart_name)).setTextColor(ContextCompat.getColor(getActivity(),R.color.stencil__blue));
    }

    /**
     * Called by the create-cart dialog with the new cart id. It adds the pending mItemCatalog
     * through CartUtils and does nothing when no item is pending.
     */
    DynamicCatalogListFragment.NewCartListContentListener newCartListContentListener = new DynamicCatalogListFragment.NewCartListContentListener() {
        @Override
        public void newCart(String cartId) {

            if(mItemCatalog != null){
                mCartUtils.addItemNewCart(cartId,mItemCatalog);
            }

        }
    };

    /**
     * Inserts the parties row for SINLGE_ORDER_ID, with state 1, empty json_data and the creation
     * time in milliseconds stored as text. If the profile lookup fails, the subscriber id stays
     * empty and the row is still inserted.
     */
    private void createSingleOrder(){

        String subscriberId = "";

        try {
            subscriberId = mMobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        StencilContentUri mStencilContentUri = new StencilContentUri(getActivity());

        ContentValues valuesParty = new ContentValues();
        valuesParty.put("party_id",SINLGE_ORDER_ID);
        valuesParty.put("subscriber_id",subscriberId);
        valuesParty.put("name","Single Orders");
        valuesParty.put("host_name","Single Orders");
        valuesParty.put("state",1);
        valuesParty.put("json_data","");
        valuesParty.put("creation_date",String.valueOf(System.currentTimeMillis()));

        getActivity().getContentResolver().insert(mStencilContentUri.getPartiesUri(),valuesParty);
    }

    /**
     * Forgets the selected cart but leaves mOrderId untouched. In the tabbed layout it also hides
     * the cart tab indicator.
     */
    private void reset(){
        tempView = null;
        cartSelected = -1;

        mCartTotalAmount = null;
        mCartId = null;
        mCartItemSelected = null;

        if(mRelativeContainer!= null){
            mRelativeContainer.findViewById(R.id.stencil__view_indicator_cart).setVisibility(View.GONE);
        }
    }

    /**
     * Set when a cart is created for an item in the row layout. The next carts load selects the
     * new row and clears it.
     */
    boolean addItemNewCart = false;

    /**
     * Open Dialog to create a shop cart
     * @param newCartForItem
     * @param buyerType
     * @param itemCatalog
     */
    public void openCreateCart(boolean newCartForItem,String buyerType,ItemCatalog itemCatalog){

        CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();
        shopCartDialogFragment.setRefreshCartListContentListener(mRefreshCartsListListener);

        // Add product to the new cart
        if (newCartForItem) {
            if(itemCatalog != null){
                mItemCatalog = itemCatalog;
                // create cart and add item
                shopCartDialogFragment.setNewCartListContentListener(newCartListContentListener);

                


                shopCartDialogFragment.setOnCartCreatedListener(new OnCartCreatedListener() {
                    @Override
                    public void OnCartCreated(CartItem cartItem) {

                        // si entro por acá es porque no tiene tabs
                        // y necesito cargar el carro en la posición que pertenece
                        // para eso emplie addItemNewCart en cursor de carros de la lista
                        if(mLinearCartsProducts!= null){
                            addItemNewCart = true;
                        }else{
                            // Saving the id as the order lets a later Cart construction read it
                            // back, and lets tabbed carts loads reselect it.
                            CartPreferences.setOrderId(mFragmentActivity,cartItem.getId());
                            setOrderId(cartItem.getId());
                            setCurrentCartSelected(cartItem);
                        }

                        // Set in both layouts, so addItemCart targets the new cart even before the
                        // carts list reloads.
                        mCartId = cartItem.getId();
                    }
                });
            }
        }

        Bundle mBundle = new Bundle();
        mBundle.putInt("type", 2);
        mBundle.putString("buyerType",buyerType);
        // The party id travels as a string here, while openCart sends it as a long.
        mBundle.putString("partyId",mPartyId);
        mBundle.putInt("partyStatus",mPartyState);

        shopCartDialogFragment.setArguments(mBundle);
        showDialogOnTop(shopCartDialogFragment);

        if(mParty != null){
            mParty.closeParties();
        }
    }

    /**
     * Method to add item to cart
     * @param mCursorItems
     */
    public void addItemCart(Cursor mCursorItems){
        
        // String.valueOf of the double, e.g. 2.5 gives "2.5", which sum then parses.
        String productPrice = String.valueOf(mCursorItems.getDouble(6));
        String productSku = mCursorItems.getString(5);
        String buyerType = mCursorItems.getString(8);

        ContentValues mValues = mCartUtils.getValuesCart(ItemCatalog.initWithAttributesByCursor(mCursorItems));
        ContentValues mValuesTotal = new ContentValues();
        ContentValues mValuesDataExtra = new ContentValues();

        if(isValidProductInCart(mCartId,buyerType)){

            // only an item the cart takes adds to its total
            mCartTotalAmount = sum(mCartTotalAmount,productPrice);
            mValuesTotal.put("total",mCartTotalAmount);

            StencilContentUri mStencilContentUri = new StencilContentUri(getActivity());

            //verify if exist same product
            String PROJECTION[] = {"cart_items.quantity" };
            Cursor mCursor =  getActivity().getContentResolver().query(
                    mStencilContentUri.getCartItemsUri(),
                    PROJECTION,
                    "cart_id=? AND sku=?",
                    new String[]{mCartId, productSku},
                    null);

            // Stays 1 when the sku is not yet in the cart, which later selects insert over update.
            int newQuantity = 1;

            if(mCursor != null){
                if(mCursor.moveToNext()){
                    String qty = mCursor.getString(0);
                    // Quantity is stored as text; a non-numeric value would make parseInt throw
                    // NumberFormatException.
                    newQuantity =  Integer.parseInt(qty)+1;
                }
                mCursor.close();
            }

            mValues.put("cart_id",mCartId);
            mValues.put("quantity",String.valueOf(newQuantity));
            mValuesTotal.put("cart_id",mCartId);

            // An existing sku row gets its quantity replaced; a new sku gets a fresh row with
            // quantity 1.
            if(newQuantity>1){
                getActivity().getContentResolver().update(mStencilContentUri.getCartItemsUri(), mValues,
                        "cart_id=? AND sku=?" ,
                        new String[]{mCartId, productSku});
            }else{
                getActivity().getContentResolver().insert(mStencilContentUri.getCartItemsUri(), mValues);
            }

            // The summed total is saved before the item list is reloaded; the service calls below
            // then work from the full item list.
            getActivity().getContentResolver().update(mStencilContentUri.getCartsUri(), mValuesTotal, "cart_id=?", new String[]{mCartId});

            //update json extra
            List<ProductItem> list = getCartItems(mCartId);

            for(ProductItem productItem:list){
                // Each item's price is set back to its originPrice, both in the list and through
                // the service, so the totals and JSON built below use origin prices.
                productItem.price = productItem.originPrice;
                mDynamicCatalogService.updateCartItem(mCartId,productItem.sku,productItem.originPrice,productItem.qty);
            }


            mDynamicCatalogService.updateTotalCarts(mCartId,list);
            // extra_data is rebuilt from every item in the cart, not only the one added, and saved
            // with its own update.
            mValuesDataExtra.put("extra_data", JsonExtraData.getJsonItems(list ,mPartyId,mCartId));

            getActivity().getContentResolver().update(mStencilContentUri.getCartsUri(), mValuesDataExtra, "cart_id=?", new String[]{mCartId});

        }
    }


    /**
     * Loads the current subscriber's carts in mPartyId with type_order "0" and sincronized 0. The
     * host cart always comes first.
     */
    public LoaderManager.LoaderCallbacks<Cursor> getCartsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            String subscriberId = "";

            try {
                Profile profile = mMobileLibraryManager.getProfileService().getCurrentProfile();
                subscriberId = profile.subscriberId;
            } catch (LeapException e) {
                e.printStackTrace();
            }

            String SELECTION = "buyer=? AND type_order =? AND sincronized=? AND party_id=? ";
            String mNewOrder = "0";
            String sortOrder;
            if(mIsTablet){
                // Show host cart in first position and the others cart order by creation date
                sortOrder = "is_host DESC, creation_date DESC";
            }else {
                // Show host cart in first position and order by name
                sortOrder = "is_host DESC, name ASC";
            }

            StencilContentUri mStencilContentUri = new StencilContentUri(mFragmentActivity);

            return new CursorLoader(mFragmentActivity, mStencilContentUri.getCartsUri(),CartsQuery.PROJECTION, SELECTION,
                    new String[]{subscriberId,
                            mNewOrder,
                            String.valueOf(0),
                            mPartyId}, sortOrder);
        }

        // Keeps the cursor and registers it on the carts URI so later changes to carts trigger a
        // reload. The row layout rebuilds every row; the tabbed layout refreshes the single
        // selected cart and notifies onCreateCartListener.
        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {

            mCursorCarts = data;

            StencilContentUri mStencilContentUri = new StencilContentUri(mFragmentActivity);
            mCursorCarts.setNotificationUri(mFragmentActivity.getContentResolver(),mStencilContentUri.getCartsUri());

            // verify if layout exist (catalog without tabs)
            if(mLinearCartsProducts != null){

                // Rows are rebuilt from scratch on each load; selection survives only through
                // cartSelected and tempView.
                mLinearCartsProducts.removeAllViews();
                boolean isParty = false;

                // With no carts left, a previous selection can't be valid.
                if(data.getCount() == 0){
                    reset();
                }

                // i follows cursor order, so with is_host sorted first a host cart is position 0.
                for(int i = 0 ; data.moveToNext(); i++){

                    final int position = i;
                    CartView cartView = new CartView(mFragmentActivity);

                    // Column indexes follow CartsQuery.PROJECTION: 1 id, 3 name, 4 total, 5 buyer
                    // type, 11 is_host.
                    final String id = data.getString(1);
                    final String name = data.getString(3);
                    final String total = data.getString(4);
                    final String buyerType = data.getString(5);
                    final int isHost = data.getInt(11);

                    // A host cart is labelled "Host" instead of its buyer type, and isParty
                    // records that one was seen.
                    if (isHost == 1) {
                        cartView.set(name, total, mHidePriceCatalog, "Host");
                        isParty = true;
                    } else {
                        cartView.set(name, total, mHidePriceCatalog, buyerType);
                    }

                    // These tags are what cartSelected(View, int) reads back when the row is
                    // tapped.
                    cartView.setTag(R.id.stencil__cart_id,id);
                    cartView.setTag(R.id.stencil__cart_amount,isHost);
                    cartView.setTag(R.id.stencil__cart_name,name);
                    cartView.setTag(R.id.stencil__cart_amount,total);
                    cartView.setTag(R.id.stencil__cart_buyer_type,buyerType);


                    cartView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cartSelected(v,position);
                        }
                    });

                    // A pending refresh clears the selection once, on the first row, so no row
                    // below is re-highlighted.
                    if(mIsRefreshCart){
                        reset();
                        mIsRefreshCart = false;
                    }

                    // The remembered selection is restored by position, not by id: the new row at
                    // that position becomes tempView and is highlighted.
                    if(cartSelected != -1){
                        if(tempView != null && cartSelected == position){
                            tempView = cartView;
                            cartSelected(tempView);
                        }
                    }

                    ImageView imgCartOpen = (ImageView) cartView.findViewById(R.id.stencil__img_cart_open);

                    // open cart in Cart Fragment
                    imgCartOpen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           openCart(id,name,total);
                        }
                    });

                    // Host rows go to index 0 of the layout; every other row is appended in cursor
                    // order.
                    if (isHost == 1) {
                        mLinearCartsProducts.addView(cartView,0);
                    } else {
                        mLinearCartsProducts.addView(cartView);

                        // Create cart with item
                        // Case 1 : party and carts is host
                        // Case 2 : Full catalog
                        if(addItemNewCart && isParty && position == 1){
                            tempView = cartView;
                            cartSelected(tempView,position);
                            cartSelected(tempView);
                            addItemNewCart = false;
                        } else if(addItemNewCart && !isParty && position== 0){
                            tempView = cartView;
                            cartSelected(tempView,position);
                            cartSelected(tempView);
                            addItemNewCart = false;
                        }
                    }
                }

                // When a parties panel is attached, the parties loader is restarted under id
                // FRAG_CART so the panel reflects the new carts.
                if(mParty != null){
                    mBaseFragment.getLoaderManager().restartLoader(FRAG_CART,null,getPartiesLoaderCallback);
                }

            }else{

                if (mLinearCartSelected != null) {
                    mLinearCartSelected.removeAllViews();
                }

                // A cart for which CartUtils finds no extra data is dropped from the selection.
                if(mCartId != null && mCartUtils.getExtraData(mCartId) == null){
                    reset();
                }

                if(data.getCount() == 0){
                    reset();
                }

                if(!mIsTablet){

                    // When a cart is selected and no refresh is pending, the row with the same id
                    // is looked up and shown again through setCurrentCartSelected on the UI
                    // thread.
                    if(hasCartSelected() && !mIsRefreshCart && mCartItemSelected != null ){


                        while (data.moveToNext()){

                            String idDate  = data.getString(1);
                            if(mCartId.equals(idDate)){
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setCurrentCartSelected(CartItem.initWithCursor(mCursorCarts));
                                    }
                                });
                            }

                        }
                    }

                    // The saved order is loaded by id and shown as selected unless a party status
                    // change is in progress; a null CartItem leaves the slot empty.
                    if(!mOrderId.isEmpty() && !mStatusParty){
                        
                        CartItem cartItem =  CartItem.initWithId(mOrderId, getActivity());
                        if(cartItem != null){
                            mIsFirstTime = false;
                            setCurrentCartSelected(cartItem);
                        }
                    }
                }

                if(onCreateCartListener != null){
                    onCreateCartListener.onCreateCart(mCursorCarts);
                }

                // Both flags are one-shot and cleared after each tabbed load.
                mIsRefreshCart = false;
                mStatusParty = false;
            }
        }


        // Only the row layout's views are cleared; mCursorCarts is not cleared here.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if(mLinearCartsProducts != null) {
                mLinearCartsProducts.removeAllViews();
            }
        }
    };

    /**
     * Loads every column of the current subscriber's parties except those in state 3, newest
     * first.
     */
    public LoaderManager.LoaderCallbacks<Cursor> getPartiesLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            String subscriberId = "";

            try {
                Profile profile = mMobileLibraryManager.getProfileService().getCurrentProfile();
                subscriberId = profile.subscriberId;
            } catch (LeapException e) {
                e.printStackTrace();
            }

            String SORT_ORDER = "creation_date DESC";

            StencilContentUri mStencilContentUri = new StencilContentUri(mFragmentActivity);
            String SELECTION = "subscriber_id=? AND state<>?";
            String mStateOrder = "3";

            return new CursorLoader(mFragmentActivity, mStencilContentUri.getPartiesUri(), null, SELECTION,
                    new String[]{subscriberId,mStateOrder}, SORT_ORDER);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {

            // Kept for DynamicPartiesFragment in openFragment and handed to the parties panel when
            // one is attached.
            mCursorParties = data;
            if(mParty != null){
                mParty.setParties(mCursorParties);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Adds the dialog with no container and no tag through mBaseFragment's fragment manager, so
     * mBaseFragment must be set.
     */
    private void showDialogOnTop(DialogFragment dialog){
        mBaseFragment.getFragmentManager().beginTransaction().add(dialog, null).commit();
    }

    private FragmentActivity getActivity(){
        return mFragmentActivity;
    }

    /**
     * Checks whether the cart's buyerType is one of the '|'-separated values in discriminator. The
     * regex "[|]" matches a literal bar: "A|B" gives [A, B], and a cart with buyerType "B" passes.
     * A missing cart or a null buyerType returns false.
     */
    private boolean isValidProductInCart(String cartId, String discriminator){

        String discriminators[] = discriminator.split("[|]");
        List<String> list = Arrays.asList(discriminators);

        StencilContentUri mStencilContentUri = new StencilContentUri(getActivity());
        String[] PROJECTION = {"carts.cart_id", "carts.buyerType" };
        Cursor mcursor =  getActivity().getContentResolver().query(
                mStencilContentUri.getCartsUri(),
                PROJECTION,
                "cart_id=? ",
                new String[]{cartId},
                null);

        String buyerType = null;

        if(mcursor != null){
            if(mcursor.moveToNext()){
                buyerType = mcursor.getString(1);
            }
            mcursor.close();
        }

        return buyerType != null && list.contains(buyerType);
    }

    /**
     * Reads every item of the cart into ProductItem objects, with constructor arguments taken by
     * column index from CartItemsQuery.PROJECTION. Returns an empty list when the query yields no
     * cursor or no rows.
     */
    private List<ProductItem> getCartItems(String cartId){

        StencilContentUri mStencilContentUri = new StencilContentUri(getActivity());

        List<ProductItem> list = new ArrayList<>();

        Cursor cursor = getActivity().getContentResolver().query(
                mStencilContentUri.getCartItemsUri(),
                CartItemsQuery.PROJECTION,
                "cart_id=?",
                new String[]{cartId},
                null);

        if(cursor != null){

            while (cursor.moveToNext()){

                ProductItem productItem = new ProductItem(
                        cursor.getString(5),
                        cursor.getString(1),
                        cursor.getString(6),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(2),
                        cursor.getString(7));

                list.add(productItem);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Sum two prices and format the result with two decimals
     * @param valueA
     * @param valueB
     * @return
     */
    private String sum(String valueA, String valueB) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#",otherSymbols);

        double valueAd = 0;
        double valueBd = 0;

        try {
            valueAd = df.parse(valueA).doubleValue();
            valueBd = df.parse(valueB).doubleValue();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format(Locale.US,"%.2f", valueAd + valueBd);
    }

    /**
     * Both id and total must be set; setCartId alone does not count as a selection.
     */
    public boolean hasCartSelected(){
        return (mCartId != null && mCartTotalAmount != null);
    }

    /**
     * Finds the selected-cart slot and wires the three tab buttons to setTabSelected. The parties
     * button is hidden when Utils.hasPP is false.
     */
    private void initViewPartiesPocket(RelativeLayout relativeContainer){

        mLinearCartSelected = (LinearLayout)relativeContainer.findViewById(R.id.stencil__linear_cart_selected);

        if(Utils.hasPP(mFragmentActivity)){
            relativeContainer.findViewById(R.id.stencil__relative_open_group).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            setTabSelected(FRAG_PARTIES);
                        }
                    });
        }else{
            relativeContainer.findViewById(R.id.stencil__relative_open_group).setVisibility(View.GONE);
        }

        relativeContainer.findViewById(R.id.stencil__relative_open_orders).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setTabSelected(FRAG_ORDERS);
                    }
                });

        relativeContainer.findViewById(R.id.stencil__relative_open_cart).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTabSelected(FRAG_CART);
            }
        });
    }

    /**
     * Hides every shown indicator, then shows the chosen tab's. The cart indicator appears only
     * when both an order id and a cart id exist. The fragment is opened only when position differs
     * from the last one opened, so calling setTabSelected(FRAG_CART) twice refreshes indicators
     * only on the second call.
     */
    public void setTabSelected(int position){
        View viewIndicatorGroups =  mRelativeContainer.findViewById(R.id.stencil__view_indicator_groups);
        View viewIndicatorOrders =  mRelativeContainer.findViewById(R.id.stencil__view_indicator_orders);
        View viewIndicatorCart =  mRelativeContainer.findViewById(R.id.stencil__view_indicator_cart);

        selectedTab(viewIndicatorGroups);
        selectedTab(viewIndicatorOrders);
        selectedTab(viewIndicatorCart);

        switch (position) {
            case FRAG_PARTIES:
                viewIndicatorGroups.setVisibility(View.VISIBLE);
                break;
            case FRAG_ORDERS:
                viewIndicatorOrders.setVisibility(View.VISIBLE);
                break;
            case FRAG_CART:
                if(!mOrderId.isEmpty() && mCartId != null){
                    viewIndicatorCart.setVisibility(View.VISIBLE);
                }
                break;
        }

        if(mCurrentPosition != position){
            openFragment(position);
        }
    }

    /**
     * Last tab opened by openFragment; -1 means none, so the first setTabSelected always opens
     * one.
     */
    private int mCurrentPosition = -1;

    /**
     * isShown is false when any ancestor is hidden, and such an indicator keeps its visibility.
     */
    private void selectedTab(View view){
        if(view.isShown()) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the panel for the tab at position into stencil__frame_parties. It pops the top back
     * stack entry first; in standalone mode it keeps one entry. Parties uses the parties cursor,
     * and orders opens only once a carts cursor has loaded. The cart tab just shows the action bar
     * when mShowActionBar allows. mCurrentPosition is updated even when nothing is opened.
     */
    private void openFragment(int position){

        BaseFragment baseFragment = null;

        if (mFragmentManager != null) {

            try {
                // pop backStacks save
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mStandAlone && mFragmentManager.getBackStackEntryCount() > 1){
                            mFragmentManager.popBackStackImmediate();
                        }else if(!mStandAlone && mFragmentManager.getBackStackEntryCount() > 0){
                            mFragmentManager.popBackStackImmediate();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            switch (position) {
                case FRAG_PARTIES:
                    showActionBar(false);
                    baseFragment = DynamicPartiesFragment.newInstance(mCursorParties,this);
                    break;
                case FRAG_ORDERS:
                    showActionBar(false);
                    if (mCursorCarts != null) {

                        // The restart reloads carts asynchronously; the fragment is still created
                        // with the cursor already held.
                        if(mIsRefreshCart){
                            mBaseFragment.getLoaderManager().restartLoader(FRAG_ORDERS,null,getCartsLoaderCallback);
                        }
                        baseFragment = DynamicOrdersFragment.newInstance(mCursorCarts,this);
                    }
                    break;

                case FRAG_CART:

                    if(mShowActionBar){
                        showActionBar(true);
                    }
                    break;
            }

            if (baseFragment != null) {
                mFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out)
                        .replace(R.id.stencil__frame_parties, baseFragment)
                        .addToBackStack(null)
                        .commit();
            }
        }

        mCurrentPosition = position;
    }

    /**
     * Uses the framework action bar from getActivity().getActionBar() and does nothing when there
     * is none. The show/hide animation is switched off by reflection; if that call fails, the
     * exception is printed and show or hide still runs.
     */
    public void showActionBar(boolean show) {

        if (getActivity() != null && getActivity().getActionBar() != null) {
            try {
                // disable the show/hide animation through reflection
                Method mShowHideAnimation;
                mShowHideAnimation = getActivity().getActionBar().getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
                mShowHideAnimation.invoke(getActivity().getActionBar(), false);
            }catch (Exception e){
                e.printStackTrace();
            }

            if (show) {
                getActivity().getActionBar().show();
            } else {
                getActivity().getActionBar().hide();
            }
        }
    }

    /**
     * Works only in the tabbed layout, where mLinearCartSelected exists. It replaces the shown
     * cart with a CartView for cartItem. With mIsTablet, its open icon opens the cart. Otherwise
     * the icon is hidden and the whole view opens the cart, but only if the cart tab is current.
     */
    public void setCurrentCartSelected(final CartItem cartItem){
        
        if(mLinearCartSelected != null){
            mLinearCartSelected.removeAllViews();
            
            CartView cartView = new CartView(mFragmentActivity);
            cartView.initWithObject(cartItem);
            ImageView imgCartOpen = (ImageView)cartView.findViewById(R.id.stencil__img_cart_open);
            // This first call moves to the cart tab, so the mCurrentPosition check below can see
            // FRAG_CART. The second call, after mCartId is set, can then show the cart indicator.
            setTabSelected(FRAG_CART);
            
            if(mIsTablet){
                imgCartOpen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCart(cartItem.getId(),cartItem.getName(),cartItem.getTotal());
                    }
                });
            }else{
                imgCartOpen.setVisibility(View.GONE);
                
                if(mCurrentPosition == FRAG_CART){
                    cartView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCart(cartItem.getId(),cartItem.getName(),cartItem.getTotal());
                        }
                    });
                }
            }
            mLinearCartSelected.addView(cartView);
            mCartId = cartItem.getId();
            mCartTotalAmount = cartItem.getTotal();
            mCartItemSelected = cartItem;
            setTabSelected(FRAG_CART);
        }
    }

    /**
     * Looks up the party row by id. It returns true only when a row exists and its state is 3; a
     * missing row returns false.
     */
    private boolean isClosedParty(String partyId){

        boolean isClosedParty = false;
        StencilContentUri mStencilContentUri = new StencilContentUri(mFragmentActivity);
        Cursor cursor = mFragmentActivity.getContentResolver().query(mStencilContentUri.getPartiesUri(),
                        null,
                        "party_id=?",
                        new String[]{partyId}, null);
         if(cursor != null){

             if (cursor.moveToNext()){

                 PartyItem partyItem = PartyItem.initWithCursor(cursor);

                 if(partyItem.getState() == 3){
                     isClosedParty = true;
                 }
             }
             cursor.close();
         }
        return isClosedParty;
    }

    /**
     * Called by the create-cart dialog with the cart it just created.
     */
    public interface OnCartCreatedListener{
        public void OnCartCreated(CartItem cartItem);
    }

}
