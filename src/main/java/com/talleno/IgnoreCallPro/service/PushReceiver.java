/*
 * Handles WAP push (MMS) broadcasts. It parses the pushed PDU, takes the sender from the From
 * header and joins the text of the body parts. If the service is enabled and the sender is
 * blocked, it aborts the broadcast and records the block right away. Two seconds later it deletes
 * the newest inbox MMS if that MMS came from the same number.
 */
package com.talleno.IgnoreCallPro.service;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.talleno.IgnoreCallPro.IgnoreCallPreferences;
import com.talleno.IgnoreCallPro.sms.EncodedStringValue;
import com.talleno.IgnoreCallPro.sms.GenericPdu;
import com.talleno.IgnoreCallPro.sms.PduBody;
import com.talleno.IgnoreCallPro.sms.PduHeaders;
import com.talleno.IgnoreCallPro.sms.PduParser;
import com.talleno.IgnoreCallPro.sms.PduPart;
import com.talleno.IgnoreCallPro.utils.NumberUtils;

public class PushReceiver extends BroadcastReceiver {
	private static final String ACTION_WAP_PUSH = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	
	/**
	 * The posted deletion runs on this Handler after onReceive has returned.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_WAP_PUSH.equals(action)) {
			byte[] pushData = intent.getByteArrayExtra("data");
			PduParser parser = new PduParser(pushData);
			GenericPdu pdu = parser.parse();
			if (pdu != null) {
				PduHeaders headers = pdu.getPduHeaders();
				if (headers != null) {
					final EncodedStringValue values = headers.getEncodedStringValue(PduHeaders.FROM);
					if (values != null) {
						// The address carries its type, e.g. "+15551234567/TYPE=PLMN"
						final String phoneNr = values.getString().replaceFirst("/TYPE=.*$", "");
						String msg = "";
						PduBody body = parser.getBody();
						if (body != null) {
							int count = body.getPartsNum();
							for (int i = 0; i < count; i ++) {
								PduPart part = body.getPart(i);
								if (part.getData() != null) {
									// Each part's bytes are decoded with the platform default
									// charset and appended with no separator.
									msg += new String(part.getData());
								}
							}
						}
						if (IgnoreCallPreferences.isServiceEnabled(context) && 
							IgnoreCallPreferences.shouldBlockSms(context, phoneNr)) {
							try {
								// If the abort throws, the exception is ignored and blocking goes
								// on.
								abortBroadcast();
							} catch (Exception e) { }
							// Waits 2000 ms so the message is stored before the newest inbox MMS,
							// if it is from this number, is deleted.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									deleteMmsRecord(context, phoneNr);
								}
							}, 2000);
							IgnoreCallPreferences.smsBlocked(context, phoneNr, msg);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Takes the newest MMS in the inbox, by date, as the blocked one when its sender (From, 137)
	 * is the blocked number; when the abort worked, it was never stored and that one is another.
	 */
	private void deleteMmsRecord(Context context, String number) {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/inbox"), 
							new String[] { "_id", "date" }, null, null,"date DESC LIMIT 1");
		// Only the single newest inbox row is checked; if it is from another sender, nothing is
		// deleted.
		if (cursor != null && cursor.moveToFirst()) {
			long _id = cursor.getLong(0);
			Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://mms"), _id);
			Cursor from = context.getContentResolver().query(Uri.withAppendedPath(deleteUri, "addr"),
					new String[] { "address" }, "type=137", null, null);
			if (from != null && from.moveToFirst() && NumberUtils.compare(from.getString(0), number))
				context.getContentResolver().delete(deleteUri, null, null);
			if (from != null)
				from.close();
		}
		if (cursor != null)
			cursor.close();
	}
}
