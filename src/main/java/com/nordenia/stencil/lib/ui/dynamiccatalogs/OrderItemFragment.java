/*
 * Shows the items of one stored cart, with the cart's total price, item count and an action bar,
 * and lets the user change quantities, delete the cart, send it or go to checkout. Setup reads the
 * cart arguments, loads the rows through the content provider and binds them to an
 * OrderItemAdapter. Every quantity change writes through DynamicCatalogService, reloads the rows,
 * recomputes the totals, tells the registered refresh listener and rebuilds the action bar. When
 * the low bit of the "sincronized" argument is set, the adapter gets no removal listener and the
 * action bar offers no cart deletion.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.adapter.OrderItemAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.List;

public class OrderItemFragment extends BaseFragment implements OrderItemAdapter.OnItemRemovedListener {

	private OrderItemAdapter adapter;
	private List<CartItem> items;
	private String cartTotal;
	private int totalItems;
	private String cartName;
	private long cartId;
	/**
	 * Read once in onViewCreated; when true, the three price views stay invisible and the totals
	 * computed later are written to them but not shown.
	 */
	private Boolean hidePriceCatalog; 
	private boolean fromCatalogs;
	/**
	 * Only bit 0 is tested: when it is 1, quantity changes are not wired to this fragment and
	 * setActionBar uses its reduced layouts. Defaults to 0 when the argument is absent.
	 */
	private int syncronized = 0;

    private TextView priceTvTitle;
    private TextView priceTv;
    private TextView centsTv;   
    private TextView totalItemsTv;
    private ListView orderItemsList;

	@Inject private DynamicCatalogService dynamicCatalogService;
	@Inject private CatalogsService catalogsService;
	@Inject private CommonsService commonModuleManager;
	@Inject private Application application;
	@Inject private TTAHelper ttaService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__view_listorder_itemlist, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Boolean.valueOf(String) yields true only for the text "true" in any case, so any other
		// resource text leaves prices visible.
		hidePriceCatalog = Boolean.valueOf(application.getString(R.bool.HIDE_PRICE));

		Bundle args = getArguments();
		// Without arguments cartId stays 0, so the query below runs for cart 0 and the totals show
		// an empty cart name and a count of "00".
		if (args != null) {
			cartId = args.getLong("cartId");
			cartName = args.getString("cartName");
			cartTotal = args.getString("total");
			totalItems = args.getInt("totalItems");
			fromCatalogs = args.getBoolean("fromCatalogs");
			if (args.containsKey("sincronized")) {
                syncronized = args.getInt("sincronized");
            }
		}

		// The action bar choice below depends on this list, so it must be loaded before
		// setActionBar is called.
		items = getOrderItems(cartId);

		if (items.size() == 0) {
			setActionBar(false);
		} else {
			setActionBar(true);
		}

		adapter = new OrderItemAdapter(getActivity(), items);
		// Leaving the listener unset keeps OnItemRemoved from ever running for a cart whose bit 0
		// is set.
		if ((syncronized & 1) == 0){
            adapter.setOnItemRemovedListener(this);
		}

		orderItemsList = (ListView) view.findViewById(R.id.stencil__view_listorder_item_list);
		orderItemsList.setAdapter(adapter);

		priceTvTitle = (TextView) view.findViewById(R.id.textViewPriceViewCurrencySymbol);
		priceTv = (TextView) view.findViewById(R.id.textViewPriceViewPrice);
		centsTv = (TextView) view.findViewById(R.id.textViewPriceViewCents);

		String total = cartTotal;
		// retrieves price parts
		String[] numberParts = NumberUtils.getDecimalNumberParts(total);
		String price = numberParts[0];
		String cents = numberParts[1];

		if (hidePriceCatalog) {
			priceTvTitle.setVisibility(View.INVISIBLE);
			priceTv.setVisibility(View.INVISIBLE);
			centsTv.setVisibility(View.INVISIBLE);
		} else {
			priceTvTitle.setVisibility(View.VISIBLE);
			priceTv.setVisibility(View.VISIBLE);
			centsTv.setVisibility(View.VISIBLE);

			priceTv.setText(price);
			centsTv.setText(cents);
		}

		totalItemsTv = (TextView) view.findViewById(R.id.stencil__view_listorder_item_totalitems_textview);
		// Pads to at least two digits: 7 becomes "07", while 123 stays "123".
		totalItemsTv.setText(String.format("%02d",totalItems));

	}

	private void backFragment() {
		// Pops immediately so the previous screen is current before any following code in the same
		// click runs.
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

	/**
	 * Chooses one of four layouts. With bit 0 clear and items present it shows delete, send and
	 * back, plus a checkout button when party planning is on; with bit 0 clear and no items only
	 * back. With bit 0 set, enabledCart is ignored: party planning gives send, a checkout button
	 * labelled with orders_view, and back, otherwise only back.
	 */
	private void setActionBar(boolean enabledCart){
		if ((syncronized & 1) == 0){
            if (enabledCart){
                boolean hasPP = getResources().getBoolean(R.bool.partyPlanning);
                if (hasPP){
                    ActionBarCustomizationUtil.makeActionBar(cartName, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    deleteCart(String.valueOf(cartId));
                                }
                            }, "", R.drawable.ic_mail, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendOrder();
                                }
                            }, getResources().getString(R.string.orders_checkout), 0, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkoutOrder();
                                }
                            }, "", R.drawable.back_big, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    backFragment();
                                }
                            }, getActivity());
                } else {
                    ActionBarCustomizationUtil.makeActionBar(cartName, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    deleteCart(String.valueOf(cartId));
                                }
                            }, "", R.drawable.ic_mail, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendOrder();
                                }
                            }, "", R.drawable.back_big, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    backFragment();
                                }
                            }, getActivity());
                }
            } else {
                ActionBarCustomizationUtil.makeActionBar(cartName, "", 0, null, "", R.drawable.back_big, new View.OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						backFragment();
        					}
                }, getActivity());
            }

        } else {
            boolean hasPP = getResources().getBoolean(R.bool.partyPlanning);
            if (hasPP){
                ActionBarCustomizationUtil.makeActionBar(cartName, null, "", R.drawable.ic_mail, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendOrder();
                            }
                        }, getResources().getString(R.string.orders_view), 0, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkoutOrder();
                            }
                        }, "", R.drawable.back_big, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                backFragment();
                            }
                        }, getActivity());
            } else {
                ActionBarCustomizationUtil.makeActionBar(cartName, "", 0, null, "", R.drawable.back_big, new View.OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						backFragment();
        					}
                }, getActivity());
            }
        }
	}

	/**
	 * Without a reachable network only the offline dialog appears. With a network, nothing happens
	 * unless party planning is on.
	 */
	private void checkoutOrder() {
        if (DeviceConnection.networkReachable()){
            FragmentActivity ctx = getActivity();
            ctx.getSupportFragmentManager();

            boolean hasPP = getResources().getBoolean(R.bool.partyPlanning);
            if (hasPP) {
                List<Setting> settings = commonModuleManager.getSettings();
                boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
                String donationsCatalogId = catalogsService.getDonationsCatalogId();
                boolean hasDonations = containsProductInCatalog(donationsCatalogId);

                // Needs at least one setting, and when donations are required the donations
                // catalog must hold at least one product; if donations are not required only the
                // settings check applies.
                if (settings.size() > 0 && ((donationsRequired && hasDonations) || !donationsRequired)) {
                    ContentUriCarts content = new ContentUriCarts(getActivity());
                    String selection = "cart_id=?";
                    Cursor cursor = content.query(CartsQuery.PROJECTION, selection, new String[]{String.valueOf(cartId)}, null);
                    // Column 9 of CartsQuery.PROJECTION is passed to checkout as "extraData".
                    cursor.moveToFirst();
                    String extraData = cursor.getString(9);
                    cursor.close();

                    Bundle extras = new Bundle();
                    extras.putString("extraData", extraData);
                    extras.putBoolean("extraBar", true);
                    extras.putBoolean("extraFromCatalog", false);

                    CheckOutCartFragment
                            .viewCheckOutCart(getFragmentManager(), extras);

                    // The action bar is hidden for the checkout screen, and addBackStack registers
                    // the listener that restores it on return.
                    showActionBar(false);
                    addBackStack();

                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, null, getString(R.string.stencil__data_download),
                            getString(android.R.string.ok), null);
                    showDialogOnTop(dialog);
                }
            }
        } else {
            showDialog();
        }
	}

	/**
	 * Returns false for a null catalog id or a null cursor, and true as soon as one product-price
	 * row matches the catalog.
	 */
	private boolean containsProductInCatalog(String catalogId) {
	    boolean containsProduct = false;
	    if (catalogId != null) {
	        StencilContentUri content = new StencilContentUri(getActivity());
	        String selection = "products.catalogId=?";
	        Cursor cursor = getActivity().getContentResolver().query(content.getProductPriceUri(), ProductsQuery.PROJECTION, selection,
	            new String[]{catalogId}, null);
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
	 * Passes the cart id as a string, unlike the long used elsewhere here, and adds the
	 * transaction to the back stack so back returns to this list.
	 */
	private void sendOrder() {
		SendCartFragment sendCartFragment = new SendCartFragment();

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		Bundle bundle = new Bundle();

		bundle.putString("cartId", String.valueOf(cartId));
		bundle.putString("cartName", cartName);
		bundle.putBoolean("fromCatalogs", fromCatalogs);
		bundle.putInt("sendCart", 2);
		sendCartFragment.setArguments(bundle);


		fragmentManager.beginTransaction()
		.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_left_out, R.animator.slide_right_in, R.animator.slide_right_out)
		.replace(R.id.content_frame, sendCartFragment)
		.addToBackStack(null)
		.commit();

	}

	/**
	 * Builds the list from the cursor through CartItem.getListWithCursor; every reload of items in
	 * this class goes through here.
	 */
	private List<CartItem> getOrderItems(long cartId) {

		StencilContentUri content = new StencilContentUri(getActivity());
		String selection = "cart_id=?";

		Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[]{String.valueOf(cartId)}, null);
		return CartItem.getListWithCursor(cursor);
	}

	private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;

	public void setRefreshCartContentListener(
            DynamicCatalogFragment.RefreshCartContentListener refreshContentListener) {
		this.refreshContentListener = refreshContentListener;
	}

	private void notifyRefresh() {
		if (refreshContentListener != null) {
			refreshContentListener.refreshCartList();
		}
	}

	/**
	 * Reloads from the provider rather than trusting the in-memory list, so the adapter shows
	 * exactly what the service stored.
	 */
	private void notifyChange() {

		items = getOrderItems(cartId);
		adapter.clear();
		adapter.addAll(items);
		adapter.notifyDataSetChanged();
		refreshTotal();

	}

	/**
	 * Recomputes from stored rows instead of using the "total" argument. Example: two rows with
	 * basePrice "2.50" × 3 and "1.00" × 1 give total 8.5 and count 4, shown as the parts of "8.5"
	 * and "04". A basePrice that is not a number throws NumberFormatException.
	 */
	private void refreshTotal(){

		items = getOrderItems(cartId);

		double total = 0;
		int totalItems = 0;

		for(CartItem cartItem : items) {
			total += (Double.parseDouble(cartItem.basePrice) * cartItem.quantity);
			totalItems += cartItem.quantity;
		}

		// retrieves price parts
		String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));
		String price = numberParts[0];
		String cents = numberParts[1];

		priceTv.setText(price);
		centsTv.setText(cents);
		totalItemsTv.setText(String.format("%02d", totalItems));

	}

	// Rebuilds the action bar according to whether the cart still has items
	private void refreshView() {
		if (items.size() == 0) {
			setActionBar(false);
		} else {
			setActionBar(true);
		}

	}


	/**
	 * Decrementing the last unit of the only row asks to delete the whole cart instead. Example:
	 * one row with quantity 1 and add false opens the dialog; the same row with quantity 2, or any
	 * row when two exist, goes straight to deleteItem.
	 */
	@Override
	public void OnItemRemoved(CartItem item, int position, boolean add) {

		if (items.size() == 1){
			if ((item.quantity == 1) && (add == false)) {
				showMessageDeleteCart(String.valueOf(cartId), position, item);
			} else {
				deleteItem(position, item, add);
			}
		} else {
			deleteItem(position, item, add);
		}
	}

	/**
	 * Applies a ±1 change, stores it, then refreshes. A row reaching 0 is deleted through the
	 * service; any other value is written as the new quantity.
	 */
	private void deleteItem(int position, CartItem item, boolean add){

		if (add) {
			item.quantity = item.quantity+1;
		} else {
			item.quantity = item.quantity-1;
		}

		items.set(position, item);

		if (item.quantity == 0) {
			dynamicCatalogService.deleteProductItem(String.valueOf(cartId), item.sku, item.basePrice, "1", "0", items);
		} else {
			dynamicCatalogService.updateProductItem(String.valueOf(cartId), item.sku, item.basePrice, String.valueOf(item.quantity), "0", items);
		}

		// Must run before refreshView, because notifyChange replaces items with the reloaded rows
		// that refreshView inspects.
		notifyChange();
		notifyRefresh();
		refreshView();

	}

	private void deleteCart(String cartId) {
			showMessageDeleteCart(cartId);
	}

	/**
	 * On confirmation removes the cart's item rows first and then the cart row itself, logs the
	 * delete and leaves this screen; "no" just closes the dialog.
	 */
	private void showMessageDeleteCart(final String cartId){

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.stencil__catalog_delete_order)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int button) {

				String where = "cart_id=?";

				ContentUriCarts content = new ContentUriCarts(getActivity());
				getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[]{String.valueOf(cartId)});
				content.delete(where, new String[] {String.valueOf(cartId)});

				String detailActionParams = ";action=delete;";

				ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");

				backFragment();

			}
		})
		.setNegativeButton(android.R.string.no, null)
		.create();

		dialog.show();

	}

	/**
	 * Same confirmation as the other overload, but after removing the cart it also runs deleteItem
	 * for the row that triggered it, before leaving this screen.
	 */
	private void showMessageDeleteCart(final String cartId, final int position, final CartItem item){

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.stencil__catalog_delete_order)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface d, int button) {

				String where = "cart_id=?";

				ContentUriCarts content = new ContentUriCarts(getActivity());
				getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[]{String.valueOf(cartId)});
				content.delete(where, new String[] {String.valueOf(cartId)});

				String detailActionParams = ";action=delete;";

				ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");

				deleteItem(position, item, false);

				backFragment();

			}
		})
		.setNegativeButton(android.R.string.no, null)
		.create();

		dialog.show();

	}

	/**
	* Show offline message dialog.
	*/
	private void showDialog(){
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.stencil__myoder_not_connection_title)
				.setMessage(R.string.stencil__myoder_not_connection_message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface d, int button) {
						d.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	* Add listeners to reshow action bar. This is needed for upper level checkout screen,
	* that need to hide action bar.
	*/
	private void addBackStack() {
		// Fires on every back stack change until the count equals 2, then restores and rebuilds
		// the action bar and unregisters itself so it runs once.
		getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // getFragmentManager() returns null once the fragment is detached, so the check
                // avoids touching it then.
                if (getFragmentManager() != null){
                    if (getFragmentManager().getBackStackEntryCount() == 2) {
                        showActionBar(true);
                        setActionBar(true);
                        getFragmentManager().removeOnBackStackChangedListener(this);
                    }
                }
            }
		});
	}

}
