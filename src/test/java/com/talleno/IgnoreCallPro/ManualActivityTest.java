/*
 * Drives the manual entry screen and reads back what the black list provider stores. add fills
 * number, name and the two radio groups, then taps done; it requires the screen to finish even
 * when the input is refused. stored renders every black list row, sorted by number, as "number
 * name mode match;" so a whole table is compared in one assert. setUp registers TestPhone's
 * providers before each test.
 */
package com.talleno.IgnoreCallPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Add or edit a black list entry by hand. */
@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		TestPhone.install(ctx);
	}

	/**
	 * mode and match are radio button ids, not stored values; the tests show radio1, radio2 and
	 * radio3 stored as mode 0, 1 and 2, and match_exact and match_start as match 0 and 1.
	 */
	private static ManualActivity add(Intent intent, String number, String name, int mode, int match) {
		ManualActivity a = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
		((TextView) a.findViewById(R.id.edit)).setText(number);
		((TextView) a.findViewById(R.id.name)).setText(name);
		((RadioButton) a.findViewById(mode)).setChecked(true);
		((RadioButton) a.findViewById(match)).setChecked(true);
		a.findViewById(R.id.contact_done).performClick();
		// This holds for refused input too: the letters case below shows a toast and still reaches
		// this check.
		assertTrue(a.isFinishing());
		return a;
	}

	private String stored() {
		Cursor c = ctx.getContentResolver().query(Nodes.BLACKLIST_CONTENT_URI,
				new String[] { "number", "name", "mode", "match" }, null, null, "number");
		// An empty table yields the empty string.
		String s = "";
		while (c.moveToNext()) {
			s += c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getInt(3) + ";";
		}
		c.close();
		return s;
	}

	@Test
	public void typedNumberIsSavedAsChosen() {
		add(null, "555-1234", "Ann", R.id.radio2, R.id.match_start);
		// The typed "555-1234" is stored without its dash as 5551234, with radio2 as mode 1 and
		// match_start as match 1.
		assertEquals("5551234 Ann 1 1;", stored());
	}

	@Test
	public void pickedSuggestionSavedAndLettersRefused() {
		// A suggestion of the form name[digits] is split: the name comes from before the bracket
		// and the digits are stored without their space, even with the name field empty.
		add(null, "Bob[555 9876]", "", R.id.radio3, R.id.match_exact);
		// With the name field empty, a plain number is stored as its own name, as the "400 400"
		// row shows.
		add(null, "400", "", R.id.radio1, R.id.match_start);
		// Rows sort by number as text, so "400" comes before "5559876".
		assertEquals("400 400 0 1;5559876 Bob 2 0;", stored());
		// Text with no digits is refused with the invalid_number toast and adds no row.
		ManualActivity a = add(null, "call me", "Eve", R.id.radio1, R.id.match_exact);
		assertEquals(a.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
		assertEquals("400 400 0 1;5559876 Bob 2 0;", stored());
		// A suggestion without its closing bracket is refused too
		ShadowToast.reset();
		add(null, "Eve[555 0000", "", R.id.radio1, R.id.match_exact);
		assertEquals(a.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
		assertEquals("400 400 0 1;5559876 Bob 2 0;", stored());
	}

	@Test
	public void updateReplacesTheOldEntry() {
		// Seeds the row that the update intent names, so the save must replace it instead of
		// adding a second row.
		DbUtils.insertBlacklistWithMatchMode(ctx, "5551234", "Ann", 2, 1);
		Intent intent = new Intent(ctx, ManualActivity.class).putExtra("update", true)
				.putExtra("number", "5551234").putExtra("name", "Ann").putExtra("mode", 2).putExtra("match", 1);
		ManualActivity a = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
		assertEquals("5551234 Ann", ((TextView) a.findViewById(R.id.edit)).getText() + " "
				+ ((TextView) a.findViewById(R.id.name)).getText());
		// The intent's mode 2 checks radio3 and its match 1 checks match_start, the same mapping
		// that saving uses.
		assertTrue(((RadioButton) a.findViewById(R.id.radio3)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.match_start)).isChecked());
		add(intent, "5550000", "Ann", R.id.radio2, R.id.match_exact);
		// Only the new row is left, so the seeded 5551234 row was removed.
		assertEquals("5550000 Ann 1 0;", stored());
	}
}
