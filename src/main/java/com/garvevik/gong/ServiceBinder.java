package com.garvevik.gong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound client gets from a service. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
