/*
 * Lets a client in the same process reach the service through serviceRef.get(), which returns null
 * once the service has been collected.
 */
package com.norretia.roddyricch.thebox.popular.song;

import android.os.Binder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service itself. The reference is weak so a binder kept by the
 * system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final Reference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
