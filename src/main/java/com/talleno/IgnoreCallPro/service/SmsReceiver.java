/*
 * Takes an incoming SMS broadcast, rebuilds the messages from the "pdus" extra, reads the sender
 * from the first part and joins the bodies of all parts. If the sender is blocked, it stops
 * delivery, records the message, and may text a reply through IgnoreCallService.sendMessage.
 * IgnoreCallService registers it at priority 1000.
 */
package com.talleno.IgnoreCallPro.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.telephony.SmsMessage;

import com.talleno.IgnoreCallPro.IgnoreCallPreferences;

public class SmsReceiver extends BroadcastReceiver {
	
	public static final int MSG_NOTIFICATION_ID = 10000;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Object[] pdus = (Object[]) bundle.get("pdus");
			if (pdus == null || pdus.length == 0) {
				return;
			}
			SmsMessage[] msgs = new SmsMessage[pdus.length];
			for (int i = 0; i < pdus.length; i++) {
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}

			String number = null;
			try {
				// If reading the address throws, number stays null and the message is passed
				// through untouched.
				number = msgs[0].getOriginatingAddress();
			} catch (Exception e) {
			}
			if (number != null) {
				String msg = "";
				for (SmsMessage m : msgs) {
					if (m != null) {
						msg += m.getDisplayMessageBody();
					}
				}
				if (IgnoreCallPreferences.shouldBlockSms(context, number)) {
					// On SDK 4 or later the ordered broadcast is aborted; on older versions the
					// messaging package is restarted instead.
					if (sdkVersionLater1_6())
						this.abortBroadcast();
					else {
						stopSmsReceiver(context);
					}
					IgnoreCallPreferences.smsBlocked(context, number, msg);
					if (IgnoreCallPreferences.getResponseSetting(context, true))
						IgnoreCallService.sendMessage(context, number);
				}
			}
		}
	}
	
	/**
	 * Calls ActivityManager.restartPackage for the com.android.mms package.
	 */
	public void stopSmsReceiver(Context context) {
    	ActivityManager actMgr = 
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	actMgr.restartPackage("com.android.mms");
    }
	
	/**
	 * Detect SDK version
	 * @return true if sdk version is 4 or later
	 */
	private boolean sdkVersionLater1_6() {
		boolean is16later = false;
        try {
        	if (Integer.parseInt(Build.VERSION.SDK) >= 4)
        		is16later = true;
        } catch (NumberFormatException e) {}        
        return is16later;
    }
	
	/**
	 * Looks for an exact "number=?" match in the Contacts.Phones table and takes the first name in
	 * ascending order; with no match it returns the phone number itself.
	 */
	protected String getContactName(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Contacts.Phones.CONTENT_URI, new String[] { Contacts.Phones._ID,
				Contacts.Phones.NAME }, "number=?", new String[] { phoneNumber }, "name ASC LIMIT 1");
		String name = null;
		if (cursor != null && cursor.moveToFirst()) {
			name = cursor.getString(1);
		}
		if (cursor != null)
			cursor.close();
		if (name == null)
			name = phoneNumber;
		return name;
	}
}
