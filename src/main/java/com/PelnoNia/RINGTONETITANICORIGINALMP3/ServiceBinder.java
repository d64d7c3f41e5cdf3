package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Held weakly, so a client holding the binder does not keep the service alive. get() may
     * return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
