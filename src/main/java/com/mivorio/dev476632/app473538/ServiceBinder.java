package com.mivorio.dev476632.app473538;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak so a client holding the binder does not
 * keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
