/*
 * Wraps one service instance for local binding. The reference is fixed at construction and typed,
 * so clients get the service without a cast but must null-check every get().
 */
package com.lormelin.korayavcinewsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. It holds the service only weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; get() may then return null.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
