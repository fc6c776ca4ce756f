package com.belrobex.TFLOW;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client the service itself. The reference is weak so that a binder kept by the system does not pin a destroyed service. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
