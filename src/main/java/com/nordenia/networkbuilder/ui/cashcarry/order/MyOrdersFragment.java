/*
 * Lists the signed-in user's carts as orders in a scrolling table with fixed headers, filtered by
 * two spinners (order type and sync state), and shows a grand total and an amount still
 * receivable. Each time the fragment resumes, a spinner changes, or a cart editor reports a
 * change, a new OrderAdapter is built. Its constructor runs the cart, item and payment queries and
 * writes both total text views, so those views must already be found in onViewCreated. In the
 * table each cart takes one header row followed by one row per item. The buttons on a cart's
 * header row open cart editing, credit, viewing, checkout or sending screens.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.nordenia.networkbuilder.ui.order.NothingSelectedSpinnerAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.provider.StencilProvider;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MyOrdersFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    public static final String EXTRA_CART_TYPE = "cartType";
    public static final String EXTRA_MEMBER_TYPE = "MemberType";

    /**
     * Filter value meaning "no restriction" for getCart. The spinner position mappers also return
     * it for the placeholder, for the first entry, and for any position they do not list.
     */
    private final int FILTER_ALL = -1;
    private Spinner filterSpinner, stateFilterSpinner;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    private TableFixHeaders tableFixHeaders;
    private TextView totalText, totalPendingPaymentText;
    /**
     * Backing arrays for the two spinner adapters. Each entry's selected flag decides whether
     * SpinnerAdpater draws it bold white or grey, and checkItemSelectMenuLeft/Right keep exactly
     * one entry flagged after a selection.
     */
    private ItemMenu[] valuesLeft, valuesRight;

    /**
     * Passed to CartFragment.openCart so the table can be rebuilt after a cart is edited. It
     * always rebuilds with both filters at FILTER_ALL, and the new adapter also rewrites the
     * totals.
     */
    CartFragment.RefreshCartsListener refreshCartsListener = new CartFragment.RefreshCartsListener() {
        @Override
        public void refreshCartList() {
            BaseTableAdapter baseTableAdapter = new OrderAdapter(getActivity(), FILTER_ALL, FILTER_ALL);
            tableFixHeaders.setAdapter(baseTableAdapter);
        }
    };

    public MyOrdersFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_myorders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String name = getString(R.string.stencil__catalog_list_order);
        ActionBarCustomizationUtil.makeActionBar(name, getActivity());

        String[] spinnerFiler = getActivity().getResources().getStringArray(R.array.stencil__spinner_filter);
        String[] spinnerFilerStates = getActivity().getResources().getStringArray(R.array.stencil__spinner_filter_state);

        // Every entry starts with selected = true, so all of them draw highlighted until the first
        // spinner selection clears the flags through checkItemSelectMenuLeft/Right.
        valuesLeft = new ItemMenu[spinnerFiler.length];
        for (int i = 0; i < spinnerFiler.length; i++) {
            ItemMenu item = new ItemMenu(i, spinnerFiler[i], true);
            valuesLeft[i] = item;
        }
        valuesRight = new ItemMenu[spinnerFilerStates.length];
        for (int i = 0; i < spinnerFilerStates.length; i++) {
            ItemMenu item = new ItemMenu(i, spinnerFilerStates[i], true);
            valuesRight[i] = item;
        }

        filterSpinner = (Spinner) view.findViewById(R.id.filter_sppiner);
        SpinnerAdpater adapterLeft = new SpinnerAdpater(getActivity(), R.layout.spinner_item, valuesLeft);
        filterSpinner.setPrompt(getActivity().getResources().getString(R.string.stencil__spinner_filter_name));
        filterSpinner.setOnItemSelectedListener(this);


        // The array adapter is wrapped in a "nothing selected" adapter. onItemSelected subtracts
        // one from the spinner position before indexing valuesLeft, so spinner positions are one
        // ahead of array indexes.
        filterSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapterLeft,
                                R.layout.networkbuilder_filter_not_select,
                                getActivity()));

        stateFilterSpinner = (Spinner) view.findViewById(R.id.state_filter_sppiner);
        SpinnerAdpater adapterRight = new SpinnerAdpater(getActivity(), R.layout.spinner_item, valuesRight);
        stateFilterSpinner.setPrompt(getActivity().getResources().getString(R.string.stencil__spinner_filter_state_name));
        stateFilterSpinner.setOnItemSelectedListener(this);


        // Same wrapping as the left spinner, so stateFilterSpinner positions are also one ahead of
        // valuesRight indexes.
        stateFilterSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapterRight,
                                R.layout.networkbuilder_filter_state_not_select,
                                getActivity()));


        tableFixHeaders = (TableFixHeaders) view.findViewById(R.id.table);

        totalPendingPaymentText = (TextView) view.findViewById(R.id.total_pending_payment_text);
        totalText = (TextView) view.findViewById(R.id.total_text);

        // Sizes the table to 67% of the screen height in pixels, using integer math; for example,
        // 1920 px gives (1920 * 67) / 100 = 1286. The cast requires the table's parent to be a
        // LinearLayout.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tableFixHeaders.getLayoutParams();
        params.height = (height * 67) / 100;
        tableFixHeaders.setLayoutParams(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the data unfiltered on every resume. Spinners that still show an earlier choice
        // do not apply it until one of them fires onItemSelected.
        BaseTableAdapter baseTableAdapter = new OrderAdapter(getActivity(), FILTER_ALL, FILTER_ALL);
        tableFixHeaders.setAdapter(baseTableAdapter);
    }

    /**
     * Reads one cart's item rows through the content resolver into ProductItem objects. The
     * numeric column indexes must match the order of CartItemsQuery.PROJECTION. getJsonItems uses
     * this to build checkout JSON.
     */
    private List<ProductItem> getCartItems(String idCart) {
        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        List<ProductItem> list = new ArrayList<ProductItem>();
        String whereClause = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(stencilContentUri.getCartItemsUri(), CartItemsQuery.PROJECTION,
                whereClause, new String[]{idCart}, null);
        while (cursor.moveToNext()) {
            ProductItem productItem = new ProductItem(cursor.getString(5), cursor.getString(1),
                    cursor.getString(6), cursor.getString(3),
                    cursor.getString(4), cursor.getString(2),
                    cursor.getString(7));
            list.add(productItem);
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Builds the checkout payload for a cart that has no saved order data. It starts from the
     * stored navigation JSON, which must parse to a JSON object. It takes that object's "Order"
     * member, or a new empty one, and adds an "OrderItems" array. The result is wrapped with
     * "CartId" and a "TOTALS" block in which only "subtotal" is computed.
     */
    private String getJsonItems(String idCart) throws JSONException {
        MyOrderNavegationManager orderNavegationManager = new MyOrderNavegationManager(getActivity());
        String deliveryToString = orderNavegationManager.getJsonData();
        JsonParser parser = new JsonParser();
        JsonObject objectDeliveryTo = (JsonObject) parser.parse(deliveryToString);
        JsonObject objectOrder = objectDeliveryTo.getAsJsonObject("Order");
        if (objectOrder == null) {
            objectOrder = new JsonObject();
        }
        JsonObject objectSimple = new JsonObject();
        objectSimple.addProperty("CartId", idCart);
        JsonArray arrayItems = new JsonArray();
        double subtotal = 0;

        List<ProductItem> productItems = getCartItems(idCart);
        for (ProductItem item : productItems) {
            JsonObject objectItem = new JsonObject();
            objectItem.addProperty("Sku", item.sku);
            // qty must be an integer string and price a decimal string. A value such as "2.0" for
            // qty throws NumberFormatException.
            objectItem.addProperty("Qty", Integer.parseInt(item.qty));
            objectItem.addProperty("PV", 0);
            objectItem.addProperty("availQty", 0);
            objectItem.addProperty("UV", 0);
            objectItem.addProperty("BkOdrQty", 0);
            objectItem.addProperty("Price", Double.parseDouble(item.price));
            objectItem.addProperty("Description", item.title);
            objectItem.addProperty("Path", item.drawablePath);
            arrayItems.add(objectItem);
            // Subtotal accumulates qty times price. For example, items ("2", "10.5") and ("1",
            // "3") give 21.0 + 3.0 = 24.0.
            subtotal += (Integer.parseInt(item.qty) * Double.parseDouble(item.price));
        }
        // OrderItems replaces any existing member of that name in the Order object taken from the
        // navigation data.
        objectOrder.add("OrderItems", arrayItems);
        objectSimple.add("Order", objectOrder);
        JsonObject objecttotals = new JsonObject();
        objecttotals.addProperty("initialOrderTaxesAmount", 0.0);
        objecttotals.addProperty("total", 0.0);
        objecttotals.addProperty("totalUv", 0.0);
        objecttotals.addProperty("initialOrderTaxesPercent", 0.0);
        objecttotals.addProperty("initialOrderPv", 0.0);
        objecttotals.addProperty("subtotal", subtotal);
        objecttotals.addProperty("initialOrderShippingCost", 0.0);
        objecttotals.addProperty("autoshipOrderTaxesPercent", 0.0);
        objecttotals.addProperty("autoshipOrderPv", 0.0);
        objecttotals.addProperty("initialOrderShipTaxPercent", 0.0);
        objecttotals.addProperty("initialOrderShippingTax", 0.0);
        objecttotals.addProperty("autoshipOrderShipTaxPercent", 0.0);
        objecttotals.addProperty("autoshipOrderShippingCost", 0.0);
        objecttotals.addProperty("initialOrderSubtotal", 0.0);
        objecttotals.addProperty("initialOrderTotal", 0.0);
        objecttotals.addProperty("autoshipOrderShippingTax", 0.0);
        objecttotals.addProperty("autoshipOrderUv", 0.0);
        objecttotals.addProperty("autoshipOrderSubtotal", 0.0);
        objecttotals.addProperty("initialOrderUv", 0.0);
        objecttotals.addProperty("autoshipOrderTotal", 0.0);
        objecttotals.addProperty("totalPv", 0.0);
        objecttotals.addProperty("autoshipOrderTaxesAmount", 0.0);
        objectSimple.add("TOTALS", objecttotals);
        return objectSimple.toString();
    }

    /**
     * Sums base price times quantity over the cart's items and returns it as a string. For
     * example, ("4.5" x 2) + ("1" x 3) gives "12.0".
     */
    private String getTotalCart(Cart cart) {
        double total = 0;
        List<CartItem> cartItems = cart.items;
        for (CartItem item : cartItems) {
            total += (Double.parseDouble(item.basePrice) * item.quantity);
        }
        return String.valueOf(total);
    }

    /**
     * Loads the current user's carts, sorted by name. filterCard restricts type_order, and
     * filterSincronized restricts the sincronized state, with FILTER_ALL meaning no restriction.
     * Each cart gets its payment sum and item list, and carts with no items are left out.
     */
    private List<Cart> getCart(int filterCard, int filterSincronized) {
        List<Cart> carts = new ArrayList<Cart>();
        Profile profile;
        String userId = "";
        // If the profile lookup throws LeapException, the trace is printed and the query still
        // runs with the initial userId.
        try {
            profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            userId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        String whereClause = null;
        String[] whereValues = null;

        // The chain covers every combination: filterCard is either FILTER_ALL or not, and
        // filterSincronized is FILTER_ALL, 0, or any other value. The "== 0" cases must be tested
        // before the "!= FILTER_ALL" cases. Otherwise 0 would take the bitwise form, where
        // sincronized & 0 is never above 0 and state 4 would not match.
        if (filterCard == FILTER_ALL && filterSincronized == FILTER_ALL) {
            whereClause = "buyer=?";
            whereValues = new String[]{userId};
        } else if (filterCard == FILTER_ALL && filterSincronized == 0) {
            // state 0 also matches state 4
            whereClause = "buyer=? AND (sincronized =? OR (sincronized = 4 ) )";
            whereValues = new String[]{userId, String.valueOf(filterSincronized)};
        } else if (filterCard == FILTER_ALL && filterSincronized != FILTER_ALL) {
            // In SQLite, & binds tighter than >, so this reads (sincronized & ?) > 0. For example,
            // with filter 2, a cart in state 3 matches because 3 & 2 = 2, and a cart in state 4
            // does not.
            whereClause = "buyer=? AND (sincronized =? OR (sincronized & ? > 0) )";
            whereValues = new String[]{userId, String.valueOf(filterSincronized), String.valueOf(filterSincronized)};

        } else if (filterCard != FILTER_ALL && filterSincronized == FILTER_ALL) {
            whereClause = "buyer=? AND type_order =?";
            whereValues = new String[]{userId, String.valueOf(filterCard)};

        } else if (filterCard != FILTER_ALL && filterSincronized == 0) {
            // state 0 also matches state 4
            whereClause = "buyer=? AND type_order =?  AND (sincronized =? OR (sincronized  = 4 ) )";
            whereValues = new String[]{userId, String.valueOf(filterCard), String.valueOf(filterSincronized)};

        } else if (filterCard != FILTER_ALL && filterSincronized != FILTER_ALL) {
            // Four placeholders, so whereValues repeats filterSincronized once for the equality
            // test and once for the bit test.
            whereClause = "buyer=? AND type_order =?  AND (sincronized =? OR (sincronized & ? > 0) )";

            whereValues = new String[]{userId, String.valueOf(filterCard), String.valueOf(filterSincronized)
                    , String.valueOf(filterSincronized)};

        }
        ContentUriCarts uriCarts = new ContentUriCarts(getActivity());
        Cursor cursor = uriCarts.query(CartsQuery.PROJECTION, whereClause, whereValues, "name ASC");
        while (cursor.moveToNext()) {
            Cart cart = new Cart();
            // These cursor column indexes follow the order of CartsQuery.PROJECTION and must
            // change with it.
            cart.id = cursor.getLong(1);
            cart.name = cursor.getString(3);
            cart.type = cursor.getString(6);
            cart.total = cursor.getString(4);
            cart.syncronized = cursor.getInt(7);
            cart.credit = cursor.getString(8);
            cart.extraData = cursor.getString(9);
            cart.pendingPayment = getPayments(cart.id);
            cart.items = getItems(cart.id);
            // Item-less carts are dropped here. This keeps every family in OrderAdapter at one or
            // more item rows.
            if (cart.items.size() > 0)
                carts.add(cart);
        }
        if (cursor != null) {
            cursor.close();
        }
        return carts;
    }

    /**
     * Sums all payment amounts recorded for a cart by raw SQL on the provider's own database. The
     * provider must run in this process, because its client is cast to StencilProvider.
     */
    private double getPayments(long cartId) {
        ContentProviderClient cp = getActivity().getContentResolver().acquireContentProviderClient(getString(R.string.PROVIDER_AUTORITY));
        StencilProvider provider = (StencilProvider) cp.getLocalContentProvider();
        SQLiteDatabase dbHandle = provider.getOpenHelper().getReadableDatabase();

        String query = "SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?";

        Cursor statsC = dbHandle.rawQuery(query,
                new String[]{String.valueOf(cartId)});
        // SUM always yields one row. When the cart has no payments that row holds NULL, and
        // getDouble on a NULL field returns 0.0, so the method returns 0.0.
        statsC.moveToNext();
        double total = statsC.getDouble(0);

        //close the cursor
        statsC.close();
        cp.release();

        return total;
    }

    /**
     * Reads a cart's items into CartItem objects for getCart. Column indexes follow
     * CartItemsQuery.PROJECTION, with index 8 holding the back-order quantity.
     */
    private List<CartItem> getItems(long cartId) {

        List<CartItem> items = new ArrayList<CartItem>();

        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        String whereClause = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(stencilContentUri.getCartItemsUri(), CartItemsQuery.PROJECTION,
                whereClause, new String[]{String.valueOf(cartId)}, null);
        while (cursor.moveToNext()) {

            CartItem cartItem = new CartItem();
            cartItem.cartId = cursor.getLong(0);
            cartItem.sku = cursor.getString(5);
            cartItem.name = cursor.getString(1);
            // The price is read as a double and stored as its string form, for example 12.5
            // becomes "12.5". The adapter parses it back with Double.parseDouble.
            cartItem.basePrice = String.valueOf(cursor.getDouble(4));
            cartItem.quantity = cursor.getInt(2);
            cartItem.BkOdrQty = cursor.getInt(8);
            items.add(cartItem);
        }
        if (cursor != null) {
            cursor.close();
        }

        return items;

    }

    /*
         @param is the position on Menu filter in the left
       */
    private void checkItemSelectMenuLeft(int que) {
        // Clears every flag before setting one, so only the chosen entry is drawn highlighted.
        for (int i = 0; i < valuesLeft.length; i++) {
            valuesLeft[i].setSelected(false);
        }
        // A negative index comes from the placeholder at spinner position 0 (0 - 1 = -1) and
        // highlights the first entry. Any index must stay below valuesLeft.length.
        if (que < 0) {
            valuesLeft[0].setSelected(true);
        } else if (que >= 0) {
            valuesLeft[que].setSelected(true);
        }
    }

    /*
      @param is the position on Menu filter in the right
    */
    private void checkItemSelectMenuRight(int que) {
        // Same rule as the left menu: clear all flags, then flag one entry, with a negative index
        // meaning the first.
        for (int i = 0; i < valuesRight.length; i++) {
            valuesRight[i].setSelected(false);
        }
        if (que < 0) {
            valuesRight[0].setSelected(true);
        } else if (que >= 0) {
            valuesRight[que].setSelected(true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's first child is the view showing the current choice. It is restyled grey at
        // 17 sp when present.
        TextView textView = (TextView) parent.getChildAt(0);
        if (textView != null) {
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__greyhint));

            textView.setTextSize(17);
        }

        // The unfiltered adapter is only a default. When parent is one of the two spinners it is
        // replaced by one filtered on both spinners' current positions.
        BaseTableAdapter baseTableAdapter = new OrderAdapter(getActivity(), FILTER_ALL, FILTER_ALL);
        if (parent == filterSpinner) {
            // For example, choosing left position 2 flags valuesLeft[1] and filters on type_order
            // 0 through getLeftFilterPosition(2). The state filter comes from the other spinner's
            // current position.
            checkItemSelectMenuLeft(position - 1);
            int filterByPosition = position;
            if (textView != null) {
                textView.setGravity(Gravity.LEFT);
            }
            int filterState = stateFilterSpinner.getSelectedItemPosition();
            baseTableAdapter = new OrderAdapter(getActivity(), getLeftFilterPosition(filterByPosition), getRightFilterPosition(filterState));
        } else if (parent == stateFilterSpinner) {
            checkItemSelectMenuRight(position - 1);
            if (textView != null) {
                textView.setGravity(Gravity.LEFT);
            }
            int filterBy = filterSpinner.getSelectedItemPosition();
            // The right spinner's own position is mapped to a sync state. For example, position 4
            // gives state 4, which getCart matches as equal to 4 or having bit 4 set.
            baseTableAdapter = new OrderAdapter(getActivity(), getLeftFilterPosition(filterBy), getRightFilterPosition(position));
        }

        tableFixHeaders.setAdapter(baseTableAdapter);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * One item row's cell texts, indexed by table column + 1. Index 0 (sku) sits in the fixed left
     * column -1, and index 5 (line total) sits in column 4.
     */
    private class OrderItem {
        final String data[];

        private OrderItem(String sku, String nameProduct, String price, String quantity, String backOrder, String total) {
            data = new String[6];
            data[0] = sku;
            data[1] = nameProduct;
            data[2] = price;
            data[3] = quantity;
            data[4] = backOrder;
            data[5] = total;
        }
    }

    /**
     * One cart's header row plus the item rows that follow it. size() feeds the row-index
     * arithmetic in isFamily, getFamily and getOrden.
     */
    private class OrderName {
        private final long cartId;
        private final String name;
        private final String total;
        private final int cardType;
        private final int syncronized;
        private final String totalCredit;
        private final double pendingPayment;
        private final String extraData;
        private final List<OrderItem> list;

        OrderName(long cartId, String name, String total, int cardType, int syncronized, String totalCredit, double pendingPayment, String extraData) {
            this.cartId = cartId;
            this.name = name;
            this.total = total;
            this.cardType = cardType;
            this.syncronized = syncronized;
            this.totalCredit = totalCredit;
            this.pendingPayment = pendingPayment;
            this.extraData = extraData;
            this.list = new ArrayList<OrderItem>();
        }

        public int size() {
            return list.size();
        }

        public OrderItem get(int i) {
            return list.get(i);
        }
    }

    /**
     * Table adapter that flattens carts into rows: for each cart, a family row followed by its
     * item rows. Column -1 is the fixed left column and row -1 is the fixed header row. widths and
     * headers are indexed by column + 1, while gravitys is indexed by column in getBody.
     */
    public class OrderAdapter extends BaseTableAdapter {
        private final OrderName[] familys;
        private List<Cart> cards;

        private final int[] widths = {100, 120, 40, 40, 50, 80};
        private final int[] gravitys = {Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Gravity.CENTER, Gravity.CENTER, Gravity.CENTER_VERTICAL | Gravity.RIGHT, Gravity.CENTER_VERTICAL | Gravity.RIGHT};
        private final String[] headers = {getResources().getString(R.string.order_table_sku), getResources().getString(R.string.order_table_name_product), getResources().getString(R.string.order_table_price), getResources().getString(R.string.order_table_quantity), getResources().getString(R.string.order_table_to_deliver), getResources().getString(R.string.order_table_total)};
        private final float density;

        /**
         * Loads the filtered carts, builds one OrderName per cart with its OrderItem rows, and
         * sets both fragment total views as a side effect. It therefore needs totalText and
         * totalPendingPaymentText to be initialised.
         */
        public OrderAdapter(Context context, int filterBy, int filterState) {

            cards = getCart(filterBy, filterState);
            familys = new OrderName[cards.size()];

            double total = 0;
            double totalGeneral = 0;
            double totalPending = 0;
            double pendingPayment = 0;

            int i = 0;
            for (Cart cart : cards) {
                String totalFamily = cart.total;

                // totalPending adds up each cart's credit, with a null or empty credit counting as
                // 0. pendingPayment adds up payments, queried again per cart.
                total = cart.credit != null && cart.credit.length() > 0 ? Double.parseDouble(cart.credit) : 0;
                totalPending += total;

                pendingPayment += getPayments(cart.id);

                // cart.type must be an integer string, or Integer.parseInt throws.
                familys[i] = new OrderName(cart.id, cart.name, totalFamily, Integer.parseInt(cart.type), cart.syncronized, cart.credit, cart.pendingPayment, cart.extraData);
                List<CartItem> orders = cart.items;

                for (CartItem cartItem : orders) {
                    // Line total = base price x quantity. For example, "2.5" x 4 gives "10.0", and
                    // the same amount is added to totalGeneral.
                    String totalNumber = String.valueOf(Double.parseDouble(cartItem.basePrice) * cartItem.quantity);
                    totalGeneral += Double.parseDouble(cartItem.basePrice) * cartItem.quantity;
                    familys[i].list.add(new OrderItem(cartItem.sku, cartItem.name, cartItem.basePrice,
                            String.valueOf(cartItem.quantity), String.valueOf(cartItem.BkOdrQty), totalNumber));
                }
                i++;
            }

            String[] totalString =
                    NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
            String totalEntero = totalString[0];
            String totalDecimal = totalString[1];
            totalText.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total,
                    getString(R.string.stencil__currency_symbol), totalEntero, totalDecimal)));

            // Receivable = total credit - total payments. For example, credits 100 and 50 with
            // payments of 30 show 120. If either sum is negative, the text view is left as it was.
            if (totalPending >= 0 && pendingPayment >= 0) {
                double total_receivable = totalPending - pendingPayment;
                String[] totalPendingString =
                        NumberUtils.getDecimalNumberParts(String.valueOf(total_receivable));
                totalEntero = totalPendingString[0];
                totalDecimal = totalPendingString[1];
                totalPendingPaymentText.setText(Html.fromHtml(getResources().getString(R.string
                                .sup_total_receivable,
                        getString(R.string.stencil__currency_symbol), totalEntero, totalDecimal)));
            }

            density = context.getResources().getDisplayMetrics().density;
        }


        @Override
        public int getRowCount() {
            // Each cart contributes one family row plus one row per item. For example, carts with
            // 2 and 3 items give 7 rows: family rows at 0 and 3, items at 1-2 and 4-6.
            int n = 0;
            for (Cart cart : cards) {
                n += cart.items.size() + 1;
            }
            return n;
        }

        @Override
        public int getColumnCount() {
            // Counts scrollable columns 0-4 only. The fixed column -1 is handled separately, which
            // is why the six-entry arrays are indexed by column + 1.
            return 5;
        }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            final View view;
            // The type numbers come from getItemViewType and must stay within getViewTypeCount for
            // view recycling to work.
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
         * Top-left corner cell, which shows the first header title.
         */
        private View getFirstHeader(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table_header_first, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(headers[0]);
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            return convertView;
        }

        /**
         * Fixed header row. Column c shows headers[c + 1], so column 0 shows the product-name
         * title.
         */
        private View getHeader(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table_header, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(headers[column + 1]);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding(10, 0, 0, 0);
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            return convertView;
        }

        /**
         * Fixed left cell of an item row. Here column is -1, so it shows data[0], the SKU. The row
         * must be an item row, because getOrden fails on family rows.
         */
        private View getFirstBody(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table_first, parent, false);

            }
            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(getOrden(row).data[column + 1]);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            return convertView;
        }

        private View getBody(int row, int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.networkbuilder__item_table, parent, false);
            }
            convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            // Column 1 (data[2], price) and column 4 (data[5], line total) are split into integer
            // and decimal parts for the formatted resource. Columns 0, 2 and 3 show name, quantity
            // and back-order text as they are.
            if (column == 1 || column == 4) {

                String[] totalString = NumberUtils.getDecimalNumberParts(String.valueOf(getOrden(row).data[column + 1]));
                String totalEntero = totalString[0];
                String totalDecimal = totalString[1];
                textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number,
                        totalEntero, totalDecimal)));
            } else {
                textView.setText(getOrden(row).data[column + 1]);
            }
            textView.setGravity(gravitys[column]);
            textView.setPadding(10, 0, 10, 0);
            return convertView;
        }

        /**
         * Draws every cell of a cart's header row. Column -1 holds name and total, column 0 holds
         * the receivable amount, and column 4 holds the action buttons. Recycled views may come
         * from any family cell, so each branch resets the button visibilities it owns.
         */
        private View getFamilyView(final int row, final int column, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.cashcarry__item_table_family, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            final TextView textViewPendingPayment = (TextView) convertView.findViewById(android.R.id.text2);
            if (column == -1) {
                textViewPendingPayment.setText("");
                String[] totalString = NumberUtils.getDecimalNumberParts(String.valueOf(getFamily(row).total));
                String totalEntero = totalString[0];
                String totalDecimal = totalString[1];
                textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_family,
                        getFamily(row).name, getString(R.string.stencil__currency_symbol), totalEntero, totalDecimal)));

            } else if (column == 0) {
                textView.setText("");
                // Mask 0xA tests bits 2 and 8 of the sync state. Only carts with either bit set
                // show a receivable amount.
                if ((getFamily(row).syncronized & 0xA) > 0) {
                    double credit = getFamily(row).totalCredit != null && getFamily(row).totalCredit.length() > 0 ? Double.parseDouble(getFamily(row).totalCredit) : 0;
                    // For example, credit "80" with payments of 30 shows 50. A result of zero or
                    // less hides the field.
                    double totalPending = credit - getFamily(row).pendingPayment;
                    if (totalPending > 0) {

                        textViewPendingPayment.setVisibility(View.VISIBLE);
                        String[] totalString = NumberUtils.getDecimalNumberParts(String.valueOf(totalPending));
                        String totalEntero = totalString[0];
                        String totalDecimal = totalString[1];
                        textViewPendingPayment.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_receivable,
                                getString(R.string.stencil__currency_symbol), totalEntero, totalDecimal)));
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

            TextView bottomCheckout = (TextView) convertView.findViewById(R.id.order_checkout);
            ImageView imageUpdate = (ImageView) convertView.findViewById(R.id.order_update);
            ImageView imageSendList = (ImageView) convertView.findViewById(R.id.order_sendlist);
            ImageView imageCredit = (ImageView) convertView.findViewById(R.id.order_credit);
            TextView bottomView = (TextView) convertView.findViewById(R.id.order_view);

            if (column == 4) {
                imageSendList.setVisibility(View.VISIBLE);
                // Bit 1 marks a cart whose actions are limited to view and, when bit 2 or 8 is
                // set, credit. Otherwise editing and checkout are offered.
                if ((getFamily(row).syncronized & 0x01) > 0) {
                    imageUpdate.setVisibility(View.INVISIBLE);
                    bottomCheckout.setVisibility(View.INVISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    if ((getFamily(row).syncronized & 0xA) > 0) {
                        imageCredit.setVisibility(View.VISIBLE);
                    } else {
                        imageCredit.setVisibility(View.INVISIBLE);
                    }

                } else {
                    imageUpdate.setVisibility(View.VISIBLE);
                    bottomCheckout.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.INVISIBLE);
                    imageCredit.setVisibility(View.INVISIBLE);
                }

                // Listeners capture the row and look the family up again when clicked, always in
                // this adapter's familys array. Every action requires the cart to have at least
                // one item.
                imageCredit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String idCart = String.valueOf(getFamily(row).cartId);
                        String name = getFamily(row).name;
                        String total = String.valueOf(getFamily(row).total);
                        if (getFamily(row).list.size() > 0) {
                            OrderDetailInfo.openCreditCart(getActivity(), idCart, name, total);
                        }
                    }
                });
                bottomView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getFamily(row).list.size() > 0) {
                            PrivateOrderInfoFragment.viewOrder(getActivity(), (getFamily(row).extraData));
                        }
                    }
                });
                imageUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String idCart = String.valueOf(getFamily(row).cartId);
                        String name = getFamily(row).name;
                        String total = String.valueOf(getFamily(row).total);
                        if (getFamily(row).list.size() > 0) {
                            CartFragment.openCart(getActivity(), idCart, name, total, refreshCartsListener);
                        }
                    }
                });


                // Checkout needs the network. Otherwise showDialog explains the problem and
                // nothing opens.
                bottomCheckout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (DeviceConnection.networkReachable()) {
                            if (getFamily(row).list.size() > 0) {
                                // saved data is order data only when it holds an order (a catalog cart's holds its party): else the cart's items
                                String extraData = getFamily(row).extraData;
                                try {
                                    // extraData of three or more characters is parsed as JSON and
                                    // must be an object. It is passed on only if it contains
                                    // "Order"; otherwise the payload is built from the cart's
                                    // items.
                                    PrivateOrderInfoFragment.viewOrder(getActivity(), extraData != null && extraData.length() >= 3 && new JsonParser().parse(extraData).getAsJsonObject().has("Order")
                                            ? extraData : getJsonItems(String.valueOf(getFamily(row).cartId)));
                                } catch (JSONException e) {
                                }
                            }
                        } else {
                            showDialog();
                        }
                    }
                });
                imageSendList.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the send screen for this cart over content_frame and adds it to
                        // the back stack, so Back returns to this list. The arguments mark it as
                        // not opened from catalogs, with send mode 4.
                        SendCartFragment sendCartFragment = new SendCartFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        Bundle args = new Bundle();
                        String idCart = String.valueOf(getFamily(row).cartId);
                        args.putString("cartId", idCart);
                        args.putBoolean("fromCatalogs", false);
                        args.putInt("sendCart", 4);
                        sendCartFragment.setArguments(args);

                        fragmentManager.beginTransaction().add(R.id.content_frame, sendCartFragment)
                                .addToBackStack(null).commit();
                    }
                });

            } else {

                // Columns 0-3 of a family row hide all action buttons, so recycled views do not
                // show buttons left from column 4.
                imageUpdate.setVisibility(View.INVISIBLE);
                bottomCheckout.setVisibility(View.INVISIBLE);
                bottomView.setVisibility(View.INVISIBLE);
                imageSendList.setVisibility(View.INVISIBLE);
                imageCredit.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        @Override
        public int getWidth(int column) {
            // Width is in dp, converted with screen density. For example, column -1 uses 100 dp,
            // which is 200 px at density 2.0.
            return Math.round(widths[column + 1] * density);
        }

        @Override
        public float getHeight(int row) {
            // The header row is 35 dp and all other rows are 45 dp. At density 3.0 these are 105
            // px and 135 px.
            int height;
            if (row == -1) height = 35;
            else height = 45;
            return Math.round(height * density);
        }

        @Override
        public int getItemViewType(int row, int column) {
            final int itemViewType;
            // The family test comes before the column -1 test, so a family row's fixed cell is
            // also type 4 and is drawn by getFamilyView.
            if (row == -1 && column == -1) {
                itemViewType = 0;
            } else if (row == -1) {
                itemViewType = 1;
            } else if (isFamily(row)) {
                itemViewType = 4;
            } else if (column == -1) {
                itemViewType = 2;
            } else {
                itemViewType = 3;
            }
            return itemViewType;
        }

        /**
         * Subtracts whole cart blocks (1 + item count) until row is zero or negative. Landing
         * exactly on 0 means the row is a block's first row. For example, with sizes 2 and 3, row
         * 3 gives 3 - 3 = 0 and is a family row, while row 4 gives 1, then -3, and is not.
         */
        private boolean isFamily(int row) {
            int i = 0;
            while (row > 0) {
                row -= 1 + familys[i++].size();
            }
            return row == 0;
        }

        /**
         * Keeps subtracting while row is non-negative, so the block that drives it below zero
         * contains the row. For example, with sizes 2 and 3, row 4 gives 1, then -3, with i = 2,
         * so familys[1] is returned.
         */
        private OrderName getFamily(int row) {
            int i = 0;
            while (row >= 0) {
                row -= 1 + familys[i++].size();
            }
            return familys[i - 1];
        }

        /**
         * The negative remainder counts back from the block's end, so remainder + size is the item
         * index. For example, with sizes 2 and 3, row 4 leaves -3, and -3 + 3 = 0 is the second
         * cart's first item. On a family row the index would be -1, so only item rows may be
         * passed.
         */
        private OrderItem getOrden(int row) {
            int i = 0;
            while (row >= 0) {
                row -= 1 + familys[i++].size();
            }
            return familys[i - 1].get(row + familys[i - 1].size());
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct types 0-4 returned by getItemViewType.
            return 5;
        }
    }

    /**
     * A spinner entry: position id, display name, and a selected flag that controls its styling.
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
     * Draws spinner entries from values, highlighting the flagged entry. Both the closed view and
     * the drop-down rows use getCustomView.
     */
    private class SpinnerAdpater extends ArrayAdapter<ItemMenu> {
        ItemMenu[] values;

        public SpinnerAdpater(Context ctx, int txtViewResourceId, ItemMenu[] objects) {
            super(ctx, txtViewResourceId, objects);
            this.values = objects;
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
         * Inflates a fresh row on every call instead of reusing convertView. This is why the
         * unselected branch can skip resetting the typeface. Drop-down rows get extra padding.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, boolean isDropDown) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.spinner_item, parent, false);
            TextView main_text = (TextView) mySpinner.findViewById(android.R.id.text1);
            if (isDropDown)
                main_text.setPadding(10, 13, 10, 13);

            main_text.setText(values[position].getName());
            main_text.setTextSize(17);

            if (values[position].isSelected()) {
                main_text.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));

                main_text.setTypeface(Typeface.DEFAULT_BOLD);
            } else
                main_text.setTextColor(getActivity().getResources().getColor(R.color.stencil__greytitle));
            return mySpinner;
        }

    }

    /**
     * Maps a state-spinner position to a sync-state value for getCart: 2 gives 0, 3 gives 1, 4
     * gives 4 and 5 gives 2. Positions 0 and 1, the placeholder and the first entry, and any other
     * position give FILTER_ALL.
     */
    private int getRightFilterPosition(int position) {
        int returnPosition = -1;

        switch (position) {
            case 0:
                returnPosition = -1;
                break;
            case 1:
                returnPosition = -1;
                break;
            case 2:
                returnPosition = 0;
                break;
            case 3:
                returnPosition = 1;
                break;
            case 4:
                returnPosition = 4;
                break;
            case 5:
                returnPosition = 2;
                break;
        }

        return returnPosition;
    }

    /**
     * Maps a type-spinner position to a type_order value: 2 gives 0 and 3 gives 1. Positions 0 and
     * 1, and any other position, give FILTER_ALL.
     */
    private int getLeftFilterPosition(int position) {
        int returnPosition = -1;

        switch (position) {
            case 0:
                returnPosition = -1;
                break;
            case 1:
                returnPosition = -1;
                break;
            case 2:
                returnPosition = 0;
                break;
            case 3:
                returnPosition = 1;
                break;
        }

        return returnPosition;
    }

    /**
     * Tells the user checkout needs a connection. The single button only dismisses the dialog.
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
                })
                .create();
        alertDialog.show();
    }
}
