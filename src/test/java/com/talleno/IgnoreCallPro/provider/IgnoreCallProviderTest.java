/*
 * Checks, through the ContentResolver, that the app's provider files SMS rows into one thread per
 * number and keeps each thread row current. The first test inserts two blocked messages from one
 * number written two ways, plus one sent message to another number. It then checks each thread's
 * count, snippet, date and read flag, the new message's thread_id, and that marking a thread's
 * messages read also marks the thread read. The second test checks that an SMS insert notifies
 * observers of the thread URI.
 */
package com.talleno.IgnoreCallPro.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The provider files blocked and sent messages into one thread per number. */
@RunWith(RobolectricTestRunner.class)
public class IgnoreCallProviderTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = ctx.getContentResolver();

	@Test
	public void messagesOfOneNumberShareAThreadThatFollowsThem() throws Exception {
		DbUtils.insertSms(ctx, "+1 650 555 0100", "first");
		// The pause gives the second message a later date, so "second" is the newest.
		Thread.sleep(5);
		// The same number without "+" and spaces; the thread count of 2 below shows both land in
		// one thread.
		DbUtils.insertSms(ctx, "16505550100", "second");
		Cursor c = cr.query(Nodes.SMS_CONTENT_URI, new String[] { "date" }, "body='second'", null, null);
		assertTrue(c.moveToFirst());
		long newest = c.getLong(0);
		c.close();
		// A sent message to another number, stored as ComposeMessages2 stores it
		ContentValues sent = new ContentValues();
		sent.put("address", "5550199");
		// Dating the sent message 5000 ms before the newest keeps the blocked thread first in date
		// DESC order.
		sent.put("date", newest - 5000);
		sent.put("body", "reply");
		sent.put("read", 1);
		sent.put("type", 2);
		// The recipient query parameter names the number whose thread the row joins, and the
		// returned URI addresses the new row.
		Uri data = cr.insert(Nodes.SMS_CONTENT_URI.buildUpon()
				.appendQueryParameter("recipient", "5550199").build(), sent);

		Cursor t = cr.query(Nodes.THREAD_CONTENT_URI, new String[] { "_id", "message_count",
				"snippet", "date", "read" }, null, null, "date DESC");
		assertEquals(2, t.getCount());
		t.moveToFirst();
		long blocked = t.getLong(0);
		// The blocked thread holds 2 messages; snippet and date come from the newest, and read is
		// 0 because the blocked messages are unread.
		assertEquals(2, t.getInt(1));
		assertEquals("second", t.getString(2));
		assertEquals(newest, t.getLong(3));
		assertEquals(0, t.getInt(4));
		t.moveToNext();
		assertEquals(1, t.getInt(1));
		// The sent thread is read because its only message was inserted with read 1.
		assertEquals(1, t.getInt(4));
		c = cr.query(data, new String[] { "thread_id" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(t.getLong(0), c.getLong(0));
		c.close();
		t.close();

		ContentValues read = new ContentValues();
		read.put("read", 1);
		// update returns 2, one per message in the thread, and the thread row's read flag follows.
		assertEquals(2, cr.update(Nodes.SMS_CONTENT_URI, read, "thread_id=" + blocked, null));
		t = cr.query(Nodes.THREAD_CONTENT_URI, new String[] { "read" }, "_id=" + blocked, null, null);
		assertTrue(t.moveToFirst());
		assertEquals(1, t.getInt(0));
		t.close();
	}

	@Test
	public void anSmsInsertRefreshesOpenThreadLists() {
		final boolean[] changed = { false };
		cr.registerContentObserver(Nodes.THREAD_CONTENT_URI, false,
				new ContentObserver(new Handler(Looper.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange) {
						changed[0] = true;
					}
				});
		DbUtils.insertSms(ctx, "5550123", "blocked");
		// The observer is called through a main-looper handler, so the looper must idle before the
		// flag can be set.
		ShadowLooper.idleMainLooper();
		assertTrue(changed[0]);
	}
}
