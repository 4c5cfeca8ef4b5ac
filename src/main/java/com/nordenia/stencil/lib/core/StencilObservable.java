package com.nordenia.stencil.lib.core;

import java.util.Observable;

public class StencilObservable extends Observable {

    /**
     * Widens the protected Observable.setChanged so code outside subclasses can call it.
     */
    @Override
    public void setChanged() {
        super.setChanged();
    }

    /**
     * Notifies each time: of two changes posted before either notification runs, the second (newer) one
     * is not dropped because the first cleared the changed flag.
     */
    @Override
    public void notifyObservers(Object data) {
        super.setChanged();
        super.notifyObservers(data);
    }

}
