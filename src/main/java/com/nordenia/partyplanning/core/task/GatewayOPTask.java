/*
 * Runs one gateway request off the UI thread with roboguice's RoboAsyncTask. onPreExecute creates
 * a progress dialog and passes it to the listener to show; call then posts the stored Request
 * through OPManager and parses the reply text with Gson; onSuccess or onException first has the
 * listener dismiss that same dialog, then either forwards the Response or shows an error alert.
 */
package com.nordenia.partyplanning.core.task;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nordenia.gateway.optimal.OPManager;
import com.nordenia.gateway.optimal.entity.Request;
import com.nordenia.gateway.optimal.entity.Response;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import java.io.IOException;

import roboguice.util.RoboAsyncTask;

public class GatewayOPTask extends RoboAsyncTask<Response> {

    private GatewayOPListener mGatewayListener;
    /**
     * Not used by the request; echoed back in onResponse so the listener can tell which call the
     * reply belongs to.
     */
    private int indexCard;
    private String typeMessage;
    private Request params;
    private String id;
    /**
     * Set in onPreExecute and needed by both completion callbacks to dismiss the dialog.
     */
    private DialogFragment progress;

    public GatewayOPTask(Context context, GatewayOPListener listener, int indexCard, String token, String typeMessage, Request params) {
        super(context);
        mGatewayListener = listener;
        this.typeMessage = typeMessage;
        this.params = params;
        this.indexCard = indexCard;
        id = token;
    }

    // Throws an unchecked exception when the request fails with an IOException
    private Response doPost(Request request) {
        OPManager opManager = new OPManager(getContext());
        Response response = null;
        try {
            // typeMessage and the token kept in id go with the request; the returned text is
            // parsed into a Response.
            String asyncRequest = opManager.makeRequest(request, typeMessage, id);
            Gson gson = new GsonBuilder().create();
            response = gson.fromJson(asyncRequest, Response.class);
        } catch (IOException e) {
            e.printStackTrace();
            // The cause is kept, and its message becomes the text of the alert shown in
            // onException.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return response;
    }

    @Override
    public Response call() throws Exception {
        return doPost(params);
    }

    @Override
    protected void onPreExecute(){
        progress = MyProgressDialogFragment.newInstance("");
        mGatewayListener.onDialogShow(progress);
    }

    @Override
    protected void onSuccess(Response response) {
        mGatewayListener.onDialogDismis(progress);
        mGatewayListener.onResponse(indexCard, typeMessage, response);
    }

    @Override
    protected void onException(Exception e) {
        mGatewayListener.onDialogDismis(progress);
        new AlertDialog.Builder(getContext()).setMessage(e.getMessage())
        .setTitle(R.string.stencil__dialog_Error)
        .setPositiveButton(android.R.string.ok, null).show();
    }
}
