/*
 * Sends one request to the messaging service on a background thread and reports the outcome to a
 * TaskListener. A call to execute builds the task and runs its RoboAsyncTask future on a new
 * single-thread executor. The listener is first asked to show a progress dialog. Then call() wraps
 * the JSON body in a SubscriberMessageVO with a time-based GUID id, sends it synchronously and
 * returns the reply text. On success the listener dismisses the progress dialog and receives the
 * reply; on an exception the progress dialog is dismissed, an alert shows the exception message
 * and the listener's onError runs. The string constants are the message types callers pass in.
 */
package com.nordenia.networkbuilder.ui.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.vo.StagedMessageVO;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

/**
 * Task that executes a messenger request
 */

public class MessengerTask extends RoboAsyncTask<String>{

    // networkbuilder related request types
    public static final String TYPE_LOOKUP_LEADS = "LookupLeads";
    /**
     * The chosen type is set on the outgoing message and handed back unchanged to onResponse or
     * onError, so a listener can tell replies apart.
     */
    public static final String TYPE_REGISTER_LEAD = "RegisterLead";
    public static final String TYPE_GET_PAYER_INFO = "NBGetPayerInfo";
    public static final String TYPE_GET_AUTOSHIP = "NBGetAutoship";
    public static final String TYPE_PLACE_AUTOSHIP = "NBPlaceAutoship";
    public static final String TYPE_SEARCH_MEMBER = "SearchMember";
    public static final String TYPE_VALIDATE_ADDRESS = "VerifyAddress";
    public static final String TYPE_VALIDATE_MEMBER = "ValidateMember";
    public static final String TYPE_VALIDATE_ENROLLEE = "ValidateEnrollee";
    public static final String TYPE_CALCULATE_ENROLL = "CalculateEnroll";
    public static final String TYPE_SUBMIT_ENROLL = "SubmitEnroll";
    public static final String TYPE_CALCULATE_ORDER = "CalculateOrder";
    public static final String TYPE_SUBMIT_ORDER = "SubmitOrder";

    // shopfactor related types
    public static final String TYPE_CC_SEARCH_MEMBER = "CCSearchMember";
    public static final String TYPE_CC_VALIDATE_ADDRESS = "CCVerifyAddress";
    public static final String TYPE_CC_VALIDATE_MEMBER = "CCValidateMember";
    public static final String TYPE_CC_VALIDATE_ENROLLEE = "CCValidateEnrollee";
    public static final String TYPE_CC_CALCULATE_ENROLL = "CCCalculateEnroll";
    public static final String TYPE_CC_SUBMIT_ENROLL = "CCSubmitEnroll";
    public static final String TYPE_CC_CALCULATE_ORDER = "CCCalculateOrder";
    public static final String TYPE_CC_SUBMIT_ORDER = "CCSubmitOrder";
    public static final String TYPE_CC_REQUEST_MERCHANT_ACCOUNT = "CCRequestMerchantAccount";

    //party planner related types
    public static final String TYPE_PP_GET_SPECIALS = "PPGetSpecials";
    public static final String TYPE_PP_REGISTER_PARTY = "PPRegisterParty";
    public static final String TYPE_PP_SEARCH_MEMBER = "PPSearchMember";
    public static final String TYPE_PP_VERIFY_ADDRESS = "PPVerifyAddress";
    public static final String TYPE_PP_SUBMIT_ORDER = "PPSubmitOrder";
    public static final String TYPE_PP_GET_TOTALS = "PPGetTotals";
    public static final String TYPE_PP_GET_PARTY_TOTALS = "PPGetPartyTotals";

    /**
     * Annotation to inject the messagingModuleManager
     */
    @Inject private MessagingModuleManager messagingModuleManager;

    /**
     * Receives every callback of this task, from showing progress to the final reply or error.
     */
    private final TaskListener mTaskListener;

    /** dialog fragment to show the progress bar */
    private DialogFragment progress;

    /**
     * Sent as the message content exactly as given; the JSONObject constructor stores its
     * toString() form.
     */
    private final String json;

    private final String messageType;

    public MessengerTask(final Context context, final TaskListener listener, final JSONObject jsonObj, final String messageType) {
        this(context, listener, jsonObj.toString(), messageType);
    }

    public MessengerTask(final Context context, final TaskListener listener, final String json, final String messageType) {
        super(context);
        mTaskListener = listener;
        this.json = json;
        this.messageType = messageType;
    }

    public static void execute(final Context context, final TaskListener listener, final JSONObject jsonObj, final String messageType){
        execute(context, listener, jsonObj.toString(), messageType);
    }

    public static void execute(final Context context, final TaskListener listener, final String json, final String messageType){
        // The FutureTask from future() runs on the executor's thread, and a new executor is
        // created for each call.
        final Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new MessengerTask(context, listener, json, messageType).future());
    }

    @Override
    public String call() throws Exception {

        // keep the timestamp within 32 bits for the GUID
        long time = System.currentTimeMillis() % 0x100000000L;
        String id = new GUID(time).toString();

        SubscriberMessageVO messageVO = new SubscriberMessageVO();
        messageVO.setId(id);
        messageVO.setMessageType(messageType);
        messageVO.setTtl(0);
        // Matches the content set next, which is always the JSON string given to the constructor.
        messageVO.setMessageEncoding("json");
        messageVO.setContent(json);
        messageVO.setPostedAt(new Date());

        // Any exception thrown in call(), including a failed cast or a failed send, ends in
        // onException rather than onSuccess.
        MessagingServiceImpl messagingService = (MessagingServiceImpl) messagingModuleManager.getMessagingService();
        final StagedMessageVO result = messagingService.sendMessage(messageVO);

        // The reply text may be null; the log below treats it as length 0 and onResponse receives
        // it as is.
        String msg = result.getMessage();

        // Only the id and the reply length are logged, not the request or reply content.
        Log.d(messageType + "Request", "id=" + id);
        Log.d(messageType + "Response", "length=" + (msg == null ? 0 : msg.length()));

        return msg;
    }

    // 1st call on UI Thread
    @Override
    protected void onPreExecute(){

        // Kept in a field so that the same instance is the one dismissed in onSuccess or
        // onException.
        progress = MyProgressDialogFragment.newInstance("");
        mTaskListener.onDialogShow(progress);

    }

    @Override
    protected void onSuccess(String msg) {

        // The progress dialog is dismissed before onResponse, so the dialog the listener opens for
        // the result is not shown under it.
        mTaskListener.onDialogDismis(progress);
        mTaskListener.onResponse(messageType, msg);
    }

    @Override
    protected void onException(Exception e) {

        mTaskListener.onDialogDismis(progress);
        // Built on the task's context with the exception message as the body, so the listener does
        // not have to show the error itself.
        new AlertDialog.Builder(getContext())
            .setMessage(e.getMessage())
            .setTitle(R.string.stencil__dialog_Error)
            .setPositiveButton(android.R.string.ok, null).show();
        // Runs after the alert is shown and the progress dialog is dismissed.
        mTaskListener.onError(messageType, e);

    }
}
