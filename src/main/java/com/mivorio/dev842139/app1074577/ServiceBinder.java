package com.mivorio.dev842139.app1074577;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service of this app returns from onBind; serviceRef.get() is the service.
 * The reference is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
