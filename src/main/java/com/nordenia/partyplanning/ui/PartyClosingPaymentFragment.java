/*
 * Runs the payment step of closing a party order: it loads the order state as JSON from the
 * closing navigation manager, works out the amount due and lets the user split it across cards in
 * a pager. Finish drives a strict chain: each card is authorised in turn, then captured in turn
 * using the authorisation ids, and only then is the order submitted. Gateway replies come back
 * through onResponse, and the submit reply through the task listener callbacks. Dialog ids tie
 * each error to its retry or cancel path in onPositiveClick and onNegativeClick. On success the
 * local cart and party rows are marked closed and analytics are logged.
 */
package com.nordenia.partyplanning.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.gateway.optimal.entity.Request;
import com.nordenia.gateway.optimal.entity.Response;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.OptimalPaymentUtils;
import com.nordenia.partyplanning.core.entity.Card;
import com.nordenia.partyplanning.core.entity.Cash;
import com.nordenia.partyplanning.core.entity.OrderItem;
import com.nordenia.partyplanning.core.entity.PartyOrderPojo;
import com.nordenia.partyplanning.core.entity.Payment;
import com.nordenia.partyplanning.core.entity.responses.SubmitOrderResponse;
import com.nordenia.partyplanning.core.task.GatewayOPListener;
import com.nordenia.partyplanning.core.task.GatewayOPTask;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.CardInfoAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PartyClosingPaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener,  GatewayOPListener, TotalsView.OnDonationsClickListener {


	/**
	 * The injected services cover profile extensions, settings, analytics logging and the drawer,
	 * which is allowed to navigate again once the order succeeds.
	 */
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private AuthenticatorService authenticatorModule;
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	private TTAHelper ttaService;
	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;

	private static final String EXTENSION_MERCHANT_ACCOUNT = "UserMerchantAccount";
	/**
	 * Card index 0 starts each authorisation, capture or void chain from the first card in the
	 * adapter.
	 */
	private static final int INITIAL_INDEX_CARD = 0;

	private String WS_URL_DEFAULT = "https://gateway.epaymentsnetwork.com/SmartPayments/transact.asmx/ProcessCreditCard?";
	private String WS_USERNAME_DEFAULT = "YOUR_USERNAME";
	private String WS_PASSWORD_DEFAULT = "YOUR_PASSWORD";

	private ViewPager pager;

	private PartyOrderPojo data;

	/**
	 * Holds the totals shown on screen; onResume refills it from data, and the success dialog and
	 * putData read its TotalAmount.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();

	/**
	 * Amount owed: TotalAmount plus donations, with TotalAmount rounded up to a whole unit first
	 * when the order uses round-up.
	 */
	private double totalAmount;
	/**
	 * Read from the loaded order; false means the order was already submitted, so Finish just
	 * closes the activity.
	 */
	private boolean isOrderEditable = true;
	private double cardCredit;

	/**
	 * -1 until a value is worked out; Finish proceeds only when this is exactly 0.
	 */
	private double totalPendingPayment = -1;
	private TextView partyPaymentPending;
	private String paymentUserName = null;
	private String paymentPassword = null;
	private String paymentURL = null;
	private boolean isGatewayPaymentTest;

	private String pnref;

	private PartyClosingNavigationManager partyClosingNavManager;

	/**
	 * Gateway results for the current pass, one entry per card, in card order.
	 */
	private List<Response> responsesAuth = new ArrayList<Response>();
	private List<Response> responsesCapture = new ArrayList<Response>();
	/**
	 * failedCaptures and responsesCapture are appended together, so entry i of one matches entry i
	 * of the other; capturedCards holds indexes of cards that captured successfully and must not
	 * be captured again.
	 */
	private List<Integer> failedCaptures = new ArrayList<Integer>();
	private List<Integer> capturedCards = new ArrayList<Integer>();

	private CardInfoAdapter mCardInfoAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.partyplanning__fragment_party_closing_payment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The action bar carries the Finish and Cancel buttons, so it has to be visible while this
		// step is shown.
		if (!getActivity().getActionBar().isShowing()) {
			getActivity().getActionBar().show();
		}

		isGatewayPaymentTest = true; // enable for testing
		mTotalsHelper.onViewCreated(view, this);

		partyPaymentPending = (TextView) view.findViewById(R.id.partyplanning__payment_pending);

		pager = (ViewPager) view.findViewById(R.id.pager);
		partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
		String title = partyClosingNavManager.getFragmentTitle(this);
		getActivity().setTitle(title);


		ActionBarCustomizationUtil.makeActionBar(title,
				getString(R.string.stencil__finish), 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finish: if nothing is left to pay, an editable order with a zero total is
				// submitted directly, with no gateway calls; otherwise the adapter checks the card
				// input and authorisation starts at the first card. Any pending amount shows an
				// info dialog instead.
				if (totalPendingPayment == 0) {
					if (isOrderEditable) {
						if (totalAmount == 0){
							sendSubmitOrder();
						} else {
							if (mCardInfoAdapter.getValidateData()) {
								executeAuth(INITIAL_INDEX_CARD);
							}
						}
					} else {
						goMyPartiesFragment();
					}
				} else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 1, null, getString(R.string.party_planning_pending_payment_message)
							, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}
			}
		}, getString(R.string.stencil__cancel), 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel hides the action bar again before returning to the previous fragment.
				if (getActivity().getActionBar().isShowing()){
					getActivity().getActionBar().hide();
				}
				getFragmentManager().popBackStack();
			}
		}, getActivity());



		String jsonData = partyClosingNavManager.getJsonData();

		// data is the shared order state that every later step reads and changes, and that onPause
		// writes back to the navigation manager.
		data = gson.fromJson(jsonData, PartyOrderPojo.class);

		isOrderEditable = data.editableOrder;
		mCardInfoAdapter = new CardInfoAdapter(getChildFragmentManager(), pager, CardInfoAdapter.FLOW_ORDER);
		// Editable orders take amounts typed per card through the listener; a closed order only
		// shows the cards it was submitted with.
		if (isOrderEditable) {
			mTotalsHelper.disableDonationsButton();
			mCardInfoAdapter.setListener(listener);
		} else {
			mCardInfoAdapter.setCards(data.submitOrder.Payment.Cards);
		}
		CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.partyplanning__fragment_cards_indicators);
		titleIndicator.setViewPager(pager);

		// Example: TotalAmount 47.30 and Donations 2.70 give ceil 48 + 2.70 = 50.70 with round-up,
		// and 50.00 without it.
		if (data.submitOrder.RoundUp){
			totalAmount = NumberUtils.round(Math.ceil(data.totals.partyOrderTotals.TotalAmount) + data.totals.partyOrderTotals.Donations, 2);
		}else{
			totalAmount = data.totals.partyOrderTotals.TotalAmount + data.totals.partyOrderTotals.Donations;
		}
		// With nothing to charge, the cards are disabled and pending is set to 0, so Finish goes
		// straight to submitting the order.
		if (totalAmount == 0){
			mCardInfoAdapter.disableCards();
			totalPendingPayment = 0;
		}

		// The first pending text shows the raw TotalAmount, before donations or round-up; the card
		// listener replaces it once amounts are entered.
		partyPaymentPending.setText(getString(R.string.cash_carry_pending_payment, data.totals.partyOrderTotals.TotalAmount));

		mCardInfoAdapter.setTotalAmount(totalAmount);
		putData();

	}
	/**
	 * Only for closed orders: the credit is the total minus cash, and pending is the total minus
	 * cash minus that credit, which comes to 0. For example, total 50 and cash 20 give credit 30
	 * and pending 0, so Finish becomes available.
	 */
	private void putData(){

		if(!isOrderEditable){
			double totalCredit = mTotalsHelper.mTotals.partyOrderTotals.TotalAmount - data.submitOrder.Payment.Cash.Amount;
			totalPendingPayment = mTotalsHelper.mTotals.partyOrderTotals.TotalAmount - data.submitOrder.Payment.Cash.Amount - totalCredit;	
			partyPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
		}
	}
	/**
	 * Runs on each change to a card amount and recomputes what is still unpaid from the adapter's
	 * running total.
	 */
	private CardOrderInfoFragment.OnCreditCardAmountListener listener = new CardOrderInfoFragment.OnCreditCardAmountListener() {
		@Override
		public void onCreditAmountCard(String value) {
			// A comma decimal separator is accepted, so "12,50" parses as 12.50; empty input
			// counts as 0.
			String cardAmount = value.replace(",", ".");
			cardCredit = cardAmount.length() > 0 ? Double.parseDouble(cardAmount) : 0;
			double partialAmount = mCardInfoAdapter.getTotal();

			// The adapter's total is reset with the same round-up rule that set totalAmount.
			if (data.submitOrder.RoundUp){
				mCardInfoAdapter.setTotalAmount(NumberUtils.round(Math.ceil(data.totals.partyOrderTotals.TotalAmount) + data.totals.partyOrderTotals.Donations, 2));
			}else{
				mCardInfoAdapter.setTotalAmount(data.totals.partyOrderTotals.TotalAmount + data.totals.partyOrderTotals.Donations);
			}

			// Example: totalAmount 50.70 with 30.00 assigned gives pending 20.70. If the cards add
			// up to more than the total, an error dialog is shown and pending keeps its previous
			// value.
			if (cardCredit >= 0 && NumberUtils.round(totalAmount - partialAmount, 2) >= 0 ) {
				totalPendingPayment = NumberUtils.round(totalAmount - partialAmount, 2);
				partyPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 1, getString(R.string.stencil__dialog_Error)
						,  getString(R.string.stencil__confirmation_order_payment_error_message)
						, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
	};
	//validate card types
	private boolean validateCard(){
		// Returns false on the first card whose number CreditCardUtils classes as INVALID, and
		// true for an empty card list.
		for (Card card: mCardInfoAdapter.getCards()) {
			CreditCardUtils.CardType type = CreditCardUtils.getCardType(card.Number);
			if (type == CreditCardUtils.CardType.INVALID){
				return false;
			}
		}
		return true;
	}

	//Yes - No
	@Override
	public void onPositiveClick(int id) {

		// Dialog ids: 2 success closes the flow, 3 authorisation failure voids the authorisations,
		// 4 partial capture failure retries capture, 5 all captures failed retries capture, and 7
		// submit failure resends the order.
		switch (id){
		case 2: //order success
			mDrawerItemClickListener.setNavigationAllowed(true);
			goMyPartiesFragment();
			break;
		case 3://auth error
			executeVoideAuth(INITIAL_INDEX_CARD);
			break;
		case 4://capture error
			// Capture starts again from card 0, but cards already in capturedCards are skipped, so
			// only failed cards are charged again.
			executeCapture(INITIAL_INDEX_CARD);
			break;
		case 5://all captures failed
			executeCapture(INITIAL_INDEX_CARD);
			break;
		case 7://submit order error
			sendSubmitOrder();
			break;
		}

	}

	@Override
	public void onNegativeClick(int id) {
		// Declining a partial capture failure submits the order anyway with the cards that did
		// capture; declining after every capture failed voids all authorisations.
		switch (id){
		case 4://capture error
			sendSubmitOrder();
			break;
		case 5://all captures failed
			executeVoideAuth(INITIAL_INDEX_CARD);
			break;
		}
	}
	
	public void goInitialFragment() {
		// The navigation manager's JSON is reset to an empty object so a later closing flow starts
		// without this order's state.
		partyClosingNavManager.setJsonData("{}");
		getActivity().finish();
	}

	public void goMyPartiesFragment() {
		partyClosingNavManager.setJsonData("{}");//cleanup
		// The caller gets RESULT_OK with partyClosed=true in the result intent.
		PartyClosingActivity myActivity = (PartyClosingActivity) getActivity();
		Intent intent=new Intent();
		intent.putExtra("partyClosed",true);
		myActivity.setResult(myActivity.RESULT_OK,intent);
		myActivity.finish();
	}



	@Override
	public void onDialogShow(DialogFragment dialog) {
		this.showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		this.dismissDialogOnTop(dialog);
	}



	@Override
	public void onResponse(int indexResponse, String typeMessage, Response response) {
		// The task reports the index of the card it handled; after the increment it names the next
		// card to process.
		indexResponse++;
		switch (typeMessage) {
		// Authorisations run one card at a time. Once the last reply arrives, any error shows
		// dialog 3 (which voids the authorisations), and a clean set starts capture from card 0.
		case "auths":
			responsesAuth.add(response);
			if (indexResponse == mCardInfoAdapter.getCards().size()) {
				if (OptimalPaymentUtils.hasErrorsAuth(responsesAuth)){
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 3, getString(R.string.stencil__dialog_Error)
							,  getString(R.string.party_planning__error_auth)
							, getString(android.R.string.ok), null);
					showDialogOnTop(dialog);
				}else {
					executeCapture(INITIAL_INDEX_CARD);
				}
			} else {
				executeAuth(indexResponse);
			}
			break;
		// Voids also run in sequence; a void with index at or past the card count does nothing,
		// which ends the chain. The first error stops it and shows dialog 6.
		case "voidauths":
			if (response.error == null) {
				executeVoideAuth(indexResponse);
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 6, getString(R.string.stencil__dialog_Error)
						, getString(R.string.party_planning__error_void_auth)
						, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
			break;
		case "settlements":
			// indexResponse - 1 is the card that just replied, and is recorded as failed or
			// captured.
			if (response.error != null) {
				responsesCapture.add(response);
				failedCaptures.add(indexResponse - 1);
			} else {
				capturedCards.add(indexResponse - 1);
			}
			while (capturedCards.contains(indexResponse)) indexResponse++;
			if (indexResponse == mCardInfoAdapter.getCards().size()) {
				// When every card failed, dialog 5 offers a retry or a void; when only some
				// failed, dialog 4 offers a retry or submitting anyway; with no failures the order
				// is submitted.
				if (responsesCapture.size()==mCardInfoAdapter.getCards().size()){
					//all captures failed
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 5, getString(R.string.stencil__dialog_Error)
							,  getResultCard(true).toString()
							, getString(R.string.party_planning__error_all_capture_yes), getString(R.string.party_planning__error_all_capture_no));
					showDialogOnTop(dialog);
				}else{
					if (OptimalPaymentUtils.hasErrorCapture(responsesCapture)){
						DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 4, getString(R.string.stencil__dialog_Error)
								,  getResultCard(false).toString()
								, getString(R.string.party_planning__error_capture_retry), getString(R.string.party_planning__error_capture_cancel));
						showDialogOnTop(dialog);
					}else {
						sendSubmitOrder();
					}
				}
			} else {
				executeCapture(indexResponse);
			}
			break;
		}
	}
	 /**
	  * A fresh single-thread executor runs the submit task for each call; the reply arrives in
	  * onResponse(String, String) or onError.
	  */
	 private void sendSubmitOrder(){
		 Executor executor = Executors.newSingleThreadExecutor();
		 executor.execute(new MessengerTask(getActivity(), this, getSubmitOrder(), "PPSubmitOrder").future());

	 }
	/**
	 * Builds one line per failed capture as card number, a dash and the gateway error message,
	 * followed by a blank line and the all-failed or partial-failure message.
	 */
	private StringBuilder getResultCard(boolean all){
    	StringBuilder msg = new StringBuilder();
    	for(int i=0;i<responsesCapture.size();i++){
    		Response response = responsesCapture.get(i);
    		// failedCaptures.get(i) gives the card index that goes with the i-th failed response.
    		String cardNumber = mCardInfoAdapter.getCards().get(failedCaptures.get(i)).Number;
    		msg.append(cardNumber+"-"+response.error.message);
    		msg.append(System.getProperty("line.separator"));
    	}
    	msg.append(System.getProperty("line.separator"));
    	if (all){
			msg.append(getString(R.string.party_planning__error_all_capture));
    	}else{
			msg.append(getString(R.string.party_planning__error_capture));
    	}
    	
    	return msg;
    }

	@Override
	public void onResponse(String messageType, String msg) {
		this.proccessSubmitOrder(msg);
	}

	@Override
	public void onError(String messageType, Exception e) {
		// A submit failure shows dialog 7, whose positive button resends the same order.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 7, getString(R.string.stencil__dialog_Error)
				, e.getMessage()
				, getString(R.string.party_planning__error_capture_retry), getString(R.string.stencil__cancel));
		showDialogOnTop(dialog);
	}

	/**
	 * A null parse result is ignored. On a reply without Error, the cart and party are marked
	 * closed, analytics are logged, the session key TO_NB_INFO is reset to "{}", a non-cancelable
	 * success dialog is shown and a "Payment" broadcast is sent.
	 */
	private void proccessSubmitOrder(String msg) {
		SubmitOrderResponse respSubmitOrder = gson.fromJson(msg,SubmitOrderResponse.class);
		if (respSubmitOrder != null) {
			if (respSubmitOrder.Error == null) {
				updateCartClosed();
				sendTTA();

				getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_INFO", "{}").commit();
				DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 2, null, getString(R.string.stencil__confirmation_order_success
						, mTotalsHelper.mTotals.partyOrderTotals.TotalAmount, respSubmitOrder.OrderId), getString(android.R.string.ok)
						, null);
				dialog.setCancelable(false);
				showDialogOnTop(dialog);
				
				Intent intent = new Intent();
				intent.setAction("Payment");
				getActivity().sendBroadcast(intent);
			}else{
				DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 1, getString(R.string.stencil__dialog_Error), respSubmitOrder.Error.Message
						, getString(android.R.string.ok), null);
				showDialogOnTop(dialog);
			}
		}
	}


	/**
	 * Completes submitOrder from the party's host order and returns it as JSON. It also saves the
	 * whole order state to the navigation manager first, so the latest state is stored before the
	 * request goes out.
	 */
	private String getSubmitOrder() {
		if (data.submitOrder.Payment == null) {
			data.submitOrder.Payment = new Payment();
		}
		if (data.submitOrder.Payment.Cash == null) {
			data.submitOrder.Payment.Cash = new Cash();
		}
		List<Card> cards = new ArrayList<Card>();
		for (int i = 0; i < mCardInfoAdapter.getCards().size(); i++) {
			Card card = mCardInfoAdapter.getCards().get(i);
			// Each card is paired with the authorisation reply at the same index, so responsesAuth
			// needs one entry per card.
			card.CapturedResult = responsesAuth.get(i).id;
			cards.add(card);

		}

		data.submitOrder.Payment.Cards = cards;
		

		data.submitOrder.OrderId = data.party.HostOrder.OrderId;
		data.submitOrder.CorporateId = data.party.CorporateId;
		data.submitOrder.OrderType = data.party.HostOrder.OrderType;
		data.submitOrder.PartyId = data.PartyId;
		data.submitOrder.HostId = data.party.HostOrder.Customer.MemberId;
		data.submitOrder.ShipMethod = data.party.HostOrder.ShipMethod;
		data.submitOrder.PriceType = data.party.HostOrder.PriceType;

		data.submitOrder.Customer = data.party.HostOrder.Customer;
		data.submitOrder.BillAddress = data.party.HostOrder.Customer.BillAddress;
		data.submitOrder.ShipAddress = data.party.HostOrder.Customer.ShipAddress;
		data.submitOrder.Items = data.order.Items;
		data.submitOrder.Specials = data.party.HostOrder.Specials;
		data.submitOrder.Rewards = data.order.Rewards;

		partyClosingNavManager.setJsonData(gson.toJson(data));
		return gson.toJson(data.submitOrder);
	}

	/**
	 * Fills in the order fields through completeFields and then sets the payment cards from the
	 * adapter.
	 */
	private void updateCard(){
		completeFields();
		data.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();
	}

	private void updateCartClosed() {
		// The order is marked non-editable before it is serialised, so the stored extra_data
		// reloads as a closed order.
		data.editableOrder = false;
		ContentUriCarts contentCart = new ContentUriCarts(getActivity());
		int flags = contentCart.getStatusFlags(data.CartId);

		// Sets the lowest status bit and keeps any other bits already set.
		flags |= 1;
		ContentValues values = new ContentValues();
		values.put("sincronized", flags);
		values.put("total", String.valueOf(totalAmount));
		values.put("extra_data", gson.toJson(data));
		contentCart.update(values, "cart_id=?", new String[] { data.CartId });
		
		StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
		
		ContentValues updateParty = new ContentValues();
		// Party state is set to 3 for the row matching this PartyId.
		updateParty.put("state", 3);

		getActivity().getContentResolver().update(stencilContentUri.getPartiesUri(), updateParty,"party_id=?",
				new String[] { data.PartyId });
	}

	/**
	 * Same field copy as getSubmitOrder, except that items are copied only for editable orders,
	 * round-up is forced on and the order is marked non-editable.
	 */
	private void completeFields(){
		data.submitOrder.OrderId = data.party.HostOrder.OrderId;
		data.submitOrder.CorporateId = data.party.CorporateId;
		data.submitOrder.OrderType = data.party.HostOrder.OrderType;
		data.submitOrder.PartyId = data.PartyId;
		data.submitOrder.HostId = data.party.HostOrder.Customer.MemberId;
		data.submitOrder.ShipMethod = data.party.HostOrder.ShipMethod;
		data.submitOrder.PriceType = data.party.HostOrder.PriceType;

		if (data.submitOrder.Payment == null) {
			data.submitOrder.Payment = new Payment();
		}
		
		if (data.submitOrder.Payment.Cash == null) {
			data.submitOrder.Payment.Cash = new Cash();
		}
		data.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();
		
		data.submitOrder.Customer = data.party.HostOrder.Customer;
		data.submitOrder.BillAddress = data.party.HostOrder.Customer.BillAddress;
		data.submitOrder.ShipAddress = data.party.HostOrder.Customer.ShipAddress;
		
		if (isOrderEditable) {
			data.submitOrder.Items = data.order.Items;
		}
		data.submitOrder.RoundUp =true;
		data.editableOrder = false;
	}
	
	/**
	 * Reads the merchant-account extension of the current profile as JSON with Username and
	 * Password keys. If the extension is missing or either error is caught, the existing values
	 * stay.
	 */
	private void verifyMerchantAccount(){
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			ExtensionVO extensionVO = authenticatorModule.getExtension(profile,EXTENSION_MERCHANT_ACCOUNT);
			
			if (extensionVO != null){
				String value = extensionVO.getValue();
				JSONObject json = new JSONObject(value);
				paymentUserName = json.getString("Username");
				paymentPassword = json.getString("Password");
			}
		} catch (LeapException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans every setting and picks up the URL, account and password keys; if a key appears twice,
	 * the later value wins.
	 */
	private void loadSetting() {
		List<Setting> settings = commonModuleManager.getSettings();
		for (int i = 0; i < settings.size(); i++){
			Setting setting = settings.get(i);
			
			if (setting.key.equals("PaymentsNetworkUrl")){
				paymentURL = setting.value;			
			} else if (setting.key.equals("PaymentsNetworkAccount")){
				paymentUserName = setting.value;
			} else if (setting.key.equals("PaymentsNetworkPassword")){
				paymentPassword = setting.value;
			}
		}
	}
	
	/**
	 * Index 0 clears the auth results and the captured set, so each new authorisation pass starts
	 * clean. Only one card's request is sent here; onResponse sends the next one.
	 */
	private void executeAuth(int index){
		List<Card> cards = mCardInfoAdapter.getCards();
		if (index == 0) { responsesAuth.clear(); capturedCards.clear(); }
		if (index < cards.size()){
			Card card = cards.get(index);
			Request request = OptimalPaymentUtils.getRequestGatewayAuth(card, data);
			Executor executorAuth = Executors.newSingleThreadExecutor();
			executorAuth.execute(new GatewayOPTask(getActivity(), this, index, "", "auths", request).future());	
		}
	}
	
	private void executeCapture(int index){
		List<Card> cards = mCardInfoAdapter.getCards();
		// Index 0 clears only the failure lists; capturedCards survives so retries skip cards that
		// were already charged.
		if (index == 0) { responsesCapture.clear(); failedCaptures.clear(); }
		while (capturedCards.contains(index)) index++;
		if (index < cards.size()){
			Request request = OptimalPaymentUtils.getRequestGatewayCapture(data.PartyId);
			// Capture and void both use the authorisation id of the same card, so authorisation
			// has to have run first.
			String id = responsesAuth.get(index).id;
			Executor executorCapture = Executors.newSingleThreadExecutor();
			executorCapture.execute(new GatewayOPTask(getActivity(),this, index, id, "settlements", request).future());
		}
	}
	private void executeVoideAuth(int index){
		List<Card> cards = mCardInfoAdapter.getCards();
		if (index < cards.size()){
			Request request = OptimalPaymentUtils.getRequestGatewayVoidAuth(data.PartyId);
			String id = responsesAuth.get(index).id;
			Executor executorCapture = Executors.newSingleThreadExecutor();
			executorCapture.execute(new GatewayOPTask(getActivity(),this, index, id, "voidauths", request).future());
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saves the current order state so it survives the fragment being paused or recreated.
		String jsonData = gson.toJson(data);
		partyClosingNavManager.setJsonData(jsonData);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Copies the order totals into the totals view, using the same round-up rule as
		// totalAmount for TotalAmount.
		mTotalsHelper.mTotals.partyOrderTotals.TaxAmount = data.totals.partyOrderTotals.TaxAmount;
		mTotalsHelper.mTotals.partyOrderTotals.SubtotalAmount = data.totals.partyOrderTotals.SubtotalAmount;
		mTotalsHelper.mTotals.partyOrderTotals.Discount =  data.totals.partyOrderTotals.Discount;
		mTotalsHelper.mTotals.partyOrderTotals.Donations =  data.totals.partyOrderTotals.Donations;
		mTotalsHelper.mTotals.partyOrderTotals.ShippingCost = data.totals.partyOrderTotals.ShippingCost;
		if (data.submitOrder.RoundUp){
			mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = NumberUtils.round(Math.ceil(data.totals.partyOrderTotals.TotalAmount) + data.totals.partyOrderTotals.Donations, 2);
		}else{
			mTotalsHelper.mTotals.partyOrderTotals.TotalAmount = data.totals.partyOrderTotals.TotalAmount + data.totals.partyOrderTotals.Donations;
		}

		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
	}
	
	private void sendTTA(){
		
		// One placeOrder event is logged with the order total, then one orderedSKU event per
		// submitted item with its quantity and price.
		String action="placeOrder";
		String category="OrderPlacement";
		String params="";
		String label="ElementName=HostOrder";
		String detailActionParams="orderTotal=" + String.valueOf(data.totals.partyOrderTotals.TotalAmount);
		String value="";
		
		ttaService.sendLog(action, category, label, detailActionParams, params, value);
		
		action="orderedSKU";		
		List<OrderItem> orderItem = data.submitOrder.Items;		
		for(OrderItem items: orderItem){
			label="ElementName="+items.Sku;
			detailActionParams="items="+items.Qty+";itemPrice="+items.Price+";";
			ttaService.sendLog(action, category, label, detailActionParams, params, value);
		}	
		
	}

	@Override
	public void OnDonationsClick() {
		// The donations dialog receives the current donations list, donation amount, order total,
		// round-up flag and whether the order may still be edited.
		DonationsDialogFragment dialog = new DonationsDialogFragment();
		Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
        bundle.putDouble("extraDonationsValue", data.totals.partyOrderTotals.Donations);
        bundle.putDouble("extraDonationsTotal", data.totals.partyOrderTotals.TotalAmount);
        bundle.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
        bundle.putBoolean("extraDonationsEditable", isOrderEditable);
        dialog.setArguments(bundle);
		showDialogOnTop(dialog);
	}	
}
