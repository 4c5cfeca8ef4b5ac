/*
 * Makes blocking JSON-RPC calls to GatewayService methods through the Proxy's client, URL and
 * session id. Each public method turns value objects into params and turns the response's "Result"
 * member back into value objects. Every method follows the same path: log the call, read client,
 * URL and session id from the Proxy, build params, execute, then parse. When execute throws
 * SessionException, the method reloads the device password and current subscriber from the
 * "Session" shared preferences, logs in through the Proxy and retries once with the new session
 * id. Any exception, parse failures included, is mapped by processException to a LeapException,
 * logged at level 1 and rethrown.
 */
package com.nordenia.leaplibrary.messaging.impl.comunications;

import android.content.SharedPreferences;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.ComunicationFailure;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.jsonrpc.api.ConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCException;
import com.nordenia.leaplibrary.jsonrpc.api.NoConnectionException;
import com.nordenia.leaplibrary.jsonrpc.api.SessionException;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageIdVOList;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessagePageVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageRequestVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageVO;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCStagedMessageVOList;
import com.nordenia.leaplibrary.messaging.impl.comunications.vo.LCSubscriberMessageVO;

import org.json.JSONArray;
import org.json.JSONObject;

public class LCGatewayServiceSync
{
    /**
     * The only state; every call reads the client, URL and session id from it at call time, so
     * changes made to the Proxy, such as by login, are seen on the next call.
     */
    private Proxy proxy;

    public LCGatewayServiceSync(Proxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Chooses the code and source of the LeapException: 422 plus a communication-failure
     * notification for NoConnectionException, 421 for ConnectionException, the server's own error
     * code with source "LeapCentral" for JSONRPCException, and 0 otherwise; the original exception
     * is passed along to the LeapException.
     */
    private LeapException processException(Exception exception) throws LeapException
    {
        LeapException leapException = null;
        // NoConnectionException is tested before ConnectionException, so if it extends that type
        // it still gets 422 and the notification.
        if (exception instanceof NoConnectionException) {
            ComunicationFailure.sendNotification();
            leapException =
                    new LeapException(422,
                                      "LeapMessagingModule", exception);
        } else if (exception instanceof ConnectionException) {
            leapException =
                    new LeapException(421,
                                      "LeapMessagingModule", exception);
        } else if (exception instanceof JSONRPCException) {
            JSONRPCException jsonRPCException = (JSONRPCException) exception;
            int erroCode = jsonRPCException.getErrorCode();

            leapException =
                    new LeapException(erroCode, "LeapCentral", exception);
        } else {
            // Anything else, such as a JSONException from reading "Result", lands here with code
            // 0.
            leapException =
                    new LeapException(0,
                                      "LeapMessagingModule", exception);
        }
        return leapException;

    }

    /**
     * Posts the subscriber message under the "message" key to GatewayService.SendMessage and
     * returns the staged message parsed from the "Result" object.
     */
    public LCStagedMessageVO sendMessage(LCSubscriberMessageVO subscriberMessageVO) throws LeapException {
        String message = "sendMessage(message:\"" + subscriberMessageVO + "\")";
        Logger.log(0, this, message);

        // Client, URL and session id are read once before the try; only the session id is
        // refreshed on retry, so the retry goes to the same URL.
        JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
        String url = proxy.makeConnectionUrl();

        String sessionId = proxy.getSessionId();

        try {
            JSONObject params = new JSONObject();
            // Built inside the try, so an exception from toJSON is also mapped by
            // processException.
            params.put("message", subscriberMessageVO.toJSON());


            // Declared outside the inner try so either the first call or the retry can assign it.
            JSONObject jResponse;
            try {
                jResponse = jsonRpcClient.execute(sessionId, url, "GatewayService.SendMessage", params);
            } catch (SessionException sessionException){
                SharedPreferences sessionData = MobileLibraryFactory.getInstance().getContext().
                        getSharedPreferences("Session", 0);
                String password = sessionData.getString("devicePassword", null);
                String subscriberId = sessionData.getString("currentSubscriber", null);
                proxy.setSubscriberId(subscriberId);
                proxy.setDevicePassword(password);
                proxy.login();
                // Re-read after login, because the local sessionId still holds the rejected value.
                sessionId = proxy.getSessionId();
                jResponse = jsonRpcClient.execute(sessionId, url, "GatewayService.SendMessage", params);
            }

            LCStagedMessageVO stagedMessageVO = new LCStagedMessageVO();
            // getJSONObject throws if "Result" is absent or not an object, which ends in the outer
            // catch with code 0.
            JSONObject jResult = jResponse.getJSONObject("Result");
            stagedMessageVO.fromJSON(jResult);

            return stagedMessageVO;
        } catch (Exception exception) {
            // processException only builds the LeapException; logging and throwing happen here, so
            // the caller gets a LeapException whatever failed.
            LeapException leapException = processException(exception);
            Logger.log(1, this, leapException.toString());

            throw leapException;
        }
    }

    /**
     * Sends the request under "messageRequest" to GatewayService.GetMesageList and returns the ids
     * from the "Result" array as strings.
     */
    public LCStagedMessageIdVOList getMessageList(LCStagedMessageRequestVO stagedMessageRequestVO) throws LeapException {
        String message = "getMessageList(messageRequest:\"" + stagedMessageRequestVO + "\")";
        Logger.log(0, this, message);

        JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
        String url = proxy.makeConnectionUrl();

        String sessionId = proxy.getSessionId();

        try {
            JSONObject params = new JSONObject();
            params.put("messageRequest", stagedMessageRequestVO.toJSON());

            JSONObject jResponse;
            try {
                jResponse = jsonRpcClient.execute(sessionId, url, "GatewayService.GetMesageList", params);
            } catch (SessionException sessionException){
                SharedPreferences sessionData = MobileLibraryFactory.getInstance().getContext().
                        getSharedPreferences("Session", 0);
                String password = sessionData.getString("devicePassword", null);
                String subscriberId = sessionData.getString("currentSubscriber", null);
                proxy.setSubscriberId(subscriberId);
                proxy.setDevicePassword(password);
                proxy.login();
                sessionId = proxy.getSessionId();
                // The retry sends the same params object that was built before the first attempt.
                jResponse = jsonRpcClient.execute(sessionId, url, "GatewayService.GetMesageList", params);
            }



            LCStagedMessageIdVOList stagedMessageVOList = new LCStagedMessageIdVOList();
            // Result must be a JSON array here; an empty array yields an empty list.
            JSONArray jArray = jResponse.getJSONArray("Result");
            stagedMessageVOList.fromJSON(jArray);


            return stagedMessageVOList;
        } catch (Exception exception) {
            LeapException leapException = processException(exception);
            Logger.log(1, this, leapException.toString());

            throw leapException;
        }
    }

    /**
     * Sends the same request as getMessageList but calls GatewayService.GetMessages and parses
     * each "Result" element into a full LCStagedMessageVO.
     */
    public LCStagedMessageVOList getMessages(LCStagedMessageRequestVO stagedMessageRequestVO) throws LeapException {
        String message = "LCStagedMessageRequestVO(messageRequest:\"" + stagedMessageRequestVO + "\")";
        Logger.log(0, this, message);

        JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
        String url = proxy.makeConnectionUrl();

        String sessionId = proxy.getSessionId();

        try {
            JSONObject params = new JSONObject();
            params.put("messageRequest", stagedMessageRequestVO.toJSON());


            JSONObject jResponse;
            try {
                jResponse = jsonRpcClient.execute(sessionId, url, "GatewayService.GetMessages", params);
            } catch (SessionException sessionException){
                SharedPreferences sessionData = MobileLibraryFactory.getInstance().getContext().
                        getSharedPreferences("Session", 0);
                String password = sessionData.getString("devicePassword", null);
                String subscriberId = sessionData.getString("currentSubscriber", null);
                proxy.setSubscriberId(subscriberId);
                proxy.setDevicePassword(password);
                proxy.login();
                sessionId = proxy.getSessionId();
                jResponse = jsonRpcClient.execute(sessionId, url, "GatewayService.GetMessages", params);
            }


            LCStagedMessageVOList stagedMessageVOList = new LCStagedMessageVOList();
            JSONArray jArray = jResponse.getJSONArray("Result");
            // Each element must be an object with every field LCStagedMessageVO.fromJSON reads, or
            // the whole call fails.
            stagedMessageVOList.fromJSON(jArray);


            return stagedMessageVOList;
        } catch (Exception exception) {
            LeapException leapException = processException(exception);
            Logger.log(1, this, leapException.toString());

            throw leapException;
        }
    }

    /**
     * Fetches one staged message by id, sent as "messageId", from GatewayService.GetMessage.
     */
    public LCStagedMessageVO getMessage(String messageId) throws LeapException {
        String message = "getMessage(messageId:\"" + messageId + "\")";
        Logger.log(0, this, message);

        JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
        String url = proxy.makeConnectionUrl();

        String sessionId = proxy.getSessionId();

        try {
            JSONObject params = new JSONObject();
            // messageId is put as given; with org.json, putting null removes the key instead of
            // sending a null value.
            params.put("messageId", messageId);


            JSONObject jResponse;
            try {
                jResponse = jsonRpcClient.execute(sessionId, url, "GatewayService.GetMessage", params);
            } catch (SessionException sessionException){
                SharedPreferences sessionData = MobileLibraryFactory.getInstance().getContext().
                        getSharedPreferences("Session", 0);
                String password = sessionData.getString("devicePassword", null);
                String subscriberId = sessionData.getString("currentSubscriber", null);
                proxy.setSubscriberId(subscriberId);
                proxy.setDevicePassword(password);
                proxy.login();
                sessionId = proxy.getSessionId();
                jResponse = jsonRpcClient.execute(sessionId, url, "GatewayService.GetMessage", params);
            }


            LCStagedMessageVO stagedMessageVO = new LCStagedMessageVO();
            JSONObject jResult = jResponse.getJSONObject("Result");
            stagedMessageVO.fromJSON(jResult);


            return stagedMessageVO;
        } catch (Exception exception) {
            LeapException leapException = processException(exception);
            Logger.log(1, this, leapException.toString());

            throw leapException;
        }
    }

    /**
     * Sends the text under the "mensaje" key to GatewayService.ReportAction; the response is not
     * read, so success means only that execute did not throw.
     */
    public void reportAction(String message) throws LeapException {
        String messageLog = "reportAction(message:\"" + message + "\")";
        Logger.log(0, this, messageLog);

        JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
        String url = proxy.makeConnectionUrl();
        String sessionId = proxy.getSessionId();

        try {
            JSONObject params = new JSONObject();
            params.put("mensaje", message);

            try {
                jsonRpcClient.execute(sessionId, url, "GatewayService.ReportAction", params);
            } catch (SessionException sessionException){
                SharedPreferences sessionData = MobileLibraryFactory.getInstance().getContext().
                        getSharedPreferences("Session", 0);
                String password = sessionData.getString("devicePassword", null);
                String subscriberId = sessionData.getString("currentSubscriber", null);
                proxy.setSubscriberId(subscriberId);
                proxy.setDevicePassword(password);
                proxy.login();
                sessionId = proxy.getSessionId();
                // The retry's result is dropped as well.
                jsonRpcClient.execute(sessionId, url, "GatewayService.ReportAction", params);
            }


        } catch (Exception exception) {
            LeapException leapException = processException(exception);
            Logger.log(1, this, leapException.toString());

            throw leapException;
        }
    }

    /**
     * Sends accountCode, messageType and take to GatewayService.GetNonTakenMessages and returns a
     * page built from the "Result" object, holding the message list and a Pending flag.
     */
    public LCStagedMessagePageVO getNonTakenMessages(String accountCode, String messageType,
            int take) throws LeapException {
        String logMessage = "getNonTakenMessages(accountCode:\"" + accountCode + ", " + "messageType:\"" + messageType
                + ", take: " + take + "\")";
        Logger.log(0, this, logMessage);

        JSONRPCClient jsonRpcClient = proxy.getJsonRpcClient();
        String url = proxy.makeConnectionUrl();

        String sessionId = proxy.getSessionId();

        try {
            JSONObject params = new JSONObject();
            params.put("accountCode", accountCode);
            params.put("messageType", messageType);
            // take goes in as a JSON number; it is not checked here, so zero or negative values
            // reach the server unchanged.
            params.put("take", take);


            JSONObject jResponse;
            try {
                jResponse = jsonRpcClient.execute(sessionId, url, "GatewayService.GetNonTakenMessages", params);
            } catch (SessionException sessionException){
                SharedPreferences sessionData = MobileLibraryFactory.getInstance().getContext().
                        getSharedPreferences("Session", 0);
                String password = sessionData.getString("devicePassword", null);
                String subscriberId = sessionData.getString("currentSubscriber", null);
                proxy.setSubscriberId(subscriberId);
                proxy.setDevicePassword(password);
                proxy.login();
                sessionId = proxy.getSessionId();
                jResponse = jsonRpcClient.execute(sessionId, url, "GatewayService.GetNonTakenMessages", params);
            }


            LCStagedMessagePageVO stagedMessagePageVO = new LCStagedMessagePageVO();
            // Unlike the list calls, Result is an object here, which LCStagedMessagePageVO reads
            // as "Messages" plus "Pending".
            JSONObject jsonObject = jResponse.getJSONObject("Result");
            stagedMessagePageVO.fromJSON(jsonObject);


            return stagedMessagePageVO;
        } catch (Exception exception) {
            LeapException leapException = processException(exception);
            Logger.log(1, this, leapException.toString());

            throw leapException;
        }
    }

}
