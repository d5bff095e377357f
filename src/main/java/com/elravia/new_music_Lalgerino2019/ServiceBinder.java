/*
 * Holds the service only weakly, so the binder never keeps it alive; serviceRef.get() returns null
 * once the service has been collected.
 */
package com.elravia.new_music_Lalgerino2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; they reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
