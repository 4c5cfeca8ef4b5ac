/*
 * Shows the current profile's saved carts (orders) as a list, filtered by sync state and order
 * type that the user picks in the right-hand drawer menu. onViewCreated loads every cart, builds
 * the filter menu and wires the list and action-bar buttons. A menu tap marks the row as selected
 * within its section and turns the selections into two filter codes through getic_filters;
 * notifyChange then re-runs getCart with them. Tapping a cart opens OrdersItemFragment with the
 * cart's details, and a long press asks to delete it. The filters are then re-applied from the
 * menu state so the list keeps its current filter.
 */
package com.nordenia.networkbuilder.ui.order;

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

/**
 * Acts as its own click and long-click listener for the cart list, so each row tap opens a cart
 * and each long press starts a delete.
 */
public class OrdersFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener{

    /**
     * Bundle keys under which onItemClick hands the chosen cart's details to OrdersItemFragment.
     */
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";
    public static final String EXTRA_CART_TOTAL = "total";
    public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";
    public static final String EXTRA_SYNCRONIZED = "sincronized";
    public static final String EXTRA_MEMBER_TYPE = "MemberType";
    
    public static final String EXTRA_CART_TYPE = "cartType";
    public static final int TYPE_CC = 1;

    /**
     * The adapter is built once over the first carts list; later filter changes replace its
     * contents rather than the adapter.
     */
    private OrderAdapter adapter;
    private List<Cart> carts;
    private ListView cartList;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    /**
     * Set in onViewCreated; when true each row hides its total and shows only the item count.
     */
    private boolean hidePriceCatalog;

    @Inject
    private Application application;
    @Inject
    private TTAHelper ttaService;
   

    //filtros
    private String[] orderStates;
    private String[] orderTypes;
    /**
     * Type filter codes are compared with the type_order column, and state codes with the
     * sincronized column; FILTER_ALL (-1) means no condition on that column.
     */
    private final int FILTER_CUSTOMER = 0;
    private final int FILTER_MYORDER = 1;
    private final int FILTER_ALL = -1;
    /**
     * FILTER_NOTSINCRONIZED shares the value 0 with FILTER_CUSTOMER, but each is only ever used in
     * its own column's condition.
     */
    private final int FILTER_NOTSINCRONIZED = 0;
    private final int FILTER_SINCRONIZED = 1;
    /**
     * Holds the filter menu rows; its selected flags are the only record of the active filter,
     * which is read back after a delete.
     */
    private ListAdapterMenuRight listAdapterMenu;


    /**
     * Query for summing a cart's item quantities in getCountItem; the index constants give each
     * column's position in PROJECTION.
     */
    private interface OrderItemQuery {
        String SELECTION = "cart_id=?";

        String[] PROJECTION = {"cart_items.cart_id",
                "cart_items.quantity"};

        int CARTID = 0;
        int QUANTITY = 1;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

       // Attaching is left to the fragment framework, hence attachToRoot is false.
       return inflater.inflate(R.layout.stencil__activity_view_listorder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The boolean resource is read as a string, so only the text "true" (in any case) turns
        // price hiding on.
        hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));
        String title = getString(R.string.stencil__catalog_list_order);

        ActionBarCustomizationUtil.makeActionBar(title, getActivity());

        // Both filters start at FILTER_ALL, which matches the menu's initial selection: the first
        // state entry maps to FILTER_ALL, and so does the first type entry.
        carts = getCart(FILTER_ALL, FILTER_ALL);

        adapter = new OrderAdapter(getActivity(), R.layout.stencil__activity_view_listorder_item, carts);

        cartList = (ListView) view.findViewById(R.id.stencil_cart_view_listorder);

        cartList.setAdapter(adapter);
        cartList.setOnItemClickListener(this);
        // A long press that returns true consumes the touch, so the same press does not also open
        // the cart.
        cartList.setOnItemLongClickListener(this);

        //configuramos el menu de opciones del filtro

        listAdapterMenu = getItemsAdapter();
        ((MainActivity) getActivity()).setMenuListRightAdapter(listAdapterMenu);

        // The right-drawer list belongs to MainActivity; this fragment installs its own adapter
        // and click handling on it each time its view is created.
        ListView listView = ((MainActivity) getActivity()).getMenuListRight();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Section header rows ignore taps; only filter entries change the selection.
                if (listAdapterMenu.getItemViewType(position) == ListAdapterMenuRight.TYPE_ITEM) {
                    ArrayList<ListAdapterMenuRight.ItemMenuRight> mData=updateSelectMenuRight(listAdapterMenu, position);
                    int ic_filters[]=getic_filters(mData);
                    // getic_filters returns {state, type}, while notifyChange takes (type, state),
                    // hence the swapped indexes.
                    notifyChange(ic_filters[1],ic_filters[0]);

                }

            }
        });
         // Replaces the plain action bar built above with one carrying two buttons: the filter
         // icon toggles the right (END) drawer and the menu icon toggles the left (START) drawer.
         ActionBarCustomizationUtil.makeActionBar(title, "",  R.drawable.ic_filters,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DrawerLayout dLayout   = ((MainActivity) getActivity()).getDrawerLayout();
                        dLayout.closeDrawers();
                        if (dLayout.isDrawerOpen(Gravity.END)) {
                            dLayout.closeDrawer(Gravity.END);
                        } else {
                            dLayout.openDrawer(Gravity.END);
                        }

                    }
                }, "",  R.drawable.ic_menu_menu,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DrawerLayout dLayout   = ((MainActivity) getActivity()).getDrawerLayout();
                        dLayout.closeDrawers();
                        if (dLayout.isDrawerOpen(Gravity.START)) {
                            dLayout.closeDrawer(Gravity.START);
                        } else {
                            dLayout.openDrawer(Gravity.START);
                        }
                    }
                }, getActivity());
    }


    /**
     * Builds the filter menu so that each row's id equals its list position, which
     * updateSelectMenuRight and cleanSelectedFilter rely on. With n state strings: header at 0,
     * states at 1..n, type header at n+1, types from n+2 onward. For example, with 5 states and 3
     * types: states 1..5, type header 6, types 7..9.
     */
    private ListAdapterMenuRight getItemsAdapter() {
        //metemos los item de loas opciones de filtro
        orderStates = getResources().getStringArray(R.array.stencil__spinner_filter_state);
        ListAdapterMenuRight menuAdapter = new ListAdapterMenuRight(getActivity());

        //SECCION Estado
        ListAdapterMenuRight.ItemMenuRight itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(0,getString(R.string.stencil__spinner_filter_state_name),false);
        menuAdapter.addSectionHeaderItem(itemMenuRight);
        int pos=1;
        for (String state: orderStates
                ) {
            // The first state entry starts selected.
            itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(pos,state,((pos==1)?true:false));
            pos++;
            menuAdapter.addItem(itemMenuRight);
        }

        //SECCION TIPO
        itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(pos,getString(R.string.stencil__spinner_filter_name),false);
        menuAdapter.addSectionHeaderItem(itemMenuRight);
        pos++;
        orderTypes = getResources().getStringArray(R.array.stencil__spinner_filter);
        for (String type: orderTypes
                ) {
            // The first type entry, at position orderStates.length + 2, starts selected.
            itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(pos,type,((pos==orderStates.length+2)?true:false));
            pos++;
            menuAdapter.addItem(itemMenuRight);
        }

        return menuAdapter;
    }

    /**
     * Keeps a single selection per section by clearing the tapped row's section, then marking the
     * tapped row. The drawers are closed afterwards.
     */
    private ArrayList<ListAdapterMenuRight.ItemMenuRight> updateSelectMenuRight(ListAdapterMenuRight listAdapterMenu, int position) {

        //limpiamos el estado anterior selected=false
        ArrayList<ListAdapterMenuRight.ItemMenuRight> mData = listAdapterMenu.getmData();
        mData = cleanSelectedFilter(position, mData);

        //colocamos el seleccionado
        ListAdapterMenuRight.ItemMenuRight itemMenuRight=listAdapterMenu.getItem(position);
        itemMenuRight.setSelected(true);
        // Writes the row back at index getId(); this is correct only while ids equal positions, as
        // getItemsAdapter sets them.
        mData.set(itemMenuRight.getId(),itemMenuRight);
        listAdapterMenu.setmData(mData);
        listAdapterMenu.notifyDataSetChanged();

        DrawerLayout dLayout   = ((MainActivity) getActivity()).getDrawerLayout();
        // All drawers are closed first, and then the END drawer's open state decides whether to
        // close or open it.
        dLayout.closeDrawers();
        if (dLayout.isDrawerOpen(Gravity.END)) {
            dLayout.closeDrawer(Gravity.END);
        } else {
            dLayout.openDrawer(Gravity.END);
        }

        return mData;

    }
    /**
     * Picks the section from the tapped position and unselects every entry in it, leaving the
     * other section's choice intact. With 5 states and 3 types, position 3 clears 1..5, and
     * position 8 clears 7 to 3+7-1=9.
     */
    private ArrayList<ListAdapterMenuRight.ItemMenuRight> cleanSelectedFilter(int position, ArrayList<ListAdapterMenuRight.ItemMenuRight> mData) {
        //limpiamos el estado anterior selected=false

        int initIndex,topIndex;
        // Any position outside 1..n is treated as the type section; header rows never reach here
        // because the click listener filters them out.
        if(position>=1 && position<=orderStates.length)
        {
            initIndex=1;
            topIndex=orderStates.length;
        }
        else
        {
            initIndex=orderStates.length+2;
            topIndex=orderTypes.length+initIndex-1;
        }
        for(int index=initIndex;index<=topIndex;index++){
            ListAdapterMenuRight.ItemMenuRight itemMenuRight=mData.get(index);
            itemMenuRight.setSelected(false);
            mData.set(index,itemMenuRight);
        }
        return mData;
    }

    /**
     * Turns the selected rows into filter codes, returned as {state code, type code}. Each
     * selected row's id becomes a 1-based index within its section: state rows use the id
     * directly, type rows use id - n - 1. With 5 states, type row 8 gives 8-5-1=2, which maps to
     * FILTER_CUSTOMER (0).
     */
    private int[] getic_filters(ArrayList<ListAdapterMenuRight.ItemMenuRight> mData) {
        int[] ic_filters = new int[2];
        int ic_filtersincronized = 0;
        int filterCard = 0;
        for (ListAdapterMenuRight.ItemMenuRight itemMenuRight : mData) {
            if(itemMenuRight.isSelected())
            {
                if(itemMenuRight.getId()>=1 && itemMenuRight.getId()<=orderStates.length)
                    ic_filtersincronized =itemMenuRight.getId();
                else
                    filterCard =itemMenuRight.getId()-orderStates.length-1;
            }

        }
        //filtro estado
        switch (ic_filtersincronized) {
            case 1:
                ic_filters[0] = FILTER_ALL;
                break;
            case 2:
                ic_filters[0] = FILTER_NOTSINCRONIZED;
                break;
            case 3:
                ic_filters[0] = FILTER_SINCRONIZED;
                break;
            case 4:
                ic_filters[0] = 4;
                break;
            case 5:
                ic_filters[0] = 2;
                break;
        }
//        filtro tipo
        switch (filterCard) {
            case 1:
                ic_filters[1] = FILTER_ALL;
                break;
            case 2:
                ic_filters[1] = FILTER_CUSTOMER;
                break;
            case 3:
                ic_filters[1] = FILTER_MYORDER;
                break;
        }
        return ic_filters;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the current rows, which re-reads each cart's item count in getView; the cart
        // list itself is not queried again.
        adapter.notifyDataSetChanged();
    }

    /**
     * Queries the carts whose buyer is the current subscriber, adding a type_order condition
     * and/or a sync condition unless that filter is FILTER_ALL. The four branches cover every
     * combination of the two filters.
     */
    private List<Cart> getCart(int filterCard, int filterSincronized) {

        String subscriberId="";
        try {
            Profile profile = mobileLibraryManager.getProfileService()
                    .getCurrentProfile();
            // If the profile lookup throws, subscriberId stays an empty string and the query runs
            // with that value.
            subscriberId=profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        String selection=null;
        String[] selectionArgs=null;
        if (filterCard == FILTER_ALL&&filterSincronized==FILTER_ALL) {

            selection = "buyer=?";
            selectionArgs = new String[]{subscriberId};
        }
        else if (filterCard == FILTER_ALL&&filterSincronized!=FILTER_ALL) {

            // Matches a sincronized value equal to the filter or sharing any set bit with it. For
            // filter 2, the values 2, 3 and 6 match. For filter 0 the bit test is never true, so
            // only 0 matches.
            selection = "buyer=?"+
                            " AND (sincronized =? OR (sincronized & ? > 0) )";
            selectionArgs = new String[]{subscriberId,String.valueOf(filterSincronized),String.valueOf(filterSincronized)};
        } else if (filterCard != FILTER_ALL && filterSincronized == FILTER_ALL) {
            selection="buyer=?" + " AND type_order =?";
            selectionArgs=new String[]{subscriberId, String.valueOf(filterCard)};
        }
        else if (filterCard != FILTER_ALL && filterSincronized != FILTER_ALL) {
            selection="buyer=?" + " AND type_order =? "+
                    " AND (sincronized =? OR (sincronized & ? > 0) )";
            selectionArgs=new String[]{subscriberId,String.valueOf(filterCard),String.valueOf(filterSincronized),String.valueOf(filterSincronized)};
        }
        ContentUriCarts content = new ContentUriCarts(getActivity());
        List<Cart> list = new ArrayList<>();
        Cursor cursor = content.query(CartsQuery.PROJECTION, selection, selectionArgs, null);

        Cart cart;
        while (cursor.moveToNext()) {
            cart = new Cart();
            // Column indexes follow the order of CartsQuery.PROJECTION and must change with it.
            cart.id = cursor.getLong(1);
            cart.name = cursor.getString(3);
            cart.type = cursor.getString(6);
            cart.syncronized = cursor.getInt(7);
            cart.total=cursor.getString(4);
            // Each cart costs one extra query for its items.
            cart.items = getItems(cart.id);

            // Carts with no items are left out of the list.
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
     * Loads a cart's item rows; column positions follow CartItemsQuery.PROJECTION.
     */
    private List<CartItem> getItems(long cartId) {
        List<CartItem> items = new ArrayList<CartItem>();

        StencilContentUri content = new StencilContentUri(getActivity());

        String selection="cart_id=?";
        String[] selectionArgs=new String[]{String.valueOf(cartId)};
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(),
                CartItemsQuery.PROJECTION,
                selection, selectionArgs, null);

        CartItem item;
        while (cursor.moveToNext()) {
            item = new CartItem();
            item.cartId = cursor.getLong(0);
            item.sku = cursor.getString(5);
            item.name = cursor.getString(1);
            // The base price is read as a double and stored as its string form, e.g. 12.5 becomes
            // "12.5".
            item.basePrice = String.valueOf(cursor.getDouble(4));
            item.quantity = cursor.getInt(2);
            items.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }

        return items;

    }

    /**
     * Sums the quantity column over the cart's items, so two rows with quantities 2 and 3 give 5,
     * and a cart with no items gives 0. Called for every row drawn and for every cart opened.
     */
    private int getCountItem(long cartId) {

        StencilContentUri content = new StencilContentUri(getActivity());

        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(),
                OrderItemQuery.PROJECTION,
                OrderItemQuery.SELECTION, new String[]{String.valueOf(cartId)}, null);

        int totalItems = 0;
        while (cursor.moveToNext()) {
            // Index 1 is OrderItemQuery.QUANTITY.
            totalItems += cursor.getInt(1);
        }

        if (cursor != null) {
            cursor.close();
        }

        return totalItems;
    }

    /**
     * Deletes nothing until the user confirms; choosing "no" just dismisses the dialog.
     */
    private void deleteCart(final String cartId) {
        AlertDialog dialog= new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.stencil__catalog_delete_order)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String where = "cart_id=?";
                        ContentUriCarts content = new ContentUriCarts(getActivity());
                        // The cart's item rows are deleted before the cart rows matching the same
                        // cart_id selection.
                        getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[]{cartId});
                        content.delete(where, new String[]{cartId});

                        String detailActionParams = ";action=delete;";
                        // Records the delete as a feature-use log entry.
                        ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");

                        // Re-reads the filters from the menu's current selection, so the refreshed
                        // list keeps the filter the user chose.
                        int[] ic_filters=getic_filters(listAdapterMenu.getmData());
                        notifyChange(ic_filters[1],ic_filters[0]);

                    }
                })
                .setNegativeButton(android.R.string.no, null).create();
        dialog.show();
    }

   
    /**
     * Re-queries with the given filters and swaps the adapter's contents for the new list.
     */
    private void notifyChange(int filterCard, int ic_filtersincronized) {

        carts=getCart(filterCard, ic_filtersincronized);
        adapter.clear();
        adapter.addAll(carts);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Cart cart = (Cart) parent.getItemAtPosition(position);

        int count = getCountItem(cart.id);
        // cart.type must be an integer string, or parseInt throws; "1" sends "Promoter" and any
        // other number sends "Customer".
        String memberType=(Integer.parseInt(cart.type)==1)?"Promoter":"Customer";
        OrdersItemFragment orderItemFragment = new OrdersItemFragment();
        // When this fragment has arguments, the same bundle is filled and passed on, so its
        // existing entries travel along with the cart extras.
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

        // Slides the detail screen in over the list; the back-stack entry lets Back return to the
        // list.
        fm.beginTransaction()
                .setCustomAnimations(R.animator.slide_left_in,
                        R.animator.slide_left_out,
                        R.animator.slide_right_in,
                        R.animator.slide_right_out)
                .replace(R.id.content_frame, orderItemFragment)
                .addToBackStack(null)
                .commit();

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Cart cart = (Cart) parent.getItemAtPosition(position);
        deleteCart(String.valueOf(cart.id));
        return true;
    }

    /**
     * Draws one cart per row, showing its name, item count and, unless prices are hidden, its
     * total split into whole part and cents.
     */
    private class OrderAdapter extends ArrayAdapter<Cart> {

        private final LayoutInflater inflater;

        public OrderAdapter(Context context, int textViewResourceId,
                            List<Cart> objects) {
            super(context, textViewResourceId, objects);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            View v = view;
            // A new row caches its child views as tags keyed by their ids, so recycled rows skip
            // findViewById.
            if (v == null) {
                v = inflater.inflate(R.layout.stencil__activity_view_listorder_item, viewGroup, false);
                v.setTag(R.id.stencil__view_listorder_name, v.findViewById(R.id.stencil__view_listorder_name));
                v.setTag(R.id.linear_total, v.findViewById(R.id.linear_total));
                v.setTag(R.id.stencil__view_listorder_amount, v.findViewById(R.id.stencil__view_listorder_amount));
                v.setTag(R.id.stencil__view_listorder_price, v.findViewById(R.id.stencil__view_listorder_price));
                v.setTag(R.id.stencil__view_listorder_price_cents, v.findViewById(R.id.stencil__view_listorder_price_cents));
            }
            
            View layoutTotal = (View) v.getTag(R.id.linear_total);
            TextView name = (TextView) v.getTag(R.id.stencil__view_listorder_name);
            TextView amount = (TextView) v.getTag(R.id.stencil__view_listorder_amount);
            TextView price = (TextView) v.getTag(R.id.stencil__view_listorder_price);
            TextView cents = (TextView) v.getTag(R.id.stencil__view_listorder_price_cents);

            Cart cart = getItem(position);
            
            // The first two parts of the split total are shown as the whole amount and the cents.
            String[] numberParts = NumberUtils.getDecimalNumberParts(cart.total);
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];
            // Runs a query for every row drawn, so scrolling re-reads each visible cart's item
            // count.
            int count = getCountItem(cart.id);
            amount.setText(OrdersFragment.this.getString(R.string._2_item_s_, count));
            name.setText(cart.name);
            
            // hidePriceCatalog does not change after onViewCreated, so the right-align rule added
            // to a recycled row's layout params is always wanted again.
            if (hidePriceCatalog) {
                layoutTotal.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) amount.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                amount.setLayoutParams(layoutParams);
            } else {
                layoutTotal.setVisibility(View.VISIBLE);
                price.setText(getString(R.string.stencil__currency_symbol) + " " + priceValue);
                cents.setText(centsValue);
            }
            
            return v;
        }
    }

}
