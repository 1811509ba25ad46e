/*
 * Receives the result of a sent text. Only when the intent has sms_status_required set does it
 * broadcast an SMS_STATUS intent carrying _id, time (each 0 if missing) and whether the send
 * succeeded.
 */
package com.talleno.IgnoreCallPro.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsResultNotifier extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean result = false;
		int resultCode = getResultCode();
		if (intent != null) {
			boolean isSmsStatusRequested = intent.getBooleanExtra("sms_status_required", false);
			if (isSmsStatusRequested) {
				Intent statusIntent = new Intent("com.talleno.IgnoreCallPro.SMS_STATUS");
				statusIntent.putExtra("_id", intent.getLongExtra("_id", 0));
				statusIntent.putExtra("time", intent.getLongExtra("time", 0));
				// Only RESULT_OK counts as success; any other result code reports false.
				switch(resultCode) {
					case Activity.RESULT_OK:
						result = true;
						break;
					default:
						result = false;
				}
				statusIntent.putExtra("sms_status", result);
				context.sendBroadcast(statusIntent);
			}
		}
	}
}
