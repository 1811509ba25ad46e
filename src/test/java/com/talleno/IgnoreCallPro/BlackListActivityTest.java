/*
 * Drives BlackListActivity under Robolectric through its main features: the entry list read from
 * the black list provider, the per-entry dialog, clear all, the add slider and the password lock.
 * Tests write entries with DbUtils and read them back through Nodes.BLACKLIST_CONTENT_URI. After
 * each change, listOf waits until the list shows the new row count. setUp turns the first-run
 * prompt off and clears the static unLocked flag before every test.
 */
package com.talleno.IgnoreCallPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;
import com.talleno.IgnoreCallPro.sms.ConversationListActivity;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The black list, its entry dialog, clear all and the password. */
@RunWith(RobolectricTestRunner.class)
public class BlackListActivityTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		TestPhone.install(ctx);
		// With the first-run flag off, no set-password dialog opens on start;
		// firstRunSetsPasswordAndCancelClearsIt turns the flag on for itself.
		IgnoreCallPreferences.setFirstTimeInformed(ctx, false);
		// unLocked is static, so a test that unlocks the list would otherwise leave the next test
		// unlocked.
		BlackListActivity.unLocked = false;
	}

	/**
	 * Polls up to 500 times, about 5 seconds in all, idling the main looper and sleeping 10 ms
	 * each round until the adapter holds count rows. The list only changes once queued work has
	 * run. If the count never arrives, the final assert fails and shows both counts.
	 */
	private static ListView listOf(BlackListActivity a, int count) throws InterruptedException {
		ListView list = a.getListView();
		for (int i = 0; i < 500 && list.getAdapter().getCount() != count; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(count, list.getAdapter().getCount());
		return list;
	}

	/**
	 * Finds the row whose number view carries number as its tag. The tag holds the number as
	 * stored, while the text may be formatted: 2125551234 is shown as 212-555-1234. A missing row
	 * fails with the number as the message.
	 */
	private static View row(ListView list, String number) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (number.equals(v.findViewById(R.id.number).getTag())) {
				return v;
			}
		}
		throw new AssertionError(number);
	}

	/**
	 * Returns name|mode|match for the entry with exactly this number, for example Ann|<mode>|1, or
	 * null when no row matches, so a delete can be checked.
	 */
	private String stored(String number) {
		Cursor c = ctx.getContentResolver().query(Nodes.BLACKLIST_CONTENT_URI,
				new String[] { "name", "mode", "match" }, "number=?", new String[] { number }, null);
		String s = c.moveToFirst() ? c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2) : null;
		c.close();
		return s;
	}

	@Test
	public void listShowsEntriesAndEmptyText() throws Exception {
		BlackListActivity a = Robolectric.buildActivity(BlackListActivity.class).setup().get();
		// An empty list shows the black_list_empty text; once rows arrive, that view is gone.
		listOf(a, 0);
		TextView empty = (TextView) a.findViewById(R.id.list_empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(a.getString(R.string.black_list_empty), empty.getText().toString());

		DbUtils.insertBlacklist(ctx, "2125551234", "Ann", Constants.BLOCK_MODE_SMS);
		DbUtils.insertBlacklist(ctx, "3125550000", "Bob", Constants.BLOCK_MODE_BOTH);
		DbUtils.insertBlacklistWithMatchMode(ctx, "400", "Ads", Constants.BLOCK_MODE_CALL, 1);
		ListView list = listOf(a, 3);
		assertEquals(View.GONE, empty.getVisibility());
		String[] numbers = { "2125551234", "3125550000", "400" };
		// Each expected line is the name, then the shown number, then S and C for visible SMS and
		// call indicators (- when hidden), then P when the match-mode mark shows. Only 400, added
		// with match mode 1, has the P, and its digits stay unformatted.
		String[] shown = { "Ann 212-555-1234 S- ", "Bob 312-555-0000 SC ", "Ads 400 -C P" };
		for (int i = 0; i < 3; i++) {
			View v = row(list, numbers[i]);
			assertEquals(shown[i], ((TextView) v.findViewById(R.id.name)).getText() + " "
					+ ((TextView) v.findViewById(R.id.number)).getText() + " "
					+ (v.findViewById(R.id.inicator_block_sms).getVisibility() == View.VISIBLE ? "S" : "-")
					+ (v.findViewById(R.id.inicator_block_call).getVisibility() == View.VISIBLE ? "C" : "-")
					+ (v.findViewById(R.id.match_mode).getVisibility() == View.VISIBLE ? " P" : " "));
		}
	}

	@Test
	public void entryDialogDeletesEditsAndSetsMode() throws Exception {
		DbUtils.insertBlacklistWithMatchMode(ctx, "2125551234", "Ann", Constants.BLOCK_MODE_SMS, 1);
		BlackListActivity a = Robolectric.buildActivity(BlackListActivity.class).setup().get();
		ListView list = listOf(a, 1);
		View v = row(list, "2125551234");
		// Clicking a row opens the entry dialog. Item 1 is edit: it starts ManualActivity in
		// update mode with the entry's number, name, mode and match as extras, expected here as 2
		// and 1.
		list.performItemClick(v, 0, list.getAdapter().getItemId(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(ManualActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("update", false));
		assertEquals("2125551234 Ann 2 1", edit.getStringExtra("number") + " " + edit.getStringExtra("name")
				+ " " + edit.getIntExtra("mode", -1) + " " + edit.getIntExtra("match", -1));

		// Maps a dialog item index to the mode that item stores. Items 2, 3 and 4 set SMS, call
		// and both. Items 0 and 1 (delete and edit) never store a mode, hence -1.
		int[] modes = { -1, -1, Constants.BLOCK_MODE_SMS, Constants.BLOCK_MODE_CALL, Constants.BLOCK_MODE_BOTH };
		// The order 3, 2, 4 makes every click change the stored mode, so each write is actually
		// observed. The name and match must stay Ann and 1 throughout.
		for (int item : new int[] { 3, 2, 4 }) {
			list.performItemClick(v, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			assertEquals("Ann|" + modes[item] + "|1", stored("2125551234"));
		}
		list.performItemClick(v, 0, 0);
		// Item 0 deletes the entry: the row disappears from the provider first and then from the
		// list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(null, stored("2125551234"));
		listOf(a, 0);
	}

	@Test
	public void clearAllAsksFirstAndNotWhenEmpty() throws Exception {
		DbUtils.insertBlacklist(ctx, "2125551234", "Ann", 0);
		DbUtils.insertBlacklist(ctx, "3125550000", "Bob", 0);
		BlackListActivity a = Robolectric.buildActivity(BlackListActivity.class).setup().get();
		listOf(a, 2);
		// Clear all from the menu asks first, showing clearall_black_text; only the positive
		// button empties the list.
		shadowOf(a).clickMenuItem(R.id.clear_all);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.clearall_black_text), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		listOf(a, 0);

		DbUtils.insertBlacklist(ctx, "2125551234", "Ann", 0);
		listOf(a, 1);
		// The add slider also has a clear_all button. Opening the slider makes that button
		// reachable, and clicking it shows the same dialog instance again.
		a.findViewById(R.id.add).performClick();
		a.findViewById(R.id.clear_all).performClick();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		listOf(a, 0);
		// With the list empty, neither the slider button nor the menu item opens the dialog, which
		// stays dismissed after the last positive click.
		a.findViewById(R.id.clear_all).performClick();
		shadowOf(a).clickMenuItem(R.id.clear_all);
		assertFalse(confirm.isShowing());
	}

	@Test
	public void sliderEntriesStartThePickers() {
		BlackListActivity a = Robolectric.buildActivity(BlackListActivity.class).setup().get();
		View slider = a.findViewById(R.id.add_from);
		// Entries and screens are paired by index: contact, call log, SMS log and manual entry
		// each open their own picker.
		int[] entries = { R.id.add_from_contact, R.id.add_from_calllogs, R.id.add_from_smslogs, R.id.add_from_manual };
		Class<?>[] screens = { ContactListActivity2.class, RecentCallsActivity2.class,
				ConversationListActivity.class, ManualActivity.class };
		for (int i = 0; i < 4; i++) {
			// The slider is reopened each round because choosing an entry hides it again.
			a.findViewById(R.id.add).performClick();
			assertEquals(View.VISIBLE, slider.getVisibility());
			a.findViewById(entries[i]).performClick();
			assertEquals(View.GONE, slider.getVisibility());
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void firstRunSetsPasswordAndCancelClearsIt() {
		// The first-run flag makes the activity open the set-password dialog on start and clear
		// the flag straight away.
		IgnoreCallPreferences.setFirstTimeInformed(ctx, true);
		BlackListActivity a = Robolectric.buildActivity(BlackListActivity.class).setup().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.set_password_title), shadowOf(d).getTitle().toString());
		assertFalse(IgnoreCallPreferences.isFistTimeInformed(ctx));
		TextView first = (TextView) d.findViewById(R.id.password_1);
		TextView second = (TextView) d.findViewById(R.id.password_2);
		// Two different inputs are refused with pwd_invalid and leave protection off. The looper
		// is idled before the toast is checked.
		first.setText("1234");
		second.setText("1243");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.pwd_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(IgnoreCallPreferences.isPasswordProtectionEnabled(ctx));

		// Reopening from the menu reuses dialog d, and password_1 still holds 1234. Setting only
		// the second field therefore makes a match, and saving stores the password and unlocks the
		// list.
		shadowOf(a).clickMenuItem(R.id.set_pwd);
		second.setText("1234");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1234", IgnoreCallPreferences.getPassword(ctx));
		assertTrue(BlackListActivity.unLocked);

		// Pressing negative on the reopened dialog turns password protection off again.
		shadowOf(a).clickMenuItem(R.id.set_pwd);
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(IgnoreCallPreferences.isPasswordProtectionEnabled(ctx));
	}

	@Test
	public void lockedUntilTheRightPassword() {
		// A stored password locks the screen: the list container is gone and the menu hides
		// set_pwd and add_from_manual.
		IgnoreCallPreferences.setPassword(ctx, "1234");
		BlackListActivity a = Robolectric.buildActivity(BlackListActivity.class).setup().get();
		View list = a.findViewById(R.id.list_container);
		// The PopupMenu supplies a Menu to pass through onCreateOptionsMenu and
		// onPrepareOptionsMenu, so each item's visibility can be checked.
		Menu menu = new PopupMenu(a, list).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.set_pwd).isVisible());
		assertFalse(menu.findItem(R.id.add_from_manual).isVisible());
		assertEquals(View.GONE, list.getVisibility());
		// Add, and so its panel, is hidden with the list
		View add = a.findViewById(R.id.add);
		assertFalse(add.isShown());

		TextView password = (TextView) a.findViewById(R.id.password);
		// A wrong password toasts pwd_invalid and keeps the list hidden. The right one shows the
		// list, hides the password form and makes add visible again.
		password.setText("4321");
		a.findViewById(R.id.password_ok).performClick();
		assertEquals(a.getString(R.string.pwd_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list.getVisibility());
		password.setText("1234");
		a.findViewById(R.id.password_ok).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.password_container).getVisibility());
		assertTrue(add.isShown());
		// Preparing the menu again after unlocking shows clear_all.
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.clear_all).isVisible());
	}
}
