/*
 * Callback contract for GatewayTask: the listener gets a progress dialog to show before the
 * request and to dismiss afterwards, then receives the parsed response tagged with the caller's
 * type string.
 */
package com.nordenia.networkbuilder.core.cashcarry.task;

import android.support.v4.app.DialogFragment;

import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;

public interface GatewayListener {
	public void onResponse(String typeMessage, ResponseGateway gatewayResponse);

	public void onDialogShow(DialogFragment dialog);

	public void onDialogDismis(DialogFragment dialog);
}
