/*
 * Seeds the call log with three calls: one with a cached name, one without a name, and one with an
 * empty number. It then opens the call-log picker, marks rows and checks what reaches the black
 * list. tap builds a row through the adapter and clicks it with that same view, so the view it
 * returns shows the checkbox state the click set.
 */
package com.talleno.IgnoreCallPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Add to the black list from the phone's call log. */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsActivityTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		TestPhone.install(ctx);
		// The descending dates match the positions used below: position 0 shows the call dated
		// 3000.
		TestPhone.addCall(ctx, "5551234", "Ann", 3000, Calls.INCOMING_TYPE);
		TestPhone.addCall(ctx, "5559876", null, 2000, Calls.MISSED_TYPE);
		TestPhone.addCall(ctx, "", null, 1000, Calls.INCOMING_TYPE);
	}

	private static View tap(ListView list, int position) {
		// A null convertView gives a fresh row, and handing it to performItemClick lets the click
		// handler update that very view.
		View v = list.getAdapter().getView(position, null, list);
		list.performItemClick(v, position, list.getAdapter().getItemId(position));
		return v;
	}

	@Test
	public void markedCallsAreAdded() {
		RecentCallsActivity a = Robolectric.buildActivity(RecentCallsActivity2.class).setup().get();
		ListView list = a.getListView();
		assertEquals(3, list.getAdapter().getCount());
		View first = tap(list, 0);
		assertEquals("Ann 5551234", ((TextView) first.findViewById(R.id.line1)).getText() + " "
				+ ((TextView) first.findViewById(R.id.number)).getText());
		assertTrue(((CheckBox) first.findViewById(R.id.select)).isChecked());
		tap(list, 1);
		// A second tap on the same row clears its mark, so clicks toggle.
		assertFalse(((CheckBox) tap(list, 1).findViewById(R.id.select)).isChecked());
		// Position 2 is the empty-number call; the count of 1 below shows that marking it adds no
		// row.
		tap(list, 2);
		a.findViewById(R.id.calllog_done).performClick();
		assertTrue(a.isFinishing());
		Cursor c = ctx.getContentResolver().query(Nodes.BLACKLIST_CONTENT_URI,
				new String[] { "number", "name", "mode" }, null, null, null);
		// Only the first call is stored: the toggled-off call and the empty-number call are not.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("5551234 Ann 0", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		c.close();
	}

	@Test
	public void nothingMarkedShowsToast() {
		// The base class shows the nothing_selected toast when nothing is marked and keeps the
		// screen open.
		RecentCallsActivity a = Robolectric.buildActivity(RecentCallsActivity.class).setup().get();
		a.findViewById(R.id.calllog_done).performClick();
		assertEquals(a.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
