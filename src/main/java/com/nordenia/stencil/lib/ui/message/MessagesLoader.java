package com.nordenia.stencil.lib.ui.message;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.core.messages.entity.Messages;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Loader that returns the received messages from the {@link MessagesService}. It reloads when the
 * service notifies a change.
 */
public class MessagesLoader extends AsyncTaskLoader<List<Messages>> {

    private final MessagesService service;

    private List<Messages> messages;
    private Observer observer;

    public MessagesLoader(Context context, MessagesService service) {
        super(context);
        this.service = service;
    }

    @Override
    public List<Messages> loadInBackground() {
        return service.getMessages();
    }

    @Override
    public void deliverResult(List<Messages> data) {
        if (!isReset()) {
            messages = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    /*
     * Delivers the messages already loaded, observes the service for changes, and loads again if
     * the content changed or nothing was loaded yet.
     */
    @Override
    protected void onStartLoading() {
        if (messages != null) {
            deliverResult(messages);
        }
        if (observer == null) {
            observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    onContentChanged();
                }
            };
            service.registerObserver(observer);
        }
        if (takeContentChanged() || messages == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        messages = null;
        if (observer != null) {
            service.unregisterObserver(observer);
            observer = null;
        }
    }
}
