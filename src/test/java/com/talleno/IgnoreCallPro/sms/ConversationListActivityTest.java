/*
 * Seeds two SMS conversations in the stub conversations provider, one from a saved contact, then
 * drives ConversationListActivity. Done with nothing picked shows a toast and leaves the screen
 * open. Done after picking only Ann's row finishes and writes one black list entry with her
 * number, name and mode 0.
 */
package com.talleno.IgnoreCallPro.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.R;
import com.talleno.IgnoreCallPro.TestPhone;
import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Add to the black list from the phone's SMS conversations. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListActivityTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		TestPhone.install(ctx);
		// Only 5551234 has a contact, so its row should show the name Ann, while 5559876 has none.
		TestPhone.addContact(ctx, "Ann", "5551234");
		// Ann's conversation is dated 2000, later than the other, and the test expects it in row
		// 0.
		String[][] rows = { { "5551234", "Hello", "2000" }, { "5559876", "Win a prize", "1000" } };
		for (String[] row : rows) {
			ContentValues v = new ContentValues();
			v.put("address", row[0]);
			v.put("snippet", row[1]);
			v.put("date", Long.parseLong(row[2]));
			v.put("message_count", 1);
			ctx.getContentResolver().insert(Uri.parse("content://mms-sms/conversations"), v);
		}
	}

	@Test
	public void pickedConversationsAreAdded() throws Exception {
		ConversationListActivity a = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
		a.findViewById(R.id.sms_done).performClick();
		assertEquals(a.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		ListView list = a.getListView();
		// The rows may arrive after the activity is built, so this idles and waits up to 500
		// times, 10 ms apart (about five seconds), until two rows are there.
		for (int i = 0; i < 500 && list.getAdapter().getCount() < 2; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		View[] rows = new View[2];
		for (int i = 0; i < 2; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
			list.performItemClick(rows[i], i, list.getAdapter().getItemId(i));
		}
		assertEquals("Ann Hello", ((TextView) rows[0].findViewById(R.id.from)).getText() + " "
				+ ((TextView) rows[0].findViewById(R.id.subject)).getText());
		// A second click on row 1 unpicks it, so Done adds only Ann's conversation, as the single
		// row read below shows.
		list.performItemClick(rows[1], 1, 0);
		a.findViewById(R.id.sms_done).performClick();
		assertTrue(a.isFinishing());
		Cursor c = ctx.getContentResolver().query(Nodes.BLACKLIST_CONTENT_URI,
				new String[] { "number", "name", "mode" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("5551234 Ann 0", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		c.close();
	}
}
