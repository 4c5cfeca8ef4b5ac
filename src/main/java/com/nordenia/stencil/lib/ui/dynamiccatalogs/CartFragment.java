/*
 * Shows one stored cart as an editable product list with a running total, lets the user change
 * quantities, per-item prices and the cart total, and starts checkout. Cart rows come from a
 * content provider query by cart id; after a quantity or price edit the change is written through
 * DynamicCatalogService, the rows are re-read, the stored cart total is updated, and the list, the
 * total and the margin traffic light are redrawn. The total is shown as two text views, an integer
 * part and a cents part, split from a decimal string and joined again with a dot when read back.
 * Three shared fields record which inline price editor is open, so opening another editor first
 * closes it. Parent screens are told to refresh through optional listeners.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderItemPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderInfoFragment;
import com.nordenia.networkbuilder.ui.cashcarry.order.PrivateOrderInfoFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PriceQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Dinamic catalog item's list
 *
 */
public class CartFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

	/**
	 * Consulted by both send controls: when validatePurchaseExpiration returns true, the host
	 * activity is told to handle the purchase and no send screen opens.
	 */
	@Inject
	private AuthenticatorService authenticatorService;
	
	@Inject
	private Application application;
	
	/**
	 * Used here only to read the current profile when deciding whether the user is anonymous.
	 */
	@Inject 
	private MobileLibraryManager mobileLibraryManager;
	
	/**
	 * Persists item quantities, item prices, item deletions and the cart total; each edit in this
	 * screen goes through it before the views are refreshed.
	 */
	@Inject
	private DynamicCatalogService dynamicCatalogService;
	
	/**
	 * Bound to the list view; notifyChange clears it and refills it from a fresh query instead of
	 * the adapter being rebuilt.
	 */
	private CartItemsAdapter adapter;
	/**
	 * Replaced with new query results after most edits, so a list reference held elsewhere can be
	 * out of date.
	 */
	private List<ProductItem> items;
	private ListView cartItemsList;
	private TextView titleTv;
	private TextView total;
	private TextView cents;
	private TextView totalTitle;
	private ImageView mImgSend;
	private ImageView imageEditPriceTotal;
	private ImageView imageResetPriceTotal;
	private ImageView imageRed;
	private ImageView imageYellow;
	private ImageView imageGreen;
	private LinearLayout layoutLight;
	private Button mBtnSend;
	/**
	 * Discount percentages from PERCENTAGE_LISTS; getView reads indexes 0, 1 and 2, so the array
	 * needs at least three entries.
	 */
	private String[] percentages;
	/**
	 * Name of the price list whose per-SKU amount serves as the secondary price in the margin
	 * calculation.
	 */
	private String memberPrice;
	
	/**
	 * Inline editor for the cart total; it is hidden while total and cents are shown, and the
	 * reverse while editing.
	 */
	private PopupEditText editPriceTotal;
	
	/**
	 * The open inline editor, whether the total editor or a row editor; null until one is opened.
	 */
	private View editTextSelected;
	/**
	 * View hidden while the editor in editTextSelected is open, restored when another editor
	 * opens.
	 */
	private View priceLayoutSelected;
	/**
	 * Second view hidden for the open editor: the cents view for the total, the price title for a
	 * row.
	 */
	private View priceViewSelected;
	
	/**
	 * Argument keys; openCart writes these and onViewCreated reads them back.
	 */
	public static final String EXTRA_CART_ID =  "cartId";
	public static final String EXTRA_CART_NAME =  "cartName";
	public static final String EXTRA_CART_TOTAL =  "total";
	/**
	 * Its value matches the literal "type" key read in onViewCreated, so both spellings reach the
	 * same argument.
	 */
	public static final String EXTRA_TYPE_DYNAMICCATALOG =  "type";
	
	private String cartId;
	private String cartName;
	/**
	 * Cart total passed in as a decimal string; it sets the initial total display before
	 * notifyChange may replace it.
	 */
	private String cartTotal;
	private String catalogId;
	private String catalogName;
	private String catalogTitle;
	/**
	 * Either DYNAMIC_CATALOG or DYNAMIC_CATALOG_LIST; stays 0 when no arguments were given. It
	 * decides whether the action bar is hidden on creation and which sendCart code the send screen
	 * receives.
	 */
	private int typeDynamicCatalog;
	
	private RefreshCartsListener refreshCartsListener;
	private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
	private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;
	
	/**
	 * When true, the total and row prices are hidden.
	 */
	private boolean hidePriceCatalog;
	/**
	 * When true, the total edit icon is hidden and row price editing and the long-press discount
	 * menu are not offered.
	 */
	private boolean hideEditPrice;
	private boolean hideTrafficLight;
	/**
	 * Target margin percentage; setIndicator compares the computed margin against this value plus
	 * or minus tolerancePercentage.
	 */
	private int acceptableMarginPercentage;
	private int tolerancePercentage;
	
	/**
	 * Values of the type argument; DYNAMIC_CATALOG_LIST makes the send screen receive code 3
	 * instead of 1.
	 */
	public static final int DYNAMIC_CATALOG = 1;
	public static final int DYNAMIC_CATALOG_LIST = 2;
	
	/**
	 * Used to log a usage event when a cart is deleted.
	 */
	@Inject
	private TTAHelper ttaService;
	
	/**
	 * Listener notified to refresh the carts list
	*/
    public interface RefreshCartsListener {
    	/**
    	 * Called by the owner to reload its list of carts.
    	 */
    	public void refreshCartList();
	}
	
	/* 
	 * OnCreateView fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_cart,
				container, false);
	}
	
	/* 
	 * OnViewCreated fragment
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Display switches and margin thresholds come from app resources, so each build flavour
		// can set them without code changes.
		hidePriceCatalog = Boolean.valueOf(application.getResources().getBoolean(R.bool.HIDE_PRICE));
		hideEditPrice = Boolean.valueOf(application.getResources().getBoolean(R.bool.HIDE_EDIT_PRICE));
		hideTrafficLight = Boolean.valueOf(application.getResources().getBoolean(R.bool.HIDE_TRAFFIC_LIGHT));
		acceptableMarginPercentage = application.getResources().getInteger(R.integer.ACCEPTABLE_MARGIN_PERCENTAGE);
		tolerancePercentage = application.getResources().getInteger(R.integer.TOLERANCE_PERCENTAGE);
		percentages = application.getResources().getStringArray(R.array.PERCENTAGE_LISTS);
		memberPrice = application.getResources().getString(R.string.MEMBER_PRICE);
		
		// Shown when no arguments exist; the total then shows 0 and 00 until notifyChange runs.
		String priceValue = "0";
		String centsValue = "00";
		Bundle args = getArguments();
		
		if (args != null) {
			cartId =  args.getString(EXTRA_CART_ID);
			cartName = args.getString(EXTRA_CART_NAME);
			cartTotal = args.getString(EXTRA_CART_TOTAL);
			catalogId = args.getString("catalogId");
			catalogName = args.getString("name");
			catalogTitle = args.getString("title");
			typeDynamicCatalog = args.getInt("type");
			
			// The total is split into integer part at index 0 and cents at index 1, the layout
			// used for every total and price display here.
			String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);
			priceValue = numberParts[0];
			centsValue = numberParts[1];
		}
		
		// Hides the action bar only for the single-catalog type; onResume hides it again for
		// either type.
		if (typeDynamicCatalog == DYNAMIC_CATALOG) {
			if (getActivity().getActionBar().isShowing()) {
				getActivity().getActionBar().hide();
			}
		} 
		
		// Rows are loaded before the adapter is built so the list shows content on first layout.
		items = getCartItems(cartId);

		titleTv = (TextView) view.findViewById(R.id.stencil__title_textview);
		adapter = new CartItemsAdapter(getActivity(), R.layout.stencil__view_cart_item, items);
		cartItemsList = (ListView) view.findViewById(R.id.stencil_cart_items_list);
		cartItemsList.setAdapter(adapter);
		totalTitle = (TextView) view.findViewById(R.id.titleSendCartTextView);
		total = (TextView) view.findViewById(R.id.stencil__total_textview);
		cents = (TextView) view.findViewById(R.id.stencil__total_cents_textview);
		
		imageEditPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_edit_price_total_image);
		imageResetPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_reset_price_total_image);
		
		imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
		
		// Opens the total editor. It reads the editPriceTotal field only when clicked, after
		// onViewCreated has assigned it further down.
		imageEditPriceTotal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Closes any editor already open and restores the two views it hid, so only one
				// editor is visible at a time.
				if (editTextSelected != null) {
					editTextSelected.setVisibility(View.GONE);
					priceLayoutSelected.setVisibility(View.VISIBLE);
					priceViewSelected.setVisibility(View.VISIBLE);
				}
				
				// Records the total editor as open so the next editor opened can close it.
				editTextSelected = editPriceTotal;
				priceLayoutSelected = total;
				priceViewSelected = cents;
				
				total.setVisibility(View.GONE);
				cents.setVisibility(View.GONE);
				editPriceTotal.setVisibility(View.VISIBLE);
				editPriceTotal.requestFocus();
				// Forces the soft keyboard up, since requestFocus alone may not show it.
				showKeyboard();
				
			}
		});
		
		// Discards a manually set total: recomputes the sum of price times quantity from fresh
		// rows, stores it as the cart total and shows it.
		imageResetPriceTotal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
				
				if (!isTablet()) {
					imageEditPriceTotal.setVisibility(View.VISIBLE);
					imageResetPriceTotal.setVisibility(View.GONE);
				}
				
				items = getCartItems(cartId);
				Double totalGeneral = new Double(0);
				for (ProductItem productItem : items) {
					// Each row adds price times quantity; rows priced 10.5 with quantity 2 and 3
					// with quantity 1 give 24.0.
					totalGeneral += Double.parseDouble(productItem.price)*Integer.parseInt(productItem.qty);
				}
				// The computed sum overwrites whatever total the user typed earlier.
				dynamicCatalogService.updateTotalCarts(cartId, String.valueOf(totalGeneral));
				
				String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
				String priceValue = numberParts[0];
				String centsValue = numberParts[1];
				total.setText(priceValue);
				cents.setText(centsValue);
				editPriceTotal.setText(priceValue+"."+centsValue);
				
				notifyRefresh();
				// The margin depends on the displayed total, so the light is refreshed after the
				// texts change.
				setIndicator();
			}
		});
		
		layoutLight = (LinearLayout)  view.findViewById(R.id.stencil__layout_light);
		imageRed = (ImageView) view.findViewById(R.id.stencil__light_red);
		imageYellow = (ImageView) view.findViewById(R.id.stencil__light_yellow);
		imageGreen = (ImageView) view.findViewById(R.id.stencil__light_green);
		
		// Applied after the listeners are set, so a hidden icon has a listener but cannot be
		// tapped.
		if (hideEditPrice) {
			imageEditPriceTotal.setVisibility(View.GONE);
		}
		
		if (hideTrafficLight) {
			layoutLight.setVisibility(View.GONE);
		}
			
		// Assigned after the earlier click listeners are created; they read this field only when
		// tapped.
		editPriceTotal = (PopupEditText) view.findViewById(R.id.stencil__dynamic_edit_price_total_edit);
		
		// Applies a typed cart total when the keyboard's done action fires.
		editPriceTotal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Other editor actions skip the whole update but still reach notifyRefresh and
				// setIndicator below.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					
					// The editor is closed and total and cents shown again before the typed text
					// is parsed.
					hideKeyboard(editPriceTotal);
					total.setVisibility(View.VISIBLE);
					cents.setVisibility(View.VISIBLE);
					editPriceTotal.setVisibility(View.GONE);
					
					 String newPrice = editPriceTotal.getText().toString();
					 String[] numberParts;
					 
					 // An empty entry falls to the final else, which restores the computed sum.
					 if (newPrice.length() > 0) {
						 numberParts = NumberUtils.getDecimalNumberParts(newPrice);
						 
						 // A positive value is kept as the new total; zero or negative reverts to
						 // the computed sum in the else.
						 if (NumberUtils.isPositive(numberParts)) {
							 // Sums price times quantity over the bound rows to tell whether the
							 // typed value differs from the item total.
							 double totalGeneral = 0;
							 for (ProductItem productItem : items) {
								 totalGeneral += Double.parseDouble(productItem.price)*Integer.parseInt(productItem.qty);
							 }
							 double totalEdited = Double.parseDouble(newPrice);
							 
							 // Exact double comparison: typing 24 for a 24.0 sum counts as
							 // unchanged and the edit icon goes back to its off image.
							 if (totalGeneral == totalEdited) {
								 imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
								 
								 if (!isTablet()) {
									 imageEditPriceTotal.setVisibility(View.VISIBLE);
								 }
							 } else {
								 // On a phone the edit icon is hidden and the reset icon shown; on
								 // a tablet only the image changes.
								 imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
								 
								 if (!isTablet()) {
									 imageEditPriceTotal.setVisibility(View.GONE);
									 imageResetPriceTotal.setVisibility(View.VISIBLE);
								 }
							 }
							 
							 // The typed string is stored as the cart total, even when it matches
							 // the computed sum.
							 dynamicCatalogService.updateTotalCarts(cartId, newPrice);
						 } else {
							 imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
							 
							 if (!isTablet()) {
								 imageEditPriceTotal.setVisibility(View.VISIBLE);
							 }
							 
							 // Rows are re-read so the restored sum reflects the stored prices.
							 items = getCartItems(cartId);
							 Double totalGeneral = new Double(0);
							 for (ProductItem productItem : items) {
								 totalGeneral += Double.parseDouble(productItem.price)*Integer.parseInt(productItem.qty);
							 }
							 dynamicCatalogService.updateTotalCarts(cartId, String.valueOf(totalGeneral));
							 // Reassigns numberParts so the display below shows the sum rather
							 // than the rejected entry.
							 numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
						 }
					 } else {
						 imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
						 
						 if (!isTablet()) {
							 imageEditPriceTotal.setVisibility(View.VISIBLE);
						 }
						 
						 items = getCartItems(cartId);
						 Double totalGeneral = new Double(0);
						 for (ProductItem productItem : items) {
							 totalGeneral += Double.parseDouble(productItem.price)*Integer.parseInt(productItem.qty);
						 }
						 dynamicCatalogService.updateTotalCarts(cartId, String.valueOf(totalGeneral));
						 numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
					 }
					 
					 // All three branches end here with numberParts holding the value to show.
					 String priceValue = numberParts[0];
					 String centsValue = numberParts[1];
					 
					 total.setText(priceValue);
					 cents.setText(centsValue);
					 editPriceTotal.setText(priceValue+"."+centsValue);
				}
				
				// Runs for every editor action; returning false lets the editor's default handling
				// continue.
				notifyRefresh();
				setIndicator();
				return false;
			}
        });
		
		// When prices are hidden the starting total is not written into the views.
		if (hidePriceCatalog) {
			totalTitle.setVisibility(View.GONE);
			total.setVisibility(View.GONE);
			cents.setVisibility(View.GONE);
		} else {
			totalTitle.setVisibility(View.VISIBLE);
			total.setVisibility(View.VISIBLE);
			cents.setVisibility(View.VISIBLE);
			
			total.setText(priceValue);
			cents.setText(centsValue);
			// The edit field is prefilled with the joined integer and cents, for example 24 and a
			// cents part giving "24." followed by the cents.
			editPriceTotal.setText(priceValue+"."+centsValue);
		}
		
		ImageView deleteIv = (ImageView) view.findViewById(R.id.stencil__delete_imageview);
		deleteIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only asks for confirmation; the deletion runs in onPositiveClick.
				deleteCart(cartId);
			}
		});

		ImageView closeIv = (ImageView) view.findViewById(R.id.stencil__close_imageview);
		closeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//update total general
				String newTotal = total.getText().toString()+"."
						+cents.getText().toString();
				// Closing stores the displayed total, so a total typed but not confirmed with done
				// is not saved.
				dynamicCatalogService.updateTotalCarts(cartId, newTotal);
				
				notifyRefresh();
				// Parents refresh before the fragment is popped so the carts list shows the saved
				// total.
				closeFragment();
			}
		});
		
		// The small send icon opens the send screen directly.
		mImgSend = (ImageView) view.findViewById(R.id.stencil__send_imageview);
		mImgSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A purchase blocked by expiration goes to the host, which is cast to Gallery;
				// another host type would fail the cast.
				if (authenticatorService.validatePurchaseExpiration()) {
					((Gallery)getActivity()).notifyPurchase();
				} else {
					// Without a network the offline dialog is shown and nothing else happens.
					if(DeviceConnection.networkReachable()) {
						openSendCart();
					} else {
						showDialog();
					}
				}
			}
		});
		
		// The checkout button goes through openSendCreateCart, which picks cash-and-carry, the
		// send screen or a network builder hand-off.
		mBtnSend = (Button) view.findViewById(R.id.stencil__checkout_background);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (authenticatorService.validatePurchaseExpiration()) {
					((Gallery)getActivity()).notifyPurchase();
				} else {
					if(DeviceConnection.networkReachable()) {
						openSendCreateCart();
					} else {
						showDialog();
					}
				}
			}
		});
		
		// Order matters: refreshViews uses the first adapter count, notifyChange reloads rows and
		// may replace the total with the stored one, and setIndicator reads the displayed total,
		// so it must run last.
		refreshViews();
		notifyChange();
		setIndicator();
	}

	/**
	 * Open cart fragment
	 * 
	 * @param acitivity
	 * @param cartId
	 * @param name
	 * @param total
     * @param refreshCartsListener
	 */
	public static void openCart(FragmentActivity acitivity, String cartId, String name, String total, RefreshCartsListener refreshCartsListener) {
		// Creates the fragment with its arguments and puts it in place of the current content,
		// with a back-stack entry so back returns to the previous screen.
		CartFragment cartFragment = new CartFragment(); 
		Bundle args = new Bundle();
		args.putString(EXTRA_CART_ID, cartId);
		args.putString(EXTRA_CART_NAME, name);
		args.putString(EXTRA_CART_TOTAL, total);
		// The type is always DYNAMIC_CATALOG on this route, so the action bar is hidden when the
		// view is created.
		args.putInt(EXTRA_TYPE_DYNAMICCATALOG, DYNAMIC_CATALOG);
		// The listener is set on the instance and not placed in the arguments, so a fragment
		// recreated by the system has no listener.
		cartFragment.setRefreshCartsListener(refreshCartsListener);
		cartFragment.setArguments(args);
		
		FragmentManager fm = acitivity.getSupportFragmentManager();
		fm.beginTransaction()
				.replace(R.id.content_frame, cartFragment)
				.addToBackStack(null)
				.commit();
	}
	
	/**
	 * Checkout of the cart: cash & carry order, send cart screen or hand-off to the network builder
	 */
	private void openSendCreateCart() {
		
		// Helper for the stored cart record, used to read its extra data and stored total.
		ContentUriCarts contentUri = new ContentUriCarts(getActivity());
		// An empty cart does nothing, matching refreshViews, which disables the send controls for
		// zero items.
		if(this.adapter.getCount() > 0){
			
			FragmentActivity ctx = getActivity();
			FragmentManager fm = ctx.getSupportFragmentManager();
			boolean hasNB = getResources().getBoolean(R.bool.hasNetworkbuilder);
			boolean hasCashCarry = getResources().getBoolean(R.bool.cashCarry);
			
			// Cash-and-carry takes precedence over the network builder setting; both flags come
			// from resources.
			if(hasCashCarry){
				
				// Current rows as order JSON, used as is or merged into a saved order below.
				String jsonData = getJsonItems();
				String extraDataJSON = contentUri.getExtraData(cartId);
				
				// Anonymous users go to the order info screen through OrderNavegationManager;
				// signed-in users go to the private order screen.
				if(isUserAnonymous()){
					
					OrderNavegationManager onm = new OrderNavegationManager(getActivity());
					
					// A saved order is reused when the extra data has at least three characters
					// and parses with Gson to an order that has a non-null order part; the string
					// is parsed again on the next line.
					if(extraDataJSON!=null && extraDataJSON.length() >= 3 && this.gson.fromJson(extraDataJSON, OrderPojo.class).order != null) {
						
						OrderPojo data = this.gson.fromJson(extraDataJSON, OrderPojo.class);
						
						try {
							// Gets the "Order" object that getJsonItems built, to take the freshly
							// built item list from it.
							JSONObject jsonObject = new JSONObject(jsonData);
							String jsonItems = jsonObject.getJSONObject("Order").toString();
						
							OrderItemPojo itemPojo = this.gson.fromJson(jsonItems, OrderItemPojo.class); 

							// Keeps the saved order's other details but replaces its items with
							// the cart's current rows.
							data.order.OrderItems = itemPojo.OrderItems;

							// The subtotal is the stored cart total, which may be a manually
							// edited total; adjustment and total amount are reset to zero.
							data.totals.subtotal = contentUri.getTotal(cartId);
							data.totals.orderSendOrderTotals.SubtotalAmount = data.totals.subtotal;
							data.totals.orderSendOrderTotals.Adjustment = 0.0;
							data.totals.orderSendOrderTotals.TotalAmount = 0.0;

							String newJsonData = this.gson.toJson(data);
							onm.setJsonData(newJsonData);
						} catch (JSONException e) {}
						
					} else {
						onm.setJsonData(jsonData);
					}
					
					OrderInfoFragment orderInfoFragment = new OrderInfoFragment();
					
					// The order screen is added through whichever of the two host activity types
					// is present.
					if(getActivity() instanceof DynamicCatalogActivity){
						((DynamicCatalogActivity)getActivity()).addFragment(orderInfoFragment);
					} else {
						((Gallery)getActivity()).addFragment(orderInfoFragment);
					}
				} else {
					
					String extraData = contentUri.getExtraData(cartId);
					
					// The same merge rule as the anonymous branch, applied to the signed-in order.
					if(extraData!= null && extraData.length() >= 3 && this.gson.fromJson(extraData, OrderPojo.class).order != null) {
						
						OrderPojo data = this.gson.fromJson(extraData, OrderPojo.class);
						
						try {
							JSONObject jsonObject = new JSONObject(jsonData);
							String jsonItems = jsonObject.getJSONObject("Order").toString();
						
							OrderItemPojo itemPojo = this.gson.fromJson(jsonItems, OrderItemPojo.class); 

							data.order.OrderItems = itemPojo.OrderItems;

							data.totals.subtotal = contentUri.getTotal(cartId);
							data.totals.orderSendOrderTotals.SubtotalAmount = data.totals.subtotal;
							data.totals.orderSendOrderTotals.Adjustment = 0.0;
							data.totals.orderSendOrderTotals.TotalAmount = 0.0;

							String newJsonData = this.gson.toJson(data);
							PrivateOrderInfoFragment.viewOrder(getActivity(), newJsonData);
						} catch (JSONException e) {}
					} else {
						// No usable saved order: the order screen gets the JSON for the current
						// rows unchanged.
						PrivateOrderInfoFragment.viewOrder(getActivity(), jsonData);
					}
				}
				
			} else if (!hasNB) {
				
				//Dynamic Catalog
				ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
				
				SendCartFragment sendCartFragment = new SendCartFragment();
				Bundle bundle = new Bundle();
				bundle.putString("catalogId", catalogId);
				bundle.putString("cartId", cartId);
				bundle.putString("cartName", cartName);
				bundle.putBoolean("fromCatalogs", true);
				bundle.putString("name", catalogName);
				
				// Code 3 goes to the send screen for the list catalog type, code 1 otherwise.
				if (typeDynamicCatalog == DYNAMIC_CATALOG_LIST) {
					bundle.putInt("sendCart", 3);
				} else {
					bundle.putInt("sendCart", 1);
				}
				
				bundle.putString("title", catalogTitle);
				sendCartFragment.setArguments(bundle);
				
				// Added over this fragment, not replacing it, so back returns to the cart.
				fm.beginTransaction()
					.add(R.id.content_frame, sendCartFragment)
					.addToBackStack(null)
					.commit();
			} else {
				
				// Clears the back stack before handing the cart to the network builder.
				for(int i=0; i < fm.getBackStackEntryCount(); ++i) {
					fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				
				String jsonData = getJsonItems();
				// The cart JSON and the TO_NB flag are left in the "Session" preferences for the
				// screen reached by the back press below.
				ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", true).commit();
				ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", jsonData).commit();
				
				// Goes back to the previous screen now that the back stack is empty.
				ctx.onBackPressed();
			}
		}
	}

	/**
	 * Refrsh Cart Listener 
	 * 
	 * @param refreshCartsListener
	 */
	public void setRefreshCartsListener(RefreshCartsListener refreshCartsListener) {
		// Kept in its own field; notifyRefresh calls only the two content listeners.
		this.refreshCartsListener = refreshCartsListener;
	}

	/**
	 * Open SendCart Fragment
	 */
	private void openSendCart() {
		// Builds the same bundle as the send-screen branch of openSendCreateCart but does not
		// write the TO_NB preference.
		SendCartFragment sendCartFragment = new SendCartFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();

		Bundle bundle = new Bundle();
		bundle.putString("catalogId", catalogId);
		bundle.putString("cartId", cartId);
		bundle.putString("cartName", cartName);
		bundle.putBoolean("fromCatalogs", true);
		bundle.putString("name", catalogName);
		
		if (typeDynamicCatalog == DYNAMIC_CATALOG_LIST) {
			bundle.putInt("sendCart", 3);
		} else {
			bundle.putInt("sendCart", 1);
		}
		bundle.putString("title", catalogTitle);
		
		sendCartFragment.setArguments(bundle);
		fm.beginTransaction()
			.add(R.id.content_frame, sendCartFragment)
			.addToBackStack(null)
			.commit();
	}
	
	/**
	 * Create Json items
	 * 
	 * @return String JSONObject
	 */
	private String getJsonItems() {

		// Builds the order JSON with CartId, Order.OrderItems and TOTALS from the bound items
		// list.
		ContentUriCarts contentUri = new ContentUriCarts(getActivity());
		
		JsonObject json = new JsonObject();
		// The cart id is added to the JSON so the order screens can refer back to this cart.
		json.addProperty("CartId", this.cartId);
		
		JsonObject orderJson = new JsonObject();
	
		double subTotal = 0;
		JsonArray orderItemsJsonArray = new JsonArray();
		for(ProductItem productItem : items) {

			JsonObject orderItemJson = new JsonObject();
			orderItemJson.addProperty("Sku", productItem.sku);
			// Quantity and price are stored as strings in the rows and are converted to numbers
			// for the JSON.
			orderItemJson.addProperty("Qty", Integer.parseInt(productItem.qty));
			// Points, availability, unit value and back-order quantity are sent as zero for each
			// item.
			orderItemJson.addProperty("PV", 0);
			orderItemJson.addProperty("AvailQty", 0);
			orderItemJson.addProperty("UV", 0);
			orderItemJson.addProperty("BkOdrQty", 0);
			orderItemJson.addProperty("Price", Double.parseDouble(productItem.price));
			orderItemJson.addProperty("Description", productItem.title);
			// Local image path of the product, copied unchanged into the item.
			orderItemJson.addProperty("Path", productItem.drawablePath);

			orderItemsJsonArray.add(orderItemJson);
			
			//subTotal
			subTotal += Integer.parseInt(productItem.qty)*Double.parseDouble(productItem.price);
		}

		orderJson.add("OrderItems", orderItemsJsonArray);
		json.add("Order", orderJson);

		JsonObject totalsJson = new JsonObject();
		totalsJson.addProperty("initialOrderTaxesAmount", 0.00);
		totalsJson.addProperty("total", 0.00);
		totalsJson.addProperty("totalUv", 0.00);
		totalsJson.addProperty("initialOrderTaxesPercent", 0.00);
		totalsJson.addProperty("initialOrderPv", 0.00);
		// The subtotal is the stored cart total, so a manually set total shows up here instead of
		// the item sum; the other totals are all zero.
		totalsJson.addProperty("subtotal", contentUri.getTotal(cartId));
		

		totalsJson.addProperty("initialOrderShippingCost", 0.00);
		totalsJson.addProperty("autoshipOrderTaxesPercent", 0.00);
		totalsJson.addProperty("autoshipOrderPv", 0.00);
		totalsJson.addProperty("initialOrderShipTaxPercent", 0.00);
		totalsJson.addProperty("initialOrderShippingTax", 0.00);
		totalsJson.addProperty("autoshipOrderShipTaxPercent", 0.00);

		totalsJson.addProperty("autoshipOrderShippingCost", 0.00);
		totalsJson.addProperty("initialOrderSubtotal", 0.00);
		totalsJson.addProperty("initialOrderTotal", 0.00);
		totalsJson.addProperty("autoshipOrderShippingTax", 0.00);
		totalsJson.addProperty("autoshipOrderUv", 0.00);
		totalsJson.addProperty("autoshipOrderSubtotal", 0.00);
		totalsJson.addProperty("initialOrderUv", 0.00);
		totalsJson.addProperty("autoshipOrderTotal", 0.00);
		totalsJson.addProperty("totalPv", 0.00);
		totalsJson.addProperty("autoshipOrderTaxesAmount", 0.00);

		json.add("TOTALS", totalsJson);

		return json.toString();
	}
	
	/**
	 * Fill CartAdapter
	 * 
	 * @param Cart Id
	 * @return List<ProductItem>
	 */
	private List<ProductItem> getCartItems(String cartId) {
		// Returns the cart's rows as ProductItem objects, in the provider's order.
		StencilContentUri contentUri = new StencilContentUri(getActivity());
		
		List<ProductItem> list = new ArrayList<ProductItem>();
		// Selection by cart id, passed as an argument instead of being built into the string.
		String selection = "cart_id=?";
		Cursor cursor = getActivity().getContentResolver().query(contentUri.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[]{cartId}, null);
		
		// A cart with no rows yields an empty list.
		while (cursor.moveToNext()) {
			// Column indexes follow CartItemsQuery.PROJECTION; changing the projection order
			// requires changing these indexes too.
			ProductItem item = new ProductItem(cursor.getString(5),
										       cursor.getString(1),
										       cursor.getString(6),
										       cursor.getString(3),
										       cursor.getString(4),
										       cursor.getString(2),
										       cursor.getString(7));
			list.add(item);
		}
		
		if (cursor != null) {
			// The cursor is closed after all rows are copied, so the returned items do not depend
			// on it.
			cursor.close();
		}
		
		return list;
	}

	/**
	 * Update item total in cart
	 */
	private void notifyChangeItemTotalGeneral() {
		// Shows the stored cart total, without recomputing it from the rows, after a row price
		// change has written it.
		ContentUriCarts contentUri = new ContentUriCarts(getActivity());
		double totalGerenal = contentUri.getTotal(cartId);
		String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
		total.setText(numberParts[0]);
		cents.setText(numberParts[1]);
		editPriceTotal.setText(numberParts[0]+"."+numberParts[1]);
		
		// The light is recomputed because the displayed total it reads has just changed.
		setIndicator();
	}
	
	/**
	 * Delete Cart
	 * 
	 * @param cartId
	 */
	private void deleteCart(String cartId) {
		
    	// Dialog id 1 identifies the delete question; onPositiveClick handles the yes answer
    	// without checking the id.
    	DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, null,
    		getString(R.string.stencil__catalog_delete_order),
    		getString(R.string.stencil__catalog_yes_delete),
        	getString(android.R.string.no));
		
    	// Shown through the base fragment so it appears above this screen.
    	showDialogOnTop(dialog);
	}

    /**
     * setRefreshCartContentListener
     *
     * @param refreshCartContentListener
     */
    public void setRefreshCartContentListener(
                    DynamicCatalogFragment.RefreshCartContentListener refreshCartContentListener) {
        // Parent catalog screen told to refresh its cart content after edits.
        this.refreshContentListener = refreshCartContentListener;
    }
    
    /**
     * RefreshListContentListener
     *
     * @param refreshListContentListener
     */
    public void setRefreshCartListContentListener(
    				DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener) {
    	// List-catalog parent told to refresh after edits; either or both listeners may be null.
    	this.refreshListContentListener = refreshListContentListener;
    }
    
    /**
     * \Fragment Refrsh
     */
    private void notifyRefresh() {
    	// Each listener is optional and is skipped when not set.
    	if (refreshContentListener != null) {
    		refreshContentListener.refreshCartList();
    	}
    	
    	if (refreshListContentListener != null) {
    		refreshListContentListener.refreshCartList();
    	}
    }
	
	/**
	 * Refresh Views
	 */
	private void refreshViews() {
		// Send controls are enabled and the icon shown only when the adapter holds at least one
		// row.
		if(this.adapter.getCount() > 0){
			this.mBtnSend.setEnabled(true);
			this.mImgSend.setEnabled(true);
			this.mImgSend.setVisibility(View.VISIBLE);
		} else {
			this.mBtnSend.setEnabled(false);
			this.mImgSend.setEnabled(false);
			this.mImgSend.setVisibility(View.GONE);
		}
	}
	
	/**
	 * notifyChange
	 */
	private void notifyChange() {
		// Does nothing for a null or empty cart id, leaving the views as they are.
		if (cartId != null && cartId.length() > 0) {
			items = getCartItems(cartId);
			// The adapter is refilled in place so the list view keeps the same adapter.
			adapter.clear();
			adapter.addAll(items);
			adapter.notifyDataSetChanged();
			
			int totalItems = 0;
			double totalProducts = 0;
			
			// Counts units for the title and sums price times quantity; two rows of quantity 2 and
			// 1 give 3 units.
			for (ProductItem productItem : items) {
				totalItems += Integer.parseInt(productItem.qty);
				totalProducts += Double.parseDouble(productItem.price)*Integer.parseInt(productItem.qty);
			}
			
			// The title shows the cart name and the unit count.
			titleTv.setText(getResources().getString(R.string.stencil__catalog_dimamic_title, cartName, totalItems));
		
			//Get total items in Cart
			ContentUriCarts contentUri = new ContentUriCarts(getActivity());
			double totalGerenal = contentUri.getTotal(cartId);
			String[] numberParts;
			
			// A stored total above zero that differs from the item sum is a manual total and is
			// shown; otherwise the item sum is shown. With a sum of 24.0 and a stored 20.0, 20 is
			// displayed.
			if (totalGerenal > 0 && totalGerenal != totalProducts) {
				numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
			} else {
				numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalProducts));
			}
			
			// Tablets keep both icons and change only the edit image; phones show either the edit
			// icon or the reset icon.
			if (isTablet()) {
				if (totalGerenal == totalProducts) {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
				} else {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
				}
			} else {
				if (totalGerenal == totalProducts) {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
					imageEditPriceTotal.setVisibility(View.VISIBLE);
					imageResetPriceTotal.setVisibility(View.GONE);
				} else {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
					imageEditPriceTotal.setVisibility(View.GONE);
					imageResetPriceTotal.setVisibility(View.VISIBLE);
				}
			}
			
			// Total, cents and the edit field are updated together so they show the same value.
			String priceValue = numberParts[0];
			String centsValue = numberParts[1];
			
			total.setText(priceValue);
			cents.setText(centsValue);
			editPriceTotal.setText(priceValue+"."+centsValue);
		}
	}
	
	/**
	 * Close Fragment
	 */
	private void closeFragment() {
		
		// Restores the action bar before leaving, because this fragment hides it.
		showActionBar(true);
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Pops immediately so the previous screen is active before the caller continues.
		fm.popBackStackImmediate();
	}
	
	/**
	 * Cart Item Adapter
	 */
	private class CartItemsAdapter extends ArrayAdapter<ProductItem> {

	    private final LayoutInflater inflater;

	    /**
	     * The row layout passed here is also inflated directly in getView.
	     */
	    public CartItemsAdapter(Context context, int textViewResourceId, List<ProductItem> objects) {
	        super(context, textViewResourceId, objects);
	        this.inflater = LayoutInflater.from(context);
	    }

	    /**
	     * Binds one row, and because views are reused it sets every listener again on each call so
	     * each listener refers to the current item.
	     */
	    @Override
	    public View getView(final int i, View view, ViewGroup viewGroup) {
	        ViewHolder holder;
	        
	        // A new row stores each child view as a tag under its own id; a reused row reads them
	        // back into a new holder.
	        if (view == null) {
	            view = inflater.inflate(R.layout.stencil__view_cart_item, viewGroup, false);
	            holder = new ViewHolder();
	            
	            holder.layoutParent = (LinearLayout) view.findViewById(R.id.stencil__layout_parent);
	            holder.layoutPercentages = (LinearLayout) view.findViewById(R.id.layout_percentage);
	            holder.layoutPercentage1 = (RelativeLayout) view.findViewById(R.id.layout_percentage_1);
	            holder.layoutPercentage2 = (RelativeLayout) view.findViewById(R.id.layout_percentage_2);
	            holder.layoutPercentage3 = (RelativeLayout) view.findViewById(R.id.layout_percentage_3);
	            holder.layoutPrice = (LinearLayout) view.findViewById(R.id.layout_price);
	            
	            holder.picture = (ImageView) view.findViewById(R.id.stencil__dynamic_catalog_detail_image);
	            holder.title = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_detail_title);
	            holder.priceTitle = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
	            holder.priceRow = (TextView) view.findViewById(R.id.textViewPriceViewPrice);
	            holder.centsRow = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_cents);
	            holder.sku = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
	            holder.qty = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_quantity);
	            holder.deletePic = (ImageView) view.findViewById(R.id.stencil__dynamic_catalog_delete);
                holder.buyerTypeLinearlayout = (LinearLayout) view.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
	            holder.editPriceText = (PopupEditText) view.findViewById(R.id.stencil__edit_price);
	            holder.percentage1 = (TextView) view.findViewById(R.id.percent_1);
	            holder.percentage2 = (TextView) view.findViewById(R.id.percent_2);
	            holder.percentage3 = (TextView) view.findViewById(R.id.percent_3);
	            
	            // The edit and reset icons are tagged here too but read from the view directly
	            // below, not through the holder.
	            view.setTag(R.id.stencil__layout_parent, holder.layoutParent);
	            view.setTag(R.id.layout_percentage, holder.layoutPercentages);
	            view.setTag(R.id.layout_percentage_1, holder.layoutPercentage1);
	            view.setTag(R.id.layout_percentage_2, holder.layoutPercentage2);
	            view.setTag(R.id.layout_percentage_3, holder.layoutPercentage3);
	            view.setTag(R.id.layout_price, holder.layoutPrice);
	            view.setTag(R.id.stencil__dynamic_catalog_detail_title, holder.title);
	            view.setTag(R.id.stencil__dynamic_catalog_detail_image, holder.picture);
	            view.setTag(R.id.stencil__dynamic_catalog_detail_price_title,holder.priceTitle);
	            view.setTag(R.id.textViewPriceViewPrice, holder.priceRow);
	            view.setTag(R.id.stencil__dynamic_catalog_cents, holder.centsRow);
	            view.setTag(R.id.stencil__dynamic_catalog_detail_sku, holder.sku);
	            view.setTag(R.id.stencil__dynamic_catalog_quantity, holder.qty);
	            view.setTag(R.id.stencil__dynamic_catalog_delete, holder.deletePic);
	            view.setTag(R.id.stencil__dynamic_catalog_buyer_type, holder.buyerTypeLinearlayout);
	            view.setTag(R.id.percent_1, holder.percentage1);
	            view.setTag(R.id.percent_2, holder.percentage2);
	            view.setTag(R.id.percent_3, holder.percentage3);
	            view.setTag(R.id.stencil__dynamic_edit_price, view.findViewById(R.id.stencil__dynamic_edit_price));
	            view.setTag(R.id.stencil__dynamic_reset_price, view.findViewById(R.id.stencil__dynamic_reset_price));
                view.setTag(R.id.stencil__edit_price, holder.editPriceText);
	        } else {
	        	holder = new ViewHolder();
	            holder.layoutParent = (LinearLayout) view.getTag(R.id.stencil__layout_parent);
	            holder.layoutPercentages = (LinearLayout) view.getTag(R.id.layout_percentage);
	            holder.layoutPercentage1 = (RelativeLayout) view.getTag(R.id.layout_percentage_1);
	            holder.layoutPercentage2 = (RelativeLayout) view.getTag(R.id.layout_percentage_2);
	            holder.layoutPercentage3 = (RelativeLayout) view.getTag(R.id.layout_percentage_3);
	            holder.layoutPrice = (LinearLayout) view.getTag(R.id.layout_price);
	            holder.picture = (ImageView) view.getTag(R.id.stencil__dynamic_catalog_detail_image);
	            holder.title = (TextView) view.getTag(R.id.stencil__dynamic_catalog_detail_title);
	            holder.priceTitle = (TextView) view.getTag(R.id.stencil__dynamic_catalog_detail_price_title);	            
	            holder.priceRow = (TextView) view.getTag(R.id.textViewPriceViewPrice);
	            holder.centsRow = (TextView) view.getTag(R.id.stencil__dynamic_catalog_cents);
	            holder.sku = (TextView) view.getTag(R.id.stencil__dynamic_catalog_detail_sku);
	            holder.qty = (TextView) view.getTag(R.id.stencil__dynamic_catalog_quantity);
	            holder.deletePic = (ImageView) view.getTag(R.id.stencil__dynamic_catalog_delete);
                holder.buyerTypeLinearlayout = (LinearLayout) view.getTag(R.id.stencil__dynamic_catalog_buyer_type);
	            holder.editPriceText = (PopupEditText) view.getTag(R.id.stencil__edit_price);
	            holder.percentage1 = (TextView) view.getTag(R.id.percent_1);
	            holder.percentage2 = (TextView) view.getTag(R.id.percent_2);
	            holder.percentage3 = (TextView) view.getTag(R.id.percent_3);
	        }

	        // Discount labels are set on each bind from the first three configured percentages,
	        // for example "%" followed by the value.
	        holder.percentage1.setText("%"+percentages[0]);
	        holder.percentage2.setText("%"+percentages[1]);
	        holder.percentage3.setText("%"+percentages[2]);
	        
	        // Item for this position; the listeners below capture it and change its price and
	        // quantity in memory.
	        final ProductItem item = getItem(i);
	        
	        final ImageView editPriceImage = (ImageView) view.getTag(R.id.stencil__dynamic_edit_price);
	        
	        final ImageView resetPriceImage = (ImageView) view.getTag(R.id.stencil__dynamic_reset_price);
	        
	        // Edit icons are configured only when price editing is allowed.
	        if (!hideEditPrice) {
	        	if (isTablet()) {
	        		// Compares the price strings exactly, so "10" and "10.0" count as a changed
	        		// price.
	        		if (item.price.equals(item.originPrice)) {
	        			editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
	        		} else {
	        			editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
	        		}
	        		
	        		// On tablets the reset icon is always visible; on phones it replaces the edit
	        		// icon only when the price differs from the original.
	        		resetPriceImage.setVisibility(View.VISIBLE);
	        	} else {
	        		if (item.price.equals(item.originPrice)) {
	        			editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
	        			editPriceImage.setVisibility(View.VISIBLE);
	        			resetPriceImage.setVisibility(View.GONE);
	        		} else {
	        			editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
	        			editPriceImage.setVisibility(View.GONE);
	        			resetPriceImage.setVisibility(View.VISIBLE);
	        			resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
	        		}
	        	}
	        }
	        
	        // The current price is split so the row shows integer and cents separately.
	        final String[] numberParts = NumberUtils.getDecimalNumberParts(item.price);
            // The buyer-type area is filled from the item's discriminator.
            CustomerTypes.fillBuyerTypeLinearlayout(holder.buyerTypeLinearlayout, item.discriminator);
	        final String priceValue = numberParts[0];
	        final String centsValue = numberParts[1];

	        // The picture is decoded from the file on each bind; without a path the image is
	        // cleared so a reused row does not show an old picture.
	        if (item.drawablePath != null && !item.drawablePath.isEmpty()) {
	        	holder.picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
	        } else {
	        	holder.picture.setImageDrawable(null);
	        }
	        
	        holder.title.setText(item.title);
	        
	        // Prices and the row editor text are set only when prices are visible.
	        if (hidePriceCatalog) {
	        	holder.priceTitle.setVisibility(View.GONE);	        	
	        	holder.priceRow.setVisibility(View.GONE);	        	
	        	holder.centsRow.setVisibility(View.GONE);
			} else {				
				holder.priceTitle.setVisibility(View.VISIBLE);	        	
	        	holder.priceRow.setVisibility(View.VISIBLE);	        	
	        	holder.centsRow.setVisibility(View.VISIBLE);
				
	        	holder.priceRow.setText(priceValue);
		        holder.centsRow.setText(centsValue);
		        holder.editPriceText.setText(priceValue+"."+centsValue);
			}
	        
	        holder.sku.setText(item.sku);
	        // Quantity is shown with at least two digits, so 3 appears as "03".
	        holder.qty.setText(String.format("%02d", Integer.parseInt(item.qty)));
	        
	        // Tapping a row adds one unit.
	        holder.layoutParent.setOnClickListener(new View.OnClickListener() {
	        	final TextView qty = holder.qty;
	        	@Override
	        	public void onClick(View v) {
					// Resets the total edit image because the recomputed total replaces any manual
					// one.
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
					//+1
					item.qty = String.valueOf(Integer.parseInt(item.qty)+1);
					qty.setText(String.format("%02d", Integer.parseInt(item.qty)));
					
					// The new quantity is saved with the item's current price.
					dynamicCatalogService.updateCartItem(cartId, item.sku, item.price, item.qty);
					//update total general
					items = getCartItems(cartId);
					// The stored cart total is recomputed from the freshly read rows before the
					// list is redrawn.
					dynamicCatalogService.updateTotalCarts(cartId, items);
					notifyChange();
					notifyRefresh();
					setIndicator();
	        	}
	        });

	        if (!hideEditPrice) {
	        	// Long press shows the three discount choices; on phones the picture is hidden to
	        	// make room.
	        	holder.layoutParent.setOnLongClickListener(new View.OnLongClickListener() {
	        		final LinearLayout layoutPercentages = holder.layoutPercentages;
	        		final ImageView picture = holder.picture;
	        		
	        		@Override
	        		public boolean onLongClick(View view) {
	        			layoutPercentages.setVisibility(View.VISIBLE);
	        			if (!isTablet()) {
	        				picture.setVisibility(View.GONE);
	        			}
	        			// Returning false lets the press also be handled as usual after the menu
	        			// opens.
	        			return false;
	        		}
	        	});
	        }

	        // The delete icon removes one unit; at zero units the item is deleted.
	        holder.deletePic.setOnClickListener(new View.OnClickListener() {
	        	final TextView qty = holder.qty;
	        	@Override
	        	public void onClick(View v) {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
		        	
					//-1
					item.qty = String.valueOf(Integer.parseInt(item.qty)-1);
					qty.setText(String.format("%02d", Integer.parseInt(item.qty)));
					
					//delete
					if (Integer.parseInt(item.qty) == 0) {
						// Reaching zero deletes the row from the cart; above zero the quantity is
						// updated.
						dynamicCatalogService.deleteCartItem(cartId, item.sku, item.price, "1", "0", items);
					} else {
						dynamicCatalogService.updateCartItem(cartId, item.sku, item.price, item.qty, "0", items);
					}
					items = getCartItems(cartId);
					dynamicCatalogService.updateTotalCarts(cartId, items);
					
					notifyChange();
					notifyRefresh();
					// Refreshes the send controls, since removing the last row must disable them.
					refreshViews();
	        	}
	        });
	        
	        // Opens this row's price editor in place of its price.
	        editPriceImage.setOnClickListener(new View.OnClickListener() {
	        	final LinearLayout layoutPrice = holder.layoutPrice;
				final LinearLayout layoutPercentages = holder.layoutPercentages;
				final TextView priceTitle = holder.priceTitle;
				final PopupEditText editPriceText = holder.editPriceText;
				final ImageView picture = holder.picture;
				
				@Override
				public void onClick(View view) {
					//close open
					if (editTextSelected != null) {
						editTextSelected.setVisibility(View.GONE);
						priceLayoutSelected.setVisibility(View.VISIBLE);
						priceViewSelected.setVisibility(View.VISIBLE);
					}
					
					editTextSelected = editPriceText;
					priceLayoutSelected = layoutPrice;
					priceViewSelected = priceTitle;
					
					layoutPrice.setVisibility(View.GONE);
					// INVISIBLE keeps the title's space, so the row height does not change while
					// editing.
					priceTitle.setVisibility(View.INVISIBLE);
					
					editPriceText.setVisibility(View.VISIBLE);
					editPriceText.requestFocus();
					showKeyboard();
					
					// An open discount menu is closed and the picture brought back.
					if (layoutPercentages.isShown()) {
						layoutPercentages.setVisibility(View.GONE);
						picture.setVisibility(View.VISIBLE);
					}
				}
			});
	        
	        // Restores the item's original price.
	        resetPriceImage.setOnClickListener(new View.OnClickListener() {
				final TextView priceRow = holder.priceRow;
				final TextView centsRow = holder.centsRow;
				final PopupEditText editPriceText = holder.editPriceText;
	        	
				@Override
				public void onClick(View v) {
					editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
					
					if (!isTablet()) {
						editPriceImage.setVisibility(View.VISIBLE);
						resetPriceImage.setVisibility(View.GONE);
					}
					
					
					// The in-memory item is updated as well as the store, so the next edit starts
					// from the original price.
					item.price = item.originPrice;
					String[] numberParts = NumberUtils.getDecimalNumberParts(item.originPrice);
					dynamicCatalogService.updateCartItem(cartId, item.sku, item.originPrice, item.qty);
					String priceValue = numberParts[0];
					String centsValue = numberParts[1];
					priceRow.setText(priceValue);
					centsRow.setText(centsValue);
					editPriceText.setText(priceValue+"."+centsValue);
					items = getCartItems(cartId);
					dynamicCatalogService.updateTotalCarts(cartId, items);
					// The total shown is the stored one just recomputed from the rows.
					notifyChangeItemTotalGeneral();
					notifyRefresh();
					setIndicator();
				}
			});
	        
	        // Applies the first discount to the original price, not the current one; an original
	        // price of 50 with "10" gives 45.0.
	        holder.layoutPercentage1.setOnClickListener(new View.OnClickListener() {
	        	final TextView priceRow = holder.priceRow;
				final TextView centsRow = holder.centsRow;	
	        	final LinearLayout layoutPercentages = holder.layoutPercentages;	        	
	        	final PopupEditText editPriceText = holder.editPriceText;
				final ImageView picture = holder.picture;
	        	
				@Override
				public void onClick(View view) {
					double priceCalculate = Double.parseDouble(item.originPrice);
					// price minus percentage/100 times price; discounts do not build on each other
					// because the base is always originPrice.
					priceCalculate = priceCalculate-((Double.parseDouble(percentages[0])/100)*priceCalculate);
					dynamicCatalogService.updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.qty);
					String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
					String priceValue = numberParts[0];
					String centsValue = numberParts[1];
					priceRow.setText(priceValue);
		            centsRow.setText(centsValue);
		            editPriceText.setText(priceValue+"."+centsValue);	
					
		            layoutPercentages.setVisibility(View.GONE);
    				picture.setVisibility(View.VISIBLE);
    				
    				items = getCartItems(cartId);
    				dynamicCatalogService.updateTotalCarts(cartId, items);
    				// The list is rebuilt from the store, which replaces the texts set just above.
    				notifyChange();
    				setIndicator();
				}
			});
	        
	        // Same as the first choice, using the second configured percentage.
	        holder.layoutPercentage2.setOnClickListener(new View.OnClickListener() {
	        	final TextView priceRow = holder.priceRow;
				final TextView centsRow = holder.centsRow;
				final LinearLayout layoutPercentages = holder.layoutPercentages;
	        	final ImageView picture = holder.picture;
	        	final PopupEditText editPriceText = holder.editPriceText;
	        	
	        	@Override
				public void onClick(View view) {
	        		double priceCalculate = Double.parseDouble(item.originPrice);
					priceCalculate = priceCalculate-((Double.parseDouble(percentages[1])/100)*priceCalculate);
					dynamicCatalogService.updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.qty);
					String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
					String priceValue = numberParts[0];
					String centsValue = numberParts[1];
					priceRow.setText(priceValue);
		            centsRow.setText(centsValue);
		            editPriceText.setText(priceValue+"."+centsValue);	
					
		            layoutPercentages.setVisibility(View.GONE);
    				picture.setVisibility(View.VISIBLE);
    				
    				items = getCartItems(cartId);
    				dynamicCatalogService.updateTotalCarts(cartId, items);
    				notifyChange();
    				setIndicator();
				}
			});
	        
	        // Same as the first choice, using the third configured percentage.
	        holder.layoutPercentage3.setOnClickListener(new View.OnClickListener() {
	        	final TextView priceRow = holder.priceRow;
				final TextView centsRow = holder.centsRow;
				final LinearLayout layoutPercentages = holder.layoutPercentages;
	        	final ImageView picture = holder.picture;
	        	final PopupEditText editPriceText = holder.editPriceText;
	        	
	        	@Override
				public void onClick(View view) {
	        		double priceCalculate = Double.parseDouble(item.originPrice);
					priceCalculate = priceCalculate-((Double.parseDouble(percentages[2])/100)*priceCalculate);
					dynamicCatalogService.updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.qty);
					String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
					String priceValue = numberParts[0];
					String centsValue = numberParts[1];
					priceRow.setText(priceValue);
		            centsRow.setText(centsValue);
		            editPriceText.setText(priceValue+"."+centsValue);	
					
		            layoutPercentages.setVisibility(View.GONE);
    				picture.setVisibility(View.VISIBLE);
    				
    				items = getCartItems(cartId);
    				dynamicCatalogService.updateTotalCarts(cartId, items);
    				notifyChange();
    				setIndicator();
				}
			});
	        
	        // Applies a typed row price when the done action fires.
	        holder.editPriceText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        	final LinearLayout layoutPrice = holder.layoutPrice;
				final TextView priceTitle = holder.priceTitle;
				final PopupEditText editPriceText = holder.editPriceText;
				final TextView priceRow = holder.priceRow;
				final TextView centsRow = holder.centsRow;
				final ImageView picture = holder.picture;
				
	        	@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					// Other editor actions do nothing and return false.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						
						hideKeyboard(editPriceText);
						layoutPrice.setVisibility(View.VISIBLE);
						priceTitle.setVisibility(View.VISIBLE);
						editPriceText.setVisibility(View.GONE);
						
						// Brings back a picture hidden by the long-press menu.
						if (!picture.isShown()) {
							picture.setVisibility(View.VISIBLE);
						}
						
						 String newPrice = editPriceText.getText().toString();
						 String[] numberParts;
						 
						 // An empty entry falls to the final else and restores the original price.
						 if (newPrice.length() > 0) {
							 numberParts = NumberUtils.getDecimalNumberParts(newPrice);
							 
							 // A positive price is applied; zero or negative restores the
							 // original.
							 if (NumberUtils.isPositive(numberParts)) {
								 // Compares integer and cents parts, so a typed value matching the
								 // original clears the changed state.
								 if (NumberUtils.equals(numberParts, NumberUtils.getDecimalNumberParts(item.originPrice))) {
									 editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
									 if (!isTablet()) {
										 editPriceImage.setVisibility(View.VISIBLE);
									 }
									 item.price = item.originPrice;
								 } else {
									 editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
									 if (!isTablet()) {
										 editPriceImage.setVisibility(View.GONE);
										 resetPriceImage.setVisibility(View.VISIBLE);
										 resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
									 }
									 
									 // The typed string is stored as the item price as entered.
									 item.price = newPrice;
								 }
							 } else {
								 // The original price is shown again instead of the rejected
								 // value.
								 numberParts = NumberUtils.getDecimalNumberParts(item.originPrice);
								 editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
								 
								 if (!isTablet()) {
									 editPriceImage.setVisibility(View.VISIBLE);
								 }
								 
								 item.price = item.originPrice;
							 }
							 
							 // Saves whichever price the branches above left on the item.
							 dynamicCatalogService.updateCartItem(cartId, item.sku, item.price, item.qty);
						 } else {
							 editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
							 
							 if (!isTablet()) {
								 editPriceImage.setVisibility(View.VISIBLE);
							 }
							 
							 item.price = item.originPrice;
							 
							 numberParts = NumberUtils.getDecimalNumberParts(item.originPrice);
							 dynamicCatalogService.updateCartItem(cartId, item.sku, item.originPrice, item.qty);
						 }
						 
						 String priceValue = numberParts[0];
						 String centsValue = numberParts[1];
						 priceRow.setText(priceValue);
				         centsRow.setText(centsValue);
				         editPriceText.setText(priceValue+"."+centsValue);
				         
				         // The rows are re-read and the stored total recomputed before the total
				         // display and the light are refreshed.
				         items = getCartItems(cartId);
				         dynamicCatalogService.updateTotalCarts(cartId, items);
				         notifyChangeItemTotalGeneral();
				         notifyRefresh();
				         setIndicator();
					}
					// Returning false lets the editor's default handling continue.
					return false;
				}
	        });
	        
	        return view;
	    }

	    /**
	     * Class View Holder
	     */
	    private class ViewHolder {
	    	/**
	    	 * Child views of one row; filled on each bind from view tags.
	    	 */
	    	public LinearLayout layoutParent;
	    	public LinearLayout layoutPercentages;
	    	public RelativeLayout layoutPercentage1;
	    	public RelativeLayout layoutPercentage2;
	    	public RelativeLayout layoutPercentage3;
	    	
	    	public LinearLayout layoutPrice;
	        public ImageView picture;
	        public TextView title;
	        public TextView priceRow;
	        public TextView centsRow;
	        
	        public TextView priceTitle;
	        public TextView sku;
	        public TextView qty;
	        public ImageView deletePic;
            public LinearLayout buyerTypeLinearlayout;
	        public PopupEditText editPriceText;
	        public TextView percentage1;
	        public TextView percentage2;
	        public TextView percentage3;
	    }
	}

	/**
	 * DialogFragment delete order
	 */
	@Override
	public void onPositiveClick(int id) {

		// Deletes the cart after confirmation: its item rows first, then the cart record.
		ContentUriCarts contentUri = new ContentUriCarts(getActivity());

		String selection = "cart_id=?";
		// Items are removed by cart id before the cart row so no items are left pointing at a
		// deleted cart.
		getActivity().getContentResolver().delete(contentUri.getCartItemsUri(), selection, new String[]{cartId});

		String where = "cart_id=?";
        contentUri.delete(where, new String[]{cartId});
        
        // The detail parameter marks the logged usage as a delete action.
        String detailActionParams = ";"+"action=delete"+";";
	    ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");
		
		// Parents refresh before the fragment is popped so the deleted cart disappears from their
		// lists.
		notifyRefresh();
		closeFragment();
	}

	/**
	 * Declining leaves the cart unchanged.
	 */
	@Override
	public void onNegativeClick(int id) {}
	
	/**
	 * showDialog
	 */
	private void showDialog() {
    	// Tells the user there is no connection; the single button only dismisses.
    	AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.stencil__myoder_not_connection_title)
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

	/**
	 * OnResume fragment
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Hides the action bar again when returning to this screen, checking that the activity and
		// bar exist.
		if (getActivity() != null && getActivity().getActionBar() != null) {
			if (getActivity().getActionBar().isShowing()) {
				getActivity().getActionBar().hide();
			}
		}
	}
	
	/**
	 * onStop fragment
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Hands the action bar back to the base fragment when the screen stops.
		showActionBar(false);
	}
	
	/**
	 * Get special margin percentage1
	 * 
	 * @return Margin percentage
	 */
	private double getSpecialMarginPercentage1() {
		ContentUriCarts contentUri = new ContentUriCarts(getActivity());
		
		double suggestedMarginTotal = 0;
		double specialMarginTotal = 0;
		
		List<ProductItem> items = getCartItems(cartId);
		
		for (ProductItem productItem : items) {
			double basePrice = Double.parseDouble(productItem.originPrice);
			double secondaryPrice = getAmountProduct(productItem.sku);
			double modifiedPrice = Double.parseDouble(productItem.price);
			
			if (basePrice != modifiedPrice) {
				modifiedPrice = Double.parseDouble(productItem.originPrice);
			}
			
			double suggestedMargin = basePrice - secondaryPrice;
			double specialMargin = modifiedPrice - secondaryPrice;
			
			suggestedMarginTotal += suggestedMargin;
			specialMarginTotal += specialMargin;
		}
		
		double totalCart = contentUri.getTotal(cartId);
		
		String totalNow = total.getText().toString();
		String centsNow = cents.getText().toString();
		
		double modifiedTotal = Double.parseDouble(totalNow+"."+centsNow);
		double specialMarginPercentage;
		
		if (modifiedTotal != totalCart) {
			specialMarginPercentage = (modifiedTotal)/suggestedMarginTotal*100;
		} else {
			specialMarginPercentage = (specialMarginTotal)/suggestedMarginTotal*100;
		}
		
		return specialMarginPercentage;
	}
	
	/**
	 * Get special margin percentage
	 * 
	 * @return Margin percentage
	 */
	private double getSpecialMarginPercentage() {
		// Margin percentage reached on the cart, relative to the margin the original prices would
		// give, using each SKU's member price as cost.
		double suggestedMarginTotal = 0;
		
		List<ProductItem> items = getCartItems(cartId);
		
		double totalSecondaryPrice = 0;
		double totalModifiedPrice =  0;
		
		for (ProductItem productItem : items) {
			double basePrice = Double.parseDouble(productItem.originPrice);
			double secondaryPrice = getAmountProduct(productItem.sku);
			double modifiedPrice = Double.parseDouble(productItem.price);
			
			double suggestedMargin = basePrice - secondaryPrice;
			
			// Per row: suggested margin is (original price minus member price) times quantity; an
			// original price of 100, member price 60 and quantity 2 give 80.
			suggestedMarginTotal += Integer.parseInt(productItem.qty)*suggestedMargin;
			
			totalSecondaryPrice += Integer.parseInt(productItem.qty)*secondaryPrice;
			totalModifiedPrice += Integer.parseInt(productItem.qty)*modifiedPrice;
		}
		
		ContentUriCarts contentUri = new ContentUriCarts(getActivity());
		double totalCart = contentUri.getTotal(cartId);
		String totalNow = total.getText().toString();
		String centsNow = cents.getText().toString();
		// The displayed total is rebuilt from the two text views, so it depends on them holding
		// integer and cents.
		double modifiedTotal = Double.parseDouble(totalNow+"."+centsNow);
		double specialMarginPercentage;
		
		// A displayed total that differs from the stored one is used directly; otherwise the sum
		// of current prices is. With prices 90, quantity 2 and member price 60: (180 minus 120)
		// times 100 divided by 80 gives 75. A zero suggested margin makes the double division give
		// infinity or NaN.
		if (modifiedTotal != totalCart) {
			specialMarginPercentage = ((modifiedTotal-totalSecondaryPrice)*100)/(suggestedMarginTotal);
		} else {
			specialMarginPercentage = ((totalModifiedPrice-totalSecondaryPrice)*100)/(suggestedMarginTotal);
		}
		return specialMarginPercentage;
	}
	
	/**
	 * Hide keyboard
	 */
	private void hideKeyboard(PopupEditText editText) {
		// Hides the keyboard using the window token of the editor being closed.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Show keyboard
	 */
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forced toggle; it shows the keyboard only while it is hidden.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * Get amount secondary price for products
	 * 
	 * @param sku
	 * @return
	 */
	private double getAmountProduct(String sku) {
		// Returns the SKU's amount in the member price list, or 0 when there is no row or the
		// value is empty.
		StencilContentUri contentUri = new StencilContentUri(getActivity());
    	
    	String where = "sku=? AND priceList=?";
     	// Looks up by SKU and by the price list name from resources.
     	Cursor cursorPrice = getActivity().getContentResolver().query(contentUri.getPriceUri(), PriceQuery.PROJECTION, where, new String[]{sku, memberPrice}, null);
     	
     	String amountProduct = "";
        // Only the first matching row is used.
        if(cursorPrice.moveToNext()) {
        	amountProduct = cursorPrice.getString(1);
        }
        
        cursorPrice.close();
        
        // An empty amount counts as zero cost, which makes that item's full price count as margin.
        return amountProduct.length() > 0 ? Double.parseDouble(amountProduct) : 0;
	}
	
	/**
	 * Set indicator
	 */
	private void setIndicator() {
		// Sets one of three lights from the margin percentage. With an acceptable 30 and tolerance
		// 5, above 35 is green, below 25 is red and 25 through 35 is yellow.
		double specialMarginPercentage = getSpecialMarginPercentage();
		
		// Both bounds are strict, so a value exactly on a bound is yellow; NaN also fails both
		// tests and shows yellow.
		if (specialMarginPercentage > (acceptableMarginPercentage+tolerancePercentage)) {
			imageRed.setImageResource(R.drawable.ic_light_red_off);
			imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
			imageGreen.setImageResource(R.drawable.ic_light_green_on);
		} else if (specialMarginPercentage < (acceptableMarginPercentage-tolerancePercentage)) {
			imageRed.setImageResource(R.drawable.ic_light_red_on);
			imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
			imageGreen.setImageResource(R.drawable.ic_light_green_off);
		} else {
			imageRed.setImageResource(R.drawable.ic_light_red_off);
			imageYellow.setImageResource(R.drawable.ic_light_yellow_on);
			imageGreen.setImageResource(R.drawable.ic_light_green_off);
		}
	}
	
	/**
	 * Treats the user as anonymous when the current profile has a non-empty anonymousId.
	 */
	private boolean isUserAnonymous() {
		boolean uerAnonymous = false;
		
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			
			// A null or empty anonymousId means a signed-in profile.
			if(profile.anonymousId != null && !profile.anonymousId.equals("")) {
				uerAnonymous = true;
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}
		
		return uerAnonymous;
	}
}
