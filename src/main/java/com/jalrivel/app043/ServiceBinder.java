package com.jalrivel.app043;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it only hands the bound screen a weak reference
 * to the service instance, which the screen reads through serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
  final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
