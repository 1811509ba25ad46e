/*
 * Exercises ComposeMessages2 against TestPhone's providers and Robolectric's SmsManager. The
 * static helpers are shared with ComposeMessagesTest: blockedThread logs one blocked SMS from a
 * contact and returns its thread id, open starts a screen on that thread, reply types a body and
 * taps Send, and watchers counts observers of the SMS URI. The tests cover the thread view and the
 * stored reply, recipient checks and contact picking for a new message, dropping the observer on
 * destroy, and a failed send marking only its own message.
 */
package com.talleno.IgnoreCallPro.records;

import static com.talleno.IgnoreCallPro.records.ConversationListTest.text;
import static com.talleno.IgnoreCallPro.records.ConversationListTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.ContactListActivity2;
import com.talleno.IgnoreCallPro.IgnoreCallPreferences;
import com.talleno.IgnoreCallPro.R;
import com.talleno.IgnoreCallPro.TestPhone;
import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** A blocked thread and its reply, a new message's recipients, each message's send result. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessages2Test {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestPhone.install(ctx);
		// Because installSms clears the last sent SMS, a null from reply means this test sent
		// nothing.
		TestPhone.installSms();
	}

	@Test
	public void threadShownAndReplyStoredAndSent() throws Exception {
		long thread = blockedThread(ctx);
		Activity activity = open(ComposeMessages2.class, thread);
		// The title shows the contact name found for the thread's number.
		assertEquals("Alice", text(activity.getWindow().getDecorView(), R.id.title));
		ListView list = (ListView) activity.findViewById(R.id.history);
		// Rows load asynchronously, so waitForRows idles until the first one is there.
		View row = waitForRows(list, 1).getView(0, null, list);
		assertEquals("hello there", text(row, R.id.text_view));
		assertTrue(text(row, R.id.date).startsWith("Received "));

		TextSmsParams sent = reply(activity, "ok thanks");
		assertEquals("5551234", sent.getDestinationAddress());
		assertEquals("ok thanks", sent.getText());
		// The reply appears as a second row marked Sent, below the received one.
		assertTrue(text(waitForRows(list, 2).getView(1, null, list), R.id.date).startsWith("Sent "));
		// The stored reply sits in the same thread with type 2.
		assertEquals("ok thanks", row(thread, "body", "type=2"));
	}

	@Test
	public void newMessageChecksAndPicksRecipients() {
		// As a tap on a blocked call opens it
		Intent intent = new Intent(ctx, ComposeMessages2.class).putExtra("number", "5553333");
		// There is a number extra but no thread_id, so the screen opens with a recipients editor
		// instead of a thread.
		ActivityController<ComposeMessages2> screen = Robolectric.buildActivity(ComposeMessages2.class, intent).setup();
		Activity activity = screen.get();
		TextView recipients = (TextView) activity.findViewById(R.id.recipients_editor);
		recipients.setText("");
		// With empty recipients nothing is sent and the recipents_null toast shows.
		assertNull(reply(activity, "hi"));
		assertEquals(activity.getString(R.string.recipents_null), ShadowToast.getTextOfLatestToast());

		// Letters give the recipents_error toast instead.
		recipients.setText("abc");
		assertNull(reply(activity, "hi"));
		assertEquals(activity.getString(R.string.recipents_error), ShadowToast.getTextOfLatestToast());
		// "<" without a closing ">" is refused as well, so nothing is sent.
		recipients.setText("Name<5554321");
		assertNull(reply(activity, "hi"));

		// "+" picks contacts, which come back as list
		activity.findViewById(R.id.recipients_add).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactListActivity2.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("add_contact", false));
		// The picker's result arrives in the "list" extra, is copied into the recipients field as
		// it is, and the number inside the angle brackets becomes the destination.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("list", "Name<5554321>"));
		assertEquals("Name<5554321>", recipients.getText().toString());
		assertEquals("5554321", reply(activity, "hi").getDestinationAddress());
		// A message to a number with no earlier thread is still stored, under the thread
		// DbUtils.getThreadId finds for that number.
		assertEquals("hi", row(DbUtils.getThreadId(ctx, "5554321"), "body", "type=2"));

		// Once closed, the screen no longer watches the messages
		int watching = watchers();
		screen.destroy();
		assertEquals(watching - 1, watchers());
	}

	static int watchers() {
		// The count covers every observer on the application's resolver, which is why the tests
		// compare differences rather than absolute counts.
		return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(Nodes.SMS_CONTENT_URI).size();
	}

	@Test
	public void failedSendMarksThatMessage() throws Exception {
		long thread = blockedThread(ctx);
		Activity activity = open(ComposeMessages2.class, thread);
		TextSmsParams first = reply(activity, "First of two");
		// Advancing the clock gives the two replies different dates, so their rows stay apart and
		// in order.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		reply(activity, "Second of two");
		// The radio reports the first one's failure to SmsResultNotifier, which tells the screen.
		first.getSentIntent().send(ctx, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		ShadowLooper.idleMainLooper();
		// The failed message's row now has status 128 and type 5, while the second keeps status 0
		// and type 2.
		assertEquals("First of two", row(thread, "body", "status=128 AND type=5"));
		assertEquals("Second of two", row(thread, "body", "status=0 AND type=2"));

		// A fresh screen on the thread lists the received message and both replies, and only the
		// middle row, the failed one, shows the status indicator.
		ListView list = (ListView) open(ComposeMessages2.class, thread).findViewById(R.id.history);
		ListAdapter rows = waitForRows(list, 3);
		int[] shown = { View.GONE, View.VISIBLE, View.GONE };
		for (int i = 0; i < 3; i++) {
			assertEquals(shown[i], rows.getView(i, null, list).findViewById(R.id.right_status_indicator).getVisibility());
		}
	}

	/** A thread of one SMS blocked from Alice, as the blocker logs it. */
	static long blockedThread(Context ctx) {
		TestPhone.addContact(ctx, "Alice", "5551234");
		// smsBlocked logs the message the way the blocker does, which creates the thread looked up
		// next.
		IgnoreCallPreferences.smsBlocked(ctx, "5551234", "hello there");
		return DbUtils.getThreadId(ctx, "5551234");
	}

	static Activity open(Class<? extends Activity> screen, long thread) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("thread_id", thread);
		intent.putExtra("name", "Alice");
		// Both screen classes read the same thread_id and name extras, which is what lets
		// ComposeMessagesTest reuse this.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Types body, taps Send; returns the SMS handed to SmsManager, if any. */
	static TextSmsParams reply(Activity activity, String body) {
		((TextView) activity.findViewById(R.id.embedded_text_editor)).setText(body);
		activity.findViewById(R.id.send_button).performClick();
		ShadowLooper.idleMainLooper();
		// Idling first lets the send run; the result is null when nothing was sent since
		// installSms.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The column of the thread's one message matching where, or null. */
	private String row(long thread, String column, String where) {
		Cursor c = ctx.getContentResolver().query(Nodes.SMS_CONTENT_URI, new String[] { column },
				"thread_id=" + thread + " AND " + where, null, null);
		// Zero or several matching rows both give null, so a duplicated row fails the assert just
		// as a missing one does.
		String value = c.getCount() == 1 && c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}
}
