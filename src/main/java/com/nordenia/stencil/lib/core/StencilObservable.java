package com.nordenia.stencil.lib.core;

import java.util.Observable;

public class StencilObservable extends Observable {

    @Override
    public void setChanged() {
        super.setChanged();
    }

}
