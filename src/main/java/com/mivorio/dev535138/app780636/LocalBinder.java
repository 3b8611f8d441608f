package com.mivorio.dev535138.app780636;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; the service is held weakly so a bound client does
 * not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		// get() returns null once the service is collected; clients must check for it.
		serviceReference = new WeakReference<>(service);
	}
}
