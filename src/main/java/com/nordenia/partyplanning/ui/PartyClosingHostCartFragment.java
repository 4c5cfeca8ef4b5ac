/*
 * Shows the host's cart during the party closing flow and keeps an order model, `data`, in step
 * with it. onViewCreated reads the party id and closed flag from the arguments, finds the host and
 * host cart id in the parties provider, and lists that cart's items. For an open party it builds
 * `data` from the cart items. For a closed party it loads `data` from the stored cart JSON. Item
 * add and remove callbacks write to the cart providers, update `data.order.Items` and recompute
 * totals. onPause hands `data`, serialized, to the navigation manager for the next step.
 */
package com.nordenia.partyplanning.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.entity.Host;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.PartyOrderPojo;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.CartItemAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PartyClosingHostCartFragment extends BaseFragment implements
        CartItemAdapter.OnItemSelectedListener,
        TotalsView.OnDonationsClickListener {

    /**
     * Creates the fragment and adds it to the activity, with the arguments onViewCreated expects
     * under "PartyId" and "PartyClosed". The closed flag is stored as given and inverted on read
     * into editableOrder.
     */
    public static void viewHostCart(PartyClosingActivity activity, Long partyId, boolean isPartyClosed) {
        PartyClosingHostCartFragment hostCartFragment = new PartyClosingHostCartFragment();

        Bundle extra = new Bundle();
        extra.putLong("PartyId", partyId);
        extra.putBoolean("PartyClosed", isPartyClosed);

        hostCartFragment.setArguments(extra);
        activity.addFragment(hostCartFragment);
    }

    private CartItemAdapter adapter;
    private Host host;
    private List<CartItem> items = new ArrayList<>();
    /**
     * Selection argument for every cart and cart item query and update. It is reset to "0" in
     * onViewCreated and replaced by getHostData when a matching party row exists.
     */
    private String cartId;
    private PartyClosingNavigationManager partyClosingNavManager;
    private long partyId;
    /**
     * Order model shared by setData, onResume, the item callbacks and onPause. The item callbacks
     * mutate it in place, and onPause serializes it.
     */
    private PartyOrderPojo data;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * True when the party is not closed. It decides whether the adapter allows edits, where `data`
     * is built from, and which totals branch onResume takes.
     */
    private boolean editableOrder;
    private ListView orderItemsList;
    @Inject private MobileLibraryManager mobileLibraryManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.partyplanning__fragment_party_closing_host_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        partyId = getArguments().getLong("PartyId");
        editableOrder = !getArguments().getBoolean("PartyClosed");
        // Placeholder that stays in use if getHostData finds no party row.
        cartId = "0";

        mTotalsHelper.onViewCreated(view, this);

        /* Get party closing manager in order to set next navigation depending where you are */
        partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
        /* Set title on Action bar */
        final String title = partyClosingNavManager.getFragmentTitle(this);
        getActivity().setTitle(title);


        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextFragment();
            }
        }, getString(R.string.stencil__cancel), 0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        }, getActivity());


        // Must run before getHostCartItems because it sets cartId as a side effect, so the item
        // query targets the host's cart rather than "0".
        host = getHostData(String.valueOf(partyId));

        items = getHostCartItems(cartId);
        // The adapter gets the same list instance that deleteCartItem removes entries from, so
        // both see the same items.
        adapter = new CartItemAdapter(getActivity(), items, editableOrder);
        adapter.setmOnItemSelectedListener(this);
        orderItemsList = (ListView) view.findViewById(R.id.lv_host_cart_initial_order);
        orderItemsList.setAdapter(adapter);

        // An open party rebuilds the order from the current cart rows via JSON. A closed party
        // reuses the order snapshot stored with the cart, including its tax, discount and donation
        // totals. Donations are disabled here only for the open case.
        if (editableOrder) {
            mTotalsHelper.disableDonationsButton();
            String jsonData = getJsonItems(items);
            data = gson.fromJson(jsonData, PartyOrderPojo.class);
        } else {
            data = getPartyClosedData();
        }

        setData();
    }

    /**
     * Reads the stored order JSON from column 9 of the carts row for cartId. If several rows
     * match, the last one wins. If none match, a new, unfilled PartyOrderPojo is returned.
     */
    private PartyOrderPojo getPartyClosedData() {
        PartyOrderPojo partyData = new PartyOrderPojo();

        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getCartsUri(), CartsQuery.PROJECTION, selection, new String[] { cartId }, null);
        while (cursor.moveToNext()) {
            partyData = gson.fromJson(cursor.getString(9), PartyOrderPojo.class);
        }

        cursor.close();
        return partyData;
    }

    /**
     * Fills the host order from the host found in getHostData: customer, bill and ship addresses,
     * and ship method. It also sets fixed order and price types and resets guest bags to 0. It
     * dereferences `data.party`, `HostOrder` and `host`, so all must be non-null. Items are copied
     * only when an order section exists.
     */
    private void setData() {
        data.party.HostOrder.Customer = host;
        data.party.CorporateId = Utils.getCurrentMemberId(getActivity(), this.mobileLibraryManager);
        data.party.PartyId = data.PartyId;
        data.party.HostOrder.OrderType = "PartyOrder";
        data.party.HostOrder.PriceType = "Customer";
        data.party.HostOrder.BillAddress = data.party.HostOrder.Customer.BillAddress;
        data.party.HostOrder.ShipAddress = data.party.HostOrder.Customer.ShipAddress;
        data.party.HostOrder.ShipMethod = data.party.HostOrder.Customer.ShipMethod;

        if (data.order != null) {
            data.party.HostOrder.Items = data.order.Items;
        }

        data.party.GuestBags = 0;
    }

    /**
     * Looks up the party row for the current subscriber and the given party id, and parses the
     * JSON in column 6. The host cart id is stored in the cartId field, and the host is returned.
     * When the profile call throws LeapException, an empty subscriber id is used in the selection.
     * With no matching row, a new empty Host is returned and cartId is left unchanged.
     */
    private Host getHostData(String partyId) {
        String subscriberId;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
            subscriberId = "";
        }

        Host host = new Host();

        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "subscriber_id=? AND party_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION, selection, new String[] { subscriberId, partyId }, null);
        while (cursor.moveToNext()) {
            PartyPojo partyData = gson.fromJson(cursor.getString(6), PartyPojo.class);

            cartId = partyData.hostCartId;
            host = partyData.Host;
        }

        cursor.close();
        return host;
    }

    /**
     * The parameter shadows the cartId field; onViewCreated passes the field's value. The cursor
     * is handed to CartItem.getListWithCursor to build the list.
     */
    private List<CartItem> getHostCartItems(String cartId) {
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[] { String.valueOf(cartId) }, null);

        return CartItem.getListWithCursor(cursor);
    }

    /**
     * Builds order JSON with the party id, cart id, one entry per item, and a TOTALS object. In
     * each entry the points and availability fields are fixed at 0 and the price is parsed from
     * basePrice. Example: qty 2 at "3.50" plus qty 1 at "10" gives subtotal 2×3.5 + 1×10 = 17.0,
     * while total stays 0.0. A non-numeric basePrice throws NumberFormatException.
     */
    private String getJsonItems(List<CartItem> items) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        JsonObject json = new JsonObject();
        json.addProperty("PartyId", partyId);
        json.addProperty("CartId", cartId);

        JsonObject orderJson = new JsonObject();

        double subTotal = 0.0;

        JsonArray orderItemsJsonArray = new JsonArray();
        for (CartItem cartItem : items) {
            JsonObject orderItemJson = new JsonObject();
            orderItemJson.addProperty("Sku", cartItem.sku);
            orderItemJson.addProperty("Qty", cartItem.quantity);
            orderItemJson.addProperty("PV", 0);
            orderItemJson.addProperty("AvailQty", 0);
            orderItemJson.addProperty("QV", 0);
            orderItemJson.addProperty("BkOdrQty", 0);
            orderItemJson.addProperty("Price", Double.parseDouble(cartItem.basePrice));
            orderItemJson.addProperty("Description", cartItem.description);
            orderItemJson.addProperty("Path", cartItem.drawablePath);
            orderItemsJsonArray.add(orderItemJson);

            subTotal += (cartItem.quantity * Double.parseDouble(cartItem.basePrice));
        }

        orderJson.add("Items", orderItemsJsonArray);
        json.add("Order", orderJson);

        JsonObject totalsJson = new JsonObject();
        totalsJson.addProperty("total", 0.0);
        totalsJson.addProperty("subtotal", subTotal);

        json.add("TOTALS", totalsJson);

        return json.toString();
    }

    /**
     * Copies totals into the helper before refreshing the view. An open order shows subtotal as
     * both subtotal and total. A closed order shows the stored breakdown, and its total adds
     * donations.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (editableOrder) {
            data.totals.partyOrderTotals.SubtotalAmount = data.totals.subtotal;
            data.totals.partyOrderTotals.TotalAmount = data.totals.subtotal;
            mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.subtotal;
            mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.subtotal;
        } else {
            mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = data.totals.partyOrderTotals.TaxAmount;
            mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.partyOrderTotals.Discount = data.totals.partyOrderTotals.Discount;
            mTotalsHelper.mTotals.partyOrderTotals.Donations = data.totals.partyOrderTotals.Donations;
            mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = data.totals.partyOrderTotals.ShippingCost;

            // With RoundUp, the stored total is raised to the next whole unit before donations are
            // added, then rounded to 2 decimals. Example: total 47.20 and donations 0.80 give ceil
            // 48 + 0.80 = 48.80; without RoundUp the result is 47.20 + 0.80 = 48.00.
            if (data.submitOrder.RoundUp) {
                mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = NumberUtils.round(Math.ceil(data.totals.partyOrderTotals.TotalAmount) + data.totals.partyOrderTotals.Donations, 2);
            } else {
                mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount + data.totals.partyOrderTotals.Donations;
            }
        }

        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    /**
     * Runs on every pause, so the navigation manager always holds the latest edits to `data` when
     * the next fragment is shown.
     */
    @Override
    public void onPause() {
        super.onPause();

        String jsonData = gson.toJson(data);
        partyClosingNavManager.setJsonData(jsonData);
    }

    /**
     * The next fragment reuses this fragment's arguments, so PartyId and PartyClosed carry
     * forward. It is added only when hosted by PartyClosingActivity.
     */
    private void nextFragment() {
        Fragment fragment = partyClosingNavManager.next(this);
        fragment.setArguments(getArguments());
        if (getActivity() instanceof PartyClosingActivity) {
            ((PartyClosingActivity)getActivity()).addFragment(fragment);
        }
    }

    /**
     * The quantity is incremented on the shared CartItem first, so the totals loop in
     * updateCartItem already sees the new value.
     */
    @Override
    public void OnItemAdded(CartItem item, int position) {
        item.quantity++;

        updateCartItem(cartId, item.sku, item.basePrice, String.valueOf(item.quantity), items);
    }

    /**
     * Reaching 0 deletes the row and drops the item from both lists. Any other value is written as
     * an update.
     */
    @Override
    public void OnItemRemoved(CartItem item, int position) {
        item.quantity--;

        if (item.quantity == 0) {
            deleteCartItem(cartId, item.sku, items);
        } else {
            updateCartItem(cartId, item.sku, item.basePrice, String.valueOf(item.quantity), items);
        }
    }

    /**
     * Writes quantity, with any minus sign stripped, and unit price to the cart item row matching
     * cart and sku. It recomputes the product total from the whole in-memory list and sets the
     * same qty on matching order items. Example: items 3×"4.00" and 1×"6" give 18.0.
     */
    public void updateCartItem(String cartId, String sku, String price, String qty, List<CartItem> items) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereUpdateItem = "cart_id=? AND sku=?";

        ContentValues values = new ContentValues();
        values.put("quantity", qty.replace("-", ""));
        values.put("unit_price", price);

        getActivity().getContentResolver().update(content.getCartItemsUri(), values, whereUpdateItem, new String[]{cartId, sku});

        double totalProducts = 0;
        if (items != null) {
            for (CartItem cartItem : items) {
                totalProducts += Double.parseDouble(cartItem.basePrice) * cartItem.quantity;
            }
        }

        for (Iterator<OrderItem> iterator = data.order.Items.iterator(); iterator.hasNext();) {
            OrderItem item = iterator.next();
            if (item.Sku.equals(sku)) {
                // Parses the unstripped qty string. It also assumes `data.order` is non-null.
                item.Qty = Integer.valueOf(qty);
            }
        }

        updateTotals(totalProducts);
    }

    /**
     * Deletes the cart item row and removes every entry with this sku from the shared item list
     * and from `data.order.Items`. It then totals the remaining items and passes the sum to
     * updateTotals.
     */
    public void deleteCartItem(String cartId, String sku, List<CartItem> items) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereDelete = "cart_id=? AND sku=?";
        getActivity().getContentResolver().delete(content.getCartItemsUri(), whereDelete, new String[] { cartId, sku });

        for (Iterator<CartItem> iterator = items.iterator(); iterator.hasNext();) {
            CartItem item = iterator.next();
            if (item.sku.equals(sku)) {
                iterator.remove();
            }
        }

        for (Iterator<OrderItem> iterator = data.order.Items.iterator(); iterator.hasNext();) {
            OrderItem item = iterator.next();
            if (item.Sku.equals(sku)) {
                iterator.remove();
            }
        }

        double totalProducts = 0;
        if (items != null) {
            for (CartItem cartItem : items) {
                if (!cartItem.sku.equals(sku)) {
                    totalProducts += Double.parseDouble(cartItem.basePrice) * cartItem.quantity;
                }
            }
        }

        updateTotals(totalProducts);
    }

    /**
     * Stores the new total as a string on the carts row for cartId. Subtotal and total are set to
     * the same value in both `data` and the helper, since no tax or discount applies while
     * editing.
     */
    private void updateTotals(double totalProducts) {
        StencilContentUri contentCart = new StencilContentUri(getActivity());
        ContentValues valuesTotal = new ContentValues();
        valuesTotal.put("total", String.valueOf(totalProducts));
        getActivity().getContentResolver().update(contentCart.getCartsUri(), valuesTotal, "cart_id=?", new String[] { cartId });

        data.totals.subtotal = totalProducts;

        data.totals.partyOrderTotals.SubtotalAmount = data.totals.subtotal;
        data.totals.partyOrderTotals.TotalAmount = data.totals.subtotal;
        mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.subtotal;
        mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.subtotal;
        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    /**
     * Passes the current donations, donation amount, order total, round-up flag and edit
     * permission to the dialog, which is shown on top of this fragment.
     */
    @Override
    public void OnDonationsClick() {
        DonationsDialogFragment donationsFragment = new DonationsDialogFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
        args.putDouble("extraDonationsValue", data.totals.partyOrderTotals.Donations);
        args.putDouble("extraDonationsTotal", data.totals.partyOrderTotals.TotalAmount);
        args.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", editableOrder);
        donationsFragment.setArguments(args);

        showDialogOnTop(donationsFragment);
    }
}
