/*
 * A plain Binder that hands a client in the same process the service object.
 */
package com.dortalin.find;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound local service to its client. The reference is weak, so a client must check get() for null.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder( T service ) {
		// Being weak, the reference does not keep the service from being collected.
		serviceReference = new WeakReference<T>( service );
	}
}
