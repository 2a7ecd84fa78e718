package com.fenrevik;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, handing the service itself to the client.
 */
public class ServiceBinder<T> extends Binder
{
/**
 * The binder keeps this reference, so every client gets the same service instance.
 */
private final T service;

public ServiceBinder(T service)
{
this.service = service;
}

public T getService()
{
return this.service;
}
}
