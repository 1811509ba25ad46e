/*
 * Drives a running IgnoreCallService through ShadowTelephonyManager call-state changes and checks
 * what a blacklisted number gets. It gets the ringer silenced and later restored, an SMS reply, a
 * notification, an unread count, and its newest call-log entry moved into the app's call table
 * after a delay. An unlisted number must leave all of these untouched. The second test has two
 * blocked calls arrive while off hook and requires the ringer to end as the user had it.
 */
package com.talleno.IgnoreCallPro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.talleno.IgnoreCallPro.IgnoreCallPreferences;
import com.talleno.IgnoreCallPro.TestPhone;
import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** A ringing call, through the call-state listener of the running IgnoreCallService. */
@RunWith(RobolectricTestRunner.class)
public class IgnoreCallServiceTest {
	private static final String SPAM = "+15551234567";
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		TestPhone.install(ctx);
		TestPhone.installSms();
	}

	@Test
	public void blockedCallIsSilencedAnsweredLoggedAndRemovedFromCallLog() {
		DbUtils.insertBlacklist(ctx, SPAM, "Spam", 0);
		// mode 1 only silences: the platform ITelephony of SDK 35 has no endCall
		IgnoreCallPreferences.setHangupMode(ctx, 1);
		IgnoreCallPreferences.setResponseSetting(ctx, false, true);
		IgnoreCallPreferences.setNotificationEnabled(ctx, true);
		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		long now = System.currentTimeMillis();
		TestPhone.addCall(ctx, "5550000001", null, now - 60000, CallLog.Calls.INCOMING_TYPE);
		TestPhone.addCall(ctx, SPAM, null, now, CallLog.Calls.INCOMING_TYPE);
		// The service is created and started before any state change below, so its call-state
		// listener is there to hear them.
		Robolectric.buildService(IgnoreCallService.class).create().startCommand(0, 1);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// The user's own change after the start stays when an ordinary call ends
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+15559876543");
		// Three seconds pass while the unlisted number rings, which is longer than the 2.5 s the
		// blocked case needs, so any delayed work would already have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// Both seeded log rows remain, the app's call table is empty and no SMS went out, so
		// nothing happened for the unlisted caller.
		assertEquals(2, count(CallLog.Calls.CONTENT_URI));
		assertEquals(0, count(Nodes.CALL_CONTENT_URI));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, SPAM);
		// The ringer is silenced and the reply sent at once on RINGING, while the call log still
		// holds both rows; the move waits on the looper.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(SPAM, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(2, count(CallLog.Calls.CONTENT_URI));
		// After 2.5 s the newest incoming entry, SPAM's at time now, is gone from the call log and
		// its number is in Nodes.CALL_CONTENT_URI, while the entry from 60 s earlier stays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("5550000001", first(CallLog.Calls.CONTENT_URI, "number"));
		assertEquals(1, count(CallLog.Calls.CONTENT_URI));
		assertEquals(SPAM, first(Nodes.CALL_CONTENT_URI, "number"));
		assertEquals(1, count(Nodes.CALL_CONTENT_URI));
		assertEquals(1, IgnoreCallPreferences.getUnreadCount(ctx, false));
		assertNotNull(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1110011));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// IDLE after the blocked call puts back the ringer it found, VIBRATE, and not the NORMAL
		// mode set before the service started.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

		// Not yet in the call log: the newest incoming call, another number's, stays
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, SPAM);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(1, count(CallLog.Calls.CONTENT_URI));
	}

	@Test
	public void blockedCallsWaitingInTurnLeaveTheRingerAsItWas() {
		DbUtils.insertBlacklist(ctx, SPAM, "Spam", 0);
		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		Robolectric.buildService(IgnoreCallService.class).create().startCommand(0, 1);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
		// On a call, a blocked call only waits: silenced for 3 s, not ended
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, SPAM);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The second ring comes 1 s in, while the first has the ringer silenced. NORMAL is
		// expected 3 s later, so the mode saved at the first ring must come back, not the SILENT
		// one seen at the second.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, SPAM);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	private int count(Uri uri) {
		Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * With no sort order this reads whichever row comes first, so callers use it where a single
	 * row is expected; on an empty result getString would throw.
	 */
	private String first(Uri uri, String column) {
		Cursor c = ctx.getContentResolver().query(uri, new String[] { column }, null, null, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}
}
