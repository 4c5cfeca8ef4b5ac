/*
 * Shows one cash-and-carry order's customer contact fields, its totals and the list of payments
 * made against it. onActivityCreated starts loader 10 with the fragment arguments. When that query
 * finishes, the cart's extra_data JSON fills the contact fields and the totals, with the paid sum
 * written in as the cash amount, and loader 11 is restarted to load the individual payment rows
 * into the list adapter. The cartId field is written by both loaders. mTotalsHelper is shared
 * between the cart loader, which fills it, and the Next action, which reads it to decide whether a
 * partial-payment screen follows.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.cashcarry.interfaces.PaymentsQuery;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class OrderDetailInfo extends BaseFragment {

	public static final String EXTRA_CART_ID = "cartId";
	public static final String EXTRA_CART_NAME = "cartName";
	public static final String EXTRA_CART_TOTAL = "total";
	
	/**
	 * Both formatters take the default locale when the fragment is built; bindView picks between
	 * them by the current language.
	 */
	private SimpleDateFormat dateFormatEs = new SimpleDateFormat("dd/MM/yyyy",Locale.getDefault());
	private SimpleDateFormat dateFormatEn = new SimpleDateFormat("MMM dd, yyyy",Locale.getDefault());

	private String cartId;
	private PopupEditText ccOrderPaymentsFirstName;
	private PopupEditText ccOrderPaymentsLastName;
	private PopupEditText ccOrderPaymentsPhone;
	private PopupEditText ccOrderPaymentsEmail;
	private TextView emptyTextView;
	private PaymentsAdapter mPaymentsAdapter;
	
	/**
	 * Holds the order totals; the cart loader replaces mTotals and nextFragment compares its cash
	 * and credit amounts.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();

//	Get the cart information
	private LoaderManager.LoaderCallbacks<Cursor> cartLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Without arguments no loader is built and null is returned.
			CursorLoader cartLoader = null;
			if(args != null){
				cartId = args.getString(EXTRA_CART_ID);
				StencilContentUri content = new StencilContentUri(getActivity());
				// The same cart id binds both placeholders, the payments subquery and the outer
				// WHERE. The selected column order fixes the indexes read in onLoadFinished:
				// extra_data is column 9 and the summed payments column 11.
				cartLoader = new CursorLoader(getActivity(),content.getRawQueryUri(), null, 
						"SELECT carts._id,carts.cart_id,carts.creation_date,carts.name,carts.total,carts.buyerType,carts.type_order,carts.sincronized,carts.credit,carts.extra_data,carts.party_id"
						+ ",(SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?  ) payments"
						+ " FROM carts WHERE carts.cart_id=?",
						new String[]{cartId,cartId}, null);
			}
			return cartLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if(data.moveToFirst()){
				// extra_data holds the order as JSON, parsed into OrderPojo.
				String json = data.getString(9);
				OrderPojo mOrderPojo = gson.fromJson(json, OrderPojo.class);
				double payments = data.getDouble(11);
				
				// If any nested object (submitOrder, Consumer, totals) is null, the exception
				// stops the remaining assignments. Fields already set keep their text and the
				// totals keep their previous state.
				try{
					ccOrderPaymentsFirstName.setText(mOrderPojo.submitOrder.Consumer.FirstName);
					ccOrderPaymentsLastName.setText(mOrderPojo.submitOrder.Consumer.LastName);
					ccOrderPaymentsPhone.setText(mOrderPojo.submitOrder.Consumer.Phone);
					ccOrderPaymentsEmail.setText(mOrderPojo.submitOrder.Consumer.Email);
					
					mTotalsHelper.mTotals = mOrderPojo.totals;
					// The cash amount is overwritten with the sum of recorded payments, so the
					// totals show what has been paid so far rather than the stored value.
					mTotalsHelper.mTotals.orderSendOrderTotals.CashAmount = payments;
					mTotalsHelper.updateTotals(TotalsHelper.PARTIAL_PAYMENT);
				}catch(NullPointerException e){
					
				}
				
			}
			data.close();
			// once we have this data we can ask for the payments associated to this order
			// so lets restart our loader for that
			getLoaderManager().restartLoader(11, getArguments(), paymentsLoaderCallback);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// nothing to do
		}
		
	};
	
	// Gets all the payments done towards this order
	private LoaderManager.LoaderCallbacks<Cursor> paymentsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The payment rows come through PaymentsQuery.PROJECTION; bindView reads columns 2, 3
			// and 4 of it as type, date and amount.
			CursorLoader cartLoader = null;
			if(args != null){
				cartId = args.getString(EXTRA_CART_ID);
				String selection = "cart_id=?";
				StencilContentUri content = new StencilContentUri(getActivity());
				cartLoader = new CursorLoader(getActivity(),
						content.getPaymentsUri(),
						PaymentsQuery.PROJECTION,
						selection,
						new String[]{cartId},
						null);
			}
			return cartLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// The adapter switches to the new cursor, and the empty-list text is shown only when
			// no payment rows came back.
			mPaymentsAdapter.swapCursor(data);
			emptyTextView.setVisibility(data.getCount() > 0 ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			//nothing to do here
		}
		
	};
	

	/**
	 * Packs the three strings into the arguments the loaders read. Gallery is tested before
	 * BaseFragmentActivity, so an activity of both types takes the Gallery path; any other
	 * activity gets no fragment added.
	 */
	public static void openCreditCart(FragmentActivity activity,String cartId,String cartName,String total){
		OrderDetailInfo cartFragment = new OrderDetailInfo();
		Bundle args = new Bundle();
		args.putString(EXTRA_CART_ID, cartId);
		args.putString(EXTRA_CART_NAME, cartName);
		args.putString(EXTRA_CART_TOTAL, total);
		cartFragment.setArguments(args);
		if(activity instanceof Gallery) {
			((Gallery)activity).addFragment(cartFragment);
		}
		else if(activity instanceof BaseFragmentActivity) {
			((BaseFragmentActivity)activity).addFragment(cartFragment);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate
				(R.layout.cashcarry__fragment_order_credit_info, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The helper binds to the view and shows the partial-payment totals before the cart loader
		// has filled mTotals; the loader refreshes it later.
		mTotalsHelper.onViewCreated
		(view, savedInstanceState);
		mTotalsHelper.updateTotals
		(TotalsHelper.PARTIAL_PAYMENT);
		
		ccOrderPaymentsFirstName	=	(PopupEditText)	view.findViewById(R.id.cc__order_payments_first_name);
		ccOrderPaymentsLastName		=	(PopupEditText)	view.findViewById(R.id.cc__order_payments_last_name);
		ccOrderPaymentsPhone		=	(PopupEditText)	view.findViewById(R.id.cc__order_payments_phone);
		ccOrderPaymentsEmail		=	(PopupEditText)	view.findViewById(R.id.cc__order_payments_email);
		emptyTextView				=	(TextView)		view.findViewById(R.id.cc__order_listview_empty);
		ListView ccOrderPaymentsListview = (ListView) view.findViewById(R.id.cc__order_payments_listview);

		// Next runs nextFragment and Cancel pops this fragment off the back stack.
		ActionBarCustomizationUtil.makeActionBar
			(	
				getString(R.string.cc_order_info_title),
				getString(R.string.stencil__next),0,	new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nextFragment();
					}
				},
				getString(R.string.stencil__cancel),0,
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getFragmentManager().
						popBackStack();
					}
				},getActivity()
			);

		// The adapter starts with no cursor until the payments loader delivers one.
		mPaymentsAdapter = new PaymentsAdapter(getActivity(), null, 0);
		ccOrderPaymentsListview.setAdapter(mPaymentsAdapter);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//	Get the cart information
		getLoaderManager().restartLoader
			(10,  getArguments(), cartLoaderCallback);
		
	}

	/**
	 * Opens OrderDetailPartialPayment with the same arguments only while less has been paid than
	 * the credit amount. For example, cash 40 against credit 100 opens it, while 100 against 100
	 * does nothing.
	 */
	private void nextFragment() {
		if(mTotalsHelper.mTotals.orderSendOrderTotals.CashAmount 
				< mTotalsHelper.mTotals.orderSendOrderTotals.CreditAmount	) {
			Fragment fragment =
				new OrderDetailPartialPayment();
			fragment.setArguments
				(getArguments());
			((MainActivity) getActivity()).addFragment(fragment);
		}
	}


	//Viewholder to update the Payments
	private static class ViewHolder{
		/**
		 * Caches a row's three text views so bindView does not look them up again.
		 */
		TextView type,date,amount;
	}

	//Adapter For the payments
	private class PaymentsAdapter extends CursorAdapter{

		private LayoutInflater mInflater;

		public PaymentsAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Each new row stores its holder in the view tag, and bindView retrieves it from
			// there.
			View view = mInflater.inflate(R.layout.cashcarry__payments_row, parent, false);
			ViewHolder holder = new ViewHolder();
			
			holder.type = (TextView) view.findViewById(R.id.cashcarry__payments_type);
			holder.date = (TextView) view.findViewById(R.id.cashcarry__payments_date);
			holder.amount = (TextView) view.findViewById(R.id.cashcarry__payments_amount);
			
			view.setTag(holder);
			
			return view;
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			holder.type.setText(cursor.getString(2));
			// The stored date string is parsed with OrderDetailPartialPayment.DATE_FORMATTER and
			// reformatted day/month/year for Spanish, or abbreviated-month style otherwise. On a
			// parse failure the date text is not set.
			if(Locale.getDefault().getLanguage().toLowerCase().startsWith("es")){
				try {
					holder.date.setText(dateFormatEs.format(OrderDetailPartialPayment.DATE_FORMATTER.parse(cursor.getString(3))));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}		
			else{
				try {
					holder.date.setText(dateFormatEn.format(OrderDetailPartialPayment.DATE_FORMATTER.parse(cursor.getString(3))));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// The amount is split into whole and cents parts, which fill the cc_sup_amount
			// resource together with the currency symbol; the result is rendered as HTML.
			String[] numberParts = NumberUtils.
				getDecimalNumberParts(cursor.getString(4));
			String priceValue = numberParts[0];
			String centsValue = numberParts[1];
			holder.amount.setText(Html.fromHtml(getResources().getString(
					R.string.cc_sup_amount, getString(R.string.stencil__currency_symbol), priceValue,
					centsValue)));
		}

	}

}
