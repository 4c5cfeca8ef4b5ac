/*
 * Implements the dynamic catalog service: it sends carts as a JSON place-order message and keeps
 * cart rows and cart totals in the content provider up to date. sendCartInfo builds one request
 * from all carts plus the e-mail details, logs each item and each order through the TTA helper,
 * and hands the request to the messaging service. The cart-item methods change or delete one
 * cart_id/sku row and then rewrite the cart's total. That total comes either from a
 * caller-supplied item list or from string arithmetic done by the private mult, sum and rest
 * helpers.
 */
package com.nordenia.stencil.lib.core.dynamiccatalogs;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.EMail;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the director at priority 1; mContext and configAccountCode are fixed at
 * construction and shared by every provider and messaging call.
 */
public class DynamicCatalogServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements DynamicCatalogService {

	/**
	 * Used only as a suffix: the sent message type is the configured account code followed by this
	 * string.
	 */
	public static final String PLACE_ORDER_MESSAGE_TYPE = "PlaceOrderRequest";
	private static final int PRIORITY = 1;
	
	private final String configAccountCode;
	private Context mContext;
	
	@Inject private TTAHelper ttaService;
	@Inject private MessagingModuleManager messagingModuleManager;
	
	@Inject
	public DynamicCatalogServiceImpl(DirectorService director, Application application) {
		super(PRIORITY);
		director.addModule(this);
		this.configAccountCode = application.getString(R.string.ACCOUNT_CODE);
		mContext = application.getBaseContext();
	}
	
	/**
	 * Each Cart becomes one entry in the "orders" array, with its items nested under "items". The
	 * e-mail data becomes key/value pairs under "values". The whole request is sent as a single
	 * message, and the staged result is printed to stdout.
	 */
	@Override
	public void sendCartInfo(List<Cart> listOrders, EMail eMailData, boolean fromCatalogs) throws JSONException, LeapException {
		
		// Taking the clock modulo 2^32 keeps the id within the unsigned 32-bit range before it
		// seeds the GUID that becomes the message id.
		long interactionId=System.currentTimeMillis()%4294967296L;
		String messageId= new GUID(interactionId).toString();
		JSONObject jsonRequestObject = new JSONObject();
		JSONArray  jsonValuesObject = new JSONArray();
		
		JSONArray jsonOrdersItemsObject = new JSONArray();
		for(Cart order : listOrders){

			JSONObject jsonOrderObject = new JSONObject();
			JSONArray jsonOrderItemsObject = new JSONArray();

			jsonOrderObject.put("orderId", order.id);
			// The Java literal puts a backslash before each slash, so the value reads
			// \/Date(<creationDate>)\/.
			jsonOrderObject.put("creationDate", "\\/Date("+order.creationDate+")\\/");
			jsonOrderObject.put("buyer", order.name);
			jsonOrderObject.put("buyerType", "Customer");

			List<CartItem> orderLines = order.items;
			
			// These collect every item's sku and quantity with a trailing comma. For skus A and B
			// with quantities 2 and 1 they end as "A,B," and "2,1,".
			String SKUS="";
			String ITEMS="";
			for(CartItem cartItem : orderLines){
				
				JSONObject jsonOrderItemObject=new JSONObject();
				
				jsonOrderItemObject.put("sku",cartItem.sku);
				jsonOrderItemObject.put("qty", cartItem.quantity);
				jsonOrderItemObject.put("price",cartItem.basePrice);
				jsonOrderItemObject.put("uom", cartItem.uom);
				jsonOrderItemObject.put("catId", cartItem.catalogId);
				jsonOrderItemObject.put("catPage", cartItem.catalogPage);

				JSONArray customs = new JSONArray();
				JSONObject custom = new JSONObject();
				custom.put("key", "itemDescription");
				custom.put("value", cartItem.description);
				customs.put(custom);

				jsonOrderItemObject.put("customs", customs);

				jsonOrderItemsObject.put(jsonOrderItemObject);    			
				SKUS+=cartItem.sku+",";
				ITEMS+=cartItem.quantity+",";
                String AACT = ";action=sentSKU;items="+cartItem.quantity+";";
                // One log entry per item, carrying that item's sku and its quantity inside the
                // action string.
                ttaService.sendLog("UseFeature", "List", cartItem.sku, AACT, "", "");

			}

            // One summary log per order. The action is sendFromCatalog when fromCatalogs is true,
            // otherwise sendFromOrders.
            String AACT = ";action=sendFromOrders;sku="+SKUS+";items="+ITEMS+";";

            if (fromCatalogs){
                AACT = ";action=sendFromCatalog;sku="+SKUS+";items="+ITEMS+";";
            }

            ttaService.sendLog("UseFeature", "List", "", AACT, "", "");

			jsonOrderObject.put("items", jsonOrderItemsObject);
			jsonOrdersItemsObject.put(jsonOrderObject);
	    
		}
		
		jsonRequestObject.put("orders", jsonOrdersItemsObject);
		
		JSONObject jsonValuesPartsObject = new JSONObject();
		jsonValuesPartsObject.put("key", "ToMail");
		jsonValuesPartsObject.put("value", eMailData.profEmail);
  		jsonValuesObject.put(jsonValuesPartsObject);
    	
    	JSONObject jsonValuesPartsObject1 = new JSONObject();
    	jsonValuesPartsObject1.put("key", "CCMail");
    	jsonValuesPartsObject1.put("value", eMailData.destination);
  		jsonValuesObject.put(jsonValuesPartsObject1);

		JSONObject jsonValuesPartsObject2 = new JSONObject();
		jsonValuesPartsObject2.put("key", "BCCMail");
		// Only BCCMail swaps a null value for an empty string; the other fields are put exactly as
		// they are.
		jsonValuesPartsObject2.put("value", (eMailData.destBCopy == null) ? "" : eMailData.destBCopy);
		jsonValuesObject.put(jsonValuesPartsObject2);

    	JSONObject jsonValuesPartsObject3 = new JSONObject();
    	jsonValuesPartsObject3.put("key", "PartyName");
    	jsonValuesPartsObject3.put("value", eMailData.name);
  		jsonValuesObject.put(jsonValuesPartsObject3);

		JSONObject jsonValuesPartsObject11 = new JSONObject();
		jsonValuesPartsObject11.put("key", "Notes");
		jsonValuesPartsObject11.put("value", eMailData.notes);
		jsonValuesObject.put(jsonValuesPartsObject11);

		JSONObject jsonValuesPartsObject4 = new JSONObject();
    	jsonValuesPartsObject4.put("key", "FirstName");
    	jsonValuesPartsObject4.put("value", eMailData.profFirstName);
  		jsonValuesObject.put(jsonValuesPartsObject4);
    	
    	JSONObject jsonValuesPartsObject5 = new JSONObject();
    	jsonValuesPartsObject5.put("key", "LastName");
    	jsonValuesPartsObject5.put("value", eMailData.profLastName);
  		jsonValuesObject.put(jsonValuesPartsObject5);
  		
  		JSONObject jsonValuesPartsObject6 = new JSONObject();
  		jsonValuesPartsObject6.put("key", "SubscriberEmail");
  		// SubscriberEmail repeats profEmail, the same value already sent as ToMail.
  		jsonValuesPartsObject6.put("value", eMailData.profEmail);
  		jsonValuesObject.put(jsonValuesPartsObject6);
    	
    	jsonRequestObject.put("values", jsonValuesObject);

    	 
    	SubscriberMessageVO messageToMessaging= new SubscriberMessageVO();
    	messageToMessaging.setId(messageId);
		messageToMessaging.setMessageType(this.configAccountCode+PLACE_ORDER_MESSAGE_TYPE);
		// TTL 0 and "json" encoding go with the JSON text set as the message content.
		messageToMessaging.setTtl(0);
		messageToMessaging.setMessageEncoding("json");
		// Serialising escapes the backslash in the date wrapper; the replace collapses each
		// resulting \\\/ sequence back to \/ so the content keeps the \/Date(...)\/ form.
		messageToMessaging.setContent(jsonRequestObject.toString().replace("\\\\\\/", "\\/"));
		messageToMessaging.setPostedAt(new Date());
		
		
		// The cast needs the manager's service to be a MessagingServiceImpl, or a
		// ClassCastException is thrown before anything is sent.
		MessagingServiceImpl messagingService=(MessagingServiceImpl)messagingModuleManager.getMessagingService();
		StagedMessageVO stagedMessage=messagingService.sendMessage(messageToMessaging);
			
		System.out.println(stagedMessage.getMessage());

	}

	/**
	 * The director lifecycle hooks prepare, executePoissonPill and notifyLogin do no work in this
	 * module.
	 */
	@Override
	public void prepare() {
	}

	@Override
	public void executePoissonPill(String userId) {
	}

	@Override
	public void notifyLogin(String userId) {
	}

	/**
	 * Deletes the row for cart_id/sku, then computes total minus qty*price. With total "20.00",
	 * qty "3" and price "2.5" the result is "12.50". That value is returned either way, but the
	 * stored total is the list-based sum whenever productslist is not null.
	 */
	@Override
	public String deleteCartItem(String cart_id, String sku, String price, String qty, String total, List<ProductItem> productslist) {

        double prices = 0;
                ContentUriCarts cc = new ContentUriCarts(mContext);
        String where = "cart_id=? AND sku=?";
        mContext.getContentResolver().delete(cc.getCartItemsUri(),where, new String[] {cart_id,sku});

        String finalTotal = rest(total, mult(qty, price));

        if (productslist != null) {

            for (ProductItem item : productslist) {

                // The list may still hold the deleted sku, so it is skipped. Prices are parsed
                // with Double.parseDouble and quantities with Integer.parseInt, and either call
                // throws on text it cannot parse.
                if (!item.sku.equals(sku)){

                    prices+= Double.parseDouble(item.price) * Integer.parseInt(item.qty);

                }

            }

        }

        where = "cart_id=?";
        ContentValues cv = new ContentValues();
        // String.valueOf writes the list sum unformatted, for example "7.5", while finalTotal
        // always has two decimals.
        cv.put("total", (productslist != null) ? String.valueOf(prices) : finalTotal);
        cc.update(cv, where, new String[] {cart_id});

        return finalTotal;
	}


    /**
     * Minus signs are stripped from the quantity stored in the row, but the signed qty goes into
     * the total arithmetic. With total "10.00", qty "-1" and price "2.5" the row stores quantity
     * "1" and the method returns sum("10.00", "-2.50") = "7.50".
     */
    @Override
    public String updateCartItem(String cart_id, String sku, String price, String qty, String total, List<ProductItem> productslist) {

        double prices = 0;
        ContentUriCarts cc = new ContentUriCarts(mContext);
        String where = "cart_id=? AND sku=?";
        ContentValues cv = new ContentValues();
        cv.put("quantity", qty.replace("-", ""));
		cv.put("unit_price", price);
        mContext.getContentResolver().update(cc.getCartItemsUri(), cv, where, new String[] {cart_id, sku});

        String finalTotal = sum(total, mult(qty, price));

        if (productslist != null) {

            for (ProductItem item : productslist){

                // All items are summed here, including the updated sku at whatever quantity the
                // list carries.
                prices+= Double.parseDouble(item.price) * Integer.parseInt(item.qty);

            }

        }

        where = "cart_id=?";
        cv = new ContentValues();
        cv.put("total", (productslist != null) ? String.valueOf(prices) : finalTotal);
        cc.update(cv, where, new String[] {cart_id});

        return finalTotal;

	}

	/**
	 * This overload updates quantity and unit_price on the StencilContentUri items URI and leaves
	 * the cart total untouched.
	 */
	@Override
	public void updateCartItem(String cart_id, String sku, String price, String qty) {

		StencilContentUri cc = new StencilContentUri(mContext);
		String where = "cart_id=? AND sku=?";
		ContentValues cv = new ContentValues();
		cv.put("quantity", qty.replace("-", ""));
		cv.put("unit_price", price);
		mContext.getContentResolver().update(cc.getCartItemsUri(), cv, where, new String[] {cart_id, sku});

	}

	/**
	 * Parses both strings with '.' as the decimal separator, multiplies them and formats the
	 * product to two decimals in the US locale. For example, mult("3", "2.5") gives "7.50".
	 */
	private String mult(String a, String b){
		double quantity = 0;
		double prices = 0;
		DecimalFormatSymbols custom=new DecimalFormatSymbols(Locale.getDefault());
		custom.setDecimalSeparator('.');
		DecimalFormat myFormat = new DecimalFormat("0.#", custom);

		try {
			quantity = myFormat.parse(a).doubleValue();
			prices = myFormat.parse(b).doubleValue();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		String sumPrice = String.format(Locale.US, "%.2f", quantity * prices);
			// Count the comma separators in the formatted value
			int cantPoints = countDecimal(sumPrice);
			if (cantPoints > 1) {
				int countDot = sumPrice.indexOf(",");
				if (countDot > 0) {
					// Keep a single digit after the first comma
					sumPrice = sumPrice.substring(0, countDot + 2);
				}

			}
		return sumPrice;
	}
		/**
		 * Returns the number of ',' characters in the given string.
		 */
		private int countDecimal(String cant) {
			int cantPoints = 0;
			for (int i = 0; i < cant.length(); i++) {
				if (cant.charAt(i) == ',') {
					cantPoints++;
				}

			}
			return cantPoints;
		}

	/**
	 * Subtracts b from a using the same parsing and zero-on-failure rule as mult. For example,
	 * rest("20.00", "7.50") gives "12.50", and a negative result keeps its sign.
	 */
	private String rest(String a, String b){
		double quantity = 0;
		double prices = 0;
		DecimalFormatSymbols custom=new DecimalFormatSymbols(Locale.getDefault());
		custom.setDecimalSeparator('.');
		DecimalFormat myFormat = new DecimalFormat("0.#", custom);

		try {
			quantity = myFormat.parse(a).doubleValue();
			prices = myFormat.parse(b).doubleValue();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		String sumPrice = String.format(Locale.US, "%.2f", quantity - prices);

		return sumPrice;
	}

	/**
	 * Adds the two values with the same parsing and two-decimal formatting as rest. For example,
	 * sum("10.00", "-2.50") gives "7.50".
	 */
	private String sum(String a, String b){
		double quantity = 0;
		double prices = 0;
		DecimalFormatSymbols custom=new DecimalFormatSymbols(Locale.getDefault());
		custom.setDecimalSeparator('.');
		DecimalFormat myFormat = new DecimalFormat("0.#", custom);

		try {
			quantity = myFormat.parse(a).doubleValue();
			prices = myFormat.parse(b).doubleValue();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		String sumPrice = String.format(Locale.US, "%.2f", quantity + prices);

		return sumPrice;
	}

    /**
     * Works like deleteCartItem, but the list holds CartItem values, so basePrice is parsed and
     * the integer quantity field is used directly.
     */
    @Override
    public String deleteProductItem(String cart_id, String sku, String price, String qty, String total, List<CartItem> productslist) {
        double prices = 0;
        ContentUriCarts cc = new ContentUriCarts(mContext);
        String where = "cart_id=? AND sku=?";
        mContext.getContentResolver().delete(cc.getCartItemsUri(),where, new String[] {cart_id,sku});

        String finalTotal = rest(total, mult(qty, price));

        if (productslist != null) {

            for (CartItem item : productslist) {

                if (!item.sku.equals(sku)){

                    prices+= Double.parseDouble(item.basePrice) * item.quantity;

                }

            }

        }

        where = "cart_id=?";
        ContentValues cv = new ContentValues();
        cv.put("total", (productslist != null) ? String.valueOf(prices) : finalTotal);
        cc.update(cv, where, new String[] {cart_id});

        return finalTotal;

    }

    /**
     * Unlike updateCartItem, only the quantity column is written; unit_price in the row is left as
     * it was.
     */
    @Override
	public String updateProductItem(String cart_id, String sku, String price, String qty, String total, List<CartItem> productslist) {
        double prices = 0;
        ContentUriCarts cc = new ContentUriCarts(mContext);
        String where = "cart_id=? AND sku=?";
        ContentValues cv = new ContentValues();
        cv.put("quantity", qty.replace("-", ""));
        mContext.getContentResolver().update(cc.getCartItemsUri(), cv, where, new String[] {cart_id, sku});

        String finalTotal = sum(total, mult(qty, price));

        if (productslist != null) {

            for (CartItem item : productslist){

                prices+= Double.parseDouble(item.basePrice) * item.quantity;

            }

        }

        where = "cart_id=?";
        cv = new ContentValues();
        cv.put("total", (productslist != null) ? String.valueOf(prices) : finalTotal);
        cc.update(cv, where, new String[] {cart_id});

        return finalTotal;

	}

    /**
     * Sums price times quantity over the list and passes the sum to the String overload. A null or
     * empty list stores "0.0". Items at 2.5 x 3 and 1 x 2 store "9.5".
     */
    @Override
	public void updateTotalCarts(String cartId, List<ProductItem> productslist) {
        new StencilContentUri(mContext);
        double prices = 0;

        if (productslist != null) {

            for (ProductItem item : productslist){

                prices+= Double.parseDouble(item.price) * Integer.parseInt(item.qty);

            }

        }

        updateTotalCarts(cartId, String.valueOf(prices));
    }

    /**
     * Writes the given text as the total of every provider row matching cartId, with no parsing or
     * formatting.
     */
    @Override
    public void updateTotalCarts(String cartId, String total) {
        ContentUriCarts cc = new ContentUriCarts(mContext);
        String where = "cart_id=?";
        ContentValues cv = new ContentValues();
        cv.put("total", total);
        cc.update(cv, where, new String[] {cartId});
    }
}
