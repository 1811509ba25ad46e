/*
 * Boot receiver: on the boot-completed action, with both the service and auto-start preferences
 * enabled, it asks HomeActivity to start monitoring; any other action or setting does nothing.
 */
package com.talleno.IgnoreCallPro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talleno.IgnoreCallPro.HomeActivity;
import com.talleno.IgnoreCallPro.IgnoreCallPreferences;

/**
 * Starts the blocking service at boot when protection and auto start are both on.
 */
public class AutoStartReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& IgnoreCallPreferences.isServiceEnabled(context)
				&& IgnoreCallPreferences.isAutoStartEnabled(context)) {
			HomeActivity.changeMonitorServiceStatus(context, true);
		}
	}
}
