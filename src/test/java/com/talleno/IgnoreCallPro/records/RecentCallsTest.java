/*
 * Checks the blocked-calls screens. Opening RecentCalls2 lists the blocked calls with the newest
 * first and a contact's name in place of its number, clears the unread count and the notification,
 * and a tap hands the number to ComposeMessages2. RecentCalls, once a password is set, keeps the
 * count until the right password shows its list. Both tests share the application context,
 * TestPhone's providers and the static unLocked flags of both activities, so setUp resets those
 * flags before each test.
 */
package com.talleno.IgnoreCallPro.records;

import static com.talleno.IgnoreCallPro.records.ConversationListTest.text;
import static com.talleno.IgnoreCallPro.records.ConversationListTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.IgnoreCallPreferences;
import com.talleno.IgnoreCallPro.R;
import com.talleno.IgnoreCallPro.TestPhone;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The blocked calls, the cleared count and notice, a tap on a call, each twin's own lock. */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestPhone.install(ctx);
		// unLocked is static and outlives any one activity, so the unlock in oldTwinHasItsOwnLock
		// would otherwise leave the next test's list already open.
		RecentCalls.unLocked = false;
		RecentCalls2.unLocked = false;
	}

	@Test
	public void blockedCallsListedAndCountCleared() throws Exception {
		IgnoreCallPreferences.setNotificationEnabled(ctx, true);
		TestPhone.addContact(ctx, "Bob", "5552222");
		IgnoreCallPreferences.callBlocked(ctx, "5552222");
		// Moving the clock one second gives the second block a later time, which is why 5553333
		// lands in row 0, above Bob's earlier call.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		IgnoreCallPreferences.callBlocked(ctx, "5553333");
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notices are enabled, so the two blocks post this notification; its absence once the
		// activity starts shows that the screen cancels it.
		assertNotNull(shadowOf(nm).getNotification(1110011));

		// This test sets no password, so simply starting the screen is expected to clear the
		// unread count to 0 and remove the notification.
		RecentCalls2 activity = Robolectric.buildActivity(RecentCalls2.class).setup().get();
		assertEquals(0, IgnoreCallPreferences.getUnreadCount(ctx, false));
		assertNull(shadowOf(nm).getNotification(1110011));
		ListView list = activity.getListView();
		ListAdapter adapter = waitForRows(list, 2);
		assertEquals("5553333", text(adapter.getView(0, null, list), R.id.line1));
		// 5552222 was added as a contact and shows as Bob, while 5553333 has no contact and shows
		// as the bare number.
		assertEquals("Bob", text(adapter.getView(1, null, list), R.id.line1));

		// A tap opens a new message to that number
		list.performItemClick(adapter.getView(0, null, list), 0, adapter.getItemId(0));
		// The started Intent is only recorded, so ComposeMessages2 is built from it to check that
		// the tapped number reaches the recipients field.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComposeMessages2.class.getName(), intent.getComponent().getClassName());
		Activity compose = Robolectric.buildActivity(ComposeMessages2.class, intent).setup().get();
		assertEquals(View.VISIBLE, compose.findViewById(R.id.recipients).getVisibility());
		assertEquals("5553333", text(compose.getWindow().getDecorView(), R.id.recipients_editor));
	}

	@Test
	public void oldTwinHasItsOwnLock() {
		IgnoreCallPreferences.setPassword(ctx, "1234");
		IgnoreCallPreferences.callBlocked(ctx, "5553333");
		RecentCalls activity = Robolectric.buildActivity(RecentCalls.class).setup().get();
		// With the password set, the list container starts hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.list_container).getVisibility());
		// The count stays until the list is shown
		assertEquals(1, IgnoreCallPreferences.getUnreadCount(ctx, false));
		((TextView) activity.findViewById(R.id.password)).setText("1234");
		// The typed text matches the stored password, so OK shows the list, sets
		// RecentCalls.unLocked and only then clears the count from 1 to 0.
		activity.findViewById(R.id.password_ok).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list_container).getVisibility());
		assertTrue(RecentCalls.unLocked);
		assertEquals(0, IgnoreCallPreferences.getUnreadCount(ctx, false));

		// setUp left RecentCalls2.unLocked false, so unlocking RecentCalls does not open this
		// screen, and its list stays hidden.
		RecentCalls2 later = Robolectric.buildActivity(RecentCalls2.class).setup().get();
		assertEquals(View.GONE, later.findViewById(R.id.list_container).getVisibility());
	}
}
