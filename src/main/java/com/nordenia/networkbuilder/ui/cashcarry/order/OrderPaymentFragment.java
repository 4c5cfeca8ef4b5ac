/*
 * Runs the payment step of a cash-and-carry order. The order total is split between a cash field
 * and one or more cards shown as pages in a ViewPager, and the pending amount is recomputed
 * whenever either one changes. The done action goes ahead only when the pending amount is exactly
 * zero. It then loads the gateway settings and walks the cards one at a time: an Auth request,
 * then on approval a Force request carrying the returned reference, with cardIndex advancing to
 * the next card. After the last card, the cart row is updated and the order JSON is sent through
 * MessengerTask. The reply either shows an error, or marks the cart synchronized, logs analytics
 * and shows a success dialog.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayListener;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayTask;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;

/**
 * Dialog ids shared by this class: 1 is a submit error, 2 is success, 3 is an input notice, and 4
 * is a gateway error whose OK sends a Void for the current card.
 */
public class OrderPaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener, GatewayListener {
	private CardInfoAdapter mCardInfoAdapter;
	private OrderPojo mOrderPojo;
	private OrderNavegationManager onm;
	private ViewPager pager;
	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private TTAHelper ttaService;
	@Inject
	private CommonsService commonModuleManager;
	/**
	 * Gateway endpoint used whenever loadSetting found no PaymentsNetworkUrl setting.
	 */
	private String WS_URL_DEFAULT = "https://gateway.epaymentsnetwork.com/SmartPayments/transact.asmx/ProcessCreditCard?";
	/**
	 * Account name used whenever no PaymentsNetworkAccount setting was found; the password below
	 * pairs with PaymentsNetworkPassword the same way.
	 */
	private String WS_USERNAME_DEFAULT = "YOUR_USERNAME";
	private String WS_PASSWORD_DEFAULT = "YOUR_PASSWORD";
	private PopupEditText cashcarryOrderCashAmountPopup;
	private PopupEditText cashcarryOrderCreditAmountPopup;

	/**
	 * Last amount typed on a card page; empty text parses as 0 here.
	 */
	private double cardCredit;
	/**
	 * Order total taken from the totals in onResume; every pending-amount calculation subtracts
	 * from it.
	 */
	private double dresultOrigin;
	/**
	 * Amount still unpaid; -1 means the last entry was out of range, and the done action needs
	 * exactly 0. For example, a total of 100 with 40 entered leaves 60.
	 */
	private double totalPendingPayment = -1.0;

	/**
	 * Handed to the card adapter so each card page reports its amount as it is edited.
	 */
	private CardOrderInfoFragment.OnCreditCardAmountListener listener = new CardOrderInfoFragment.OnCreditCardAmountListener() {
		@Override
		public void onCreditAmountCard(String amount) {
			double dresultPartial = 0;
			// A comma decimal separator becomes a dot so that parseDouble accepts "12,50" as 12.5.
			amount = amount.replace(",", ".");
			cardCredit = amount.length() > 0 ? Double.parseDouble(amount) : 0;
			// what all the cards pay
			dresultPartial = mCardInfoAdapter.getTotal();
			// Accepted only while the card total does not exceed the order total. With a total of
			// 100 and cards of 70, pending becomes 30. With cards of 120, pending becomes -1 and
			// the label keeps its old text.
			if (cardCredit >= 0.0 && dresultPartial <= dresultOrigin) {
				totalPendingPayment = dresultOrigin - dresultPartial;
				String sresult = getString(R.string.cash_carry_pending_payment, totalPendingPayment);
				cashcarryPaymentPending.setText(sresult);
			} else {
				totalPendingPayment = -1.0;
			}
		}

	} ;
	private TextView cashcarryPaymentPending;
	private TextView cashAmountTitle;
	private TextView creditAmountTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.cashcarry__fragment_order_payment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The totals helper binds its views now; the totals are filled later, in onResume.
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		cashAmountTitle = (TextView) view.findViewById(R.id.cash_amount_title);
		cashcarryOrderCashAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__order_cash_amount_popup);
		cashcarryOrderCashAmountPopup.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				double cash = 0;
				// Empty text or a lone "." counts as zero cash, so typing a decimal point first
				// does not throw.
				if (editable.toString().length() > 0 && !editable.toString().equals(".")) {
					cash = Double.parseDouble(editable.toString());
				}
				// This computes the pending amount from cash alone: total 80 with cash 30 gives
				// 50. The card listener likewise computes from the card total alone, so the value
				// reflects whichever input changed last.
				if (cash >= 0.0 && cash <= dresultOrigin) {
					totalPendingPayment = dresultOrigin - cash;
					String sresult = getString(R.string.cash_carry_pending_payment, totalPendingPayment);
					cashcarryPaymentPending.setText(sresult);
				} else if (cash > dresultOrigin) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 3, getString(R.string.stencil__dialog_Error), getString((R.string.stencil__confirmation_order_payment_error_message_cash)), getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}
			}
		});
		creditAmountTitle = (TextView) view.findViewById(R.id.credit_amount_title);
		cashcarryOrderCreditAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__order_credit_amount_popup);
		cashcarryPaymentPending = (TextView) view.findViewById(R.id.cashcarry__payment_pending);
		pager = (ViewPager) view.findViewById(R.id.pager);
		// All four cash and credit views start hidden. Their text is still read by updateCard,
		// getSubmitOrder and completeFields.
		cashAmountTitle.setVisibility(View.GONE);
		cashcarryOrderCashAmountPopup.setVisibility(View.GONE);
		creditAmountTitle.setVisibility(View.GONE);
		cashcarryOrderCreditAmountPopup.setVisibility(View.GONE);
		// onm must exist before onResume, which reads the order JSON from it.
		onm = new OrderNavegationManager(getActivity());
		String title = onm.getFragmentTitle(this);

		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__payment_done), 0, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Before any field or card change, the value is still -1, so this shows the
				// pending-payment dialog instead.
				if (totalPendingPayment == 0) {
					// Settings must be loaded before executeAuth reads the gateway fields;
					// authorization starts at cardIndex, which is 0 initially.
					loadSetting();
					executeAuth();
				} else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 3, null, getString(R.string.cash_carry_pending_payment_message), getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}
			}
		}, getString(R.string.stencil__back), 0, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The action bar is hidden before popping, matching what onPause does.
				if (getActivity().getActionBar().isShowing()) {
					getActivity().getActionBar().hide();
				}
				getFragmentManager().popBackStack();

			}
		}, getActivity());

		// The adapter builds the card pages for the order flow and reports amounts back through
		// listener.
		mCardInfoAdapter = new CardInfoAdapter(getChildFragmentManager(), pager, CardInfoAdapter.FLOW_ORDER);
		mCardInfoAdapter.setListener(listener);
		CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.cashcarry__fragment_cards_indicators);

		titleIndicator.setViewPager(pager);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is shown while this fragment is resumed and hidden again in onPause.
		if (!getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().show();
		}
		// The order is reparsed on every resume, so changes made to mOrderPojo earlier are
		// replaced by the stored JSON.
		mOrderPojo = gson.fromJson(onm.getJsonData(), OrderPojo.class);
		mTotalsHelper.mTotals = mOrderPojo.totals;
		mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
		// dresultOrigin is reset to the current total; totalPendingPayment is not reset here.
		dresultOrigin = mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount;
		String sresult = getString(R.string.cash_carry_pending_payment, mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount);
		// The adapter gets the same total so its card pages can work against it.
		mCardInfoAdapter.setTotalAmount(mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount);
		cashcarryPaymentPending.setText(sresult);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().hide();
		}
	}

	/**
	 * Returns false at the first card whose number has an INVALID type; an empty card list passes.
	 */
	private boolean validateCard() {
		for (Card card : mCardInfoAdapter.getCards()) {
			CreditCardUtils.CardType type = CreditCardUtils.getCardType(card.Number);
			if (type == CreditCardUtils.CardType.INVALID) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onPositiveClick(int id) {
		// Id 2 re-enables drawer navigation and leaves the order flow; id 4 voids the card at
		// cardIndex; any other id only closes the dialog.
		switch (id) {
			case 2:
				mDrawerItemClickListener.setNavigationAllowed(true);
				goInitialFragment();
				break;
			case 4:
				executeVoide();
				break;
			default:
				break;
		}
	}

	@Override
	public void onNegativeClick(int id) {

	}

	public void goInitialFragment() {
		// Clearing the stored order JSON makes the next order start empty; if the activity is none
		// of the three types, this is the only effect.
		onm.setJsonData("{}");
		if (getActivity() instanceof Gallery) {
			((Gallery) getActivity()).initialFragment();
		} else if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).goHome();
		} else if (getActivity() instanceof DynamicCatalogActivity) {
			((DynamicCatalogActivity) getActivity()).initialFragment();
		}
	}

	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	@Override
	public void onResponse(String typeMessage, ResponseGateway responseGateway) {
		// The type strings here match the typeOper each execute method passes to GatewayTask.
		if (typeMessage.equals("Auth")) {
			if (responseGateway.respMesg.equals("Approved")) {
				// The approval's reference is kept because the Force and Void requests send it as
				// PNRef.
				authPNRef = responseGateway.pnref;
				executeCapture();
			} else {
				// Id 4 makes the OK press void the current card.
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__dialog_Error), responseGateway.respMesg, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);				
			}

		} else if (typeMessage.equals("Force")) {
			if (responseGateway.respMesg.equals("Approved")) {
				// the next card of the payment is paid before the order is submitted
				if (++cardIndex < mCardInfoAdapter.getCards().size()) {
					// With three cards, the calls go Auth and Force for index 0, then for 1, then
					// for 2. When the index reaches 3, it equals the size and the code falls
					// through to submit.
					executeAuth();
					return;
				}
				// Reset so that the next done press starts again from the first card.
				cardIndex = 0;
				// A resource flag decides whether card numbers are checked with validateCard
				// before submitting.
				boolean acceptMultiCards = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);
				// The cart row is saved with the completed order data before submitting.
				updateCard();
				if(acceptMultiCards){
					if(validateCard()){
						// The reply arrives in onResponse(String, String), which hands it to
						// proccessSubmitOrder.
						MessengerTask.execute(getActivity(), this, getSubmitOrder(), "CCSubmitOrder");
					} else {
						DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__enroll_payment_error), getString(android.R.string.ok), null);
						showDialogOnTop(dialog);
					}
				} else {
					MessengerTask.execute(getActivity(), this, getSubmitOrder(), "CCSubmitOrder");
				}
			} else {
				// A declined Force also uses id 4, so OK sends a Void with the authPNRef of this
				// same card.
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, getString(R.string.stencil__dialog_Error), responseGateway.respMesg, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		} else if (typeMessage.equals("Void")) {

		}

	}

	@Override
	public void onResponse(String messageType, String msg) {
		// Every message reply is treated as a submit-order reply, whatever its type.
		proccessSubmitOrder(msg);
	}

	@Override
	public void onError(String messageType, Exception e) {

	}

	private void proccessSubmitOrder(String msg) {
		// A reply that parses to null gets the generic payment error message below.
		SubmitOrder respSubmitOrder = gson.fromJson(msg, SubmitOrder.class);
		String message = null;
		if (respSubmitOrder == null) {
			message = getString(R.string.stencil__enroll_payment_error);
		}
		// A non-empty status message from the server counts as a failure; a null or empty one
		// counts as success.
		if (message == null) {
			if (respSubmitOrder.Payment != null && respSubmitOrder.Payment.ResponseStatus != null) {
				message = respSubmitOrder.Payment.ResponseStatus.Message;
			}
		}
		if (message != null && !message.equals("")) {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null);
			showDialogOnTop(dialog);
		} else {
			// On success, the cart is marked synchronized, analytics are sent, the session order
			// info is cleared, and a non-cancelable dialog id 2 forces the OK that returns to the
			// start.
			updateCardClosed();
			sendTTA();
			// commit writes the preference synchronously before the dialog appears.
			this.getActivity().getSharedPreferences("Session", 0).edit().putString("TO_NB_INFO", "{}").commit();
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 2, getString(R.string.stencil__confirmation_order_success_title), getString(R.string.stencil__confirmation_order_success, mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount, respSubmitOrder.Order.OrderID), getString(android.R.string.ok), null);
			dialog.setCancelable(false);
			showDialogOnTop(dialog);
		}
	}

	/**
	 * Logs one placeOrder event with the total, then one orderedSKU event per item. An item with
	 * Qty 2 and Price 9.5 yields "items=2;itemPrice=9.5;".
	 */
	private void sendTTA() {
		// Send OrderTotal
		String detailActionParams = "orderTotal=" + mTotalsHelper.mTotals.orderSendOrderTotals.TotalAmount;
		String elementName = "ElementName=SelfOrder";
		ttaService.sendLog("placeOrder", "OrderPlacement", elementName, detailActionParams, "", "");
		// Send Items
		List<OrderItem> items = mOrderPojo.submitOrder.Order.OrderItems;
		for (OrderItem orderItem : items) {
			elementName = "ElementName=" + orderItem.Sku;
			detailActionParams = "items=" + orderItem.Qty + ";itemPrice=" + orderItem.Price + ";";
			ttaService.sendLog("orderedSKU", "OrderPlacement", elementName, detailActionParams, "", "");
		}
	}

	/**
	 * Fills submitOrder from the consumer data, the cards and the totals, and returns it as JSON.
	 * The fields are the same ones completeFields sets, except editableOrder.
	 */
	private String getSubmitOrder() {
		if (mOrderPojo.submitOrder.Payment == null) {
			mOrderPojo.submitOrder.Payment = new Payment();
		}
		if (mOrderPojo.submitOrder.Payment.Cash == null) {
			mOrderPojo.submitOrder.Payment.Cash = new Cash();
		}
		// The cards list is taken from the adapter, so the amounts sent are the ones that were
		// charged.
		mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();

		try {
			// If the cash field is empty or not a number, the exception is swallowed and Amount
			// keeps its previous value.
			mOrderPojo.submitOrder.Payment.Cash.Amount = Double.parseDouble(cashcarryOrderCashAmountPopup.getText().toString());
		} catch (Exception e) {}
		// Both the shipping and the billing address come from the consumer's billing address.
		mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
		mOrderPojo.submitOrder.Consumer.MemberType = "Customer";
		mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
		mOrderPojo.submitOrder.Consumer.AcceptConditions = true;

		mOrderPojo.submitOrder.Order.SponsorID = mOrderPojo.submitOrder.Consumer.CorporateID;
		mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
		mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
		mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
		mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
		mOrderPojo.submitOrder.Order.PriceType = "Customer";
		mOrderPojo.submitOrder.Order.OrderType = "Order";

		// The totals sent are the same object the success dialog and the analytics read
		// TotalAmount from.
		mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.orderSendOrderTotals;

		return gson.toJson(mOrderPojo.submitOrder);
	}

	/**
	 * These three stay null until loadSetting finds the matching key; null makes each execute
	 * method use the default fields.
	 */
	private String paymentUserName = null;
	private String paymentPassword = null;
	private String paymentURL = null;
	/**
	 * Set from an approved Auth, then sent by the following Force, or by a Void.
	 */
	private String authPNRef = "";
	/* a payment split over cards: the card being authorized and captured */
	private int cardIndex = 0;
	/**
	 * Holds the totals loaded in onResume and displays them in the views bound in onViewCreated.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/**
	 * Writes the raw cash and credit text and the whole order JSON, after completeFields, into the
	 * cart row whose cart_id equals CartId.
	 */
	private void updateCard() {
		completeFields();
		String jsonData = gson.toJson(mOrderPojo);
		ContentUriCarts content = new ContentUriCarts(getActivity());
		ContentValues valuesCard = new ContentValues();
		String totalCash = cashcarryOrderCashAmountPopup.getText().toString();
		String totalCredit = cashcarryOrderCreditAmountPopup.getText().toString();
		valuesCard.put("cash", totalCash);
		valuesCard.put("credit", totalCredit);
		valuesCard.put("extra_data", jsonData);
		content.update(valuesCard, "cart_id=?", new String[] { mOrderPojo.CartId });
	}

	/**
	 * Sets the sincronized column of this order's cart row to 1 after a successful submit.
	 */
	private void updateCardClosed() {
		ContentUriCarts content = new ContentUriCarts(getActivity());
		ContentValues valuesCard = new ContentValues();
		valuesCard.put("sincronized", 1);
		content.update(valuesCard, "cart_id=?", new String[] { mOrderPojo.CartId });
	}

	/**
	 * Prepares mOrderPojo for storage: the same fields as getSubmitOrder, plus editableOrder set
	 * to false, all saved in extra_data.
	 */
	private void completeFields() {
		if (mOrderPojo.submitOrder.Payment == null) {
			mOrderPojo.submitOrder.Payment = new Payment();
		}
		if (mOrderPojo.submitOrder.Payment.Cash == null) {
			mOrderPojo.submitOrder.Payment.Cash = new Cash();
		}
		mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();

		try {
			mOrderPojo.submitOrder.Payment.Cash.Amount = Double.parseDouble(cashcarryOrderCashAmountPopup.getText().toString());
		} catch (Exception e) {}
		mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
		mOrderPojo.submitOrder.Consumer.MemberType = "Customer";
		mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
		mOrderPojo.submitOrder.Consumer.AcceptConditions = true;

		mOrderPojo.submitOrder.Order.SponsorID = mOrderPojo.submitOrder.Consumer.CorporateID;
		mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
		mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
		mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
		mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
		mOrderPojo.submitOrder.Order.PriceType = "Customer";
		mOrderPojo.submitOrder.Order.OrderType = "Order";

		mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.orderSendOrderTotals;
		mOrderPojo.editableOrder = false;
	}

	/**
	 * Scans every setting; a repeated key keeps its last value, and a missing key leaves the field
	 * as set by an earlier press.
	 */
	private void loadSetting() {
		List<Setting> settings = commonModuleManager.getSettings();
		for (int i = 0; i < settings.size(); i++) {
			Setting setting = settings.get(i);
			if (setting.key.equals("PaymentsNetworkUrl")) {
				paymentURL = setting.value;
			} else if (setting.key.equals("PaymentsNetworkAccount")) {
				paymentUserName = setting.value;
			} else if (setting.key.equals("PaymentsNetworkPassword")) {
				paymentPassword = setting.value;
			}
		}
	}

	/**
	 * Builds the form parameters for the card at cardIndex. ExpDate joins the month and year
	 * strings with no separator, Amount is String.valueOf of a double (25 becomes "25.0"), and
	 * PNRef is empty for an Auth.
	 */
	private void executeAuth() {
		Card card = mCardInfoAdapter.getCards().get(cardIndex);
		String typeOper = "Auth";
		String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
		String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
		String s = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("UserName", userName));
		params.add(new BasicNameValuePair("Password", s));
		params.add(new BasicNameValuePair("TransType", "Auth"));
		params.add(new BasicNameValuePair("CardNum", card.Number));
		params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth + card.ExpirationYear));
		params.add(new BasicNameValuePair("MagData", ""));
		params.add(new BasicNameValuePair("NameOnCard", card.CardName));
		params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
		// The cart id serves as the invoice number for Auth, Force and Void alike.
		params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
		params.add(new BasicNameValuePair("PNRef", ""));
		params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
		params.add(new BasicNameValuePair("Street", card.Address_2.Address1));
		params.add(new BasicNameValuePair("CVNum", ""));
		params.add(new BasicNameValuePair("ExtData", ""));
		// Each request gets a new single-thread executor; the result comes back through
		// onResponse(String, ResponseGateway).
		Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(new GatewayTask(getActivity(), this, typeOper, url, params).future());
	}

	/**
	 * Sends the same fields as executeAuth, except TransType is Force and PNRef is the reference
	 * saved from the approved Auth of this card.
	 */
	private void executeCapture() {
		Card card = mCardInfoAdapter.getCards().get(cardIndex);
		String typeOper = "Force";
		String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
		String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
		String s = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("UserName", userName));
		params.add(new BasicNameValuePair("Password", s));
		params.add(new BasicNameValuePair("TransType", "Force"));
		params.add(new BasicNameValuePair("CardNum", card.Number));
		params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth + card.ExpirationYear));
		params.add(new BasicNameValuePair("MagData", ""));
		params.add(new BasicNameValuePair("NameOnCard", card.CardName));
		params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
		params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
		params.add(new BasicNameValuePair("PNRef", authPNRef));
		params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
		params.add(new BasicNameValuePair("Street", card.Address_2.Address1));
		params.add(new BasicNameValuePair("CVNum", ""));
		params.add(new BasicNameValuePair("ExtData", ""));
		Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(new GatewayTask(getActivity(), this, typeOper, url, params).future());

	}

	/**
	 * Sends a Void for the card at cardIndex with the saved authPNRef; the "Void" branch of
	 * onResponse takes no action on the reply.
	 */
	private void executeVoide() {
		Card card = mCardInfoAdapter.getCards().get(cardIndex);
		String typeOper = "Void";
		String url = paymentURL != null ? paymentURL : WS_URL_DEFAULT;
		String userName = paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT;
		String s = paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT;
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("UserName", userName));
		params.add(new BasicNameValuePair("Password", s));
		params.add(new BasicNameValuePair("TransType", "Void"));
		params.add(new BasicNameValuePair("CardNum", card.Number));
		params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth + card.ExpirationYear));
		params.add(new BasicNameValuePair("MagData", ""));
		params.add(new BasicNameValuePair("NameOnCard", card.CardName));
		params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
		params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
		params.add(new BasicNameValuePair("PNRef", authPNRef));
		params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
		params.add(new BasicNameValuePair("Street", card.Address_2.Address1));
		params.add(new BasicNameValuePair("CVNum", ""));
		params.add(new BasicNameValuePair("ExtData", ""));
		Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(new GatewayTask(getActivity(), this, typeOper, url, params).future());

	}
}
