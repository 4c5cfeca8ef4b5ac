/*
 * Callbacks through which GatewayOPTask hands its progress dialog to the caller and delivers the
 * parsed reply.
 */
package com.nordenia.partyplanning.core.task;

import android.support.v4.app.DialogFragment;

import com.nordenia.gateway.optimal.entity.Response;

public interface GatewayOPListener {
    void onDialogShow(DialogFragment progress);
    void onDialogDismis(DialogFragment progress);
    void onResponse(int indexCard, String typeMessage, Response response);
}
