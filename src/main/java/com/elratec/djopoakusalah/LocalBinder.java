package com.elratec.djopoakusalah;

import android.os.Binder;

/*
 Hands the bound service itself back to a client in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        // The service object itself is handed over, not a proxy, so this works only within the
        // same process.
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
