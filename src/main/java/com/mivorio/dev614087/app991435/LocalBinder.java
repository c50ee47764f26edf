/*
 * Clients call serviceRef.get(), which returns null once the service has been garbage-collected,
 * so each use must check for null.
 */
package com.mivorio.dev614087.app991435;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in the same process. The service is held weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public LocalBinder(final T service)
	{
		this.serviceRef=new WeakReference<>(service);
	}
}
