package com.mivorio.dev442382.app434403;

import android.os.Binder;

import java.lang.ref.WeakReference;

// What a bound service hands its clients: a reference back to the service itself.
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
