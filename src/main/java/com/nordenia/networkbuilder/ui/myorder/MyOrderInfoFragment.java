/*
 * Runs the personal and shipping information step of an order: the form itself is read and filled
 * through the injected personalInformationInterface, while this fragment wires the action bar, the
 * search-customer button and a sliding totals panel. Next sends the shipping and billing addresses
 * as a "VerifyAddress" message through MessengerTask, and the search button sends "SearchMember";
 * both replies come back through onResponse as TaskListener. A clean address check moves on to the
 * fragment returned by MyOrderNavegationManager.next. The order JSON kept by
 * MyOrderNavegationManager is shared state: onResume reads it to refill the form, and onPause
 * writes the merged form data back through toJson.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.MyOrderPersonalInformationInterface;
import com.nordenia.networkbuilder.core.myorder.entity.SearchMemberResponse;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.MyOrderTotalsView;
import com.nordenia.networkbuilder.util.SharedMenu;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderInfoFragment extends BaseFragment implements View.OnClickListener, TaskListener {

    /**
     * Field-injected by Guice, so it must be set before onViewCreated, which calls it directly,
     * and before either Next handler runs.
     */
    @Inject
    private MyOrderPersonalInformationInterface personalInformationInterface;

    protected Totals mTotals = new Totals();
    /**
     * Starts hidden or shown as the layout sets it, then is toggled by the slide animations;
     * onResume passes it the TOTALS object parsed from the stored order JSON.
     */
    protected MyOrderTotalsView mTotalsView;

    private Button searchCustomerButton;
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Taken from the "MemberType" argument, passed to the interface when the view is created and
     * forwarded unchanged to the next fragment's arguments.
     */
    private String memberType;

    /**
     * Copy of the "TO_NB" flag in the "Session" preferences; together with the shared menu value
     * it decides whether the action bar also gets a Cancel button.
     */
    private boolean fromNbCheckin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_myorder_shippig_information, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);
       
        SharedMenu sharedMenu = new SharedMenu(getActivity());
        SharedPreferences preferences = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
        // Defaults to false when the key was never written, so the Next-only bar is used unless
        // the flag was set.
        fromNbCheckin = preferences.getBoolean("TO_NB", false);


        // The Next+Cancel bar is built when the session flag is set or the shared menu value is
        // "orders"; every other case gets the Next-only bar below.
        if (fromNbCheckin || sharedMenu.getMenuShared().equals("orders")) {

            ActionBarCustomizationUtil.makeActionBar(title, getString(
                    R.string.stencil__next),
                    0,
                    new View.OnClickListener() {
                        public void onClick(View v) {

                            // Address fields are filled before check(true) runs and before the two
                            // addresses are read into the request, so both see the current form
                            // values.
                            personalInformationInterface.fillAddress();

                            if (check(true)) {
                                try {
                                    // Shipping is passed first and billing second, because
                                    // getAddressJson builds its entries in that order and
                                    // proccessValidateAddress matches the reply by position.
                                    MessengerTask.execute(getActivity(), MyOrderInfoFragment.this,
                                            getAddressJson(personalInformationInterface.getShippingAddress(),
                                                    personalInformationInterface.getBillingAddress()), "VerifyAddress");
                                } catch (JSONException e) {
                                    // JSON or library errors are only printed: no request is sent
                                    // and the user stays on this screen with no message.
                                    e.printStackTrace();
                                } catch (LeapException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    getString(R.string.stencil__cancel),
                    0,
                    new View.OnClickListener() {
                        public void onClick(View v) {

                            // Cancel clears the check-in flag and resets its data to "{}" with
                            // synchronous commits, so later screens no longer see a check-in in
                            // progress before the app returns home.
                            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("TO_NB", false)
                                    .commit();

                            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("TO_NB_DATA", "{}")
                                    .commit();

                            ((MainActivity) getActivity()).goHome();
                        }
                    },
                    getActivity());


        } else {

            // Same Next behaviour as above, but with no Cancel button.
            ActionBarCustomizationUtil.makeActionBar(title,
                    getString(R.string.stencil__next),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            personalInformationInterface.fillAddress();
                            if (check(true)) {
                                try {

                                    MessengerTask.execute(getActivity(), MyOrderInfoFragment.this,
                                            getAddressJson(personalInformationInterface.getShippingAddress(),
                                                    personalInformationInterface.getBillingAddress()), "VerifyAddress");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (LeapException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    getActivity());
        }

        searchCustomerButton = (Button) view.findViewById(R.id.stencil__myorder_personal_search_btn);
        // The tag holds the button's state, "Search" or "Clear", and onClick switches behaviour on
        // it.
        searchCustomerButton.setTag("Search");

        searchCustomerButton.setOnClickListener(this);

        // getArguments() must not be null here; a fragment created without a Bundle fails at this
        // line.
        memberType = getArguments().getString("MemberType");
        personalInformationInterface.onViewCreated(view, memberType);

        mTotalsView = (MyOrderTotalsView) view.findViewById(R.id.networkbuilder__TotalsView);

        // Slide-in makes the panel visible at its start so the motion can be seen.
        final Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                mTotalsView.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }

        });

        // Slide-out hides the panel only once it ends, so the panel stays drawn while it slides
        // away.
        final Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_out_down);
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mTotalsView.setVisibility(View.GONE);
            }

        });

        // The close button is looked up inside the totals view itself, not in the fragment's root
        // view.
        Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mTotalsView.startAnimation(slideOut);
            }
        });

        Button totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mTotalsView.startAnimation(slideIn);
            }

        });

    }


    /**
     * Each time the screen returns, the stored order is reloaded. When Order has no
     * ShippingAddress (missing or JSON null, both make isNull true), a member search is sent to
     * prefill the form; otherwise the form is filled from the saved order.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());

        String jsonData = enm.getJsonData();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);

            JSONObject order = jsonObj.getJSONObject("Order");

            if (order.isNull("ShippingAddress")) {
                MessengerTask.execute(getActivity(), this,
                        personalInformationInterface.getSearchMemberJson(), "SearchMember");
            } else {
                personalInformationInterface.fillData(order);
            }
            // TOTALS from the stored JSON is parsed with gson and shown in the panel; a missing
            // "Order" or "TOTALS" key throws JSONException, which skips the remaining steps.
            Totals mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
            mTotalsView.setTotals(mTotals);

        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves the merged form state before leaving, so onResume or the next step reads the current
     * values; any NullPointerException is dropped silently and nothing is saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());

            enm.setJsonData(toJson());
        } catch (NullPointerException npe) {

        }
    }

    /**
     * Builds the address-check request. With a shipping and a billing address it gives
     * {"Addresses":[{"Id":"ShippingAddress","Address":{...}},{"Id":"BillingAddress","Address":{...}}]},
     * each address carrying Address1, Zip, City, State and a fixed Country of "USA". An entry is
     * added only when its Address1 is non-null, and org.json drops a key whose put value is null.
     * Calling it with no arguments, or with a null first argument, throws.
     */
    private JSONObject getAddressJson(Address... params) throws JSONException, LeapException {
        JSONArray addresses = new JSONArray();

        JSONObject addressJS = new JSONObject();
        JSONObject address2JS = new JSONObject();

        JSONObject objectJS = new JSONObject();
        JSONObject object2JS = new JSONObject();

        JSONObject finalObject = new JSONObject();

        String sAddress1 = params[0].Address1;
        String sZip = params[0].Zip;
        String sCity = params[0].City;
        String sState = params[0].State;
        // A single argument produces at most the shipping entry.
        boolean more = params.length > 1;

        String bAddress1 = more ? params[1].Address1 : null;
        String bZip = more ? params[1].Zip : null;
        String bCity = more ? params[1].City : null;
        String bState = more ? params[1].State : null;

        if (sAddress1 != null) {
            addressJS.put("Address1", sAddress1);
            addressJS.put("Zip", sZip);
            addressJS.put("City", sCity);
            addressJS.put("State", sState);
            addressJS.put("Country", "USA");

            object2JS.put("Id", "ShippingAddress");
            object2JS.put("Address", addressJS);
            addresses.put(object2JS);
        }
        if (bAddress1 != null) {

            address2JS.put("Address1", bAddress1);
            address2JS.put("Zip", bZip);
            address2JS.put("City", bCity);
            address2JS.put("State", bState);
            address2JS.put("Country", "USA");

            objectJS.put("Id", "BillingAddress");
            objectJS.put("Address", address2JS);
            addresses.put(objectJS);
        }

        finalObject.put("Addresses", addresses);

        return finalObject;
    }

    /**
     * Merges the form into the stored order: the whole stored JSON is mapped onto SubmitOrder, the
     * interface updates that object from the form, and it is serialized again. The TOTALS object
     * read at the start is then put back into the rebuilt JSON. If TOTALS is missing, parsing
     * fails, or getSubmitOrder returns null, the stored string is returned unchanged.
     */
    public String toJson() {

        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
        JSONObject jsonObj;
        JSONObject totals;
        String jsonData = enm.getJsonData();
        try {
            jsonObj = new JSONObject(jsonData);
            totals = jsonObj.getJSONObject("TOTALS");

            SubmitOrder submitOrder = gson.fromJson(jsonData, SubmitOrder.class);
            submitOrder = personalInformationInterface.getSubmitOrder(submitOrder);
            if (submitOrder != null) {

                jsonObj = new JSONObject(gson.toJson(submitOrder));
                jsonObj.put("TOTALS", totals);

                jsonData = jsonObj.toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonData;
    }

    /**
     * The tag is compared by reference. This matches because setTag receives these same string
     * literals, which Java interns. "Search" sends a member search; "Clear" restores the search
     * label and tag and empties every field through the interface.
     */
    @Override
    public void onClick(final View view) {
        if (view == searchCustomerButton) {
            if (searchCustomerButton.getTag() == "Search") {

                try {
                    MessengerTask.execute(getActivity(), this,
                            personalInformationInterface.getSearchMemberJson(), "SearchMember");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (searchCustomerButton.getTag() == "Clear") {
                searchCustomerButton.setText(getResources().getString(R.string.search_customer));
                searchCustomerButton.setTag("Search");

                personalInformationInterface.clearAllField();
            }
        }
    }

    /**
     * Fills the form only when exactly one consumer is returned. Zero or two or more, for example
     * a list of two, show the not-found dialog, and a null list does nothing. FirstName, LastName
     * and BillAddress with its Address1 and Zip must be non-null, or this method throws.
     */
    private void proccessSearchMember(SearchMemberResponse jsonResult) {
        String firstName;
        String lastName;
        String messageError;
        DialogFragment dialog;

        if (jsonResult.Consumers != null) {

            if (jsonResult.Consumers.size() == 1) {
                Consumer consumer = jsonResult.Consumers.get(0);

                firstName = consumer.FirstName;
                lastName = consumer.LastName;

                personalInformationInterface.fillConsumer(consumer);

                Address billAddress = consumer.BillAddress;
                personalInformationInterface.fillBillAddress(consumer.BillAddress);
                personalInformationInterface.fillShipAddress(consumer.ShipAddress);

                // When the billing address has both Address1 and Zip equal to "", the shipping
                // address is copied into the billing fields instead.
                if (billAddress.Address1.equals("") && billAddress.Zip.equals("")) {
                    personalInformationInterface.fillBillAddress(consumer.ShipAddress);
                }

                // The button turns into "Clear" only when both names and the shipping Address1 are
                // non-empty; otherwise it stays on "Search".
                if (firstName.length() > 0 && lastName.length() > 0 && consumer.ShipAddress != null && consumer.ShipAddress.Address1.length() > 0) {
                    searchCustomerButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
                    searchCustomerButton.setTag("Clear");
                }

            } else {
                messageError = getResources().getString(R.string.stencil__myorder_order_customer_not_found);

                dialog = MyAlertDialogFragment.newInstance(this, 1, null, messageError, getString(android.R.string.ok),
                        null);
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Handles the address check by position: result 0 updates the shipping fields and result 1 the
     * billing fields. A result whose Address is null counts as an error and opens its own dialog
     * with its Id and "ErrorCode-Message" text, for example "E1-Bad zip". Navigation happens only
     * when neither result failed, so a null or empty result list also moves on.
     */
    private void proccessValidateAddress(ValidateAddressResponse jsonresult) {
        String firstAddressId;
        String secondAddressId;
        String firstAddressErrorCode;
        String secondAddressErrorCode;
        String firstAddressMessage;
        String secondAddressMessage;

        DialogFragment dialog;

        boolean firstOk = true;
        boolean secondOk = true;

        if (jsonresult.ResultAddr != null && jsonresult.ResultAddr.size() > 0) {

            ResultAddr firstAddressResult = jsonresult.ResultAddr.get(0);

            firstAddressId = firstAddressResult.Id;
            boolean isErrorFound = firstAddressResult.Address == null;

            if (!isErrorFound) {
                personalInformationInterface.fillShipAddress(firstAddressResult.Address);
            }
            if (isErrorFound) {
                firstOk = false;
                firstAddressErrorCode = firstAddressResult.ErrorCode;
                firstAddressMessage = firstAddressResult.Message;
                dialog = MyAlertDialogFragment.newInstance(this, 1, firstAddressId, firstAddressErrorCode + "-"
                        + firstAddressMessage, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        }
        if (jsonresult.ResultAddr != null && jsonresult.ResultAddr.size() > 1) {

            ResultAddr secondAddressResult = jsonresult.ResultAddr.get(1);

            secondAddressId = secondAddressResult.Id;
            boolean isErrorFound = secondAddressResult.Address == null;

            if (!isErrorFound) {
                personalInformationInterface.fillBillAddress(secondAddressResult.Address);
            }
            if (isErrorFound) {
                secondOk = false;
                secondAddressErrorCode = secondAddressResult.ErrorCode;
                secondAddressMessage = secondAddressResult.Message;
                dialog = MyAlertDialogFragment.newInstance(this, 1, secondAddressId, secondAddressErrorCode + "-"
                        + secondAddressMessage, getString(android.R.string.ok), null);
                showDialogOnTop(dialog);
            }
        }

        // Moves to the next fragment and gives it the same MemberType argument this fragment
        // received.
        if (firstOk && secondOk) {
            MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
            try {
                Fragment fragment = enm.next(this);

                Bundle extra = new Bundle();
                extra.putString("MemberType", memberType);

                fragment.setArguments(extra);

                ((MainActivity) getActivity()).addFragment(fragment);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Dialog show and dismiss requests are passed to showDialogOnTop and dismissDialogOnTop.
     */
    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    /**
     * Any message type other than "SearchMember" is parsed as an address-check reply, which is how
     * "VerifyAddress" answers arrive here.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        if ("SearchMember".equals(messageType)) {
            proccessSearchMember(gson.fromJson(msg, SearchMemberResponse.class));
        } else {
            proccessValidateAddress(gson.fromJson(msg, ValidateAddressResponse.class));
        }
    }

    /**
     * Errors from either request are ignored here, with no dialog and no retry.
     */
    @Override
    public void onError(String messageType, Exception e) {
    }
}
