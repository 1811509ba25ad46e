/*
 * Builds the launcher activity and checks that each of the three tabs, looked up by tag, has the
 * right label, top icon and target activity. It then checks that only the current tab's indicator
 * has a background, and that the highlight moves with setCurrentTab. Back opens an exit dialog:
 * its negative button keeps the activity running and its positive button finishes it. Every step
 * runs in one test against the same activity, so later checks rely on the state left by earlier
 * ones.
 */
package com.talleno.IgnoreCallPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

/** The launcher's three tabs, the highlight and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class IgnoreCallTest {

	@Test
	public void launchShowsThreeTabsAndAsksBeforeExit() {
		IgnoreCall activity = Robolectric.buildActivity(IgnoreCall.class).setup().get();
		TabHost host = activity.getTabHost();
		ShadowTabHost shadowHost = shadowOf(host);
		// The four arrays are parallel: one index gives the same tab's tag, label string, icon
		// drawable and target activity.
		String[] tags = { "home", "blacklist", "records" };
		int[] labels = { R.string.tab_home, R.string.tab_blacklist, R.string.tab_records };
		int[] icons = { R.drawable.tab_home, R.drawable.tab_blacklist, R.drawable.tab_records };
		Class<?>[] screens = { HomeActivity.class, BlackListActivity.class, RecordsActivity.class };
		View[] indicators = new View[3];
		for (int i = 0; i < 3; i++) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowHost.getSpecByTag(tags[i]));
			indicators[i] = spec.getIndicatorAsView();
			TextView label = (TextView) indicators[i].findViewById(R.id.tab_tag);
			assertEquals(activity.getString(labels[i]), label.getText().toString());
			// getCompoundDrawables returns left, top, right and bottom drawables, so index 1 is
			// the icon drawn above the label.
			assertEquals(icons[i], shadowOf(label.getCompoundDrawables()[1]).getCreatedFromResId());
			assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
		// Right after setup tab 0 is current, so only its indicator carries a background; the null
		// on tab 1 shows the highlight is not on every tab.
		assertNotNull(indicators[0].getBackground());
		assertNull(indicators[1].getBackground());

		host.setCurrentTab(2);
		assertNull(indicators[0].getBackground());
		assertNotNull(indicators[2].getBackground());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// A true result means Back was consumed to show the dialog instead of closing the screen
		// at once.
		assertTrue(activity.dispatchKeyEvent(back));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.exit_dlg_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the work posted by the button click run before isFinishing is read.
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());

		// The first dialog was dismissed, so a second Back press must open a new one, which is
		// fetched again as the latest.
		activity.dispatchKeyEvent(back);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
