/*
 * Tests the list of blocked SMS threads. The first test blocks two messages with notifications on
 * and opens the list. It checks that opening clears the sms unread count and the notification,
 * that the newest thread comes first with a contact name where one exists, and that a tap opens
 * ComposeMessages2 with the thread id and name. The second test checks the password lock and the
 * static unLocked flag, which setUp clears because it lives on the class and would otherwise carry
 * over between tests. waitForRows and text are shared with the other records tests.
 */
package com.talleno.IgnoreCallPro.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

/** The blocked SMS threads, the cleared count and notice, a tap on a thread, the lock. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestPhone.install(ctx);
		ConversationList.unLocked = false;
	}

	@Test
	public void blockedThreadsListedCountClearedAndTapOpensThread() throws Exception {
		IgnoreCallPreferences.setNotificationEnabled(ctx, true);
		TestPhone.addContact(ctx, "Alice", "5551234");
		IgnoreCallPreferences.smsBlocked(ctx, "5551234", "hello");
		// Advancing the clock dates the second message later, so its thread sorts first.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		IgnoreCallPreferences.smsBlocked(ctx, "5559876", "buy now");
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Blocking with notifications enabled posts notification 1110012, which is looked up by
		// that id.
		assertNotNull(shadowOf(nm).getNotification(1110012));

		ConversationList activity = Robolectric.buildActivity(ConversationList.class).setup().get();
		// Opening the list resets the sms count to 0 and cancels that notification.
		assertEquals(0, IgnoreCallPreferences.getUnreadCount(ctx, true));
		assertNull(shadowOf(nm).getNotification(1110012));
		ListView list = activity.getListView();
		ListAdapter adapter = waitForRows(list, 2);
		// A sender with no contact is shown by number.
		assertEquals("5559876", text(adapter.getView(0, null, list), R.id.from));
		View row = adapter.getView(1, null, list);
		assertEquals("Alice", text(row, R.id.from));
		assertEquals("hello", text(row, R.id.subject));

		list.performItemClick(row, 1, adapter.getItemId(1));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComposeMessages2.class.getName(), intent.getComponent().getClassName());
		// The extra carries the adapter's row id, which is the thread id.
		assertEquals(adapter.getItemId(1), intent.getLongExtra("thread_id", 0));
		assertEquals("Alice", intent.getStringExtra("name"));
	}

	@Test
	public void lockedUntilTheRightPassword() {
		IgnoreCallPreferences.setPassword(ctx, "1234");
		ConversationList activity = Robolectric.buildActivity(ConversationList.class).setup().get();
		// With a password set, the list container stays hidden until it is unlocked.
		assertEquals(View.GONE, activity.findViewById(R.id.list_container).getVisibility());
		TextView password = (TextView) activity.findViewById(R.id.password);
		password.setText("0000");
		activity.findViewById(R.id.password_ok).performClick();
		assertEquals(activity.getString(R.string.pwd_invalid), ShadowToast.getTextOfLatestToast());
		// A wrong password shows pwd_invalid and leaves the flag false.
		assertFalse(ConversationList.unLocked);

		password.setText("1234");
		activity.findViewById(R.id.password_ok).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list_container).getVisibility());
		assertTrue(ConversationList.unLocked);

		// Open at once while the flag holds.
		activity = Robolectric.buildActivity(ConversationList.class).setup().get();
		// A new instance finds unLocked still true and shows the list without asking.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list_container).getVisibility());
	}

	/** The adapter once it holds n rows; AsyncQueryHandler answers on the main looper. */
	static ListAdapter waitForRows(ListView list, int n) throws InterruptedException {
		// Up to 300 rounds of 10 ms, about 3 s; each idle delivers query results posted to the
		// main looper, and the sleep lets the background query finish.
		for (int i = 0; i < 300 && list.getAdapter().getCount() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The loop stops at n or more rows, so too many rows fail here as surely as too few.
		assertEquals(n, list.getAdapter().getCount());
		return list.getAdapter();
	}

	public static String text(View parent, int id) {
		// Assumes the view with this id exists and is a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
