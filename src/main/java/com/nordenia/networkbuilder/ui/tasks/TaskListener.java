/*
 * Callbacks MessengerTask makes on its caller: showing and dismissing progress, then delivering
 * the reply or failure with its message type.
 */
package com.nordenia.networkbuilder.ui.tasks;

import android.support.v4.app.DialogFragment;

/**
 * Listener receives results from a task.
 */
public interface TaskListener {
    void onDialogShow(DialogFragment dialog);
    void onDialogDismis(DialogFragment dialog);
    void onResponse(String messageType, String msg);
    void onError(String messageType, Exception e);
}
