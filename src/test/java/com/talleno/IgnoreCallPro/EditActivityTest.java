/*
 * Drives EditActivity from an intent that carries a name, number and mode. The form is filled from
 * those extras, a blank number is refused, and saving writes the name and mode back to the black
 * list row. A second run shows that changing the number leaves a single row under the new number
 * instead of adding a second one.
 */
package com.talleno.IgnoreCallPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Edit an entry's name and mode. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

	@Test
	public void savesNameAndModeAndRefusesEmptyNumber() {
		Context ctx = RuntimeEnvironment.getApplication();
		DbUtils.insertBlacklist(ctx, "5551234", "Ann", 0);
		Intent intent = new Intent(ctx, EditActivity.class).putExtra("name", "Ann")
				.putExtra("number", "5551234").putExtra("mode", 2);
		EditActivity a = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		TextView number = (TextView) a.findViewById(R.id.number_edit);
		assertEquals("Ann 5551234", ((TextView) a.findViewById(R.id.name_edit)).getText() + " " + number.getText());
		// Mode 2 checks radio3 and radio2 saves mode 1, so radio n stands for mode n-1.
		assertTrue(((RadioButton) a.findViewById(R.id.radio3)).isChecked());

		// A number made only of a space counts as empty: invalid_number is toasted and the screen
		// stays open.
		number.setText(" ");
		a.findViewById(R.id.edit_done).performClick();
		assertEquals(a.getString(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		number.setText("5551234");
		((TextView) a.findViewById(R.id.name_edit)).setText("Ann Lee");
		((RadioButton) a.findViewById(R.id.radio2)).setChecked(true);
		a.findViewById(R.id.edit_done).performClick();
		assertTrue(a.isFinishing());
		// The row is looked up by its unchanged number and now holds the edited name and mode.
		Cursor c = ctx.getContentResolver().query(Nodes.BLACKLIST_CONTENT_URI,
				new String[] { "name", "mode" }, "number=?", new String[] { "5551234" }, null);
		c.moveToFirst();
		assertEquals("Ann Lee 1", c.getString(0) + " " + c.getInt(1));
		c.close();

		// A changed number replaces the entry
		a = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		((TextView) a.findViewById(R.id.number_edit)).setText("5550000");
		a.findViewById(R.id.edit_done).performClick();
		c = ctx.getContentResolver().query(Nodes.BLACKLIST_CONTENT_URI,
				new String[] { "number", "name", "mode" }, null, null, null);
		c.moveToFirst();
		// Only one row remains, so the old number's entry is gone.
		assertEquals(1, c.getCount());
		assertEquals("5550000 Ann 2", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		c.close();
	}
}
