/*
 * Sends WAP push broadcasts that carry hand-built MMS notifications, and checks PushReceiver. A
 * blacklisted sender's push is aborted before a lower-priority receiver, stored with its number in
 * the app's SMS table and counted as unread. Two seconds later the newest inbox MMS is deleted,
 * but only when it is that sender's. An unlisted sender's push passes on and deletes nothing. The
 * inbox is seeded with two MMS of different dates and senders, so the test can tell which one was
 * removed.
 */
package com.talleno.IgnoreCallPro.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.talleno.IgnoreCallPro.IgnoreCallPreferences;
import com.talleno.IgnoreCallPro.TestPhone;
import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An MMS notification as the phone's ordered WAP push broadcast, caught by PushReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
	private static final String PUSH = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	private static final Uri INBOX = Uri.parse("content://mms/inbox");
	private Context ctx;
	/**
	 * Counts pushes that reach the receiver registered below PushReceiver, so 0 means the ordered
	 * broadcast was aborted.
	 */
	private int passedOn;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		TestPhone.install(ctx);
	}

	@Test
	public void blockedMmsIsAbortedLoggedAndRemovedFromInbox() throws Exception {
		DbUtils.insertBlacklist(ctx, "+15551234567", "Spam", 0);
		// The blocked sender's MMS is the newer one, dated 2000, so it is the one the delayed
		// removal should find.
		inbox(1000, "+15550001111");
		inbox(2000, "+15551234567");
		Intent intent = new Intent(PUSH);
		intent.putExtra("data", notification("+15551234567/TYPE=PLMN"));
		// The phone types the push; the manifest takes it first
		List<ResolveInfo> first = ctx.getPackageManager().queryBroadcastReceivers(
				new Intent(intent).setType("application/vnd.wap.mms-message"), 0);
		assertEquals(PushReceiver.class.getName(), first.get(0).activityInfo.name);
		assertEquals(1000, first.get(0).priority);
		// Robolectric registers manifest receivers with their actions only (no type, priority 0)
		IntentFilter later = new IntentFilter(PUSH);
		// Priority -1 puts this receiver after PushReceiver, which Robolectric holds at 0, so it
		// hears only what PushReceiver lets through.
		later.setPriority(-1);
		ctx.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				passedOn++;
			}
		}, later);

		ctx.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, passedOn);
		Cursor c = ctx.getContentResolver().query(Nodes.SMS_CONTENT_URI, new String[] { "address" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The stored address has lost the leading + and the /TYPE=PLMN suffix that the From header
		// carried.
		assertEquals("15551234567", c.getString(0));
		c.close();
		assertEquals(1, IgnoreCallPreferences.getUnreadCount(ctx, true));
		// Right after the push both MMS are still in the inbox; the deletion is delayed.
		assertEquals(2, count());
		// After two seconds one MMS is left, the one dated 1000 from the other sender.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		c = ctx.getContentResolver().query(INBOX, new String[] { "date" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1000, c.getLong(0));
		c.close();

		// The same intent now carries an unlisted sender, so it reaches the later receiver, the
		// count stays at 1 and the inbox keeps its single MMS.
		intent.putExtra("data", notification("+15559876543/TYPE=PLMN"));
		ctx.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, passedOn);
		assertEquals(1, IgnoreCallPreferences.getUnreadCount(ctx, true));
		assertEquals(1, count());

		// Blocked again, and never stored: the newest inbox MMS is another sender's and stays
		intent.putExtra("data", notification("+15551234567/TYPE=PLMN"));
		ctx.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The unread count rises to 2 while the inbox stays at 1.
		assertEquals(2, IgnoreCallPreferences.getUnreadCount(ctx, true));
		assertEquals(1, count());
	}

	// An inbox MMS and its sender, as the phone stores them
	private void inbox(long date, String from) {
		ContentValues mms = new ContentValues();
		mms.put("date", date);
		Uri uri = ctx.getContentResolver().insert(INBOX, mms);
		ContentValues addr = new ContentValues();
		addr.put("address", from);
		addr.put("type", 137);
		ctx.getContentResolver().insert(Uri.parse("content://mms/" + uri.getLastPathSegment() + "/addr"), addr);
	}

	// m-notification-ind: type, transaction id, version 1.2, From (address-present), Content-Location
	private static byte[] notification(String from) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x92,
				(byte) 0x89, (byte) (from.length() + 2), (byte) 0x80 });
		out.write(from.getBytes("US-ASCII"));
		out.write(new byte[] { 0, (byte) 0x83, 'h', 't', 't', 'p', ':', '/', '/', 'x', 0 });
		return out.toByteArray();
	}

	/**
	 * Counts inbox rows only, because the stub's inbox route adds msg_box=1 to every query.
	 */
	private int count() {
		Cursor c = ctx.getContentResolver().query(INBOX, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
