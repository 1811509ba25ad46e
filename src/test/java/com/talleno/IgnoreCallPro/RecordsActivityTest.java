/*
 * RecordsActivity hosts two tabs with unread badges taken from IgnoreCallPreferences, and on first
 * launch opens a set-password dialog. The first test raises the counters before launch and checks
 * each badge and the highlight. It then raises a counter and switches tab to show the badges are
 * read again, and saves matching passwords. The second test enters mismatched passwords and checks
 * that a second launch opens no new dialog. enterPasswords works on whatever dialog was shown
 * last.
 */
package com.talleno.IgnoreCallPro;

import static com.talleno.IgnoreCallPro.records.ConversationListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.records.ConversationList;
import com.talleno.IgnoreCallPro.records.RecentCalls2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/** The records tabs with their unread badges, and the first-time password dialog. */
@RunWith(RobolectricTestRunner.class)
public class RecordsActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void tabsShowUnreadBadgesAndFirstTimeDialogSavesPassword() {
		// Two calls with true make the sms tab's badge read "2"; the boolean chooses which counter
		// rises.
		IgnoreCallPreferences.increaseUnreadCount(ctx, true);
		IgnoreCallPreferences.increaseUnreadCount(ctx, true);
		RecordsActivity activity = Robolectric.buildActivity(RecordsActivity.class).setup().get();
		TabHost host = activity.getTabHost();
		String[] tags = { "sms", "calls" };
		int[] labels = { R.string.tab_record_sms, R.string.tab_record_call };
		Class<?>[] screens = { ConversationList.class, RecentCalls2.class };
		View[] tabs = new View[2];
		for (int i = 0; i < 2; i++) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getSpecByTag(tags[i]));
			tabs[i] = spec.getIndicatorAsView();
			assertEquals(activity.getString(labels[i]), text(tabs[i], R.id.tab_label));
			assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("2", text(tabs[0], R.id.tab_msg_count));
		assertEquals(View.VISIBLE, tabs[0].findViewById(R.id.tab_msg_count).getVisibility());
		// A zero count hides the badge with GONE instead of showing "0".
		assertEquals(View.GONE, tabs[1].findViewById(R.id.tab_msg_count).getVisibility());
		assertNotNull(tabs[0].getBackground());

		// The badges are read again on a tab change.
		IgnoreCallPreferences.increaseUnreadCount(ctx, false);
		host.setCurrentTab(1);
		assertNull(tabs[0].getBackground());
		assertNotNull(tabs[1].getBackground());
		// The calls badge reads 1 only because the tab switch made the activity read the counters
		// again.
		assertEquals("1", text(tabs[1], R.id.tab_msg_count));

		// The dialog opened during setup of this same launch is still the latest one.
		enterPasswords("1234", "1234");
		assertEquals("1234", IgnoreCallPreferences.getPassword(ctx));
		assertEquals(ctx.getString(R.string.password_set_success), ShadowToast.getTextOfLatestToast());
		// After a save isFistTimeInformed is false, which is what keeps the dialog from coming
		// back.
		assertFalse(IgnoreCallPreferences.isFistTimeInformed(ctx));
	}

	@Test
	public void mismatchedPasswordsAreRefusedAndTheDialogComesOnlyOnce() {
		Robolectric.buildActivity(RecordsActivity.class).setup();
		AlertDialog dialog = enterPasswords("1234", "4321");
		assertEquals(ctx.getString(R.string.pwd_invalid), ShadowToast.getTextOfLatestToast());
		// A mismatch saves nothing, so password protection stays off.
		assertFalse(IgnoreCallPreferences.isPasswordProtectionEnabled(ctx));

		Robolectric.buildActivity(RecordsActivity.class).setup();
		// The second launch showed no dialog of its own, so the latest dialog is still the first
		// one even though that one saved no password.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	private AlertDialog enterPasswords(String first, String second) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(ctx.getString(R.string.set_password_title), shadowOf(dialog).getTitle().toString());
		((TextView) dialog.findViewById(R.id.password_1)).setText(first);
		((TextView) dialog.findViewById(R.id.password_2)).setText(second);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the toast posted by the click handler appear before the caller reads it.
		ShadowLooper.idleMainLooper();
		return dialog;
	}
}
