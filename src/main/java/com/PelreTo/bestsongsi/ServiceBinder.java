package com.PelreTo.bestsongsi;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind: it hands the service to whoever binds.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
