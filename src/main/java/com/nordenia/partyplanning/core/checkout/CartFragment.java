/*
 * Shows one stored cart as an editable list where rows can be added, removed, repriced or
 * discounted, and keeps the cart's stored total, its checkout extra data and a three-light margin
 * indicator in step with every change. onViewCreated reads the cart and party ids from the
 * arguments, builds the row adapter and wires the total editor and action icons; onResume then
 * calls notifyChange, which reloads rows from CartUtils and rewrites the stored total and JSON
 * extra data. Row handlers in CartItemsAdapter write through updateCartItem or deleteCartItem,
 * recompute the total with updateTotalCarts and then refresh the list, the listeners and the
 * indicator, in that order. A search box drives a cursor loader whose results can be tapped to add
 * products, and checkout branches on cash-and-carry mode, the party status and whether this is the
 * host cart. The editTextSelected trio is shared by the total editor and every row editor, so only
 * one price field is open at a time.
 */
package com.nordenia.partyplanning.core.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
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

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.partyplanning.SearchView;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.ui.CreatePartyFragment;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PriceQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductSearchItemView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the listener for its own alert dialogs, where only the CLOSE_PARTY id does anything on a
 * positive click, and for text and collapse events from the search view.
 */
public class CartFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
		SearchView.OnTextSearchChangedListener {

	/**
	 * Callback the host sets to reload its list of carts; it is fired when the close icon is
	 * tapped.
	 */
	public interface RefreshCartsListener {
		void refreshCartList();

	}

	/**
	 * Argument keys read in onViewCreated; EXTRA_PARTY_ID is also put on the intent that starts
	 * PartyClosingActivity.
	 */
	public static final String EXTRA_PARTY_ID = "partyId";
	public static final String EXTRA_CART_ID = "cartId";
	public static final String EXTRA_CART_NAME = "cartName";
	public static final String EXTRA_CART_TOTAL = "total";
	public static final String EXTRA_CATALOG_ID = "catalog_id";
	public static final String EXTRA_TYPE_DYNAMICCATALOG = "type";

	/**
	 * Values compared against typeDynamicCatalog; onStop shows the action bar again only when it
	 * equals DYNAMIC_CATALOG.
	 */
	public static final int DYNAMIC_CATALOG = 0;
	public static final int DYNAMIC_CATALOG_LIST = 2;

	@Inject
	private Application application;
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	private AuthenticatorService authenticatorService;
	@Inject
	private CatalogsService catalogsService;
	@Inject
	private TTAHelper ttaService;

	/**
	 * Zero means the cart has no party, which skips the party status lookup, the host check and
	 * every party branch of checkout.
	 */
	private long partyId;
	private String cartId;
	private String cartName;
	private String cartTotal;
	private ListView listView;
	private List<ProductItem> items;
	private CartItemsAdapter adapter;
	private TextView titleTv, total, cents;
	private ImageView imageEditPriceTotal, imageResetPriceTotal;
	private PopupEditText editPriceTotal;
	private Button mBtnCheckout;
	private int typeDynamicCatalog;
	private ImageView mImgSend;
	/**
	 * Resource flags read in onViewCreated: hideEditPrice hides every edit and reset icon and
	 * turns off the long-press discounts, while hidePriceCatalog hides the total and the row
	 * prices.
	 */
	private boolean hideEditPrice;
	private boolean hidePriceCatalog;
	/**
	 * Name of the price list whose amount getAmountProduct reads as each product's secondary price
	 * for the margin indicator.
	 */
	private String memberPrice;
	/**
	 * Margin band used by setIndicator: above acceptable plus tolerance lights green, below
	 * acceptable minus tolerance lights red, anything in between lights yellow.
	 */
	private int acceptableMarginPercentage;
	private int tolerancePercentage;
	/**
	 * Discount percentages kept as text; the row adapter reads indexes 0 to 2, so the resource
	 * array needs at least three entries.
	 */
	private String[] percentages;
	private ImageView imageRed;
	private ImageView imageYellow;
	private ImageView imageGreen;
	/**
	 * The open price editor and the two views it replaced; before another editor opens, the old
	 * editor is hidden and these two views are shown again.
	 */
	private View editTextSelected;
	private View priceLayoutSelected;
	private View priceViewSelected;

	/**
	 * Dialog id passed to MyAlertDialogFragment; onPositiveClick matches it to open the party
	 * details.
	 */
	private static final int CLOSE_PARTY = 3;

	/**
	 * Listeners told about cart changes: notifyRefresh calls refreshContentListener, onDestroyView
	 * calls refreshListContentListener and the close icon calls refreshCartsListener.
	 */
	private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
	private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;
	private RefreshCartsListener refreshCartsListener;

	/**
	 * Temp card for retrieve from the activity
	 */
	public Cart mTempCart;

	public void setTempCart(Cart cart) {
		this.mTempCart = cart;
	}

	/**
	 * Dialogs built with id 0 are only informational, so only CLOSE_PARTY leads anywhere.
	 */
	@Override
	public void onPositiveClick(final int id) {
		switch (id) {
		case CLOSE_PARTY:
			detailsParty();
			break;
		}

	}

	@Override
	public void onNegativeClick(int id) {

	}

	/**
	 * Inflates the cart layout without attaching it; onViewCreated then looks up every child view
	 * in it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_cart, container, false);
	}

	private SearchView mSearchView;
	private ListView mListViewSearch;
	private LinearLayout mContentSearch;
	private ProductsSearchAdapter mSearchProductsAdapter;
	/**
	 * Carries the cart and party ids and is passed to ItemCatalog.initWithAttributesByCursor for
	 * each search result row.
	 */
	private Cart mCart;

	private CartUtils mCartUtils;
	private String mSearchTemp;

	private boolean hideTrafficLight;
	/**
	 * Set from ContentUriCarts when a party is known; it changes what the delete icon, checkout
	 * and an empty cart's buttons do.
	 */
	private boolean isHostCart = false;
	/**
	 * Defaults to true when the argument is absent and is forwarded to checkout in its extras.
	 */
	private boolean isFromCatalog = true;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mSearchView = (SearchView) view.findViewById(R.id.stencil__search_items);
		mSearchView.setOnTextSearchChangedListener(this);

		mListViewSearch = (ListView) view.findViewById(R.id.list_search_item);
		mSearchProductsAdapter = new ProductsSearchAdapter(getActivity(), null, 0);
		mListViewSearch.setAdapter(mSearchProductsAdapter);

		mCartUtils = new CartUtils(getActivity());

		// Flags and limits are read before any view is wired, since the click handlers and the
		// first total text depend on them.
		hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);
		hideEditPrice = application.getResources().getBoolean(R.bool.HIDE_EDIT_PRICE);
		hideTrafficLight = application.getResources().getBoolean(R.bool.HIDE_TRAFFIC_LIGHT);

		acceptableMarginPercentage = application.getResources().getInteger(R.integer.ACCEPTABLE_MARGIN_PERCENTAGE);
		tolerancePercentage = application.getResources().getInteger(R.integer.TOLERANCE_PERCENTAGE);
		percentages = application.getResources().getStringArray(R.array.PERCENTAGE_LISTS);
		memberPrice = application.getResources().getString(R.string.MEMBER_PRICE);
		boolean hasCashCarry = getResources().getBoolean(R.bool.cashCarry);

		// Fallback total parts shown when no arguments were passed.
		String priceValue = "0";
		String centsValue = "00";

		Bundle args = getArguments();
		if (args != null) {
			// The catch only logs a NullPointerException from the reads; fields not yet set keep
			// their defaults.
			try {
				partyId = args.getLong(EXTRA_PARTY_ID);
				cartId = args.getString(EXTRA_CART_ID);
				cartName = args.getString(EXTRA_CART_NAME);
				cartTotal = args.getString(EXTRA_CART_TOTAL);
				typeDynamicCatalog = args.getInt(EXTRA_TYPE_DYNAMICCATALOG);
				isFromCatalog = args.getBoolean("extraFromCatalog", true);
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}

			// Built only when arguments exist; the search adapter reads it for every result row it
			// binds.
			mCart = new Cart();
			mCart.setCartId(cartId);
			mCart.setPartyId(String.valueOf(partyId));
			mCart.setCartTotalAmount(cartTotal);

			// Splits the stored total into whole and cents parts for the two total text views.
			String[] numberParts = NumberUtils
					.getDecimalNumberParts(cartTotal);
			priceValue = numberParts[0];
			centsValue = numberParts[1];
		}

		// partyStatus is read once here; checkout branches on this snapshot and does not query
		// again.
		if (partyId != 0) {
			partyStatus = getPartyStatus();

			ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
			isHostCart = contentUriCarts.isHostCart(String.valueOf(partyId), cartId);
		}

		// The adapter is created over this list object, so later adapter.clear calls empty this
		// same list.
		items = mCartUtils.getListProducts(cartId);
		titleTv = (TextView) view.findViewById(R.id.stencil__title_textview);

		adapter = new CartItemsAdapter(getActivity(), R.layout.stencil__view_cart_item, items);
		listView = (ListView) view.findViewById(R.id.stencil_cart_items_list);
		listView.setAdapter(adapter);

		TextView totalTitle = (TextView) view.findViewById(R.id.titleSendCartTextView);
		total = (TextView) view.findViewById(R.id.stencil__total_textview);
		cents = (TextView) view.findViewById(R.id.stencil__total_cents_textview);

		mContentSearch = (LinearLayout) view.findViewById(R.id.content_search_list);
		imageEditPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_edit_price_total_image);
		imageResetPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_reset_price_total_image);

		imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
		// Opens the total editor: closes any other open editor and restores its views, records the
		// total views as the open trio, then swaps the total text for the edit field and brings up
		// the keyboard.
		imageEditPriceTotal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editTextSelected != null) {
					editTextSelected.setVisibility(View.GONE);
					priceLayoutSelected.setVisibility(View.VISIBLE);
					priceViewSelected.setVisibility(View.VISIBLE);
				}
				editTextSelected = editPriceTotal;
				priceLayoutSelected = total;
				priceViewSelected = cents;
				total.setVisibility(View.GONE);
				cents.setVisibility(View.GONE);
				editPriceTotal.setVisibility(View.VISIBLE);
				editPriceTotal.requestFocus();
				showKeyboard();
			}
		});

		// Drops a manual total: reloads the rows, sums price times quantity, stores that as the
		// cart total and shows it. Example: rows of 12.5 x 2 and 5 x 1 give 30.0.
		imageResetPriceTotal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

				// On tablets the edit and reset icons stay as laid out; on phones only one of the
				// two is visible.
				if (!isTablet()) {
					imageEditPriceTotal.setVisibility(View.VISIBLE);
					imageResetPriceTotal.setVisibility(View.GONE);
				}

				items = mCartUtils.getListProducts(cartId);

				Double totalGeneral = 0.0;
				for (ProductItem productItem : items) {
					// Prices are parsed as doubles and quantities as ints, so a quantity that is
					// not whole-number text throws NumberFormatException here.
					totalGeneral = totalGeneral + (Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty));
				}

				updateTotalCarts(cartId, String.valueOf(totalGeneral));

				String[] numberParts = NumberUtils
						.getDecimalNumberParts(String.valueOf(totalGeneral));
				String priceValue = numberParts[0];
				String centsValue = numberParts[1];

				total.setText(priceValue);
				cents.setText(centsValue);
				editPriceTotal.setText(priceValue + "." + centsValue);

				notifyRefresh();
				setIndicator();

			}
		});

		LinearLayout layoutLight = (LinearLayout) view.findViewById(R.id.stencil__layout_light);
		imageRed = (ImageView) view.findViewById(R.id.stencil__light_red);
		imageYellow = (ImageView) view.findViewById(R.id.stencil__light_yellow);
		imageGreen = (ImageView) view.findViewById(R.id.stencil__light_green);

		// The icons' click handlers are already set and stay attached, but cannot be reached while
		// the icons are gone.
		if (hideEditPrice) {
			imageEditPriceTotal.setVisibility(View.GONE);
			imageResetPriceTotal.setVisibility(View.GONE);
		}

		if (hideTrafficLight) {
			layoutLight.setVisibility(View.GONE);
		}

		editPriceTotal = (PopupEditText) view.findViewById(R.id.stencil__dynamic_edit_price_total_edit);
		// On Done, commits the typed total: a positive value is stored as the cart total, while
		// empty or non-positive input falls back to the sum of the rows.
		editPriceTotal.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard(editPriceTotal);

					total.setVisibility(View.VISIBLE);
					cents.setVisibility(View.VISIBLE);
					editPriceTotal.setVisibility(View.GONE);

					String newPrice = editPriceTotal.getText().toString();
					String[] numberParts;
					if (newPrice.length() > 0) {
						numberParts = NumberUtils
								.getDecimalNumberParts(newPrice);
						// NumberUtils.isPositive decides acceptance; a value equal to the row sum
						// turns the icon back off, and any other value marks the total as
						// overridden.
						if (NumberUtils.isPositive(numberParts)) {
							double totalGeneral = 0.0;
							for (ProductItem productItem : items) {
								totalGeneral = totalGeneral + (Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty));
							}

							// Doubles are compared exactly, so 30 and 30.0 match but a typed value
							// that differs only by rounding does not.
							double totalEdited = Double.parseDouble(newPrice);
							if (totalGeneral == totalEdited) {
								imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);

								if (!isTablet()) {
									imageEditPriceTotal.setVisibility(View.VISIBLE);
								}
							} else {
								imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
								if (!isTablet()) {
									imageEditPriceTotal.setVisibility(View.GONE);
									imageResetPriceTotal.setVisibility(View.VISIBLE);
								}
							}

							// Stores the text exactly as typed, not the reformatted parts.
							updateTotalCarts(cartId, newPrice);

						} else {
							imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
							if (!isTablet()) {
								imageEditPriceTotal.setVisibility(View.VISIBLE);
							}

							items = mCartUtils.getListProducts(cartId);

							Double totalGeneral = 0.0;
							for (ProductItem productItem : items) {
								totalGeneral = totalGeneral + (Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty));
							}

							updateTotalCarts(cartId, String.valueOf(totalGeneral));

							numberParts = NumberUtils
									.getDecimalNumberParts(String.valueOf(totalGeneral));
						}
					} else {
						imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
						if (!isTablet()) {
							imageEditPriceTotal.setVisibility(View.VISIBLE);
						}

						items = mCartUtils.getListProducts(cartId);

						Double totalGeneral = 0.0;
						for (ProductItem productItem : items) {
							totalGeneral = totalGeneral + (Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty));
						}

						updateTotalCarts(cartId, String.valueOf(totalGeneral));

						numberParts = NumberUtils
								.getDecimalNumberParts(String.valueOf(totalGeneral));
					}

					// Every branch has set numberParts, so the views show either the accepted
					// input or the recomputed sum.
					String priceValue = numberParts[0];
					String centsValue = numberParts[1];
					total.setText(priceValue);
					cents.setText(centsValue);

					editPriceTotal.setText(priceValue + "." + centsValue);
				}

				// These two calls run for every editor action, not only Done; returning false lets
				// the default action handling continue.
				notifyRefresh();
				setIndicator();

				return false;
			}
		});

		// When prices are hidden the total views stay gone, though the editors still exist.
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
		}

		ImageView deleteIv = (ImageView) view.findViewById(R.id.stencil__delete_imageview);
		// A host cart is not deleted from here: the user only sees an OK dialog with id 0, which
		// onPositiveClick ignores.
		deleteIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHostCart) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, null,
							getString(R.string.party_planning_host_cart_delete_dialog_message),
							getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				} else {
					deleteCart(cartId);
				}
			}
		});

		mImgSend = (ImageView) view.findViewById(R.id.stencil__send_imageview);
		mImgSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSendCreateCart();
			}
		});

		// This visibility is only the starting state; refreshViews shows the send icon whenever
		// the cart has rows.
		if (hasCashCarry) {
			mImgSend.setVisibility(View.VISIBLE);
		} else {
			mImgSend.setVisibility(View.GONE);
		}

		ImageView closeIv = (ImageView) view.findViewById(R.id.stencil__close_imageview);
		closeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (refreshCartsListener != null) {
					refreshCartsListener.refreshCartList();
				}

				closeFragment();
			}
		});

		mBtnCheckout = (Button) view.findViewById(R.id.stencil__checkout_background);
		if (hasCashCarry) {
			mBtnCheckout.setText(R.string.cash_carry__checkout);
		}

		// Checkout order: an expired purchase stops everything, cash-and-carry goes to the send
		// screen, a cart without a party checks out directly, and party carts branch on
		// partyStatus and host ownership.
		mBtnCheckout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (authenticatorService.validatePurchaseExpiration()) {
					BaseFragmentActivity.notifyPurchase();
					return;
				}

				if (!hasCashCarry) {
					if (partyId != 0) {
						if (isHostCart) {
							// For a host cart, status 2 starts closing, status 0 offers the party
							// details through CLOSE_PARTY, and any other status shows a not-ready
							// message.
							if (partyStatus == 2) {
								closeParty();
							} else if (partyStatus == 0) {
								DialogFragment dialog = MyAlertDialogFragment
										.newInstance(CartFragment.this, CLOSE_PARTY, null,
												getString(R.string.party_planning_checkout_party_unsynchronized_dialog_message),
												getString(R.string.party_planning__details),
												getString(android.R.string.cancel));
								showDialogOnTop(dialog);
							} else {
								DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, null,
										getString(R.string.party_planning_closing_not_ready_dialog_message),
										getString(android.R.string.ok), null);
								showDialogOnTop(dialog);
							}
						} else {
							// A guest cart is blocked only by status 0; any other status checks
							// out.
							if (partyStatus == 0) {
								DialogFragment dialog = MyAlertDialogFragment
										.newInstance(CartFragment.this, CLOSE_PARTY, null,
												getString(R.string.party_planning_checkout_party_unsynchronized_dialog_message),
												getString(R.string.party_planning__details),
												getString(android.R.string.cancel));
								showDialogOnTop(dialog);
							} else {
								checkoutCart();
							}
						}
					} else {

						checkoutCart();
					}
				} else {
					openSendCreateCart();
				}
			}
		});

		// Posting defers hiding the action bar until the current message has finished, after view
		// creation returns.
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				showActionBar(false);
			}
		});
	}

	/**
	 * Reloading here keeps the list and total current after coming back from other screens;
	 * refreshViews needs the adapter that notifyChange fills, and setIndicator reads the total
	 * text that notifyChange has just set.
	 */
	@Override
	public void onResume() {
		super.onResume();
		notifyChange();
		refreshViews();
		setIndicator();
		showActionBar(false);
	}

	/**
	 * Pushes the party details screen for this party onto the back stack over content_frame,
	 * passing partyId as text.
	 */
	private void detailsParty() {
		CreatePartyFragment newPartyFragment = new CreatePartyFragment();
		Bundle extra = new Bundle();
		extra.putBoolean("fromParty", true);
		extra.putBoolean("fromPartyCatalog", true);
		extra.putString("partyId", String.valueOf(partyId));
		newPartyFragment.setArguments(extra);

		FragmentManager fm = getFragmentManager();
		fm.beginTransaction().setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
				.add(R.id.content_frame, newPartyFragment).addToBackStack(null).commit();
	}

	/**
	 * Request code matched in onActivityResult for the result of PartyClosingActivity.
	 */
	final static int REQUEST_CLOSING_PARTY = 1;

	/**
	 * Starts closing only when rewards exist and, if the resource flag requires donations, the
	 * donations catalog has at least one product; otherwise it shows the data-download message.
	 */
	private void closeParty() {
		boolean hasRewards = commonModuleManager.hasRewards();
		boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
		String donationsCatalogId = catalogsService.getDonationsCatalogId();

		boolean hasDonations = containsProductInCatalog(donationsCatalogId);

		if (hasRewards && ((donationsRequired && hasDonations) || !donationsRequired)) {
			Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
			intent.putExtra(EXTRA_PARTY_ID, partyId);
			startActivityForResult(intent, REQUEST_CLOSING_PARTY);
		} else {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, null,
					getString(R.string.stencil__data_download), getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		}
	}

	/**
	 * Starts the search loader with id 0; onTextSearchChanged restarts the same id, so each search
	 * replaces the previous cursor.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getLoaderManager().initLoader(0, null, getProductsSearchLoader);
	}

	/**
	 * Lets the catalog list refresh its cart view once this view is torn down.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (refreshListContentListener != null) {
			refreshListContentListener.refreshCartList();
		}
	}

	private int partyStatus;

	/**
	 * Returns the int in column 3 of the projection for the last matching party row, or 0 when
	 * there is no row or the query returns null.
	 */
	private int getPartyStatus() {
		int partyStatus = 0;
		StencilContentUri content = new StencilContentUri(getActivity());
		String selection = "party_id=?";
		Cursor cursor = getActivity().getContentResolver()
				.query(content.getPartiesUri(), PartyQuery.PROJECTION, selection, new String[] { String.valueOf(partyId) }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				partyStatus = cursor.getInt(3);
			}
			cursor.close();
		}

		return partyStatus;
	}

	public void setRefreshCartsListener(RefreshCartsListener refreshCartsListener) {
		this.refreshCartsListener = refreshCartsListener;
	}

	/**
	 * Opens SendCartFragment over content_frame with this cart's id and name; it is added to the
	 * back stack, so popping returns here.
	 */
	private void openSendCreateCart() {
		SendCartFragment sendCartFragment = new SendCartFragment();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Bundle bundle = new Bundle();
		bundle.putString("cartId", cartId);
		bundle.putString("cartName", cartName);
		bundle.putBoolean("fromCatalogs", true);
		bundle.putInt("sendCart", 4);
		sendCartFragment.setArguments(bundle);
		fm.beginTransaction().add(R.id.content_frame, sendCartFragment).addToBackStack(null).commit();
	}

	/**
	 * Builds checkout extras from the cart's stored extra data and opens CheckOutCartFragment when
	 * settings exist and the donations rule is met; otherwise it shows the data-download message.
	 */
	private void checkoutCart() {
		mBtnCheckout.setEnabled(false);

		List<Setting> settings = commonModuleManager.getSettings();
		boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
		String donationsCatalogId = catalogsService.getDonationsCatalogId();

		boolean hasDonations = containsProductInCatalog(donationsCatalogId);

		// Example: with donations not required any non-empty settings list passes; with donations
		// required it also needs a product in the donations catalog.
		if ((settings.size() > 0) && ((donationsRequired && hasDonations) || !donationsRequired)) {
			ContentUriCarts content = new ContentUriCarts(getActivity());
			String extraData = content.getExtraData(cartId);
			Bundle extras = new Bundle();
			extras.putString("extraData", extraData);
			extras.putBoolean("extraFromCatalog", isFromCatalog);
			CheckOutCartFragment.viewCheckOutCart(getFragmentManager(), extras);
		} else {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 0, null,
					getString(R.string.stencil__data_download), getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		}

		// The button was disabled on entry and comes back after 1000 ms, whichever branch ran,
		// which absorbs repeated taps.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mBtnCheckout.setEnabled(true);
			}
		}, 1000);
	}

	/**
	 * True when the product-price query for the catalog returns at least one row; a null catalog
	 * id returns false without querying.
	 */
	private boolean containsProductInCatalog(String catalogId) {
		boolean containsProduct = false;
		if (catalogId != null) {
			StencilContentUri content = new StencilContentUri(getActivity());
			String selection = "products.catalogId=?";
			Cursor cursor = getActivity().getContentResolver()
					.query(content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, new String[] { catalogId }, null);
			if (cursor != null && cursor.moveToNext()) {
				containsProduct = true;
			}

			if (cursor != null) {
				cursor.close();
			}
		}

		return containsProduct;
	}

	/**
	 * After the user confirms, removes the cart's item rows and then the cart row, recalculates
	 * the party state, logs the action and leaves the screen.
	 */
	private void deleteCart(final String cartId) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.stencil__catalog_delete_order).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String where = "cart_id=?";
						ContentUriCarts content = new ContentUriCarts(getActivity());

						getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[] { cartId });

						content.delete(where, new String[] { cartId });

						// A party that still has open carts goes to state 1, and one with none
						// left goes to state 2.
						if (partyId != 0) {
							int newPartyState;
							boolean hasCarts = content.hasOpenCarts(String.valueOf(partyId));
							if (hasCarts) {
								newPartyState = 1;
							} else {
								newPartyState = 2;
							}

							StencilContentUri contentUri = new StencilContentUri(getActivity());
							ContentValues valuesParty = new ContentValues();
							valuesParty.put("state", newPartyState);

							getActivity().getContentResolver().update(contentUri.getPartiesUri(), valuesParty,
									"party_id=?", new String[] { String.valueOf(partyId) });
						}

						String detailActionParams = ";action=delete;";
						ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");

						notifyRefresh();
						closeFragment();
					}
				}).setNegativeButton(android.R.string.no, null).create();
		dialog.show();
	}

	/**
	 * Deletes one product row, then stores as the cart total either the sum of the remaining rows
	 * when items is given, or cartTotal minus qty times price; that difference is also returned.
	 * Example: cartTotal "0", qty "1", price "12.5" returns "-12.50" in a locale that uses a dot.
	 */
	public String deleteCartItem(String cartId, String sku, String price, String qty, String cartTotal, List<ProductItem> items) {
		ContentUriCarts content = new ContentUriCarts(getActivity());
		String whereDelete = "cart_id=? AND sku=?";
		getActivity().getContentResolver().delete(content.getCartItemsUri(), whereDelete, new String[] { cartId, sku });
		String s = rest(cartTotal, mult(qty, price));
		double totalProducts = 0.0;
		if (items != null) {
			for (ProductItem productItem : items) {
				// Rows with the deleted sku are skipped, so every row with that sku is left out of
				// the sum.
				if (!productItem.sku.equals(sku)) {
					totalProducts = totalProducts + (Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty));
				}
			}
		}

		String whereUpdate = "cart_id=?";
		ContentValues values = new ContentValues();
		values.put("total", items != null ? String.valueOf(totalProducts) : s);
		content.update(values, whereUpdate, new String[] { cartId });

		return s;
	}

	/**
	 * Writes the row's quantity and unit price, then stores as total either the sum over items
	 * when given, or cartTotal plus qty times price; the returned string is always that second
	 * value. Example: cartTotal "0", qty "2", price "4.5" returns "9.00".
	 */
	public String updateCartItem(String cartId, String sku, String price, String qty, String cartTotal, List<ProductItem> items) {
		ContentUriCarts content = new ContentUriCarts(getActivity());
		String whereUpdateItem = "cart_id=? AND sku=?";
		ContentValues values = new ContentValues();
		// Minus signs are removed, so "-3" is stored as "3".
		values.put("quantity", qty.replace("-", ""));

		values.put("unit_price", price);
		getActivity().getContentResolver().update(content.getCartItemsUri(), values, whereUpdateItem, new String[] { cartId, sku });
		String s = sum(cartTotal, mult(qty, price));
		double totalProducts = 0.0;
		if (items != null) {
			for (ProductItem productItem : items) {
				// Uses each item's in-memory price and quantity, so the total only reflects what
				// the caller has already written into items.
				totalProducts = totalProducts + (Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty));
			}
		}
		String whereUpdate = "cart_id=?";
		ContentValues values1 = new ContentValues();
		values1.put("total", items != null ? String.valueOf(totalProducts) : s);
		content.update(values1, whereUpdate, new String[] { cartId });
		return s;

	}

	/**
	 * Overwrites the stored total with the text as given and no formatting; callers pass raw
	 * double text such as "30.0".
	 */
	public void updateTotalCarts(String cartId, String total) {
		ContentUriCarts content = new ContentUriCarts(getActivity());
		String whereUpdate = "cart_id=?";
		ContentValues values = new ContentValues();
		values.put("total", total);
		content.update(values, whereUpdate, new String[] { cartId });
	}

	/**
	 * Sums price times quantity over items and stores it; a null list stores "0.0".
	 */
	public void updateTotalCarts(String cartId, List<ProductItem> items) {
		double totalProducts = 0.0;
		if (items != null) {
			for (ProductItem productItem : items) {
				totalProducts = totalProducts + (Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty));
			}
		}
		updateTotalCarts(cartId, String.valueOf(totalProducts));
	}

	/**
	 * Parses both values with a dot as the decimal separator and returns their sum with two
	 * decimals. A parse failure is only logged: if valueA fails both stay 0, and if only valueB
	 * fails valueA is kept.
	 */
	private String sum(String valueA, String valueB) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double valueAd = 0.0;
		double valueBd = 0.0;
		try {
			valueAd = df.parse(valueA).doubleValue();
			valueBd = df.parse(valueB).doubleValue();
		} catch (ParseException e) {

			e.printStackTrace();
		}
		// Formatting uses the default locale, so the result may come back with a comma, for
		// example "12,50".
		return String.format(Locale.getDefault(), "%.2f", (valueAd + valueBd));
	}

	/**
	 * Shows the stored cart total rather than the row sum, then runs the indicator again against
	 * the new text.
	 */
	private void notifyChangeItemTotalGeneral() {
		ContentUriCarts content = new ContentUriCarts(getActivity());
		double totalGerenal = content.getTotal(cartId);
		String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));

		total.setText(numberParts[0]);
		cents.setText(numberParts[1]);
		editPriceTotal.setText(numberParts[0] + "." + numberParts[1]);

		setIndicator();
	}

	/**
	 * Example with acceptable 20 and tolerance 5: 26 lights green, 14 lights red, and anything
	 * from 15 to 25 lights yellow.
	 */
	private void setIndicator() {
		double specialMarginPercentage = getSpecialMarginPercentage();

		if (specialMarginPercentage > (acceptableMarginPercentage + tolerancePercentage)) {
			imageRed.setImageResource(R.drawable.ic_light_red_off);
			imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
			imageGreen.setImageResource(R.drawable.ic_light_green_on);
		} else if (specialMarginPercentage < (acceptableMarginPercentage - tolerancePercentage)) {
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
	 * Each row adds qty times (originPrice minus member price) to the suggested margin, qty times
	 * member price to the secondary total and qty times price to the modified total; the result is
	 * the achieved margin as a percentage of the suggested one.
	 */
	private double getSpecialMarginPercentage() {
		double suggestedMarginTotal = 0.0;
		List<ProductItem> items = mCartUtils.getListProducts(cartId);
		double totalSecondaryPrice = 0.0;
		double totalModifiedPrice = 0.0;
		for (ProductItem productItem : items) {
			double basePrice = Double.parseDouble(productItem.originPrice);
			double secondaryPrice = getAmountProduct(productItem.sku);
			double modifiedPrice = Double.parseDouble(productItem.price);

			double suggestedMargin = basePrice - secondaryPrice;
			suggestedMarginTotal += suggestedMargin * Integer.parseInt(productItem.qty);
			totalSecondaryPrice = totalSecondaryPrice + (secondaryPrice * Integer.parseInt(productItem.qty));
			totalModifiedPrice = totalModifiedPrice + (modifiedPrice * Integer.parseInt(productItem.qty));
		}

		ContentUriCarts content = new ContentUriCarts(getActivity());
		double totalCart = content.getTotal(cartId);
		String totalNow = total.getText().toString();
		String centsNow = cents.getText().toString();
		// Rebuilt from the two total views, so it needs them to hold whole and cents digits that
		// parse as a double.
		double modifiedTotal = Double.parseDouble(totalNow + "." + centsNow);

		double specialMarginPercentage;
		// A shown total that differs from the stored one is used directly; otherwise the per-row
		// prices are used. Example: one row of quantity 2 with originPrice 100, member price 60
		// and price 90 gives (180 - 120) * 100 / 80 = 75.
		if (modifiedTotal != totalCart) {
			// With a zero suggested margin the double division gives infinity or NaN; NaN fails
			// both comparisons in setIndicator and lights yellow.
			specialMarginPercentage = (modifiedTotal - totalSecondaryPrice) * 100 / suggestedMarginTotal;
		} else {
			specialMarginPercentage = (totalModifiedPrice - totalSecondaryPrice) * 100 / suggestedMarginTotal;
		}

		return specialMarginPercentage;
	}

	/**
	 * Reads column 1 of the first price row for the sku in the memberPrice list; no row gives 0.0.
	 */
	private double getAmountProduct(String sku) {
		StencilContentUri content = new StencilContentUri(getActivity());
		String selection = "sku=? AND priceList=?";
		Cursor cursor = getActivity().getContentResolver()
				.query(content.getPriceUri(), PriceQuery.PROJECTION, selection, new String[] { sku, memberPrice }, null);
		String amountProduct = "";
		if (cursor != null && cursor.moveToNext()) {
			amountProduct = cursor.getString(1);
		}

		if (cursor != null) {
			cursor.close();
		}

		return (amountProduct.length() > 0 ? Double.parseDouble(amountProduct) : 0.0);
	}

	public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener) {
		this.refreshContentListener = listener;
	}

	public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener listener) {
		this.refreshListContentListener = listener;
	}

	private void notifyRefresh() {
		if (refreshContentListener != null) {
			refreshContentListener.refreshCartList();
		}
		if (refreshListContentListener != null) {
		}
		if (refreshCartsListener != null) {
		}
	}

	/**
	 * An empty host cart keeps checkout enabled, so a host with no rows can still reach the party
	 * branches of checkout; an empty guest cart disables checkout and hides send.
	 */
	private void refreshViews() {
		if (adapter.getCount() > 0) {
			mBtnCheckout.setEnabled(true);
			mImgSend.setEnabled(true);
			mImgSend.setVisibility(View.VISIBLE);
		} else {
			if (isHostCart) {
				mBtnCheckout.setEnabled(true);
				mImgSend.setEnabled(false);
				mImgSend.setVisibility(View.GONE);
			} else {
				mBtnCheckout.setEnabled(false);
				mImgSend.setEnabled(false);
				mImgSend.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reloads rows, refills the adapter, counts units and sums price times quantity, picks the
	 * total to show and sets the edit or reset icon, then rewrites the cart's stored JSON extra
	 * data and total.
	 */
	private void notifyChange() {
		items = mCartUtils.getListProducts(cartId);

		// clear empties the list the adapter was built on and addAll copies in the fresh rows, so
		// getItem returns the same ProductItem objects that the items field holds.
		adapter.clear();
		adapter.addAll(items);
		adapter.notifyDataSetChanged();

		double totalProducts = 0.0;
		int totalItems = 0;

		List<OrderItem> orderItems = new ArrayList<OrderItem>();
		for (ProductItem productItem : items) {
			OrderItem orderItem = OrderItem.getOrderByObject(productItem);
			orderItems.add(orderItem);

			totalItems += Integer.parseInt(productItem.qty);

			totalProducts = totalProducts + (Double.parseDouble(productItem.price) * Integer.parseInt(productItem.qty));
		}

		if (isTablet()) {
			// Tablets show the unit count in the title, so two rows with quantities 3 and 1 show
			// 4.
			titleTv.setText(getResources().getString(R.string.stencil__catalog_dimamic_title, cartName, totalItems));
		} else {
			titleTv.setText(cartName);
		}

		ContentUriCarts content = new ContentUriCarts(getActivity());
		double totalGerenal = content.getTotal(cartId);
		String[] numberParts;
		// A positive stored total that differs from the row sum is a manual override and is shown;
		// otherwise the row sum is shown. Example: a stored 0 with rows summing 30 shows 30.
		if (totalGerenal > 0 && totalGerenal != totalProducts) {
			numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
		} else {
			numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalProducts));
		}

		if (!hideEditPrice) {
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

		total.setText(numberParts[0]);
		cents.setText(numberParts[1]);
		editPriceTotal.setText(numberParts[0] + "." + numberParts[1]);

		ContentValues valuesDataExtra = new ContentValues();
		// The stored extra data is parsed into CheckOutPojo, its item lists are replaced by the
		// rebuilt order items, its subtotal is set to the stored total, and it is serialised back.
		CheckOutPojo dataCart = new Gson().fromJson(mCartUtils.getExtraData(cartId), CheckOutPojo.class);
		dataCart.Items = orderItems;
		dataCart.order.OrderItems = orderItems;
		dataCart.totals.subtotal = totalGerenal;

		String data = new Gson().toJson(dataCart);

		valuesDataExtra.put("extra_data", data);
		// Writes the stored total back as read, not the row sum.
		valuesDataExtra.put("total", totalGerenal);
		content.updateByCartId(valuesDataExtra, cartId);

	}

	/**
	 * Pops the top entry of the activity's back stack, which removes this screen when it was the
	 * last one pushed.
	 */
	public void closeFragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		fm.popBackStack();
	}

	@Override
	public void onTextSearchChanged(String search) {
		mSearchTemp = search;
		getLoaderManager().restartLoader(0, null, getProductsSearchLoader);
	}

	/**
	 * Shows the search results only while the search view is expanded.
	 */
	@Override
	public void onCollapsedChanged(boolean collapsed) {
		int i = collapsed ? View.GONE : View.VISIBLE;
		mContentSearch.setVisibility(i);
	}

	@Override
	public void onStop() {
		// Shows the action bar that onResume hid, but only for the DYNAMIC_CATALOG type.
		if (typeDynamicCatalog == DYNAMIC_CATALOG) {
			showActionBar(true);
		}
		super.onStop();
	}

	@Override
	public void showActionBar(boolean isVisible) {
		// Does nothing without an activity or action bar; if the reflective call fails the
		// exception is only logged and the bar is still shown or hidden.
		if (getActivity() != null) {
			if (getActivity().getActionBar() != null) {
				// Turn off the show/hide animation through the hidden action bar method
				try {
					Method mShowHideAnimationEnabled = getActivity().getActionBar().getClass()
							.getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
					mShowHideAnimationEnabled.invoke(getActivity().getActionBar(), false);
				} catch (Exception exception) {

					exception.printStackTrace();
				}
				if (isVisible)
					getActivity().getActionBar().show();
				else
					getActivity().getActionBar().hide();
			}
		}
	}

	/**
	 * Same parsing and fallback as sum, but returns valueA minus valueB with two decimals.
	 */
	private String rest(String valueA, String valueB) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double valueAd = 0.0;
		double valueBd = 0.0;
		try {
			valueAd = df.parse(valueA).doubleValue();
			valueBd = df.parse(valueB).doubleValue();
		} catch (ParseException e) {

			e.printStackTrace();
		}
		return String.format(Locale.getDefault(), "%.2f", (valueAd - valueBd));
	}

	/**
	 * Multiplies the two parsed values and formats the result to two decimals in the default
	 * locale; if the text then holds more than one comma, only one character after the first comma
	 * is kept. Example: "2" and "4.5" give "9.00" in a locale that uses a dot.
	 */
	private String mult(String valueA, String valueB) {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("0.#", otherSymbols);
		double valueAd = 0.0;
		double valueBd = 0.0;
		try {
			valueAd = df.parse(valueA).doubleValue();
			valueBd = df.parse(valueB).doubleValue();
		} catch (ParseException e) {

			e.printStackTrace();
		}
		String mult = String.format(Locale.getDefault(), "%.2f", (valueAd * valueBd));
		if (countDecimal(mult) > 1) {
			int index = mult.indexOf(",");
			if (index > 0) {
				mult = mult.substring(0, index + 2);
			}
		}
		return mult;
	}

	/**
	 * Counts comma characters, whatever locale produced the text.
	 */
	private int countDecimal(String mult) {
		int counter = 0;
		for (int i = 0; i < mult.length(); i++) {
			if (mult.charAt(i) == ',')
				counter++;
		}
		return counter;
	}

	/**
	 * Row adapter over ProductItem; each row's handlers write changes straight to storage and then
	 * refresh totals, the indicator and the listeners through the fragment.
	 */
	private class CartItemsAdapter extends ArrayAdapter<ProductItem> {
		private final LayoutInflater inflater;

		public CartItemsAdapter(Context context, int textViewResourceId, List<ProductItem> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View v = view;
			// Child views are looked up once per inflated row and cached in the row's tags, keyed
			// by their ids; recycled rows read them back from the tags.
			if (v == null) {
				v = inflater.inflate(R.layout.stencil__view_cart_item, viewGroup, false);

				v.setTag(R.id.stencil__layout_parent, v.findViewById(R.id.stencil__layout_parent));
				v.setTag(R.id.layout_percentage, v.findViewById(R.id.layout_percentage));
				v.setTag(R.id.layout_percentage_1, v.findViewById(R.id.layout_percentage_1));
				v.setTag(R.id.layout_percentage_2, v.findViewById(R.id.layout_percentage_2));
				v.setTag(R.id.layout_percentage_3, v.findViewById(R.id.layout_percentage_3));
				v.setTag(R.id.layout_price, v.findViewById(R.id.layout_price));
				v.setTag(R.id.stencil__dynamic_catalog_detail_title, v.findViewById(R.id.stencil__dynamic_catalog_detail_title));
				v.setTag(R.id.stencil__dynamic_catalog_detail_image, v.findViewById(R.id.stencil__dynamic_catalog_detail_image));
				v.setTag(R.id.stencil__dynamic_catalog_detail_price_title, v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title));
				v.setTag(R.id.textViewPriceViewPrice, v.findViewById(R.id.textViewPriceViewPrice));
				v.setTag(R.id.stencil__dynamic_catalog_cents, v.findViewById(R.id.stencil__dynamic_catalog_cents));
				v.setTag(R.id.stencil__dynamic_catalog_detail_sku, v.findViewById(R.id.stencil__dynamic_catalog_detail_sku));
				v.setTag(R.id.stencil__dynamic_catalog_quantity, v.findViewById(R.id.stencil__dynamic_catalog_quantity));
				v.setTag(R.id.stencil__dynamic_catalog_delete, v.findViewById(R.id.stencil__dynamic_catalog_delete));
				v.setTag(R.id.stencil__dynamic_catalog_buyer_type, v.findViewById(R.id.stencil__dynamic_catalog_buyer_type));

				v.setTag(R.id.percent_1, v.findViewById(R.id.percent_1));
				v.setTag(R.id.percent_2, v.findViewById(R.id.percent_2));
				v.setTag(R.id.percent_3, v.findViewById(R.id.percent_3));
				v.setTag(R.id.stencil__dynamic_edit_price, v.findViewById(R.id.stencil__dynamic_edit_price));
				v.setTag(R.id.stencil__dynamic_reset_price, v.findViewById(R.id.stencil__dynamic_reset_price));
				v.setTag(R.id.stencil__edit_price, v.findViewById(R.id.stencil__edit_price));
			}

			LinearLayout layoutParent = (LinearLayout) v.getTag(R.id.stencil__layout_parent);
			final LinearLayout layoutPercentages = (LinearLayout) v.getTag(R.id.layout_percentage);
			final RelativeLayout layoutPercentage1 = (RelativeLayout) v.getTag(R.id.layout_percentage_1);
			final RelativeLayout layoutPercentage2 = (RelativeLayout) v.getTag(R.id.layout_percentage_2);
			final RelativeLayout layoutPercentage3 = (RelativeLayout) v.getTag(R.id.layout_percentage_3);
			final LinearLayout layoutPrice = (LinearLayout) v.getTag(R.id.layout_price);
			final ImageView picture = (ImageView) v.getTag(R.id.stencil__dynamic_catalog_detail_image);
			final TextView title = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_title);
			final TextView priceTitle = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_price_title);
			final TextView priceRow = (TextView) v.getTag(R.id.textViewPriceViewPrice);
			final TextView centsRow = (TextView) v.getTag(R.id.stencil__dynamic_catalog_cents);
			final TextView sku = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_sku);
			final TextView qty = (TextView) v.getTag(R.id.stencil__dynamic_catalog_quantity);
			final ImageView deletePic = (ImageView) v.getTag(R.id.stencil__dynamic_catalog_delete);

			final LinearLayout buyerTypeLinearlayout = (LinearLayout) v.getTag(R.id.stencil__dynamic_catalog_buyer_type);
			final PopupEditText editPriceText = (PopupEditText) v.getTag(R.id.stencil__edit_price);

			final TextView percentage1 = (TextView) v.getTag(R.id.percent_1);
			final TextView percentage2 = (TextView) v.getTag(R.id.percent_2);
			final TextView percentage3 = (TextView) v.getTag(R.id.percent_3);

			// The labels need at least three entries in percentages, otherwise this throws
			// ArrayIndexOutOfBoundsException.
			percentage1.setText("%" + percentages[0]);
			percentage2.setText("%" + percentages[1]);
			percentage3.setText("%" + percentages[2]);

			final ProductItem item = getItem(i);

			final ImageView editPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_edit_price);
			final ImageView resetPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_reset_price);

			if (hideEditPrice) {
				editPriceImage.setVisibility(View.GONE);
				resetPriceImage.setVisibility(View.GONE);
			} else {
				// Price and origin price are compared as text, so "10" and "10.0" count as a
				// changed price. Tablets always show the reset icon, while phones show either edit
				// or reset.
				if (isTablet()) {
					if (item.price.equals(item.originPrice)) {
						editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
					} else {
						editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
					}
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

			String[] numberParts = NumberUtils
					.getDecimalNumberParts(item.price);
			CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, item.discriminator);
			String priceValue = numberParts[0];
			String centsValue = numberParts[1];

			// A missing or empty path clears the image, so a recycled row does not keep the
			// previous product's picture.
			if ((item.drawablePath != null) && (!item.drawablePath.isEmpty())) {
				picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
			} else {
				picture.setImageDrawable(null);
			}

			title.setText(item.title);

			if (hidePriceCatalog) {
				priceTitle.setVisibility(View.GONE);
				priceRow.setVisibility(View.GONE);
				centsRow.setVisibility(View.GONE);

			} else {
				priceTitle.setVisibility(View.VISIBLE);
				priceRow.setVisibility(View.VISIBLE);
				centsRow.setVisibility(View.VISIBLE);

				priceRow.setText(priceValue);
				centsRow.setText(centsValue);
				editPriceText.setText(priceValue + "." + centsValue);
			}
			sku.setText(item.sku);

			// Quantities are padded to two digits: 3 shows as "03", 12 as "12".
			qty.setText(String.format("%02d", Integer.parseInt(item.qty)));

			// Listeners are set on every bind because a recycled row would otherwise act on the
			// item it showed before.
			layoutParent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap adds one unit; the total written by updateCartItem is then replaced by
					// one recomputed from freshly read rows.
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
					item.qty = String.valueOf(Integer.parseInt(item.qty) + 1);
					qty.setText(String.format("%02d", Integer.parseInt(item.qty)));
					updateCartItem(cartId, item.sku, item.price, item.qty, "0", items);
					updateTotalCarts(cartId, mCartUtils.getListProducts(cartId));
					notifyChange();
					notifyRefresh();
					setIndicator();
				}
			});

			if (!hideEditPrice) {
				// A long press shows the three discount buttons, and phones hide the picture to
				// make room; returning false leaves the press unconsumed.
				layoutParent.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						layoutPercentages.setVisibility(View.VISIBLE);
						if (!isTablet()) {
							picture.setVisibility(View.GONE);
						}
						return false;
					}
				});
			}

			// Removes one unit; reaching zero deletes the row for this sku instead of storing a
			// zero quantity.
			deletePic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
					item.qty = String.valueOf(Integer.parseInt(item.qty) - 1);
					qty.setText(String.format("%02d", Integer.parseInt(item.qty)));

					if (Integer.parseInt(item.qty) == 0) {
						// Passes "1" as quantity and "0" as total, so only the delete and the
						// total recalculation over items take effect.
						deleteCartItem(cartId, item.sku, item.price, "1", "0", items);
					} else {
						updateCartItem(cartId, item.sku, item.price, item.qty, "0", items);
					}
					// refreshViews runs after notifyChange so the button states see the new row
					// count.
					updateTotalCarts(cartId, mCartUtils.getListProducts(cartId));
					notifyChange();
					notifyRefresh();
					refreshViews();
				}
			});

			// Opens this row's price editor, closing any other open editor first, and hides the
			// discount buttons if they are showing.
			editPriceImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (editTextSelected != null) {
						editTextSelected.setVisibility(View.GONE);
						priceLayoutSelected.setVisibility(View.VISIBLE);
						priceViewSelected.setVisibility(View.VISIBLE);
					}
					editTextSelected = editPriceText;
					priceLayoutSelected = layoutPrice;
					priceViewSelected = priceTitle;
					layoutPrice.setVisibility(View.GONE);
					priceTitle.setVisibility(View.INVISIBLE);
					editPriceText.setVisibility(View.VISIBLE);
					editPriceText.requestFocus();
					showKeyboard();
					if (layoutPercentages.isShown()) {
						layoutPercentages.setVisibility(View.GONE);
						picture.setVisibility(View.VISIBLE);
					}
				}
			});

			// Puts the row back to originPrice both in memory and in storage, then recomputes the
			// stored total and shows it through notifyChangeItemTotalGeneral.
			resetPriceImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editPriceImage.setImageResource(R.drawable.ic_edit_price_off);

					if (!isTablet()) {
						editPriceImage.setVisibility(View.VISIBLE);
						resetPriceImage.setVisibility(View.GONE);
					}

					item.price = item.originPrice;
					final String[] numberParts = NumberUtils
							.getDecimalNumberParts(item.originPrice);

					updateCartItem(cartId, item.sku, item.originPrice, item.qty, "0", items);

					String priceValue = numberParts[0];
					String centsValue = numberParts[1];
					priceRow.setText(priceValue);
					centsRow.setText(centsValue);
					editPriceText.setText(priceValue + "." + centsValue);

					// items is reread so the total and later handlers use the stored prices.
					items = mCartUtils.getListProducts(cartId);
					updateTotalCarts(cartId, items);
					notifyChangeItemTotalGeneral();
					notifyRefresh();
					setIndicator();
				}
			});

			// Discounts always start from originPrice, so repeated taps do not compound. Example:
			// originPrice 50 with percentages[0] of "10" stores 45.0.
			layoutPercentage1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					double priceCalculate = Double.parseDouble(item.originPrice);
					priceCalculate -= Double.parseDouble(percentages[0]) / 100 * priceCalculate;

					updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.qty, "0", items);
					String[] numberParts = NumberUtils
							.getDecimalNumberParts(String.valueOf(priceCalculate));

					String priceValue = numberParts[0];
					String centsValue = numberParts[1];
					priceRow.setText(priceValue);
					centsRow.setText(centsValue);
					editPriceText.setText(priceValue + "." + centsValue);
					layoutPercentages.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
					items = mCartUtils.getListProducts(cartId);
					updateTotalCarts(cartId, items);
					notifyChange();
					setIndicator();

				}
			});

			// Same as the first discount button, using percentages[1].
			layoutPercentage2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					double priceCalculate = Double.parseDouble(item.originPrice);
					priceCalculate -= Double.parseDouble(percentages[1]) / 100 * priceCalculate;

					updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.qty, "0", items);
					String[] numberParts = NumberUtils
							.getDecimalNumberParts(String.valueOf(priceCalculate));

					String priceValue = numberParts[0];
					String centsValue = numberParts[1];
					priceRow.setText(priceValue);
					centsRow.setText(centsValue);
					editPriceText.setText(priceValue + "." + centsValue);
					layoutPercentages.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
					items = mCartUtils.getListProducts(cartId);
					updateTotalCarts(cartId, items);
					notifyChange();
					setIndicator();

				}
			});

			// Same as the first discount button, using percentages[2].
			layoutPercentage3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					double priceCalculate = Double.parseDouble(item.originPrice);
					priceCalculate -= Double.parseDouble(percentages[2]) / 100 * priceCalculate;

					updateCartItem(cartId, item.sku, String.valueOf(priceCalculate), item.qty, "0", items);
					String[] numberParts = NumberUtils
							.getDecimalNumberParts(String.valueOf(priceCalculate));
					String priceValue = numberParts[0];
					String centsValue = numberParts[1];
					priceRow.setText(priceValue);
					centsRow.setText(centsValue);
					editPriceText.setText(priceValue + "." + centsValue);
					layoutPercentages.setVisibility(View.GONE);
					picture.setVisibility(View.VISIBLE);
					items = mCartUtils.getListProducts(cartId);
					updateTotalCarts(cartId, items);
					notifyChange();
					setIndicator();
				}
			});

			// On Done: a positive input equal to originPrice, compared part by part with
			// NumberUtils.equals, resets the row, any other positive value becomes the new price,
			// and empty or non-positive input goes back to originPrice; the result is stored and
			// the total recomputed.
			editPriceText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

					if (actionId == EditorInfo.IME_ACTION_DONE) {
						Utils.hideKeyboard(editPriceText);
						hideKeyboard(editPriceText);
						layoutPrice.setVisibility(View.VISIBLE);
						priceTitle.setVisibility(View.VISIBLE);
						editPriceText.setVisibility(View.GONE);
						if (!picture.isShown())
							picture.setVisibility(View.VISIBLE);

						String newPrice = editPriceText.getText().toString();
						String[] numberParts;
						if (newPrice.length() > 0) {
							numberParts = NumberUtils
									.getDecimalNumberParts(newPrice);
							if (NumberUtils.isPositive(numberParts)) {
								String[] centsNumberParts = NumberUtils.getDecimalNumberParts(item.originPrice);
								if (NumberUtils.equals(numberParts, centsNumberParts)) {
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
									// The typed text becomes the price as is, and later total sums
									// parse it with Double.parseDouble.
									item.price = newPrice;
								}
							} else {
								numberParts = NumberUtils
										.getDecimalNumberParts(item.originPrice);
								editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
								if (!isTablet()) {
									editPriceImage.setVisibility(View.VISIBLE);
								}
								item.price = item.originPrice;
							}

							updateCartItem(cartId, item.sku, item.price, item.qty, "0", items);
						} else {
							editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
							if (!isTablet()) {
								editPriceImage.setVisibility(View.VISIBLE);
							}
							item.price = item.originPrice;

							numberParts = NumberUtils
									.getDecimalNumberParts(item.originPrice);
							updateCartItem(cartId, item.sku, item.originPrice, item.qty, "0", items);
						}

						String priceValue = numberParts[0];
						String centsValue = numberParts[1];
						priceRow.setText(priceValue);
						centsRow.setText(centsValue);
						String editPrice = priceValue + "." + centsValue;
						editPriceText.setText(editPrice);

						items = mCartUtils.getListProducts(cartId);
						updateTotalCarts(cartId, items);
						notifyChangeItemTotalGeneral();
						notifyRefresh();
						setIndicator();
					}

					// Returning false lets the editor's default action handling run as well.
					return false;
				}
			});

			return v;
		}
	}

	/**
	 * Cursor adapter for search results; every bound row builds an ItemCatalog from the cursor and
	 * mCart and looks up its catalog name.
	 */
	private class ProductsSearchAdapter extends CursorAdapter {

		public ProductsSearchAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context arg1, Cursor cursor) {
			ProductSearchItemView v = (ProductSearchItemView) view;
			final ItemCatalog itemCatalog = ItemCatalog.initWithAttributesByCursor(cursor, mCart);
			ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
			itemCatalog.setAssetName(contentUriCarts.getCatalogNameById(itemCatalog.getCatalogId()));

			v.set(itemCatalog, hidePriceCatalog);
			// Tapping a result adds it to the cart, reloads the list and totals, collapses the
			// search view and hides the keyboard.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCartUtils.addItemCart(itemCatalog);
					notifyChange();

					mSearchView.updateViewsVisibility(true);
					Utils.hideKeyboard(mSearchView);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup arg2) {
			return new ProductSearchItemView(context);
		}
	}

	/**
	 * Callbacks for loader 0; mSearchTemp must be set before restartLoader, because onCreateLoader
	 * reads it to build the query.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> getProductsSearchLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			String selection;
			// A non-empty term matches name or sku anywhere in the text, so "ball" becomes
			// "%ball%", limited to the "Base" price list; otherwise the catalog-id selection is
			// used instead of a text match.
			if (mSearchTemp != null && !mSearchTemp.isEmpty()) {
				selection = "(products.name like ? OR products.sku like ?) AND prices_lists.priceList=?";
				String pattern = "%" + mSearchTemp + "%";

				StencilContentUri content = new StencilContentUri(getActivity());
				loader = new CursorLoader(getActivity(), content.getProductPriceUri(), ProductsQuery.PROJECTION_SEARCH, selection,
						new String[] { pattern, pattern, "Base" }, null);
			} else {
				selection = "products.catalogId=?";
				StencilContentUri content = new StencilContentUri(getActivity());
				loader = new CursorLoader(getActivity(), content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, new String[] { "" }, null);
			}

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// swapCursor hands the new cursor to the adapter, and the loader keeps ownership of
			// the old one.
			mSearchProductsAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mSearchProductsAdapter.swapCursor(null);
		}
	};

	/**
	 * Hides the soft keyboard using the given field's window token.
	 */
	private void hideKeyboard(PopupEditText editText) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Uses toggleSoftInput with SHOW_FORCED, which switches the keyboard's current shown state.
	 */
	private void showKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * A successful result with partyClosed true refreshes the catalog view and leaves this screen;
	 * a missing flag or any other result does nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CLOSING_PARTY:
			if (resultCode == Activity.RESULT_OK) {
				boolean partyClosed = data.getBooleanExtra("partyClosed", false);
				if (partyClosed) {
					notifyRefresh();
					closeFragment();
				}
			}
			break;
		}
	}
}
