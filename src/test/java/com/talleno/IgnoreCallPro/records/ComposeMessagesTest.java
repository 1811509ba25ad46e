/*
 * Runs the older ComposeMessages screen through ComposeMessages2Test's helpers: a blocked thread's
 * message is listed and a reply goes to the thread's number. It also checks that destroying a
 * screen removes one observer from the SMS URI.
 */
package com.talleno.IgnoreCallPro.records;

import static com.talleno.IgnoreCallPro.records.ConversationListTest.text;
import static com.talleno.IgnoreCallPro.records.ConversationListTest.waitForRows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.talleno.IgnoreCallPro.R;
import com.talleno.IgnoreCallPro.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** ComposeMessages, the Android 1.6 twin, shows a blocked thread and sends a reply. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessagesTest {

	@Test
	public void threadShownAndReplySent() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		TestPhone.install(ctx);
		TestPhone.installSms();
		// blockedThread must run after install, because it writes the contact and the message
		// through the registered providers.
		Activity activity = ComposeMessages2Test.open(ComposeMessages.class, ComposeMessages2Test.blockedThread(ctx));
		ListView list = (ListView) activity.findViewById(R.id.history);
		assertEquals("hello there", text(waitForRows(list, 1).getView(0, null, list), R.id.text_view));
		assertEquals("5551234", ComposeMessages2Test.reply(activity, "ok thanks").getDestinationAddress());

		// Once closed, the screen no longer watches the messages
		ActivityController<ComposeMessages> other = Robolectric.buildActivity(ComposeMessages.class).setup();
		int watching = ComposeMessages2Test.watchers();
		other.destroy();
		assertEquals(watching - 1, ComposeMessages2Test.watchers());
	}
}
