/*
 * A bound client reaches its service through serviceReference.get(), which returns null once the
 * service has been collected, so the result must be checked.
 */
package com.miritix.felakuti;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a service running in the same process. It holds the service weakly,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
