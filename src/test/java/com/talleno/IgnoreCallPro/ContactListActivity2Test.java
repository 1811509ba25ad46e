/*
 * Tests the contact picker in both of its modes. By default it saves checked contacts straight
 * into the black list. With the add_contact extra it returns the picks to the caller as one string
 * and writes nothing. Rows are checked by clicking the select view of a freshly built row.
 * stored() reads the whole black list back in number order so it can be compared with one string.
 * setUp adds Ann, then Bob, and the tests expect them at positions 0 and 1.
 */
package com.talleno.IgnoreCallPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Add to the black list from the contacts, or hand the picks back. */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivity2Test {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		TestPhone.install(ctx);
		TestPhone.addContact(ctx, "Ann", "5551234");
		TestPhone.addContact(ctx, "Bob", "5559876");
	}

	/**
	 * Builds the row at position with getView and clicks its select view. A second click on the
	 * same position unchecks it.
	 */
	private static void check(Activity a, int position) {
		ListView list = ((android.app.ListActivity) a).getListView();
		list.getAdapter().getView(position, null, list).findViewById(R.id.select).performClick();
	}

	/**
	 * Lists every entry as "number name mode;" sorted by number, or returns an empty string when
	 * the list is empty.
	 */
	private String stored() {
		Cursor c = ctx.getContentResolver().query(Nodes.BLACKLIST_CONTENT_URI,
				new String[] { "number", "name", "mode" }, null, null, "number");
		String s = "";
		while (c.moveToNext()) {
			s += c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + ";";
		}
		c.close();
		return s;
	}

	@Test
	public void checkedContactsAreAdded() {
		ContactListActivity2 a = Robolectric.buildActivity(ContactListActivity2.class).setup().get();
		// Done with nothing checked only toasts nothing_selected and keeps the screen open.
		a.findViewById(R.id.contact_done).performClick();
		assertEquals(a.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		check(a, 0);
		a.findViewById(R.id.contact_done).performClick();
		assertTrue(a.isFinishing());
		// A checked contact is saved with mode 0.
		assertEquals("5551234 Ann 0;", stored());
	}

	@Test
	public void picksGoBackAsListWithEveryNumber() {
		// A second phone row for contact id 1 gives Ann two numbers.
		ContentValues second = new ContentValues();
		second.put(Phone.CONTACT_ID, 1);
		second.put(Phone.NUMBER, "5550000");
		ctx.getContentResolver().insert(Phone.CONTENT_URI, second);
		Intent intent = new Intent(ctx, ContactListActivity2.class).putExtra("add_contact", true);
		ContactListActivity2 a = Robolectric.buildActivity(ContactListActivity2.class, intent).setup().get();
		check(a, 0);
		a.findViewById(R.id.contact_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Every number of a picked contact becomes Name<number> followed by a comma and a space,
		// the last one included. In this mode nothing reaches the black list.
		assertEquals("Ann<5551234>, Ann<5550000>, ", shadowOf(a).getResultIntent().getStringExtra("list"));
		assertEquals("", stored());

		a = Robolectric.buildActivity(ContactListActivity2.class).setup().get();
		// Position 1 is checked and then unchecked, so only Ann's two numbers are saved. 5550000
		// comes before 5551234 because stored() sorts by number.
		check(a, 0);
		check(a, 1);
		check(a, 1);
		a.findViewById(R.id.contact_done).performClick();
		assertEquals("5550000 Ann 0;5551234 Ann 0;", stored());
	}

	@Test
	public void oldContactListAddsCheckedPhones() {
		// The older ContactListActivity uses the same select and done views; checking position 1
		// saves only Bob.
		ContactListActivity a = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		check(a, 1);
		a.findViewById(R.id.contact_done).performClick();
		assertTrue(a.isFinishing());
		assertEquals("5559876 Bob 0;", stored());
	}
}
