/*
 * Returned from a service's onBind so that clients in the same process can call the service
 * directly.
 */
package com.galvavio.capaldi.aslam;

import android.app.Service;
import android.os.Binder;

/**
 * Hands clients bound in the same process the service itself.
 */
public class LocalServiceBinder<T extends Service> extends Binder
{
	private final T service;

	public LocalServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
