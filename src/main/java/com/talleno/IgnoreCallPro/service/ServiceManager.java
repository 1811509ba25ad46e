/*
 * Gets a hidden system service's interface by reflection; the caller names the service and its
 * stub class, and must cast the returned object itself.
 */
package com.talleno.IgnoreCallPro.service;

import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Reaches a hidden system service: its binder from android.os.ServiceManager, turned into its
 * interface by the stub's asInterface. Both are found by reflection, as neither is public API.
 */
public class ServiceManager {

	/**
	 * @return the service interface, or null when the binder or the stub can't be had
	 */
	public static Object getServiceStub(String serviceName, String stubClassName) {
		try {
			Class<?> manager = Class.forName("android.os.ServiceManager");
			Method getService = manager.getMethod("getService", String.class);
			IBinder binder = (IBinder) getService.invoke(null, serviceName);
			if (binder == null) {
				return null;
			}
			Class<?> stub = Class.forName(stubClassName);
			Method asInterface = stub.getMethod("asInterface", IBinder.class);
			return asInterface.invoke(null, binder);
		} catch (Exception e) {
			return null;
		}
	}
}
