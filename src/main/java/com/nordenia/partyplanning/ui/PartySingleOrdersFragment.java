/*
 * Lists the current subscriber's single orders, meaning carts stored with party_id 0 that have at
 * least one item, and lets the user filter them by synchronization state from the right-hand
 * drawer menu. onViewCreated loads the unfiltered list, builds the filter menu and wires the
 * action bar buttons that open and close the two drawers. Picking a filter marks it selected in
 * the menu adapter, getic_filters turns the selected entries into a pair of query values, and
 * notifyChange reruns getCart and refills the adapter. A tap opens OrdersItemFragment with the
 * cart's details; a long press asks to delete the cart and its items, then reloads with the
 * current filters.
 */
package com.nordenia.partyplanning.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.order.OrdersItemFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class PartySingleOrdersFragment extends BaseFragment  implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

    /**
     * Built once in onViewCreated over the first carts list; later reloads refill it through
     * notifyChange instead of replacing it.
     */
    private OrderAdapter adapter;
    private ListView cartList;
    private List<Cart> carts;
    /**
     * Read once per view creation; when true, rows hide the total and move the item count to the
     * right edge.
     */
    private boolean hidePriceCatalog;
    private ListAdapterMenuRight listAdapterMenu;
    /**
     * Filled by getItemsAdapter; its length bounds the menu ids that cleanSelectedFilter and
     * getic_filters treat as state filters.
     */
    private String[] orderStates;

    /**
     * Bundle keys under which onItemClick hands the chosen cart to OrdersItemFragment.
     */
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_CART_TOTAL = "total";
    public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";
    public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";
    public static final String EXTRA_MEMBER_TYPE = "MemberType";
    public static final String EXTRA_SYNCRONIZED = "sincronized";
    public static final String EXTRA_CART_TYPE = "cartType";


    @Inject
    private TTAHelper ttaService;

    @Inject
    private Application application;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * FILTER_CUSTOMER and FILTER_MYORDER are sent as the type_order value in getCart, while
     * FILTER_ALL (-1) tells getCart to add no clause for that filter.
     */
    private final int FILTER_CUSTOMER = 0;
    private final int FILTER_MYORDER = 1;
    private final int FILTER_ALL = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater
                .inflate(R.layout.stencil__activity_view_listorder, container,
                        false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Boolean.valueOf gives true only for the text "true", ignoring case; any other text
        // leaves prices shown.
        hidePriceCatalog = Boolean.valueOf(
                application.getString(R.bool.HIDE_PRICE));

        String title = getString(R.string.party_planning__orders_single);
        // Starts with no type or state clause, which matches the "All" entry that getItemsAdapter
        // marks selected at first.
        carts = getCart(FILTER_ALL,FILTER_ALL);
        adapter = new OrderAdapter(getActivity(),
                R.layout.stencil__activity_view_listorder_item, carts);
        cartList = (ListView) view.findViewById(R.id.stencil_cart_view_listorder);
        // This fragment handles both taps and long presses, so a row can open details or start a
        // delete.
        cartList.setAdapter(adapter);
        cartList.setOnItemClickListener(this);
        cartList.setOnItemLongClickListener(this);

        /*Filters*/
        listAdapterMenu = getItemsAdapter();
        ((MainActivity) getActivity()).setMenuListRightAdapter(listAdapterMenu);
        ListView listView = ((MainActivity) getActivity()).getMenuListRight();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only regular items (not section headers) change the filter
                if (listAdapterMenu.getItemViewType(position) == ListAdapterMenuRight.TYPE_ITEM) {

                    ArrayList<ListAdapterMenuRight.ItemMenuRight> mData = updateSelectMenuRight(listAdapterMenu, position);
                    int[] ic_filters = getic_filters(mData);
                    // getic_filters returns {state, type}, and notifyChange takes (type, state),
                    // which is why the indices are swapped here.
                    notifyChange(ic_filters[1],ic_filters[0]);
                }

            }
        });

        // The first button toggles the end (filter) drawer and the second toggles the start (menu)
        // drawer; each first calls closeDrawers.
        ActionBarCustomizationUtil.makeActionBar(title, "", R.drawable.ic_filters, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
                dLayout.closeDrawers();

                //Filter list
                if (dLayout.isDrawerOpen(Gravity.END)) {
                    dLayout.closeDrawer(Gravity.END);
                } else {

                    dLayout.openDrawer(Gravity.END);
                }
            }
        }, "", R.drawable.ic_menu_menu, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
                dLayout.closeDrawers();

                //Menu list
                if (dLayout.isDrawerOpen(Gravity.START)) {
                    dLayout.closeDrawer(Gravity.START);
                } else {

                    dLayout.openDrawer(Gravity.START);
                }
            }
        }, getActivity());
    }

    /**
     * Builds the menu as a header with id 0 followed by one item per state string with ids 1..n,
     * so each item's id equals its list index. Only the first state (id 1) starts selected.
     */
    private ListAdapterMenuRight getItemsAdapter() {

        orderStates = getResources().getStringArray(R.array.stencil__spinner_filter_state);
        int pos = 1;
        ListAdapterMenuRight menuAdapter = new ListAdapterMenuRight(getActivity());

        ListAdapterMenuRight.ItemMenuRight itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(0, getString(R.string.party_planning_filter_state),false);
        menuAdapter.addSectionHeaderItem(itemMenuRight);

        for (String entry : orderStates) {

            itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(pos, entry,pos == 1);
            menuAdapter.addItem(itemMenuRight);
            pos++;
        }
        return menuAdapter;
    }

    /**
     * Clears the selection in the group holding position, marks the clicked item selected and
     * writes it back at index getId(). That works because getItemsAdapter gives every item an id
     * equal to its index. It then notifies the adapter and toggles the end drawer, and returns the
     * updated list for getic_filters.
     */
    private ArrayList<ListAdapterMenuRight.ItemMenuRight> updateSelectMenuRight(ListAdapterMenuRight listAdapterMenu, int position) {

        ArrayList<ListAdapterMenuRight.ItemMenuRight> mData = listAdapterMenu.getmData();
        mData = cleanSelectedFilter(position, mData);

        ListAdapterMenuRight.ItemMenuRight itemMenuRight = listAdapterMenu.getItem(position);
        itemMenuRight.setSelected(true);
        mData.set(itemMenuRight.getId(), itemMenuRight);

        listAdapterMenu.setmData(mData);
        listAdapterMenu.notifyDataSetChanged();

        DrawerLayout dLayout = ((MainActivity) getActivity()).getDrawerLayout();
        dLayout.closeDrawers();
        //Filter list
        if (dLayout.isDrawerOpen(Gravity.END)) {
            dLayout.closeDrawer(Gravity.END);
        } else {

            dLayout.openDrawer(Gravity.END);
        }
        return mData;
    }

    /**
     * Works out which index range forms one single-choice group. Example with five states: a click
     * at position 3 falls in 1..5, so indexes 1 to 5 are all deselected before the clicked one is
     * set again.
     */
    private ArrayList<ListAdapterMenuRight.ItemMenuRight> cleanSelectedFilter(int position, ArrayList<ListAdapterMenuRight.ItemMenuRight> mData) {

        int indexFilterIni;
        int indexFilterEnd;

        // Positions 1..n are the state group; any other position maps to the single index n+2.
        indexFilterIni = (position >= 1 && position <= orderStates.length ) ? 1 : orderStates.length+2;
        indexFilterEnd = indexFilterIni == 1? orderStates.length : indexFilterIni;

        for(int index = indexFilterIni; index <= indexFilterEnd; index++) {
            ListAdapterMenuRight.ItemMenuRight itemMenuRight = mData.get(index);
            itemMenuRight.setSelected(false);
            mData.set(index, itemMenuRight);
        }
        return mData;
    }

    /**
     * Scans the selected menu items and turns them into {state value, type value} for getCart. Ids
     * 1..n pick the state; other ids give a type choice of id-(n+1). Both switches then map
     * choices to column values. If no state item is selected, slot 0 keeps its default of 0.
     */
    private int[] getic_filters(ArrayList<ListAdapterMenuRight.ItemMenuRight>  mData) {

        int[] ic_filters = new int[2];
        int ic_filtersyncronized = 0;
        int filterCard = 1;

        for (ListAdapterMenuRight.ItemMenuRight itemMenuRight: mData)
            if (itemMenuRight.isSelected())
            {
                if( itemMenuRight.getId() >= 1 && itemMenuRight.getId() <= orderStates.length)
                    ic_filtersyncronized = itemMenuRight.getId();
                else
                    filterCard = itemMenuRight.getId()-(orderStates.length+1);

            }

        // Example: "Pending" has id 3 and becomes state value 1. With no type item selected,
        // filterCard stays 1 and slot 1 becomes FILTER_ALL, so notifyChange(-1, 1) queries all
        // types with state 1.
        switch (ic_filtersyncronized) {

            case 1: //All//
                ic_filters[0] = FILTER_ALL;
                break;
            case 2://Synchronized//
                ic_filters[0] = 0;
                break;
            case 3://Pending//
                ic_filters[0] = 1;
                break;
            case 4://ForcedDelete//
                ic_filters[0] = 4;
                break;
            case 5://Failed//
                ic_filters[0] = 2;
                break;
        }
        switch (filterCard) {

            case 1: //All//
                ic_filters[1] = FILTER_ALL;
                break;
            case 2://CustomerOrders//
                ic_filters[1] = FILTER_CUSTOMER;
                break;
            case 3://MyOrders//
                ic_filters[1] = FILTER_MYORDER;
                break;
        }
        return ic_filters;
    }

    /**
     * Redraws the rows, which recounts each cart's items through getCountItem. The cart list
     * itself is not reloaded here.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds one of four selections from the two filters, always limited to this buyer and
     * party_id 0. It reads each cart row and keeps only carts whose item query returns at least
     * one row. Each cart costs one extra items query.
     */
    private List<Cart> getCart(int filterCard, int filterSincronized) {

        String subscriberId = "";

        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        String[] projection = CartsQuery.PROJECTION;
        String selection = null;
        String[] selectionArgs = null;

        if(filterCard == FILTER_ALL && filterSincronized == FILTER_ALL) {

            selection = "buyer=? AND party_id =?";
            selectionArgs = new String[]{ subscriberId,"0"};
        }
        else if(filterCard == FILTER_ALL && filterSincronized !=FILTER_ALL) {

            // The state clause matches rows whose sincronized equals the value or, read as a
            // bitwise AND, shares a set bit with it. For the value 0 only the equality can match.
            selection = "buyer=? AND party_id =? AND (sincronized =? OR (sincronized & ? > 0) )";
            selectionArgs = new String[]{ subscriberId,"0",String.valueOf(filterSincronized),String.valueOf(filterSincronized) };
        }
        else if(filterCard != FILTER_ALL && filterSincronized ==FILTER_ALL) {

            selection = "buyer=? AND party_id =? AND type_order =?";
            selectionArgs = new String[]{subscriberId,"0", String.valueOf(filterCard) };
        }
        else if(filterCard != FILTER_ALL && filterSincronized !=FILTER_ALL) {

            selection = "buyer=? AND party_id =? AND type_order =?  AND (sincronized =? OR (sincronized & ? > 0) )";
            selectionArgs = new String[]{subscriberId,"0", String.valueOf(filterCard), String.valueOf(filterSincronized),String.valueOf(filterSincronized) };
        }

        ContentUriCarts content = new ContentUriCarts(getActivity());

        List<Cart> list = new ArrayList<Cart>();
        Cursor cursor = content.query(projection, selection, selectionArgs, null);
        Cart cart;
        while (cursor.moveToNext()) {
            cart = new Cart();
            // Indices are column positions in CartsQuery.PROJECTION, so they must change if that
            // projection is reordered.
            cart.id = cursor.getLong(1);
            cart.name = cursor.getString(3);
            cart.type = cursor.getString(6);
            cart.syncronized = cursor.getInt(7);
            cart.total = cursor.getString(4);
            // Carts whose items query returns no rows are dropped from the list below.
            cart.items = getItems(cart.id);
            if (cart.items.size() > 0) {
                list.add(cart);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Loads every row of cart_items for one cart. The column indices follow
     * CartItemsQuery.PROJECTION, and the price is read as a double and kept as text.
     */
    private List<CartItem> getItems(long cartId) {

        List<CartItem> items = new ArrayList<CartItem>();

        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(
                content.getCartItemsUri(),
                CartItemsQuery.PROJECTION,
                selection,
                new String[] { String.valueOf(cartId) }, null);

        CartItem item;
        while (cursor.moveToNext()) {
            item = new CartItem();
            item.cartId = cursor.getLong(0);
            item.sku = cursor.getString(5);
            item.name = cursor.getString(1);
            item.basePrice = String
                    .valueOf(cursor.getDouble(4));
            item.quantity = cursor.getInt(2);
            items.add(item);
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    /**
     * Returns the total quantity, not the row count: rows with quantities 2 and 3 give 5. A cart
     * with no rows gives 0.
     */
    private int getCountItem(long cartId) {

        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = OrderItemQuery.SELECTION;
        Cursor cursor = getActivity().getContentResolver().query(
                content.getCartItemsUri(),
                OrderItemQuery.PROJECTION,
                selection,
                new String[] { String.valueOf(cartId) }, null);

        int count = 0;
        while (cursor.moveToNext()) {
            count += cursor.getInt(OrderItemQuery.QUANTITY);
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Caches each row's child views as tags on the row, keyed by their own ids, so a recycled row
     * skips findViewById.
     */
    private class OrderAdapter extends ArrayAdapter<Cart> {

        private final LayoutInflater inflater;

        public OrderAdapter(Context context, int textViewResourceId,
                            List<Cart> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (v == null) {
                v = inflater.inflate(R.layout.stencil__activity_view_listorder_item,
                        viewGroup, false);
                v.setTag(R.id.stencil__view_listorder_name,
                        v.findViewById(R.id.stencil__view_listorder_name));
                v.setTag(R.id.linear_total,
                        v.findViewById(R.id.linear_total));
                v.setTag(R.id.stencil__view_listorder_amount,
                        v.findViewById(R.id.stencil__view_listorder_amount));
                v.setTag(R.id.stencil__view_listorder_price,
                        v.findViewById(R.id.stencil__view_listorder_price));
                v.setTag(R.id.stencil__view_listorder_price_cents,
                        v.findViewById(R.id.stencil__view_listorder_price_cents));
            }
            View layout = (View)v.getTag(R.id.linear_total);
            TextView name = (TextView) v
                    .getTag(R.id.stencil__view_listorder_name);
            TextView amount = (TextView) v
                    .getTag(R.id.stencil__view_listorder_amount);
            TextView price = (TextView) v
                    .getTag(R.id.stencil__view_listorder_price);
            TextView cents = (TextView) v
                    .getTag(R.id.stencil__view_listorder_price_cents);
            Cart cart = getItem(i);
            // The total text is split by NumberUtils, and the first two parts are shown as the
            // main price and the cents.
            String[] numberParts = NumberUtils.getDecimalNumberParts(cart.total);
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];

            // Runs a cart_items query on every bind, so the count shown reflects the database when
            // the row is drawn.
            final int count = getCountItem(cart.id);
            amount.setText(getString(R.string._2_item_s_, count));
            name.setText(cart.name);

            if (hidePriceCatalog) {
                layout.setVisibility(View.GONE);
                // With the total hidden, the count is pinned to the parent's right edge so it
                // fills the empty space.
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) amount.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                amount.setLayoutParams(params);
            } else {
                layout.setVisibility(View.VISIBLE);
                price.setText(getString(R.string.stencil__currency_symbol)+" "
                        + priceValue);
                cents.setText(centsValue);
            }

            return v;
        }
    }

    /**
     * CARTID and QUANTITY are indices into PROJECTION and must follow its order.
     */
    private interface OrderItemQuery {
        String[] PROJECTION = new String[] {
                "cart_items.cart_id",
                "cart_items.quantity"};

        int CARTID = 0;
        int QUANTITY = 1;
        String SELECTION = "cart_id=?";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Recounts quantities at tap time rather than reusing the row's value, then maps the cart
        // type "1" to "Promoter" and any other number to "Customer". A type that is not an integer
        // makes parseInt throw NumberFormatException.
        Cart cart = (Cart) parent.getItemAtPosition(position);
        final int count = getCountItem(cart.id);

        String memberType = cart.type;

        if(Integer.parseInt(memberType) == 1)
        {
            memberType = "Promoter";
        }
        else
        {
            memberType = "Customer";
        }

        OrdersItemFragment orderItemFragment = new OrdersItemFragment();
        // If this fragment has arguments, that same Bundle is filled with the cart extras and
        // passed on, so its existing entries go along too.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putLong(EXTRA_CART_ID, cart.id);
        args.putString(EXTRA_CART_NAME, cart.name);
        args.putString(EXTRA_CART_TOTAL, cart.total);
        args.putInt(EXTRA_CART_TOTAL_ITEMS, count);
        args.putBoolean(EXTRA_FROM_CATALOGS, false);
        args.putString(EXTRA_MEMBER_TYPE, memberType);
        args.putInt(EXTRA_SYNCRONIZED, cart.syncronized);

        orderItemFragment.setArguments(args);

        FragmentManager fm = getActivity()
                .getSupportFragmentManager();
        // Replaces content_frame with the detail screen and adds the step to the back stack, so
        // Back returns to this list.
        fm.beginTransaction().setCustomAnimations(R.animator.slide_left_in,
                R.animator.slide_left_out, R.animator.slide_right_in,
                R.animator.slide_right_out)
                .replace(R.id.content_frame, orderItemFragment)
                .addToBackStack(null).commit();


    }

    /**
     * Returning true consumes the long press, so the tap handler does not also open the cart.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Cart cart = (Cart) parent.getItemAtPosition(position);
        deleteCart(String.valueOf(cart.id));
        return true;
    }

    /**
     * Nothing is deleted until the user confirms. On "yes", the cart's items are deleted first,
     * then the cart row; a feature-use log is sent, and the list is reloaded with the filters
     * still selected in the menu. "No" only closes the dialog.
     */
    private void deleteCart(final String cartId) {

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(
                        R.string.stencil__catalog_delete_order)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String where = "cart_id=?";

                        ContentUriCarts content = new ContentUriCarts(getActivity());

                        getActivity().getContentResolver().delete(
                                content.getCartItemsUri(), where,
                                new String[] { cartId });

                        content.delete(where,new String[] { cartId });

                        String detailActionParams = ";action=delete" + ";";

                        ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");

                        // Reads the filters from the current menu state, so the refreshed list
                        // keeps the user's selection after a delete.
                        int[] ic_filters = getic_filters(listAdapterMenu.getmData());
                        notifyChange(ic_filters[1],ic_filters[0]);
                    }
                }).setNegativeButton(android.R.string.no, null).create();
        dialog.show();
    }

    /**
     * Clears and refills the adapter's own backing list with the new query result, so the ListView
     * shows the filtered carts without a new adapter.
     */
    private void notifyChange(int filterCard, int ic_filtersincronized) {

        carts = getCart(filterCard,ic_filtersincronized);
        adapter.clear();
        adapter.addAll(carts);
        adapter.notifyDataSetChanged();
    }
}
