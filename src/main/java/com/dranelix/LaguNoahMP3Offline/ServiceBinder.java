package com.dranelix.LaguNoahMP3Offline;

import android.os.Binder;

/**
 * The Binder a service returns from onBind, so that a client in the same process gets the service
 * itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
