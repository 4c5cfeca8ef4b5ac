/*
 * Lists the current profile's carts whose party_id is "0" as a two-level table: each cart is a
 * header row showing its total and action buttons, followed by one row per cart item. OrderAdapter
 * does all the loading. Its constructor runs getCart, which calls getPayments and getItems for
 * each cart, flattens the result into OrderName and OrderItem arrays, and writes the grand totals
 * into the fragment's two total TextViews, so those views must be bound in onViewCreated before
 * any adapter is built. A new adapter is installed on resume, on each state-spinner selection, and
 * when an opened cart editor asks for a refresh; the spinner position becomes a sincronized value
 * that getCart turns into SQL. Header-row buttons open cart editing, checkout, sharing and credit
 * screens; they share one click debounce, and the action bar is restored when the back stack
 * empties.
 */
package com.nordenia.partyplanning.ui;

import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderDetailInfo;
import com.nordenia.networkbuilder.ui.order.NothingSelectedSpinnerAdapter;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.provider.StencilProvider;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The fragment is its own item-selected listener for the state spinner; the instance keeps its
 * view references and mAlreadyLoaded in fields across calls to onViewCreated.
 */
public class PartyMyOrdersFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    /**
     * The table's adapter is always replaced, never updated in place, whenever the data or the
     * filter changes.
     */
    private TableFixHeaders mTableFixHeaders;
    /**
     * Set by the OrderAdapter constructor to the sum of price times quantity over all listed
     * items.
     */
    private TextView mTotalText;

    /**
     * Set by the OrderAdapter constructor to the summed totals of carts whose syncronized value
     * has bit 0x1 set.
     */
    private TextView mTotalPendingPaymentText;
    private Spinner mStateFilterSpinner;
    private Spinner mFilterSpinner;
    public static final String EXTRA_CART_TYPE = "cartType";
    public static final String EXTRA_MEMBER_TYPE = "MemberType";

    /**
     * Same -1 sentinel that getCart treats as "no filter" for both the order type and the state.
     */
    private final int FILTER_ALL = -1;

    @Inject
    private CommonsService mCommonModuleManager;
    @Inject
    private MobileLibraryManager mMobileLibraryManager;
    @Inject
    private CatalogsService mCatalogsService;

    /**
     * One entry per string in the state array, with id equal to its index; the selected flag
     * drives SpinnerAdpater's styling and is set by checkItemSelectMenuRight.
     */
    private ItemMenu[] mValuesRight;

    /**
     * Handed to the cart editor opened from the update button; it reloads the table unfiltered
     * (-1, -1), whatever the state spinner currently shows.
     */
    DynamicCatalogListFragment.RefreshCartListContentListener mRefreshCartsListener = new DynamicCatalogListFragment.RefreshCartListContentListener() {
        @Override
        public void refreshCartList() {
            OrderAdapter ordenTableAdapter = new OrderAdapter(getActivity(), -1, -1);
            mTableFixHeaders.setAdapter(ordenTableAdapter);
        }
    };

    /**
     * Shared by the view, update and checkout buttons of every row: a click within 1000 ms of the
     * last accepted one is ignored, and the initial 0 lets the first click through.
     */
    private long mLastClickTime = 0;
    /**
     * Set once the views are wired up; any later onViewCreated on the same instance only resets
     * the action bar title and keeps the earlier field values.
     */
    private boolean mAlreadyLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.party__fragment_myorders,
                container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Full setup runs only when there is no saved state and this instance has not loaded
        // before; otherwise the spinner, table and total fields are not looked up again.
        if (savedInstanceState == null && !mAlreadyLoaded) {
            mAlreadyLoaded = true;
            String title = getString(R.string.party_planning__orders_single);
            ActionBarCustomizationUtil.makeActionBar(title, getActivity());

            mStateFilterSpinner = (Spinner) view.findViewById(R.id.state_filter_sppiner);
            String[] spinnerStates = getActivity().getResources().getStringArray(
                    R.array.stencil__spinner_filter_state);

            // Every entry starts selected; the first spinner callback goes through
            // checkItemSelectMenuRight, which leaves exactly one selected.
            mValuesRight = new ItemMenu[spinnerStates.length];
            for (int i = 0; i < spinnerStates.length; i++) {
                ItemMenu item = new ItemMenu(i, spinnerStates[i], true);
                mValuesRight[i] = item;
            }

            SpinnerAdpater adapterRight = new SpinnerAdpater(getActivity(), R.layout.spinner_item,
                    mValuesRight);

            mStateFilterSpinner.setPrompt(getActivity().getResources().getString(R.string.stencil__spinner_filter_state_name));
            mStateFilterSpinner.setOnItemSelectedListener(this);

            // The wrapping adapter adds a placeholder row ahead of the real entries, so spinner
            // positions are one higher than mValuesRight indexes.
            mStateFilterSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapterRight,
                    R.layout.networkbuilder_filter_state_not_select, getActivity()));

            mTableFixHeaders = ((TableFixHeaders) view.findViewById(R.id.table));
            mTotalPendingPaymentText = (TextView) view
                    .findViewById(R.id.total_pending_payment_text);
            mTotalText = (TextView) view.findViewById(R.id.total_text);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int screenHeight = displaymetrics.heightPixels;

            // The table takes 67% of the screen height
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTableFixHeaders
                    .getLayoutParams();
            // Integer arithmetic on pixels: a 1920-pixel screen gives 1920 * 67 / 100 = 1286. The
            // cast above assumes the table's parent is a LinearLayout.
            params.height = ((screenHeight * 67) / 100);
            mTableFixHeaders.setLayoutParams(params);
        } else {
            // The action bar is rebuilt even when setup is skipped, so the title is correct
            // whenever the view comes back.
            String title = getString(R.string.party_planning__orders_single);
            ActionBarCustomizationUtil.makeActionBar(title, getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads from the database on every resume with both filters off, so changes made in
        // screens opened from here show up when the user returns.
        OrderAdapter ordenTableAdapter = new OrderAdapter(getActivity(), -1, -1);
        mTableFixHeaders.setAdapter(ordenTableAdapter);
    }

    /**
     * Returns the current subscriber's carts with party_id "0", sorted by name, each with its
     * summed payments and its items. A value of -1 turns a filter off. State 0 matches sincronized
     * 0 or 4. Any other state value matches rows equal to it or sharing a set bit with it, so
     * state 1 matches any odd sincronized value. A type filter adds an exact type_order match.
     */
    private List<Cart> getCart(int filterCard, int filterSincronized) {

        String selection = null;
        String[] selectionArgs = null;

        // If the profile lookup throws, the error is only printed and the query still runs with
        // this empty id.
        String subscriberId = "";
        try {
            Profile profile = mMobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        // Branch order matters: the tests for state 0 must come before the tests for state != -1,
        // because 0 also passes != -1 and would then get the bitwise clause, where 0 & x is never
        // greater than 0.
        if (filterCard == -1 && filterSincronized == -1) {

            selection = "buyer=? AND party_id =?";

            selectionArgs = new String[] {
                    subscriberId,
                    "0"
            };

        } else if (filterCard == -1 && filterSincronized == 0) {

            selection = "buyer=? AND party_id =? AND (sincronized =? OR (sincronized = 4 ) )";

            selectionArgs = new String[] {
                    subscriberId,
                    "0", String.valueOf(filterSincronized)
            };

        } else if (filterCard == -1 && filterSincronized != -1) {
            // In SQLite, & binds tighter than >, so this reads (sincronized & value) > 0. The
            // state value is bound twice, once for equality and once for the bit test.
            selection = "buyer=? AND party_id =? AND (sincronized =? OR (sincronized & ? > 0) )";

            selectionArgs = new String[] {
                    subscriberId,
                    "0", String.valueOf(filterSincronized), String.valueOf(filterSincronized)
            };

        } else if (filterCard != -1 && filterSincronized == -1) {

            selection = "buyer=? AND party_id =? AND type_order =?";

            selectionArgs = new String[] {
                    subscriberId,
                    "0", String.valueOf(filterCard)
            };
        } else if (filterCard != -1 && filterSincronized == 0) {

            selection = "buyer=? AND party_id =? AND type_order =?  AND (sincronized =? OR (sincronized  = 4 ) )";

            selectionArgs = new String[] {
                    subscriberId,
                    "0", String.valueOf(filterCard), String.valueOf(filterSincronized)
            };

        } else if (filterCard != -1 && filterSincronized != -1) {

            selection = "buyer=? AND party_id =? AND type_order =?  AND (sincronized =? OR (sincronized & ? > 0) )";

            selectionArgs = new String[] {
                    subscriberId,
                    "0", String.valueOf(filterCard), String.valueOf(filterSincronized),
                    String.valueOf(filterSincronized)
            };
        }

        ContentUriCarts stencilContentUri = new ContentUriCarts(getActivity());
        Cursor cursor = null;
        List<Cart> carts = new ArrayList<Cart>();

        // No rows and a cursor with no rows both lead to an empty list; the loop below adds only
        // carts that have items.
        cursor = stencilContentUri.query(CartsQuery.PROJECTION, selection, selectionArgs,
                "name ASC");

        while (cursor.moveToNext()) {
            Cart mCart = new Cart();
            // These column indexes are positions in CartsQuery.PROJECTION and must change with it.
            mCart.id = cursor.getLong(1);
            mCart.name = cursor.getString(3);
            // The type is kept as a string and later parsed with Integer.parseInt by OrderAdapter,
            // so it must be numeric.
            mCart.type = cursor.getString(6);
            mCart.total = cursor.getString(4);
            mCart.syncronized = cursor.getInt(7);
            mCart.credit = cursor.getString(8);
            mCart.extraData = cursor.getString(9);

            mCart.partyId = cursor.getString(10);

            // Each cart costs two more queries. Carts without items are dropped, so the table
            // never shows a cart header without item rows below it.
            mCart.pendingPayment = getPayments(mCart.id);
            mCart.items = getItems(mCart.id);
            if (mCart.items.size() > 0) {
                carts.add(mCart);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return carts;
    }

    /**
     * Sums payments.amount for one cart with a raw query on the provider's own database, reached
     * through a ContentProviderClient for the PROVIDER_AUTORITY authority. getLocalContentProvider
     * returns the provider only when it runs in this process, which the cast relies on. With no
     * payment rows, SUM yields NULL, and the cursor window reads that as 0.0.
     */
    private double getPayments(long paramLong) {

        ContentResolver contentResolver = getActivity().getContentResolver();
        ContentProviderClient client = contentResolver.acquireContentProviderClient(getString(R.string.PROVIDER_AUTORITY));
        StencilProvider stencilProvider = (StencilProvider) client.getLocalContentProvider();
        SQLiteDatabase db = stencilProvider.getOpenHelper().getReadableDatabase();

        String query = "SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?";
        String[] stringArray = new String[] {
                String.valueOf(paramLong)
        };

        Cursor cur = db.rawQuery(query, stringArray);
        cur.moveToNext();
        double pendingPayment = cur.getDouble(0);
        cur.close();
        // Each acquireContentProviderClient needs a matching release; it comes after the cursor is
        // closed.
        client.release();
        return pendingPayment;
    }

    /**
     * Loads one cart's items through the cart-items URI. The price is read as a double and stored
     * as its String.valueOf form, so 2 becomes "2.0"; OrderAdapter parses it back with
     * Double.parseDouble.
     */
    private List<CartItem> getItems(long id) {
        List<CartItem> items = new ArrayList<CartItem>();

        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        String selection = "cart_id=?";

        Cursor cursor = getActivity().getContentResolver().query(stencilContentUri.getCartItemsUri(),
                CartItemsQuery.PROJECTION, selection, new String[] {
                    String.valueOf(id)
                }, null);

        CartItem mCardItem = null;
        while (cursor.moveToNext()) {

            mCardItem = new CartItem();
            mCardItem.cartId = cursor.getLong(0);
            mCardItem.sku = cursor.getString(5);
            mCardItem.name = cursor.getString(1);
            mCardItem.basePrice = String.valueOf(cursor.getDouble(4));
            mCardItem.quantity = cursor.getInt(2);
            // Back-order quantity, kept in OrderItem but not shown in any table column.
            mCardItem.BkOdrQty = cursor.getInt(8);

            items.add(mCardItem);
        }
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Styles the state spinner entries from their ItemMenu selected flag; the closed view and the
     * dropdown rows both go through getCustomView, and dropdown rows get extra padding.
     */
    private class SpinnerAdpater extends ArrayAdapter<ItemMenu> {

        ItemMenu values[];

        public SpinnerAdpater(Context ctx, int txtViewResourceId, ItemMenu[] values) {
            super(ctx, txtViewResourceId, values);
            this.values = values;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt, true);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt, false);
        }

        /**
         * A fresh spinner_item is inflated on each call and convertView is not used, so the grey
         * branch never has to undo the bold typeface set on the selected entry.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent,
                boolean isDropDown) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.spinner_item, parent, false);
            TextView main_text = (TextView) mySpinner
                    .findViewById(android.R.id.text1);
            if (isDropDown) {
                // Padding values are raw pixels, not dp.
                main_text.setPadding(10, 13, 10, 13);
            }
            main_text.setText(values[position].getName());
            main_text.setTextSize(17);
            if (values[position].isSelected()) {
                main_text.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
                main_text.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                main_text.setTextColor(getActivity().getResources().getColor(
                        R.color.stencil__greytitle));
            }

            return mySpinner;
        }
    }

    /**
     * A state spinner entry: the shown name, an id equal to its index in mValuesRight, and a
     * selected flag that only changes how the entry is drawn.
     */
    public static class ItemMenu {

        private int id;
        private String name;
        private boolean selected;

        public ItemMenu() {
        }

        public ItemMenu(int id, String name, boolean selected) {
            this.id = id;
            this.name = name;
            this.selected = selected;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {

            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

    }

    /**
     * Leaves exactly one entry selected. A negative position, which comes from the placeholder
     * (spinner position 0 minus one), selects entry 0. Positions must be below
     * mValuesRight.length.
     */
    private void checkItemSelectMenuRight(int positionState) {
        for (int i = 0; i < mValuesRight.length; i++) {
            mValuesRight[i].setSelected(false);
        }

        if (positionState < 0) {
            mValuesRight[0].setSelected(true);
        } else if (positionState >= 0) {
            mValuesRight[positionState].setSelected(true);
        }
    }

    /**
     * One cart as a table "family": the values for its header row plus its item rows in list. Row
     * lookups in OrderAdapter depend on size() counting exactly those item rows.
     */
    private class OrderName {
        private final long cartId;
        private final String name;
        private final String total;
        private final int cardType;
        private final int syncronized;
        private final String totalCredit;
        /**
         * Sum of recorded payments, subtracted from totalCredit to get the receivable amount in
         * the header row.
         */
        private final double pendingPayment;
        private final String extraData;
        private final String partyId;
        private final List<OrderItem> list;

        OrderName(long cartId, String name, String total, int cardType, int syncronized,
                String credit, double pendingPayment, String extraData, String partyId) {

            this.cartId = cartId;
            this.name = name;
            this.total = total;
            this.cardType = cardType;
            this.syncronized = syncronized;
            this.totalCredit = credit;
            this.pendingPayment = pendingPayment;
            this.extraData = extraData;
            this.partyId = partyId;
            this.list = new ArrayList<OrderItem>();
        }

        public int size() {
            return this.list.size();
        }

        public OrderItem get(int i) {
            return this.list.get(i);
        }
    }

    /**
     * Cell strings for one item row, indexed 0 sku, 1 product name, 2 unit price, 3 quantity, 4
     * back-order quantity, 5 line total; the body views read them by column offset.
     */
    private class OrderItem {
        private final String[] data;

        private OrderItem(String sku, String nameProduct, String price, String quantity,
                String backOrder, String total) {
            this.data = new String[] {
                    sku, nameProduct, price, quantity, backOrder, total
            };
        }
    }

    /**
     * Table over the carts, laid out family by family: a header row followed by its item rows,
     * with column -1 as the fixed first column. Building one queries the database and writes the
     * fragment's total texts, so it must only be created after onViewCreated has bound them.
     */
    public class OrderAdapter extends BaseTableAdapter {

        /**
         * Same order and length as cards; every row lookup walks this array from the start.
         */
        private final OrderName[] familys;

        private final String[] headers;

        private final int[] widths;

        private final int[] gravitys;

        private final float density;

        private List<Cart> cards;

        public OrderAdapter(Context context, int typeFilter, int filterSincronized) {

            // Indexed by table column + 1: the fixed column -1 shows headers[0], and columns 0 to
            // 3 show the other four.
            headers = new String[] {
                    getResources().getString(R.string.order_table_sku),
                    getResources().getString(R.string.order_table_name_product),
                    getResources().getString(R.string.order_table_price),
                    getResources().getString(R.string.order_table_quantity),
                    getResources().getString(R.string.order_table_total),
            };

            // Widths in dp, also indexed by column + 1, and scaled by density in getWidth.
            widths = new int[] {
                    110, 130, 40, 40, 70
            };

            // Indexed by body column directly, not column + 1 as headers and widths are.
            gravitys = new int[] {
                    19, 19, 21, 17, 21
            };

            this.cards = getCart(typeFilter, filterSincronized);

            this.familys = new OrderName[cards.size()];

            int x = 0;
            double generalTotal = 0;
            double totalCredit = 0;
            // totalCredit sums card.total for carts with bit 0x1 set; generalTotal sums price
            // times quantity over every item of every listed cart. For example, items 2 x 3.5 and
            // 1 x 10 add 17.0, and the first item's line-total string is "7.0".
            for (Cart card : cards) {

                String total = card.total;
                if ((card.syncronized & 0x00000001) > 0) {
                    totalCredit += Double.parseDouble(card.total);
                }

                // The cart type goes through Integer.parseInt, so a non-numeric type fails while
                // the adapter is being built.
                familys[x] = new OrderName(card.id, card.name, total, Integer.parseInt(card.type),
                        card.syncronized, card.credit, card.pendingPayment, card.extraData, card.partyId);
                List<CartItem> items = card.items;
                for (CartItem item : items) {
                    String primary = String.valueOf(Double.parseDouble(item.basePrice)
                            * item.quantity);
                    generalTotal = generalTotal + (Double.parseDouble(item.basePrice) * item.quantity);
                    familys[x].list.add(new OrderItem(item.sku, item.name, item.basePrice, String
                            .valueOf(item.quantity), String.valueOf(item.BkOdrQty), primary));
                }
                x++;
            }

            // The grand total is split by NumberUtils.getDecimalNumberParts, and its first two
            // parts fill the currency string resource, which is rendered as HTML.
            String[] values = NumberUtils.getDecimalNumberParts(String.valueOf(generalTotal));
            String firstNumber = values[0];
            String lastNumber = values[1];
            mTotalText.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_single,
                    getString(R.string.stencil__currency_symbol), firstNumber, lastNumber)));

            // totalCredit starts at 0 and only adds cart totals, so this text is set unless those
            // totals sum to a negative amount.
            if (totalCredit >= 0) {
                values = NumberUtils.getDecimalNumberParts(String.valueOf(totalCredit));
                firstNumber = values[0];
                lastNumber = values[1];
                mTotalPendingPaymentText.setText(Html.fromHtml(getResources().getString(
                        R.string.sup_total_receivable,
                        getString(R.string.stencil__currency_symbol), firstNumber,
                        lastNumber)));
            }

            density = context.getResources().getDisplayMetrics().density;

        }

        /**
         * One header row per cart plus one row per item. Carts with 2 and 3 items give 3 + 4 = 7
         * rows, numbered 0 to 6.
         */
        @Override
        public int getRowCount() {
            int rows = 0;
            for (Cart item : cards) {
                rows = rows + item.items.size() + 1;
            }
            return rows;
        }

        /**
         * Four scrollable columns, 0 to 3, next to the fixed column -1: five in all, matching
         * headers and widths.
         */
        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public int getWidth(int column) {
            // Column -1 reads widths[0]: 110 dp at density 2.0 gives 220 pixels.
            return Math.round(widths[column + 1] * density);
        }

        @Override
        public float getHeight(int row) {
            // The header row -1 is 35 dp and every other row is 45 dp; at density 1.5 they round
            // to 53 and 68 pixels.
            return Math.round((row == -1 ? 35 : 45) * density);
        }

        /**
         * Type 0 is the top-left corner, 1 the header row, 4 any cell of a family row (the fixed
         * column too, because the family test runs before the column -1 test), 2 an item's fixed
         * cell, and 3 every other item cell. These numbers must stay below getViewTypeCount and
         * match the switch in getView.
         */
        @Override
        public int getItemViewType(int row, int column) {
            if (row == -1 && column == -1) {
                return 0;
            } else if (row == -1) {
                return 1;
            } else if (isFamily(row)) {
                return 4;
            } else if (column == -1) {
                return 2;
            }
            return 3;
        }

        /**
         * Subtracts each family's row span (items + 1) while row is positive; ending exactly at 0
         * means the row starts a family. With families of 2 and 3 items, row 3 gives 3 - 3 = 0,
         * true; row 4 gives 4 - 3 = 1, then 1 - 4 = -3, false; row 0 skips the loop, true.
         */
        private boolean isFamily(int row) {
            int f = 0;
            while (row > 0) {
                row -= familys[f].size() + 1;
                ++f;
            }
            return row == 0;
        }

        /**
         * The same walk, but it continues while row >= 0, so it stops one family past the owner
         * and steps back. With families of 2 and 3 items, row 4 gives 4 - 3 = 1, then 1 - 4 = -3,
         * with f = 2, so it returns familys[1]. Header row 3 also ends in familys[1].
         */
        private OrderName getFamily(int row) {
            int f = 0;
            while (row >= 0) {
                row -= familys[f].size() + 1;
                ++f;
            }
            return familys[f - 1];
        }

        /**
         * After the walk, row is minus the number of rows left in the family from this one on, so
         * size + row is the item index. Row 4 ends at -3, and family 1 has 3 items, so the index
         * is 0; row 6 ends at -1, giving index 2. Only item rows may be passed, as getBody and
         * getFirstBody do; a header row would give index -1.
         */
        private OrderItem getOrden(int row) {
            int f = 0;
            while (row >= 0) {
                row -= familys[f].size() + 1;
                ++f;
            }
            --f;
            return familys[f].get((familys[f].size() + row));
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * Dispatches on getItemViewType, so the recycler hands back a convertView of the same
         * layout type.
         */
        @Override
        public View getView(int row, int column, View convertView, final ViewGroup parent) {
            View view;
            switch (getItemViewType(row, column)) {
                case 0:
                    view = getFirstHeader(row, column, convertView, parent);
                    break;
                case 1:
                    view = getHeader(row, column, convertView, parent);
                    break;
                case 2:
                    view = getFirstBody(row, column, convertView, parent);
                    break;
                case 3:
                    view = getBody(row, column, convertView, parent);
                    break;
                case 4:
                    view = getFamilyView(row, column, convertView, parent);
                    break;
                default:
                    throw new RuntimeException("wtf?");
            }

            return view;
        }

        /**
         * Top-left corner cell, over the fixed column, showing headers[0], the sku title.
         */
        private View getFirstHeader(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.networkbuilder__item_table_header_first, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(headers[0]);
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);

            return convertView;
        }

        /**
         * Column 0 shows the product-name title, and column 3 shows the total title.
         */
        private View getHeader(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.networkbuilder__item_table_header, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(headers[column + 1]);
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textView.setPadding(10, 0, 0, 0);
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);

            return convertView;
        }

        /**
         * An item row's fixed cell, column -1, so column + 1 reads data[0], the sku.
         */
        private View getFirstBody(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.networkbuilder__item_table_first, parent, false);
            }

            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(getOrden(row).data[column + 1]);
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            return convertView;
        }

        /**
         * Columns 0 to 3 show data[1], data[2], data[3] and data[5]: name, unit price, quantity
         * and line total, skipping the back-order slot. Price and total are split and formatted
         * through the sup_number resource; name and quantity are shown as stored.
         */
        private View getBody(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.networkbuilder__item_table, parent, false);
            }

            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            if (column == 1 || column == 4) {
                String values[] = NumberUtils
                        .getDecimalNumberParts(String.valueOf(getOrden(row).data[column + 1]));
                String firstNumber = values[0];
                String lastNumber = values[1];
                textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number,
                        firstNumber, lastNumber)));

            } else if (column == 3) {
                // column + 2 steps over the back-order slot at data[4] to reach the line total at
                // data[5].
                String values[] = NumberUtils
                        .getDecimalNumberParts(String.valueOf(getOrden(row).data[column + 2]));
                String firstNumber = values[0];
                String lastNumber = values[1];
                textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number,
                        firstNumber, lastNumber)));

            } else {
                textView.setText(getOrden(row).data[column + 1]);
            }
            textView.setGravity(gravitys[column]);
            textView.setPadding(10, 0, 10, 0);

            return convertView;
        }

        /**
         * A family row is drawn cell by cell: column -1 holds the cart name and total, column 0
         * the amount still receivable, columns 1 and 2 are blank, and column 3 the action buttons.
         * Visibility and listeners are set on every bind, because a recycled convertView may come
         * from another family.
         */
        private View getFamilyView(final int row, final int column, View convertView,
                final ViewGroup parent) {

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.cashcarry__item_table_family, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            final TextView textViewPendingPayment = (TextView) convertView
                    .findViewById(android.R.id.text2);

            String firstNumber;
            String lastNumber;
            // An asterisk after the decimal part marks carts with bit 0x1 set, the same carts
            // counted in the receivable total at the bottom.
            if (column == -1) {
                textViewPendingPayment.setText("");
                String values[] = NumberUtils.getDecimalNumberParts(String
                        .valueOf(getFamily(row).total));

                firstNumber = values[0];
                lastNumber = values[1];
                if ((getFamily(row).syncronized & 0x00000001) > 0) {
                    textView.setText(Html.fromHtml(getResources().getString(
                            R.string.sup_number_total_family, getFamily(row).name,
                            getString(R.string.stencil__currency_symbol), firstNumber,
                            lastNumber + "*")));

                } else {
                    textView.setText(Html.fromHtml(getResources().getString(
                            R.string.sup_number_total_family, getFamily(row).name,
                            getString(R.string.stencil__currency_symbol), firstNumber,
                            lastNumber)));
                }
            } else if (column == 0) {
                textView.setText("");
                // Mask 0x0000000A tests bits 0x2 and 0x8. Receivable is credit minus payments:
                // credit "100" with payments 40.0 shows 60.0. A null or empty credit counts as 0,
                // so the line stays hidden.
                if ((getFamily(row).syncronized & 0x0000000A) > 0) {

                    double totalCredit = 0;
                    if (getFamily(row).totalCredit != null && getFamily(row).totalCredit.length() > 0) {
                        totalCredit = Double.parseDouble(getFamily(row).totalCredit);
                    }

                    double pendingPayment = totalCredit - getFamily(row).pendingPayment;

                    if (pendingPayment > 0.0) {
                        textViewPendingPayment.setVisibility(View.VISIBLE);
                        String values[] = NumberUtils.getDecimalNumberParts(String
                                .valueOf(pendingPayment));
                        firstNumber = values[0];
                        lastNumber = values[1];

                        textViewPendingPayment.setText(Html.fromHtml(getResources().getString(
                                R.string.sup_number_total_receivable,
                                getString(R.string.stencil__currency_symbol), firstNumber,
                                lastNumber)));
                    } else {
                        textViewPendingPayment.setVisibility(View.INVISIBLE);
                    }
                } else {
                    textViewPendingPayment.setVisibility(View.INVISIBLE);
                }

            } else {
                textView.setText("");
                textViewPendingPayment.setText("");
            }

            final TextView checkoutOrderBtn = (TextView) convertView
                    .findViewById(R.id.order_checkout);
            final ImageView updateOrderBtn = (ImageView) convertView.findViewById(R.id.order_update);
            final ImageView sendListOrderBtn = (ImageView) convertView
                    .findViewById(R.id.order_sendlist);
            final ImageView creditOrderBtn = (ImageView) convertView.findViewById(R.id.order_credit);
            final TextView viewOrderBtn = (TextView) convertView.findViewById(R.id.order_view);

            // Only the last column carries the buttons; the share button shows for every cart.
            if (column == 3) {
                sendListOrderBtn.setVisibility(View.VISIBLE);

                // Carts with bit 0x1 set get a view button in place of update and checkout, plus
                // the credit button when bit 0x2 or 0x8 is also set.
                if ((getFamily(row).syncronized & 0x00000001) > 0) {
                    updateOrderBtn.setVisibility(View.INVISIBLE);
                    checkoutOrderBtn.setVisibility(View.INVISIBLE);
                    viewOrderBtn.setVisibility(View.VISIBLE);

                    creditOrderBtn
                            .setVisibility((getFamily(row).syncronized & 0x0000000A) > 0 ? View.VISIBLE
                                    : View.INVISIBLE);
                } else {
                    updateOrderBtn.setVisibility(View.VISIBLE);
                    checkoutOrderBtn.setVisibility(View.VISIBLE);
                    viewOrderBtn.setVisibility(View.INVISIBLE);
                    creditOrderBtn.setVisibility(View.INVISIBLE);
                }

                // No debounce here; the credit screen opens only for carts that have items.
                creditOrderBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String cartId = String.valueOf(getFamily(row).cartId);
                        String name = getFamily(row).name;
                        String total = String.valueOf(getFamily(row).total);
                        if (getFamily(row).list.size() > 0) {

                            OrderDetailInfo.openCreditCart(getActivity(), cartId, name, total);
                        }
                    }
                });

                viewOrderBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (getFamily(row).list.size() > 0) {
                            // An accepted click at 5000 ms blocks further clicks on these buttons
                            // until 6000 ms.
                            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                                mLastClickTime = SystemClock.elapsedRealtime();
                                Bundle args = new Bundle();
                                args.putString("extraData", getFamily(row).extraData);
                                args.putBoolean("extraBar", true);

                                // The checkout screen opens in view mode with the cart's
                                // extraData; addBackStack then restores the action bar once the
                                // user comes back.
                                CheckOutCartFragment.viewCheckOutCart(getFragmentManager(), args);
                                addBackStack();
                            }
                        }
                    }
                });

                updateOrderBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                            mLastClickTime = SystemClock.elapsedRealtime();
                            String cartId = String.valueOf(getFamily(row).cartId);
                            String partyId = String.valueOf(getFamily(row).partyId);
                            String name = getFamily(row).name;
                            String total = String.valueOf(getFamily(row).total);
                            if (getFamily(row).list.size() > 0) {
                                // The refresh listener lets the cart editor rebuild this table.
                                // The action bar is hidden while the editor shows, and
                                // addBackStack brings it back.
                                com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart.openCart(cartId, partyId,
                                        name, total, mRefreshCartsListener, getActivity());
                                showActionBar(false);
                                addBackStack();
                            }
                        }
                    }
                });

                checkoutOrderBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Connectivity is checked first, so an offline click shows the dialog even
                        // for an empty cart and leaves mLastClickTime unchanged.
                        if (DeviceConnection.networkReachable()) {
                            if (getFamily(row).list.size() > 0) {
                                if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                                    mLastClickTime = SystemClock.elapsedRealtime();
                                    checkoutCart(row);
                                }
                            }
                        } else {
                            showDialog();
                        }
                    }
                });

                sendListOrderBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // SendCartFragment is added over R.id.content_frame on the activity's
                        // fragment manager and put on the back stack, with the cart id and
                        // sendCart set to 4.
                        SendCartFragment sendCartFragments = new SendCartFragment();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        Bundle args = new Bundle();
                        String cartId = String.valueOf(getFamily(row).cartId);
                        args.putString("cartId", cartId);
                        args.putBoolean("fromCatalogs", false);
                        args.putInt("sendCart", 4);
                        sendCartFragments.setArguments(args);
                        fm.beginTransaction().add(R.id.content_frame, sendCartFragments)
                                .addToBackStack(null).commit();
                        addBackStack();
                    }
                });
            } else {
                // Cells other than column 3 hide all five buttons, because a recycled view may
                // have shown them.
                updateOrderBtn.setVisibility(View.INVISIBLE);
                checkoutOrderBtn.setVisibility(View.INVISIBLE);
                viewOrderBtn.setVisibility(View.INVISIBLE);
                sendListOrderBtn.setVisibility(View.INVISIBLE);
                creditOrderBtn.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        // Restores the action bar once the back stack is empty again
        private void addBackStack() {
            // Each call adds its own listener, which removes itself the first time it sees an
            // empty back stack; the null check covers callbacks that arrive once the fragment is
            // no longer attached.
            getFragmentManager().addOnBackStackChangedListener(
                    new FragmentManager.OnBackStackChangedListener() {
                        @Override
                        public void onBackStackChanged() {
                            if (getFragmentManager() != null) {
                                int entryCount = getFragmentManager().getBackStackEntryCount();
                                if (entryCount == 0) {
                                    showActionBar(true);
                                    String title = getString(R.string.party_planning__orders_single);
                                    ActionBarCustomizationUtil.makeActionBar(
                                            title, getActivity());
                                    getFragmentManager().removeOnBackStackChangedListener(this);
                                }
                            }
                        }
                    });
        }

        /**
         * Checkout needs downloaded settings and, when PP_DONATIONS_REQUIRED is true, at least one
         * product in the donations catalog; otherwise it shows an alert with the
         * stencil__data_download message. For example, settings present, donations required and an
         * empty catalog give the alert.
         */
        private void checkoutCart(int row) {

            List<Setting> settings = mCommonModuleManager.getSettings();
            boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
            DialogFragment fragDialog;
            String donationCatalogId = mCatalogsService.getDonationsCatalogId();
            boolean donationCatalogProduct = containsProductInCatalog(donationCatalogId);

            // && binds tighter than ||, so this reads settings present AND (donations not required
            // OR the donations catalog has a product).
            if (settings.size() > 0 && (donationsRequired && donationCatalogProduct || !donationsRequired)) {
                Bundle args = new Bundle();
                args.putString("extraData", getFamily(row).extraData);
                args.putBoolean("extraBar", true);
                args.putBoolean("extraFromCatalog", false);

                CheckOutCartFragment.viewCheckOutCart(getFragmentManager(), args);
                addBackStack();

            } else {
                fragDialog = MyAlertDialogFragment.newInstance(PartyMyOrdersFragment.this,
                        0, null, getString(R.string.stencil__data_download),
                        getString(android.R.string.ok), null);
                showDialogOnTop(fragDialog);
            }
        }
    }

    /**
     * Shown by the checkout button when DeviceConnection reports no network; the only button just
     * dismisses it.
     */
    private void showDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.stencil__myoder_not_connection_title)
                .setMessage(R.string.stencil__myoder_not_connection_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        alertDialog.show();
    }

    /**
     * Restyles the spinner's closed view and rebuilds the table. onViewCreated gives this listener
     * only to the state spinner, and for it the unfiltered adapter built first is replaced by one
     * filtered on state; the type filter stays off because getLeftFilterPosition(-1) returns
     * FILTER_ALL.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Child 0 is the closed view the spinner is showing; it can be null before layout, hence
        // the check.
        TextView textView = (TextView) parent.getChildAt(0);
        if (textView != null) {
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__greyligth));
            textView.setTextSize(17);
        }

        OrderAdapter ordenTableAdapter = new OrderAdapter(getActivity(), -1, -1);

        if (parent == mStateFilterSpinner) {
            // Position 0 is the "nothing selected" entry
            checkItemSelectMenuRight(pos - 1);

            if (textView != null) {
                textView.setGravity(Gravity.LEFT);
            }
            // The unshifted spinner position is passed here, because getRightFilterPosition counts
            // the placeholder as position 0.
            ordenTableAdapter = new OrderAdapter(getActivity(),
                    getLeftFilterPosition(-1),
                    getRightFilterPosition(pos));
        }

        mTableFixHeaders.setAdapter(ordenTableAdapter);

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Maps a spinner position, with the placeholder at 0, to the sincronized value getCart filters
     * on: 0 and 1 give all, 2 gives 0, 3 gives 1, 4 gives 4, 5 gives 2, and anything else gives
     * all. For example, position 4 gives 4, so getCart matches sincronized equal to 4 or with bit
     * 4 set.
     */
    private int getRightFilterPosition(int state) {

        int filterState = FILTER_ALL;

        switch (state) {
            case 0:
                filterState = FILTER_ALL;
                break;
            case 1:
                filterState = FILTER_ALL;
                break;
            case 2:
                filterState = 0;
                break;
            case 3:
                filterState = 1;
                break;
            case 4:
                filterState = 4;
                break;
            case 5:
                filterState = 2;
                break;
        }
        return filterState;
    }

    /**
     * The same scheme for the order-type filter: 0 and 1 give all, 2 gives 0, 3 gives 1. The -1
     * passed from onItemSelected falls through to the default, FILTER_ALL.
     */
    private int getLeftFilterPosition(int position) {

        int filterState = FILTER_ALL;

        switch (position) {
            case 0:
                filterState = FILTER_ALL;
                break;
            case 1:
                filterState = FILTER_ALL;
                break;
            case 2:
                filterState = 0;
                break;
            case 3:
                filterState = 1;
                break;

        }
        return filterState;
    }

    /**
     * True when the product-price query for the catalog returns at least one row; a null catalog
     * id or a null cursor gives false.
     */
    private boolean containsProductInCatalog(String catalogId) {
        boolean result = false;
        if (catalogId != null) {
            StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
            String selection = "products.catalogId=?";
            ContentResolver contentResolver = getActivity().getContentResolver();
            Cursor cursor = contentResolver.query(stencilContentUri.getProductPriceUri(),
                    ProductsQuery.PROJECTION, selection, new String[] {
                        catalogId
                    }, null);

            if (cursor != null && cursor.moveToNext()) {
                result = true;
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds a cart payload. The Order object from the stored navigation JSON, or a new one if
     * absent, gets OrderItems built from this cart's rows, and is wrapped with CartId and a TOTALS
     * object in which only subtotal is nonzero. The stored data must parse to a JSON object, each
     * qty must be an integer string and each price a decimal string, or parsing throws.
     */
    private String getJsonItems(String cartId) throws JSONException {
        MyOrderNavegationManager orderNavegationm = new MyOrderNavegationManager(getActivity());

        String mJsonLogin = orderNavegationm.getJsonData();

        JsonParser parser = new JsonParser();
        JsonObject jsonLogin = (JsonObject) parser.parse(mJsonLogin);
        // The Order object taken from the parsed data is changed in place and then attached to the
        // new wrapper object.
        JsonObject order = jsonLogin.getAsJsonObject("Order");

        if (order == null) {
            order = new JsonObject();
        }

        JsonObject jsonCartId = new JsonObject();
        jsonCartId.addProperty("CartId", cartId);

        JsonArray itemOrderArray = new JsonArray();

        List<ProductItem> items = getCartItems(cartId);
        double total = 0;
        for (ProductItem productItem : items) {

            JsonObject itemOrder = new JsonObject();
            itemOrder.addProperty("Sku", productItem.sku);
            itemOrder.addProperty("Qty", Integer.parseInt(productItem.qty));
            // PV, availQty, UV and BkOdrQty are always sent as 0; only Sku, Qty, Price and Path
            // come from the cart.
            itemOrder.addProperty("PV", Integer.valueOf(0));
            itemOrder.addProperty("availQty", Integer.valueOf(0));
            itemOrder.addProperty("UV", Integer.valueOf(0));
            itemOrder.addProperty("BkOdrQty", Integer.valueOf(0));
            itemOrder.addProperty("Price", Double.parseDouble(productItem.price));
            itemOrder.addProperty("Path", productItem.drawablePath);

            itemOrderArray.add(itemOrder);

            // Qty "2" at price "3.5" plus qty "1" at price "10" gives a subtotal of 17.0.
            total = total + (Integer.parseInt(productItem.qty) * Double.parseDouble(productItem.price));
        }

        order.add("OrderItems", itemOrderArray);

        jsonCartId.add("Order", order);

        JsonObject totals = new JsonObject();
        totals.addProperty("initialOrderTaxesAmount", Double.valueOf(0));
        totals.addProperty("total", Double.valueOf(0));
        totals.addProperty("totalUv", Double.valueOf(0));
        totals.addProperty("initialOrderTaxesPercent", Double.valueOf(0));
        totals.addProperty("initialOrderPv", Double.valueOf(0));
        // Only the subtotal carries a computed value; every other total is sent as 0.
        totals.addProperty("subtotal", Double.valueOf(total));
        totals.addProperty("initialOrderShippingCost", Double.valueOf(0));
        totals.addProperty("autoshipOrderTaxesPercent", Double.valueOf(0));
        totals.addProperty("autoshipOrderPv", Double.valueOf(0));
        totals.addProperty("initialOrderShipTaxPercent", Double.valueOf(0));
        totals.addProperty("initialOrderShippingTax", Double.valueOf(0));
        totals.addProperty("autoshipOrderShipTaxPercent", Double.valueOf(0));
        totals.addProperty("autoshipOrderShippingCost", Double.valueOf(0));
        totals.addProperty("initialOrderSubtotal", Double.valueOf(0));
        totals.addProperty("initialOrderTotal", Double.valueOf(0));
        totals.addProperty("autoshipOrderShippingTax", Double.valueOf(0));
        totals.addProperty("autoshipOrderUv", Double.valueOf(0));
        totals.addProperty("autoshipOrderSubtotal", Double.valueOf(0));
        totals.addProperty("initialOrderUv", Double.valueOf(0));
        totals.addProperty("autoshipOrderTotal", Double.valueOf(0));
        totals.addProperty("totalPv", Double.valueOf(0));
        totals.addProperty("autoshipOrderTaxesAmount", Double.valueOf(0));

        jsonCartId.add("TOTALS", totals);
        return jsonCartId.toString();
    }

    /**
     * Reads the same cart-item rows as getItems but keeps every column as a string and passes them
     * to ProductItem in its constructor's order. Indexes 5, 1, 6, 3, 4, 2 and 7 are positions in
     * CartItemsQuery.PROJECTION and must change with it.
     */
    private List<ProductItem> getCartItems(String cartId) {

        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());

        List<ProductItem> items = new ArrayList<ProductItem>();

        String selection = "cart_id=?";

        ProductItem item;

        Cursor cursor = getActivity().getContentResolver().query(
                stencilContentUri.getCartItemsUri(), CartItemsQuery.PROJECTION,
                selection, new String[] {
                    cartId
                }, null);

        while (cursor.moveToNext()) {

            item = new ProductItem(cursor.getString(5),
                    cursor.getString(1),
                    cursor.getString(6),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(2),
                    cursor.getString(7));

            items.add(item);
        }
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }
}
