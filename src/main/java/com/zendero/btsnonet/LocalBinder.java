/*
 * Binder that only returns the object given at construction; the test casts onBind's result to
 * LocalBinder<AudioCache>.
 */
package com.zendero.btsnonet;

import android.os.Binder;

/**
 * Hands a client bound in this process the service itself.
 */
final class LocalBinder<T> extends Binder {

    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
