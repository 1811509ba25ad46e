/*
 * Delivers two raw SMS PDUs as ordered SMS_RECEIVED broadcasts to the receiver of the running
 * IgnoreCallService, with a counting receiver behind it. The friend's message must pass on and
 * leave no trace. The blacklisted sender's message must be aborted, stored with its body in the
 * app's SMS table under a thread whose snippet matches, counted as unread, notified and answered
 * by SMS. The two PDUs differ only in the sender field, so any difference in handling comes from
 * the black list.
 */
package com.talleno.IgnoreCallPro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;

import com.talleno.IgnoreCallPro.IgnoreCallPreferences;
import com.talleno.IgnoreCallPro.TestPhone;
import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An SMS as the phone's ordered SMS_RECEIVED broadcast, caught by the service's SmsReceiver. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
	// GSM SMS-DELIVER: SMSC length 0, first octet 04, sender (11 digits, international, semi-octets),
	// PID 0, DCS 0 (7-bit), time stamp 24-01-01 12:34:56, 10 septets, "hellohello" packed
	private static final String FROM_SPAM = "00" + "04" + "0B915155214365F7" + "0000" + "42101021436500" + "0A" + "E8329BFD4697D9EC37";
	private static final String FROM_FRIEND = "00" + "04" + "0B915155896745F3" + "0000" + "42101021436500" + "0A" + "E8329BFD4697D9EC37";
	private Context ctx;
	/**
	 * Counts deliveries that get past the service's receiver.
	 */
	private int passedOn;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		TestPhone.install(ctx);
		TestPhone.installSms();
	}

	@Test
	public void blockedSmsIsAbortedLoggedInItsThreadAndAnswered() {
		DbUtils.insertBlacklist(ctx, "+15551234567", "Spam", 0);
		IgnoreCallPreferences.setResponseSetting(ctx, true, true);
		IgnoreCallPreferences.setNotificationEnabled(ctx, true);
		// Started before any delivery, since the receiver under test belongs to the running
		// service.
		Robolectric.buildService(IgnoreCallService.class).create().startCommand(0, 1);
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// The asserts need this receiver to run after the service's, so a count that stays at 1
		// after the second delivery means that broadcast was aborted.
		filter.setPriority(0);
		ctx.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				passedOn++;
			}
		}, filter);

		deliver(FROM_FRIEND);
		assertEquals(1, passedOn);
		assertEquals(0, count(Nodes.SMS_CONTENT_URI));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		deliver(FROM_SPAM);
		assertEquals(1, passedOn);
		Cursor c = ctx.getContentResolver().query(Nodes.SMS_CONTENT_URI, new String[] { "address", "body", "thread_id" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The address is stored without its +, while the reply goes to +15551234567.
		assertEquals("15551234567", c.getString(0));
		assertEquals("hellohello", c.getString(1));
		long thread = c.getLong(2);
		c.close();
		c = ctx.getContentResolver().query(Nodes.THREAD_CONTENT_URI, new String[] { "_id", "snippet" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The message's thread_id must name the only thread row, and that thread's snippet is the
		// message body.
		assertEquals(thread, c.getLong(0));
		assertEquals("hellohello", c.getString(1));
		c.close();
		assertEquals(1, IgnoreCallPreferences.getUnreadCount(ctx, true));
		assertNotNull(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1110012));
		assertEquals("+15551234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	/**
	 * Turns each hex pair into one byte, "0B" becoming 11, and sends the PDU in the pdus extra.
	 * The main looper is idled so every receiver has run before the asserts.
	 */
	private void deliver(String hex) {
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++) {
			pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu });
		ctx.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(android.net.Uri uri) {
		Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
