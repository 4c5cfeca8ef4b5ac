/*
 * Builds the order summary in the background. It sends the saved order to a remote CalculateOrder
 * service through the messaging library, then rebuilds per-SKU Products from a product price
 * query. Quantities come from the saved order; prices, volumes, stock and tax come from the
 * service reply. Products without an ordered quantity are dropped and the rest become the reply's
 * items, while the saved totals are kept for getTotals.
 */
package com.nordenia.networkbuilder.ui.myorder.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.core.common.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrder;
import com.nordenia.networkbuilder.core.myorder.entity.CalculateOrderPOJO;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.util.Utils;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryLoader extends AsyncTaskLoader<CalculateOrderResponse> {

	private final String[] selectionArgs;
	private final String selection;
	private final String sortOrder;
	private Context ctx;
	/**
	 * Cleared at the start of each load so nothing carries over between loads.
	 */
	private Hashtable<String, Product> items;
	private final MessagingModuleManager messagingModuleManager;

	private final MobileLibraryManager mobileLibraryManager;

	private String memberType;

	protected final Gson gson = new Gson();
	private Totals mTotals =new Totals();

	public SummaryLoader(Context context, String selection,
			String[] selectionArgs, String sortOrder,
			MessagingModuleManager messagingModuleManager,
			MobileLibraryManager mobileLibraryManager, String memberType) {
		super(context);
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
		this.messagingModuleManager = messagingModuleManager;
		this.mobileLibraryManager = mobileLibraryManager;
		items = new Hashtable<String, Product>();
		this.memberType = memberType;
		ctx = context;
	}

	@Override
	public CalculateOrderResponse loadInBackground() {
		CalculateOrderResponse calcResp = null;
		items.clear();
		try {
			calcResp = calculateOrder();
		} catch (LeapException e) {
			calcResp = new CalculateOrderResponse();
			Order ro=new Order();
			ResponseStatus re=new ResponseStatus();
			re.ErrorCode="LeapException";
			re.Message=e.description;
			ro.ResponseStatus=re;
			calcResp.order=ro;

		}
		StencilContentUri content = new StencilContentUri(getContext());
		Cursor cursor = getContext().getContentResolver().query(
				content.getProductPriceUri(), Product.ProductsQuery.PROJECTION,
				selection, selectionArgs, sortOrder);

		MyOrderNavegationManager enm = new MyOrderNavegationManager(getContext());
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject(enm.getJsonData());
		} catch (Exception e) {
		}
		if (jsonObj != null) {
			try {

				if (jsonObj.has("TOTALS")) {
					mTotals=gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
				}

				Order order=gson.fromJson(jsonObj.get("Order").toString(), Order.class);

				List<OrderItem> orderItems = order.OrderItems;
				// Ends once every saved order item has been matched; later rows are not examined.
				if (cursor.moveToFirst()) {
					do {
						final String sku = cursor
								.getString(5);
						createItem(sku, cursor, orderItems,
								calcResp.order.OrderItems);
					} while (cursor.moveToNext() && orderItems.size() > 0);
				}
			} catch (NullPointerException ne) {

			} catch (JsonSyntaxException je) {

			} catch (JSONException e) {

			}
		}

		if (cursor != null) {
			cursor.close();
		}
		// Only products still in the table, those with a quantity of 1 or more, become the
		// response's items, in no set order.
		calcResp.items = new ArrayList<Product>(items.values());
		return calcResp;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Forcing a load on every start sends a new CalculateOrder request each time; no earlier
		// result is reused here.
		forceLoad();
	}

	private Product createItem(final String sku, final Cursor cursor,
			List<OrderItem> orderItems, List<OrderItem> responseOrderItems) {
		Product item;
		if (items.containsKey(sku)) {
			item = items.get(sku);
		} else {
			// New Products start at quantity 0, so a SKU absent from the saved order is removed at
			// the end of this method.
			item = new Product(ctx, cursor, true);
			item.Qty = 0;
			items.put(sku, item);
		}
		for (OrderItem oderItem : orderItems) {
			if (item.Sku.equals(oderItem.Sku)) {
				item.Qty = oderItem.Qty;
				orderItems.remove(oderItem);
				break;
			}
		}
		if (responseOrderItems != null) {
			// There is no break, so if the reply lists a SKU more than once, the last entry's
			// values win.
			for (OrderItem remoteProduct : responseOrderItems) {
				if (item.Sku.equals(remoteProduct.Sku)) {
					item.Price = remoteProduct.Price;
					item.PV = remoteProduct.PV;
					item.UV = remoteProduct.UV;
					item.availQty = remoteProduct.AvailQty;
					item.bkOdrQty = remoteProduct.BkOdrQty;
					item.tax = remoteProduct.Tax;
					item.taxCode = remoteProduct.TaxCode;

					// Example: 3 available against 5 ordered is a conflict; 5 available against 2
					// ordered is not. The flag is only set here, never cleared.
					if ((item.availQty < item.Qty)
							|| (item.availQty == 0 && item.bkOdrQty == 0)) {
						item.hasConflict = true;
					}
				}
			}
		}
		// A product with quantity 0 is dropped from the table, and so from the reply's items,
		// though this method still returns it.
		if (item.Qty < 1) {
			items.remove(item.Sku);
		}
		return item;
	}
	
	public Totals getTotals(){
		return mTotals;
	}

	private CalculateOrderResponse calculateOrder() throws LeapException {
		CalculateOrderResponse calcEnrResp = null;
		MyOrderNavegationManager enm = new MyOrderNavegationManager(getContext());
		String jsonData = enm.getJsonData();
		try {
			// The saved order JSON is parsed, and only the items, shipping address, ship method
			// and names are copied into a new request. The corporate id comes from the current
			// member and the price type from memberType.
			CalculateOrderPOJO calculateOrder = gson.fromJson(jsonData, CalculateOrderPOJO.class);
			CalculateOrder orderFromJson= calculateOrder.getOrder();
			CalculateOrder calcOrder = new CalculateOrder();
			calcOrder.orderItems=orderFromJson.orderItems;
			calcOrder.shippingAddress=orderFromJson.shippingAddress;
			calcOrder.shipMethod=orderFromJson.shipMethod;
			calcOrder.CorporateID=Utils.getCurrentMemberId(getContext(), mobileLibraryManager);
			calcOrder.FirstName=orderFromJson.FirstName;
			calcOrder.LastName=orderFromJson.LastName;
			calcOrder.PriceType = memberType;
			CalculateOrderPOJO calculateOrder1 = new CalculateOrderPOJO();
			calculateOrder1.setOrder(calcOrder);
			JSONObject jsonObj = new JSONObject(gson.toJson(calculateOrder1));
			jsonData = jsonObj.toString();	

			// Keeps the low 32 bits of the millisecond clock as the seed for the request id. The
			// id is logged so a request can be matched to its reply in the log.
			long tsLong = System.currentTimeMillis() % 0x100000000L;
			final String id = new GUID(tsLong).toString();

			SubscriberMessageVO calculateEnrollVO = new SubscriberMessageVO();
			calculateEnrollVO.setId(id);
			calculateEnrollVO.setMessageType("CalculateOrder");
			calculateEnrollVO.setTtl(0);
			calculateEnrollVO.setMessageEncoding("json");
			calculateEnrollVO.setContent(jsonData);
			calculateEnrollVO.setPostedAt(new Date());

			Log.i("CalculateOrderRequest", "id=" + id);

			MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
			// The reply text comes straight from sendMessage's return value and is parsed as the
			// response.
			StagedMessageVO result = messagingService.sendMessage(calculateEnrollVO);
			String msg = result.getMessage();
			Log.i("CalculateOrderResponse", "length=" + (msg == null ? 0 : msg.length()));
			calcEnrResp = gson.fromJson(msg, CalculateOrderResponse.class);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return calcEnrResp;
	}
}
