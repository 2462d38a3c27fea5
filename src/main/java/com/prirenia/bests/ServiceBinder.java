/*
 * A Binder that carries a weak reference to a service for the clients that bind to it.
 */
package com.prirenia.bests;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a service's clients; it holds the service weakly, so a leaked binder does not
 * keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
