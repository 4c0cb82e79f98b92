/*
 * Puts a service behind a Binder through a weak reference, so clients bound in the same process
 * can reach the service object directly.
 */
package com.fentera.newdidikempot2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; serviceReference.get() gives the
 * service or null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Read get() at each use rather than keeping its result, or the weak hold is lost.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
