/*
 * Exercises the Home screen against the saved preferences and IgnoreCallService. It covers the
 * protection checkbox starting and stopping the service, and the notification toggle posting and
 * removing the status icon. It also covers the block radios and checkboxes saving their index to
 * IgnoreCallPreferences and being restored on a new screen, plus auto-reply, the slider, share and
 * the about menu. HomeActivity.serviceRunning is a static flag that both the activity and the
 * service change, so setUp clears it before each test. Each call to home() builds a fresh screen,
 * which is how restored state is checked.
 */
package com.talleno.IgnoreCallPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.service.IgnoreCallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Home tab's protection switch, status icon, block settings, auto-reply, about and share. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		HomeActivity.serviceRunning = false;
	}

	/**
	 * Runs the whole create, start and resume sequence, so the returned screen has already read
	 * the saved settings.
	 */
	private HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * Service intents are compared by class name. A null intent stays null, so a missing start or
	 * stop fails the equality check.
	 */
	private static String service(Intent intent) {
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void protectionSwitchStartsAndStopsTheService() {
		IgnoreCallPreferences.setServiceEnabled(app, false);
		HomeActivity activity = home();
		// With protection off, creating the screen starts nothing and leaves serviceRunning false.
		assertNull(shadowOf(activity).getNextStartedService());
		assertFalse(HomeActivity.serviceRunning);
		shadowOf(activity).getNextStoppedService(); // the stop that onCreate's restore sends

		CheckBox box = (CheckBox) activity.findViewById(R.id.service_enable);
		assertFalse(box.isChecked());
		// Each click flips the saved switch and sends either a start or a stop for
		// IgnoreCallService.
		box.performClick();
		assertTrue(IgnoreCallPreferences.isServiceEnabled(app));
		assertEquals(IgnoreCallService.class.getName(), service(shadowOf(activity).getNextStartedService()));
		box.performClick();
		assertFalse(IgnoreCallPreferences.isServiceEnabled(app));
		assertEquals(IgnoreCallService.class.getName(), service(shadowOf(activity).getNextStoppedService()));
		assertFalse(HomeActivity.serviceRunning);

		// The service itself: it blocks while running, and once destroyed it neither starts again
		// nor listens to calls.
		IgnoreCallPreferences.setCurrentScenario(app, 1);
		// Scenario 1 (block all) with hangup mode 1 (turn silence) silences the ringer for any
		// ringing call, which the next assertions rely on.
		IgnoreCallPreferences.setHangupMode(app, 1);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager tel = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		ServiceController<IgnoreCallService> controller =
				Robolectric.buildService(IgnoreCallService.class).create().startCommand(0, 1);
		assertTrue(HomeActivity.serviceRunning);
		shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234567");
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// The ringer is reset to normal, so a later silence could only come from a listener that
		// is still active.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		// After destroy, serviceRunning is false and no restart is requested. A ringing call then
		// leaves the ringer normal, and no SMS_RECEIVED receiver stays registered.
		controller.destroy();
		ShadowLooper.idleMainLooper();
		assertFalse(HomeActivity.serviceRunning);
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234567");
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertTrue(shadowOf(app).getReceiversForIntent(
				new Intent("android.provider.Telephony.SMS_RECEIVED")).isEmpty());
	}

	@Test
	public void statusIconFollowsToggleWhileServiceRuns() {
		HomeActivity activity = home();
		// No saved switch is touched here, yet building the screen leaves serviceRunning true.
		assertTrue(HomeActivity.serviceRunning);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		View toggle = activity.findViewById(R.id.notification_enable);
		View soundSms = activity.findViewById(R.id.sound_notif_sms);
		View soundCall = activity.findViewById(R.id.sound_notif_call);
		// The two sound options start disabled and are enabled only while the notification toggle
		// is on.
		assertFalse(soundSms.isEnabled());

		// With the service running, turning the toggle on saves it and posts the status
		// notification; turning it off removes that notification.
		toggle.performClick();
		assertTrue(IgnoreCallPreferences.isNotificationEnabled(app));
		assertNotNull(shadowOf(nm).getNotification(1110010));
		assertTrue(soundSms.isEnabled());
		assertTrue(soundCall.isEnabled());

		toggle.performClick();
		assertFalse(IgnoreCallPreferences.isNotificationEnabled(app));
		assertNull(shadowOf(nm).getNotification(1110010));
		assertFalse(soundSms.isEnabled());
		assertFalse(soundCall.isEnabled());

		// With the service off the setting is saved but no icon is posted.
		HomeActivity.serviceRunning = false;
		toggle.performClick();
		assertTrue(IgnoreCallPreferences.isNotificationEnabled(app));
		assertNull(shadowOf(nm).getNotification(1110010));
	}

	@Test
	public void blockSettingsAreSavedAndRestored() {
		HomeActivity activity = home();
		// The radios are listed in the order of the index they save, so the saved scenario equals
		// the array position, 0 to 5. The content and hangup radios likewise save 0 to 2.
		int[] scenarios = { R.id.block_blacklist, R.id.block_all, R.id.block_none,
				R.id.block_non_contact, R.id.block_except_black, R.id.block_allow_contact_block_list };
		for (int i = 0; i < scenarios.length; i++) {
			activity.findViewById(scenarios[i]).performClick();
			assertEquals(i, IgnoreCallPreferences.getCurrentScenario(app));
			if (i == 2) {
				// Blocking nobody clears "block unknown".
				assertFalse(IgnoreCallPreferences.isBlockUnknown(app));
			}
		}
		int[] contents = { R.id.block_content_sms, R.id.block_content_call, R.id.block_content_both };
		for (int i = 0; i < contents.length; i++) {
			activity.findViewById(contents[i]).performClick();
			assertEquals(i, IgnoreCallPreferences.getCurrentMode(app));
		}
		int[] hangups = { R.id.end_call, R.id.turn_silence, R.id.hangup_connected };
		for (int i = 0; i < hangups.length; i++) {
			activity.findViewById(hangups[i]).performClick();
			assertEquals(i, IgnoreCallPreferences.getHangupMode(app));
		}

		// Leave a state other than the defaults, then restore it in a new screen.
		activity.findViewById(R.id.block_except_black).performClick();
		activity.findViewById(R.id.block_content_call).performClick();
		activity.findViewById(R.id.turn_silence).performClick();
		((CheckBox) activity.findViewById(R.id.special_calls_unknown)).setChecked(false);
		assertFalse(IgnoreCallPreferences.isBlockUnknown(app));
		((CheckBox) activity.findViewById(R.id.sound_notif_sms)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.sound_notif_call)).setChecked(true);
		assertTrue(IgnoreCallPreferences.getSoundNotifySetting(app, true));
		assertTrue(IgnoreCallPreferences.getSoundNotifySetting(app, false));

		// A second screen reads everything back. The saved radios and checkboxes are checked,
		// block_blacklist and special_calls_unknown are not, and the stored values are unchanged.
		HomeActivity again = home();
		int[] checked = { R.id.block_except_black, R.id.block_content_call, R.id.turn_silence,
				R.id.sound_notif_sms, R.id.sound_notif_call };
		for (int id : checked) {
			assertTrue(((CompoundButton) again.findViewById(id)).isChecked());
		}
		assertFalse(((RadioButton) again.findViewById(R.id.block_blacklist)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.special_calls_unknown)).isChecked());
		assertEquals(4, IgnoreCallPreferences.getCurrentScenario(app));
		assertEquals(1, IgnoreCallPreferences.getCurrentMode(app));
		assertEquals(1, IgnoreCallPreferences.getHangupMode(app));
	}

	@Test
	public void autoReplyTextAndSwitchesAreSaved() {
		HomeActivity activity = home();
		((TextView) activity.findViewById(R.id.response_text)).setText("In a meeting");
		// response_text_ok saves the typed text and confirms with response_set_ok.
		activity.findViewById(R.id.response_text_ok).performClick();
		assertEquals("In a meeting", IgnoreCallPreferences.getResponseMessage(app));
		assertEquals(activity.getString(R.string.response_set_ok), ShadowToast.getTextOfLatestToast());

		// The two reply switches are separate: response_sms sets only the setting read with true,
		// and response_call then sets the one read with false.
		activity.findViewById(R.id.response_sms).performClick();
		assertTrue(IgnoreCallPreferences.getResponseSetting(app, true));
		assertFalse(IgnoreCallPreferences.getResponseSetting(app, false));
		activity.findViewById(R.id.response_call).performClick();
		assertTrue(IgnoreCallPreferences.getResponseSetting(app, false));
		// A new screen shows the saved reply text.
		assertEquals("In a meeting", ((TextView) home().findViewById(R.id.response_text)).getText().toString());
	}

	@Test
	public void sliderAboutDialogAndShare() {
		HomeActivity activity = home();
		View slider = activity.findViewById(R.id.slider);
		View close = activity.findViewById(R.id.close);
		assertEquals(View.GONE, slider.getVisibility());
		// close toggles the slider. Back while it is open closes it, is reported as handled and
		// does not finish the screen.
		close.performClick();
		assertEquals(View.VISIBLE, slider.getVisibility());
		close.performClick();
		assertEquals(View.GONE, slider.getVisibility());
		close.performClick();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, slider.getVisibility());
		assertFalse(activity.isFinishing());

		// The RoboMenu receives the inflated options menu, so items can be selected directly.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.share));
		// Share starts a chooser that wraps a plain-text ACTION_SEND carrying share_text.
		activity.onOptionsItemSelected(menu.findItem(R.id.share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.share_text), send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// The about item is used with an IgnoreCall screen set as parent. Its dialog is titled
		// with the app name and has rate-it and more-apps buttons.
		IgnoreCall host = Robolectric.buildActivity(IgnoreCall.class).setup().get();
		shadowOf(activity).setParent(host);
		activity.onOptionsItemSelected(menu.findItem(R.id.about_me));
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle().toString());
		assertEquals(activity.getString(R.string.rate_it),
				about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.more_app),
				about.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Rate it starts, through the application, an ACTION_VIEW whose data ends with pname:
		// followed by the package name.
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().endsWith("pname:" + app.getPackageName()));

		// Without a store app, "more apps" does nothing
		shadowOf(app).checkActivities(true);
		activity.onOptionsItemSelected(menu.findItem(R.id.about_me));
		about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
