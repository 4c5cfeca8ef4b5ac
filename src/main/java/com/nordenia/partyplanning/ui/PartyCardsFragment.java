/*
 * Lists one party's non-host carts in a table with fixed headers. Each cart gets one summary row,
 * followed by one row per item, with per-cart action buttons and overall totals above the table.
 * Every time an OrderAdapter is built, getCart re-reads the carts, their items and their payment
 * sums from the content provider. That happens on resume, on spinner selection, and when the back
 * stack drops back to one entry. The adapter constructor also writes the grand totals into
 * totalText and totalPendingPaymentText, so onViewCreated must bind those views before any adapter
 * exists. partyStatus, taken from the arguments or from the parties table, chooses the action-bar
 * buttons and gates cart checkout.
 */
package com.nordenia.partyplanning.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderDetailInfo;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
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
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles spinner selections, which rebuild the table, and MyAlertDialogFragment button clicks,
 * which are routed by the dialog id passed to newInstance.
 */
public class PartyCardsFragment extends BaseFragment implements
		AdapterView.OnItemSelectedListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

	private class OrderItem {
		/**
		 * Cells by fixed index: 0 sku, 1 product name, 2 unit price, 3 quantity, 4 back-order
		 * quantity, 5 line total. The adapter reads body column c from index c + 1, so the fixed
		 * column -1 shows the sku.
		 */
		private final String[] data;

		private OrderItem(String sku, String nameProduct, String price,
				String quantity, String backOrder, String total) {			
			this.data = new String[] { sku, nameProduct, price, quantity,
					backOrder, total };
		}
	}

	/**
	 * One cart's summary values plus its item rows. The row lookups in OrderAdapter treat each
	 * instance as a block of size() + 1 table rows: the summary row, then the items.
	 */
	private class OrderName {
		private final long cartId;
		private final String name;
		private final String total;
		private final int cardType;
		/**
		 * Used as a bit field. The adapter tests mask 1 and mask 0xa separately to choose the
		 * asterisk on the total, the receivable amount and which action buttons show.
		 */
		private final int syncronized;
		private final String totalCredit;
		/**
		 * Holds the sum of payments recorded for the cart, as returned by getPayments, not the
		 * remaining balance. getFamilyView subtracts it from totalCredit to get what is still
		 * owed.
		 */
		private final double pendingPayment;
		private final String extraData;
		private final String partyId;
		private final List<OrderItem> list;

		OrderName(long cartId, String name, String total, int cardType,
				int syncronized, String totalCredit, double paymets,
				String extraData, String partyId) {
			this.cartId = cartId;
			this.name = name;
			this.total = total;
			this.cardType = cardType;
			this.syncronized = syncronized;
			this.totalCredit = totalCredit;
			this.pendingPayment = paymets;
			this.extraData = extraData;
			this.partyId = partyId;

			list = new ArrayList<OrderItem>();
		}

		public int size() {
			return list.size();
		}

		public OrderItem get(int i) {
			return list.get(i);
		}

	}

	/**
	 * Supplies cells to TableFixHeaders. Row -1 and column -1 are the fixed header row and fixed
	 * first column. Body rows are laid out cart by cart, and getItemViewType picks one of five
	 * builders for each cell.
	 */
	public class OrderAdapter extends BaseTableAdapter {
		/**
		 * headers[0] labels the fixed column -1 (sku). Entries 1 to 4 label body columns 0 to 3
		 * through the column + 1 lookup in getHeader.
		 */
		private final String[] headers = {
				getResources().getString(R.string.order_table_sku),
				getResources().getString(R.string.order_table_name_product),
				getResources().getString(R.string.order_table_price),
				getResources().getString(R.string.order_table_quantity),
				getResources().getString(R.string.order_table_total) };

		/**
		 * Widths in dp for columns -1 through 3, looked up with column + 1 and scaled in getWidth.
		 * For example, 110 at a density of 2.0 gives 220 pixels for the sku column.
		 */
		private final int[] widths = { 110, 130, 40, 40, 70 };

		/**
		 * Indexed directly by body column 0 to 3 in getBody. Name is left-aligned, price and total
		 * right-aligned, quantity centred.
		 */
		private final int[] gravitys = { Gravity.LEFT | Gravity.CENTER_VERTICAL,
				Gravity.LEFT | Gravity.CENTER_VERTICAL,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL,
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
				Gravity.RIGHT | Gravity.CENTER_VERTICAL };

		private List<Cart> cards;

		/**
		 * One OrderName per cart, in the same order as cards. isFamily, getFamily and getOrden
		 * walk this array to map a table row to its cart.
		 */
		private final OrderName[] familys;
		private final float density;

		public OrderAdapter(final Context context) {

			// getCart runs its provider queries on the calling thread and leaves out carts with no
			// items. Every family therefore has at least one item row.
			cards = getCart();
			familys = new OrderName[cards.size()];
			
			double totalGeneral = 0;			
			double totalWithTaxes = 0;

			int indexCart = 0;
			for (final Cart cart : cards) {
				final String totalFamily = cart.total;				
				
				// Only carts with bit 0 of syncronized set add their stored total to the
				// receivable figure. totalGeneral, by contrast, is recomputed from every item of
				// every cart. For example, a flagged cart stored at "30.0" plus an unflagged cart
				// with items worth 12.0 give 30.0 receivable and 42.0 general.
				if((cart.syncronized & 1) > 0)
					totalWithTaxes += Double.parseDouble(cart.total);
					
				familys[indexCart] = new OrderName(cart.id, cart.name,
						totalFamily, Integer.parseInt(cart.type),
						cart.syncronized, cart.credit, cart.pendingPayment,
						cart.extraData, cart.partyId);

				// Each item's line total is basePrice times quantity. For example, basePrice "3.5"
				// and quantity 2 give "7.0", which is stored in the row and also added to
				// totalGeneral.
				for (final CartItem cartItem : cart.items) {
					final String sku = cartItem.sku;
					final String nameProduct = cartItem.name;
					final String price = cartItem.basePrice;
					final String quantity = String.valueOf(cartItem.quantity);
					final String backOrder = String.valueOf(cartItem.BkOdrQty);
					final String total = String.valueOf(Double
							.parseDouble(cartItem.basePrice) * cartItem.quantity);

					totalGeneral += Double.parseDouble(cartItem.basePrice) * cartItem.quantity;

					familys[indexCart].list.add(new OrderItem(sku,
							nameProduct, price, quantity, backOrder, total));
				}
				indexCart++;
			}

			// The grand total is split into two parts that fill the whole and cents placeholders
			// of the HTML sup_number_total string. totalText must already be bound, which
			// onViewCreated does before onResume creates the first adapter.
			String[] tempString = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
	    	String priceValue = tempString[0];
			String centsValue = tempString[1];
			
			totalText.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total, getString(R.string.stencil__currency_symbol), priceValue, centsValue)));			    	
	    	
			if(totalWithTaxes >= 0){
		    	tempString = NumberUtils.getDecimalNumberParts(String.valueOf(totalWithTaxes));
		    	priceValue = tempString[0];
				centsValue = tempString[1];
				
				totalPendingPaymentText.setText(Html.fromHtml(getResources().getString(R.string.sup_total_receivable, getString(R.string.stencil__currency_symbol), priceValue, centsValue)));
		    } 
			
			// Captured once per adapter; getWidth and getHeight multiply their dp values by it.
			density = context.getResources().getDisplayMetrics().density;
		}

		@Override
		public int getRowCount() {
			int count = 0;
			for (final Cart family : cards) {
				count += family.items.size() + 1;
			}
			return count;
		}

		@Override
		public int getColumnCount() {
			// Four body columns, 0 to 3. headers has five entries because headers[0] belongs to
			// the fixed column -1.
			return headers.length - 1;
		}

		
		@Override
		public View getView(final int row, final int column, View convertView,
				final ViewGroup parent) {
			final View view;
			// The type numbers here must match getItemViewType and getViewTypeCount, which reports
			// 5.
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
		 * Builds the top-left corner cell, where the fixed header row meets the fixed column. It
		 * always shows headers[0].
		 */
		private View getFirstHeader(final int row, final int column,
				View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table_header_first,
						parent, false);
			}

			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			textView.setText(headers[0]);
			textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
			textView.setTypeface(Typeface.DEFAULT_BOLD);

			return convertView;
		}

		private View getHeader(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table_header, parent,
						false);
			}
			
			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			// Header column c shows headers[c + 1]. For example, column 3 shows the total label.
			textView.setText(headers[column + 1]);
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			textView.setPadding(10, 0, 0, 0);
			textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			
			return convertView;
		}

		/**
		 * Builds the fixed first column of an item row. column is -1 here, so data[column + 1] is
		 * data[0], the sku.
		 */
		private View getFirstBody(int row, int column, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table_first, parent,
						false);
			}

			convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));
			
			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			textView.setText(getOrden(row).data[column + 1]);
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			return convertView;
		}

		private View getBody(final int row, final int column,
				View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.networkbuilder__item_table, parent, false);
			}

			convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.stencil__white));
			String priceValue = "";
			String centsValue = "";
			
			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			
			// Column 1 reads data[2], the unit price. It is split into whole and cents parts and
			// rendered through the HTML sup_number string.
			if(column == 1 || column == 4) {
				String[] tempString = NumberUtils.getDecimalNumberParts(String.valueOf(getOrden(row).data[column + 1]));
		    	priceValue = tempString[0];
				centsValue = tempString[1];
				textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number, priceValue, centsValue)));			    	
		    } else {
		    	if(column == 3) {
		    		// The total column skips the back-order value
		    		String[] tempString = NumberUtils.getDecimalNumberParts(String.valueOf(getOrden(row).data[column + 2]));
		        	priceValue = tempString[0];
		    		centsValue = tempString[1];
		    		textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number, priceValue, centsValue)));
		    	} else
		    		textView.setText(getOrden(row).data[column + 1]);
		    }
			
			// Gravity and padding are reapplied on every bind because a recycled view may last
			// have shown a different column.
			textView.setGravity(gravitys[column]);
			textView.setPadding(10, 0, 10, 0);
			return convertView;
		}

		/**
		 * Builds every cell of a cart's summary row from one layout. Column -1 shows the name and
		 * total, column 0 the receivable amount, and column 3 the action buttons. The remaining
		 * columns are blanked.
		 */
		private View getFamilyView(final int row, final int column,
				View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.cashcarry__item_table_family, parent, false);
			}
			
			final TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			final TextView textViewPendingPayment = (TextView) convertView
					.findViewById(android.R.id.text2);
			final String priceValue;
			final String centsValue;
			
			if (column == -1) {
					String[] tempString = NumberUtils.getDecimalNumberParts(String.valueOf(getFamily(row).total));
					priceValue = tempString[0];
					centsValue = tempString[1];
					// An asterisk is appended to the cents part when bit 0 of syncronized is set.
					// For example, a flagged cart with total "45.5" shows the cents followed by
					// "*".
					if ((getFamily(row).syncronized & 1) > 0)
						textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_family, getFamily(row).name, getString(R.string.stencil__currency_symbol), priceValue, centsValue + "*")));
				    else
				    	textView.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_family, getFamily(row).name, getString(R.string.stencil__currency_symbol), priceValue, centsValue)));
			} else if(column == 0) {
					// The receivable text appears only when syncronized has a bit under mask 0xa
					// set. A null or empty totalCredit counts as a credit of 0.
					if ((getFamily(row).syncronized & 0xa) > 0) {

						final double total;
						if (getFamily(row).totalCredit != null && getFamily(row).totalCredit.length() > 0)
							total = Double
									.parseDouble(getFamily(row).totalCredit);
						else
							total = 0;

						// Remaining balance is credit minus payments. For example, credit "50.0"
						// with 20.0 paid shows 30.0; when payments reach or exceed the credit, the
						// text is hidden.
						final double pendingPayment = total
								- getFamily(row).pendingPayment;

						if (pendingPayment > 0) {
							textViewPendingPayment.setVisibility(View.VISIBLE);
							String[] tempString = NumberUtils.getDecimalNumberParts(String.valueOf(pendingPayment));
					    	priceValue = tempString[0];
							centsValue = tempString[1];
							textViewPendingPayment.setText(Html.fromHtml(getResources().getString(R.string.sup_number_total_receivable, getString(R.string.stencil__currency_symbol), priceValue, centsValue)));
						} else
							textViewPendingPayment.setVisibility(View.INVISIBLE);
					} else
						textViewPendingPayment.setVisibility(View.INVISIBLE);
			} else {
					// Other columns are cleared explicitly because a recycled view may still hold
					// text from a previous column.
					textView.setText("");
					textViewPendingPayment.setText("");
			}

			// The button views exist in every cell of this layout. Only column 3 shows them; every
			// other column hides all five.
			final TextView checkoutOrderButton = (TextView) convertView
					.findViewById(R.id.order_checkout);
			final ImageView updateOrderImageView = (ImageView) convertView.findViewById(R.id.order_update);
			final ImageView sendListImageView = (ImageView) convertView
					.findViewById(R.id.order_sendlist);
			final ImageView creditImageView = (ImageView) convertView
					.findViewById(R.id.order_credit);
			final TextView viewOrderButton = (TextView) convertView.findViewById(R.id.order_view);

			// Carts with bit 0 set can only be viewed, with credit added when a bit under 0xa is
			// set. Carts without it can be edited and checked out. The send-list button shows in
			// either case.
			if (column == 3) {
				sendListImageView.setVisibility(View.VISIBLE);
				if ((getFamily(row).syncronized & 1) > 0){
					updateOrderImageView.setVisibility(View.INVISIBLE);
					checkoutOrderButton.setVisibility(View.INVISIBLE);
					viewOrderButton.setVisibility(View.VISIBLE);

					creditImageView.setVisibility((getFamily(row).syncronized & 0xa) > 0 ? View.VISIBLE: View.INVISIBLE);
				} else {
					updateOrderImageView.setVisibility(View.VISIBLE);
					checkoutOrderButton.setVisibility(View.VISIBLE);
					viewOrderButton.setVisibility(View.INVISIBLE);
					creditImageView.setVisibility(View.INVISIBLE);
				}
					// Listeners are attached again on every bind so they capture the current row.
					// A recycled view would otherwise keep handlers for the row it showed before.
					creditImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							String cartId = String.valueOf(getFamily(row).cartId);
							String title = getFamily(row).name;
							String amount = String.valueOf(getFamily(row).total);
							
							// Does nothing for a cart with no items, a case getCart already
							// filters out.
							if (getFamily(row).list.size() > 0){
								OrderDetailInfo.openCreditCart(getActivity(),
										cartId, title, amount);
							}
						}
					});

					viewOrderButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							if (getFamily(row).list.size() > 0) {

								Bundle extras = new Bundle();
								extras.putString("extraData", getFamily(row).extraData);
								extras.putBoolean("extraBar", true);
								
								// Opens the checkout screen with the cart's extraData.
								// addBackStack then makes sure the table reloads when the user
								// returns.
								CheckOutCartFragment.viewCheckOutCart(getFragmentManager(), extras);
								addBackStack();
							}
						}
					});

					updateOrderImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							String cartId = String.valueOf(getFamily(row).cartId);
							String partyId = String.valueOf(getFamily(row).partyId);
							String cartName = getFamily(row).name;
							String cartTotal = String.valueOf(getFamily(row).total);
							
							if (getFamily(row).list.size() > 0) {
								// openCart receives the no-op refreshCartsListener. The table and
								// action bar come back through the back-stack listener once the
								// entry count returns to 1.
								com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart.openCart(cartId, partyId, cartName, cartTotal, refreshCartsListener, getActivity());
								showActionBar(false);
								addBackStack();
							}
						}
					});

					checkoutOrderButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// The checks run in order: network, then items, then party status.
							// Status 0 shows the CLOSE_PARTY dialog, whose positive button leads
							// to detailsParty through onPositiveClick; any other status checks out
							// the cart.
							if (DeviceConnection.networkReachable()) {
								if (getFamily(row).list.size() > 0) {
									if(partyStatus == 0) {
										DialogFragment noPartyCloseDialog = MyAlertDialogFragment.newInstance(PartyCardsFragment.this, CLOSE_PARTY, null, getString(R.string.party_planning_closing_party_unsynchronized_dialog_message), getString(R.string.party_planning__details), getString(android.R.string.cancel));
										showDialogOnTop(noPartyCloseDialog);
									} else
										checkoutCart(row);
								}
							} else {
								showDialog();
							}
						}
					});

					sendListImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							// The send screen is added on top of this fragment rather than
							// replacing it, with the cart id, fromCatalogs false and sendCart 4 as
							// arguments.
							SendCartFragment sendCartFragment = new SendCartFragment();
							FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
							Bundle args = new Bundle();
				            
							String cartId = String.valueOf(getFamily(row).cartId);
							
				            args.putString("cartId", cartId);
				            args.putBoolean("fromCatalogs", false);
				            args.putInt("sendCart", 4);
				            sendCartFragment.setArguments(args);

							fragmentManager
									.beginTransaction()
									.add(R.id.content_frame,
											sendCartFragment)
									.addToBackStack(null)
									.commit();
							addBackStack();
						}
					});			

			} else {
				updateOrderImageView.setVisibility(View.INVISIBLE);
				checkoutOrderButton.setVisibility(View.INVISIBLE);
				viewOrderButton.setVisibility(View.INVISIBLE);
				sendListImageView.setVisibility(View.INVISIBLE);
				creditImageView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		@Override
		public int getWidth(final int column) {
			// Column -1 maps to widths[0], so the fixed column uses the first width.
			return Math.round(widths[column + 1] * density);
		}

		@Override
		public float getHeight(final int row) {
			// Header row -1 is 35 dp tall and every body row is 45 dp, both scaled to pixels by
			// density.
			final int height;
			if (row == -1) {
				height = 35;
			} else {
				height = 45;
			}
			return Math.round(height * density);
		}

		@Override
		public int getItemViewType(final int row, final int column) {
			final int itemViewType;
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

		// Each cart occupies one header row followed by one row per item
		private boolean isFamily(int row) {
			int family = 0;
			// Subtracts each cart's block size until the index reaches zero or below; landing
			// exactly on zero means the row starts a block. With sizes 2 and 3: row 3 gives 3 - 3
			// = 0, true; row 2 gives 2 - 3 = -1, false; row 0 skips the loop, true.
			while (row > 0) {
				row -= familys[family].size() + 1;
				family++;
			}
			return row == 0;
		}

		/**
		 * The >= test walks past the block containing the row, then steps back one family. With
		 * sizes 2 and 3, row 4 goes 4, then 1, then -3, ending at family 2, so familys[1] is
		 * returned. The row must be below getRowCount or the array index runs out of range.
		 */
		private OrderName getFamily(int row) {
			int family = 0;
			while (row >= 0) {
				row -= familys[family].size() + 1;
				family++;
			}
			return familys[family - 1];
		}

		/**
		 * After the walk, row is a negative offset from the end of the matching block, so size +
		 * row is the item index. With sizes 2 and 3: row 4 ends at -3 in family 1, giving item 0;
		 * row 2 ends at -1 in family 0, giving item 1. Callers pass only item rows, never summary
		 * rows.
		 */
		private OrderItem getOrden(int row) {
			int family = 0;
			while (row >= 0) {
				row -= familys[family].size() + 1;
				family++;
			}
			family--;
			return familys[family].get(familys[family].size() + row);
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		/**
		 * Checkout requires downloaded settings. If donations are required, the donation catalog
		 * must also contain at least one product; if not required, catalog content is not checked.
		 */
		private void checkoutCart(int row) {
			final List<Setting> settings = commonModuleManager.getSettings();
			boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
			String donationListId = catalogsService.getDonationsCatalogId();
			boolean donationCatalogHasProducts = containsProductInCatalog(donationListId); 
			
			if (settings.size() > 0 && (donationsRequired && donationCatalogHasProducts || !donationsRequired)) {
				Bundle extras = new Bundle();
				extras.putString("extraData", getFamily(row).extraData);
				extras.putBoolean("extraBar", true);
				extras.putBoolean("extraFromCatalog", false);
				
				CheckOutCartFragment.viewCheckOutCart(getFragmentManager(), extras);
				addBackStack();
			} else {
				// Dialog id 0 matches nothing in onPositiveClick, so this dialog only informs.
				DialogFragment NoSettingsDialog = MyAlertDialogFragment.newInstance(PartyCardsFragment.this, 0, null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null);
				showDialogOnTop(NoSettingsDialog);
			}
		}
	}

	/**
	 * Dialog id compared in onPositiveClick. Only dialogs created with this id lead on to the
	 * party details screen.
	 */
	private final int CLOSE_PARTY = 3;
	private long partyId;
	private String partyName;
	/**
	 * Status values this code branches on are 0, 2 and 3. Any other value gets the not-ready
	 * dialog from the checkout action.
	 */
	private int partyStatus;
	
	/**
	 * Set from the PartyClosingActivity result. When true, partyStatus is reloaded from the
	 * parties table instead of the fragment arguments.
	 */
	private boolean partyClosed = false;
	private TableFixHeaders tableFixHeaders;
	private TextView totalText,totalPendingPaymentText;
	/**
	 * Registered at most once by addBackStack and removed again in onDestroy.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener;
	
	@Inject
	private CatalogsService catalogsService;
	
	@Inject
	private CommonsService commonModuleManager;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	/**
	 * Passed to the cart editor; its refresh callback does nothing. Reloading relies on the
	 * back-stack listener instead.
	 */
	DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListener = new DynamicCatalogListFragment.RefreshCartListContentListener() {
		
		@Override
		public void refreshCartList() {
		}
	}; 

	public PartyCardsFragment() {	
	}

	
	@Override
	public void onPositiveClick(int id) {
		// Only the CLOSE_PARTY dialog has a positive action, which opens the party details screen.
		if(id == CLOSE_PARTY){
			detailsParty();
		}
	}

	@Override
	public void onNegativeClick(int id) {		
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.party__card_fragment_myorders, container, false);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	    // The fragment must be created with arguments holding Party_ID, Party_Name and
	    // Party_Status.
	    partyId = getArguments().getLong("Party_ID");
	    partyName = getArguments().getString("Party_Name");
	    
	    // A fragment instance that has already received a closed-party result rereads the stored
	    // status whenever its view is recreated.
	    if(partyClosed) {
	    	partyStatus = getPartyStatus();
	    } else {
		    partyStatus = getArguments().getInt("Party_Status");	    	
	    }
	    
	    drawActionBar();
	    
	    tableFixHeaders = (TableFixHeaders) view.findViewById(R.id.table);
	    totalPendingPaymentText = (TextView) view.findViewById(R.id.total_pending_payment_text);
	    totalText = (TextView) view.findViewById(R.id.total_text);
	}

	@Override
	public void onResume(){
		super.onResume();
		partyId = getArguments().getLong("Party_ID");
		// The adapter is rebuilt on every resume, so cart changes made on other screens are read
		// back from the provider.
		final BaseTableAdapter baseTableAdapter = new OrderAdapter(getActivity());
        tableFixHeaders.setAdapter(baseTableAdapter);    	
    }

	@Override
	public void onDestroy() {
		// getFragmentManager can be null once the fragment is detached, so removal is skipped in
		// that case.
		if (backStackListener != null && getFragmentManager() != null) {
			getFragmentManager().removeOnBackStackChangedListener(backStackListener);
		}
		backStackListener = null;
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,final Intent data) {
		// Request code 1 is used by both launches of PartyClosingActivity: closeParty and the view
		// button in the action bar. The result extras are read only for RESULT_OK.
		switch (requestCode) {
		case 1:
            if (resultCode == Activity.RESULT_OK) {
            	partyClosed = data.getBooleanExtra("partyClosed", false);
            	
            	if(partyClosed) {
            		partyStatus = getPartyStatus();
            	} else {
        		    partyStatus = getArguments().getInt("Party_Status");
            	}
            	
            	drawActionBar();
            }
            break;

        default:
            break;
		}
	}
	
	/**
	 * Status 3 gets details, view and back buttons; view reopens PartyClosingActivity with
	 * partyClosed true. Every other status gets details, checkout and back, and the first two need
	 * a network connection.
	 */
	private void drawActionBar() {
		if(partyStatus == 3) {
			 ActionBarCustomizationUtil.makeActionBar(partyName, partyStatus,	
				getString(R.string.party_planning__details), 0, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) { 
							CreatePartyFragment newPartyFragment = new CreatePartyFragment();
			                Bundle args = new Bundle();
			
			                args.putBoolean("fromParty", true);
			                args.putString("partyId", String.valueOf(partyId));
			                newPartyFragment.setArguments(args);

			                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			                fragmentManager.beginTransaction()
			                    .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
			                    .replace(R.id.content_frame,newPartyFragment)
			                    .addToBackStack(null)
			                    .commit();
						}
					}, getString(R.string.party_planning__view), 0, new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
							intent.putExtra("partyId", partyId);
							intent.putExtra("partyClosed", true);
							startActivityForResult(intent, 1);							
						}
						
				}, getString(R.string.party_planning__back), R.drawable.back_big, new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						getFragmentManager().popBackStack();						
					}
				}, getActivity());		
		} else {
			 ActionBarCustomizationUtil.makeActionBar(partyName, partyStatus,	
					getString(R.string.party_planning__details), 0, new View.OnClickListener() {
							@Override
							public void onClick(View arg0) { 
								if (DeviceConnection.networkReachable()) {
									detailsParty();
								} else {
									 DialogFragment noConnectionDialog = MyAlertDialogFragment.newInstance(PartyCardsFragment.this, 0, null, getString(R.string.party_planning_closing_not_connection_dialog_message), getString(android.R.string.ok), null);
									 showDialogOnTop(noConnectionDialog);
								}
							}
				}, getString(R.string.party_planning__checkout), 0, new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Status 2 proceeds to closeParty. Status 0 offers the details
								// screen through a CLOSE_PARTY dialog, and any other status shows
								// the not-ready message.
								if (DeviceConnection.networkReachable()) {
									if(partyStatus == 2) {
										closeParty();
									} else {
										if(partyStatus == 0) {
											 DialogFragment noPartyReadyDialog = MyAlertDialogFragment.newInstance(PartyCardsFragment.this, CLOSE_PARTY, null, getString(R.string.party_planning_closing_party_unsynchronized_dialog_message), getString(R.string.party_planning__details), getString(android.R.string.cancel));
											 showDialogOnTop(noPartyReadyDialog);
										} else {
											 DialogFragment noPartyReadyDialog = MyAlertDialogFragment.newInstance(PartyCardsFragment.this, 0, null, getString(R.string.party_planning_closing_not_ready_dialog_message), getString(android.R.string.ok), null);
											 showDialogOnTop(noPartyReadyDialog);	
										}
									}
								} else {
									 DialogFragment noConnectionDialog = MyAlertDialogFragment.newInstance(PartyCardsFragment.this, 0, null, getString(R.string.party_planning_closing_not_connection_dialog_message), getString(android.R.string.ok), null);
									 showDialogOnTop(noConnectionDialog);
								}
							}
							
				}, getString(R.string.party_planning__back), R.drawable.back_big, new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							getFragmentManager().popBackStack();
						}
					}, getActivity());		
		}
   }
	
	/**
	 * Closing needs rewards data. If donations are required, the donation catalog must also hold a
	 * product. For example, rewards present with donations not required opens PartyClosingActivity
	 * directly.
	 */
	private void closeParty() {
		final boolean hasDonations;
		final boolean hasCatalogs;
		final String donationCatalogId;

		hasCatalogs = commonModuleManager.hasRewards();
		boolean donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
		donationCatalogId = catalogsService.getDonationsCatalogId();
		hasDonations = containsProductInCatalog(donationCatalogId);
		
		if (hasCatalogs && ((donationsRequired && hasDonations) || !donationsRequired)) {
			Intent intent = new Intent(getActivity(), PartyClosingActivity.class);
			intent.putExtra("partyId", partyId);
			startActivityForResult(intent, 1);
		} else {
			DialogFragment NoSettingsDialog = MyAlertDialogFragment.newInstance(PartyCardsFragment.this, 0, null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null);
			showDialogOnTop(NoSettingsDialog);
		}
	}
	
    /**
     * Replaces the content frame with the party editor, using slide animations, and adds a
     * back-stack entry so back returns here.
     */
    private void detailsParty() {
    	CreatePartyFragment newPartyFragment = new CreatePartyFragment();
        Bundle args = new Bundle();

        args.putBoolean("fromParty", true);
        args.putString("partyId", String.valueOf(partyId));
        newPartyFragment.setArguments(args);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
            .replace(R.id.content_frame, newPartyFragment)
            .addToBackStack(null)
            .commit();
    }
	
	/**
	 * A null catalog id yields false without querying. Otherwise one matching product row is
	 * enough for true, and the cursor is closed either way.
	 */
	private boolean containsProductInCatalog(String catalogId) {
		boolean hasProducts = false;
		
		if(catalogId != null) {
			StencilContentUri content = new StencilContentUri(getActivity());
			Cursor cursor;
			String selection = "products.catalogId=?";
			cursor = getActivity().getContentResolver().query(content.getProductPriceUri(), ProductsQuery.PROJECTION, selection, new String[] {catalogId}, null);
			
			 if(cursor!=null && cursor.moveToNext()) {
	            	hasProducts = true;
	         }
			 
			 if(cursor!=null) {
				 cursor.close();
	         }	 
		}
		
		return hasProducts;
	}
	
    /**
     * The early return keeps the listener from being registered twice, however many buttons call
     * this.
     */
    private void addBackStack(){
    	if (backStackListener != null) {
    		return;
    	}
    	backStackListener = new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if(getFragmentManager()!=null){
					int backCount = getFragmentManager().getBackStackEntryCount();
					// When the stack is back to one entry, the action bar is shown again, the
					// party status is reloaded, and the table is rebuilt from fresh provider data.
					if(backCount==1){		
						showActionBar(true);
						partyStatus = getPartyStatus();
						drawActionBar();
						final BaseTableAdapter baseTableAdapter = new OrderAdapter(getActivity());
				        tableFixHeaders.setAdapter(baseTableAdapter);
					}
				}
			}
		};
    	getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }
        
    private List<ProductItem> getCartItems(String cartId){
    	final StencilContentUri content = new StencilContentUri(getActivity());
    	final Cursor cursor;
        final List<ProductItem> list = new ArrayList<ProductItem>();
    	String selection = "cart_id=?";
    	
    	cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[] {cartId}, null);     
		while(cursor.moveToNext()) {
            // Positions are taken from CartItemsQuery.PROJECTION in the order the ProductItem
            // constructor expects them.
            ProductItem product = new ProductItem(cursor.getString(5), cursor.getString(1), cursor.getString(6),
                    cursor.getString(3), cursor.getString(4), cursor.getString(2), cursor.getString(7));
            list.add(product);
        }
        if(cursor!=null) {
			 cursor.close();
        }
        return list;
    }
    
    /**
     * Sums basePrice times quantity over the items. For example, 2.5 × 4 plus 1.0 × 3 returns
     * "13.0".
     */
    private String getTotalCart(Cart cart){
    	double total =0.0;
    	for(CartItem product : cart.items){
    		total+=(Double.parseDouble(product.basePrice))*product.quantity;
    	}
    	return String.valueOf(total);
    }
    
	/**
	 * Reads this buyer's non-host carts for the current party, sorted by name. Each cart's payment
	 * sum and items are loaded with one extra query apiece.
	 */
	private List<Cart> getCart() {
		Cursor cursor;
		String buyer = "";
		Profile profile;
		String selection;
		String[] selectionArgs;
		Cart cart;
		
		try {
			profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			buyer = profile.subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
		}
		
		selection = "buyer=? AND party_id=? AND is_host=?";		
		selectionArgs = new String[] {buyer,String.valueOf(partyId),"0"};
		
		ContentUriCarts content = new ContentUriCarts(getActivity());		
		List<Cart> list = new ArrayList<Cart>();
		cursor = content.query(CartsQuery.PROJECTION, selection, selectionArgs, "name ASC");
		
        while (cursor.moveToNext()) {
        	cart = new Cart();        	
        	// Column positions follow CartsQuery.PROJECTION.
        	cart.id = cursor.getLong(1);
        	cart.name = cursor.getString(3);
        	cart.type = cursor.getString(6);
        	cart.total = cursor.getString(4);
            cart.syncronized = cursor.getInt(7);
            cart.credit = cursor.getString(8);
            cart.extraData = cursor.getString(9);
            cart.partyId = cursor.getString(10);
            cart.pendingPayment = getPayments(cart.id);
            cart.items = getItems(cart.id);
            // Carts without items are left out, which the adapter's row math and action buttons
            // rely on.
            if(cart.items.size() > 0){
            	list.add(cart);
            }
        }
        
        if(cursor!=null) {
			 cursor.close();
        }        
		return list;
	}
	
	private double getPayments(final long cartId){
		final ContentProviderClient contentProvider;
		// Goes through the local StencilProvider to run raw SQL on its database. The client is
		// released after the cursor is closed.
		contentProvider = getActivity().getContentResolver().acquireContentProviderClient(getString(R.string.PROVIDER_AUTORITY));
		final StencilProvider provider = ((StencilProvider)contentProvider.getLocalContentProvider());
		SQLiteDatabase dbHandle = provider.getOpenHelper().getReadableDatabase();
		final Cursor cursor;
		cursor = dbHandle.rawQuery("SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?", new String[]{String.valueOf(cartId)});
		cursor.moveToNext();
		// SUM over no rows is NULL, which a SQLite cursor reads as 0.0, so a cart with no payments
		// yields 0.
		double payments = cursor.getDouble(0);
		cursor.close();
		contentProvider.release();
		
		return payments;
	}
	
	private List<CartItem> getItems(long cartId){
		final Cursor cursor;
		final List<CartItem> items = new ArrayList<CartItem>();
		final StencilContentUri content = new StencilContentUri(getActivity());
		final String selection = "cart_id=?";
		CartItem cartItem;
		
		cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[] {String.valueOf(cartId)}, null);
		
		while (cursor.moveToNext()) {
			cartItem = new CartItem();
			
			cartItem.cartId = cursor.getLong(0);
			cartItem.sku = cursor.getString(5);
			cartItem.name = cursor.getString(1); 
			// The price is read as a double and stored as its string form, so Double.parseDouble
			// in the adapter reads it back. For example, 3.5 becomes "3.5".
			cartItem.basePrice = String.valueOf(cursor.getDouble(4));
			cartItem.quantity = cursor.getInt(2);
			cartItem.BkOdrQty = cursor.getInt(8);

			items.add(cartItem);
        }	
		
        if(cursor!=null) {
			 cursor.close();
        }
        return items;
	}
		
	/**
	 * If several rows match, the last one wins; if none match, the status stays 0.
	 */
	private int getPartyStatus() {
		Cursor cursor;
		int status = 0;
		final StencilContentUri content = new StencilContentUri(getActivity());
		final String selection = "party_id=?";
		
		cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION, selection, new String[] {String.valueOf(partyId)}, null);
		
		while (cursor.moveToNext()) {
			status = cursor.getInt(3);
		}
		
        if(cursor!=null) {
			 cursor.close();
        }
        
        return status;
		
	}
	
	@Override
	public void onItemSelected(final AdapterView<?> parent, View view,
			final int arg2, final long arg3) {
		// Restyles the spinner's first child, when present, then rebuilds the table from the
		// provider.
		TextView text  = (TextView)parent.getChildAt(0);
		if(text != null){
			text.setTextColor(getActivity().getResources().getColor(R.color.stencil__greyhint));
			text.setTextSize(17f);
		}
		final BaseTableAdapter baseTableAdapter = new OrderAdapter(getActivity());
        tableFixHeaders.setAdapter(baseTableAdapter);
	}
	
	@Override
	public void onNothingSelected(final AdapterView<?> arg0) {
	}
	
    /**
     * Informs the user that no connection is available; the positive button only dismisses it.
     */
    private void showDialog(){
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.stencil__myoder_not_connection_title)
            .setMessage(R.string.stencil__myoder_not_connection_message)                    
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
                } 
            })            
            .create();
        dialog.show();
    }
    	
}
