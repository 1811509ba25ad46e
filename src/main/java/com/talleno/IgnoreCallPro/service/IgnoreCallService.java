/*
 * Runs as a started service that watches call state and, through a registered SmsReceiver,
 * incoming SMS and WAP push broadcasts. When IgnoreCallPreferences says a ringing number must be
 * blocked, it saves and silences the ringer mode and handles the call by the hangup mode through
 * the ITelephony binder. It may then text a reply and, after a delay, delete the call-log entry.
 * Delayed steps run on mHandler and share mRingerMode with the listener. mOnHold gates endCall.
 */
package com.talleno.IgnoreCallPro.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.talleno.IgnoreCallPro.HomeActivity;
import com.talleno.IgnoreCallPro.IgnoreCallPreferences;
import com.talleno.IgnoreCallPro.utils.RomUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class IgnoreCallService extends Service {
	/**
	 * Parameter types used to look up startForeground(int, Notification) by reflection in
	 * startForegroundCompat.
	 */
	private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
	
	/**
	 * Column order matters: deleteCalllog reads the date with getLong(2).
	 */
	static final String[] CALL_LOG_PROJECTION = new String[] {
		android.provider.CallLog.Calls._ID,
		android.provider.CallLog.Calls.NUMBER,
		android.provider.CallLog.Calls.DATE, };

	private TelephonyManager telMgr;

	/**
	 * Both onCreate and onStart call startMonitor, so this flag keeps the listener and receiver
	 * from being registered twice; stopMonitor clears it.
	 */
	private volatile boolean running = false;
	
	private CallStateListener callStateListener = new CallStateListener();
	
	/**
	 * Stays null if ServiceManager.getServiceStub returns null, and endCall then does nothing.
	 */
	private ITelephony mService = null;

	private SmsReceiver smsReceiver = new SmsReceiver();
	
	private AudioManager mAudioManager;
	/**
	 * -1 means no ringer mode has been saved by a blocked call, or it has been put back; the
	 * restores act only when this is not -1.
	 */
	private int mRingerMode = -1;
	
	/**
	 * Runs the delayed ringer restores, hangups and call-log deletions posted by the listener and
	 * endCall.
	 */
	private Handler mHandler = new Handler();
	
	private Method mStartForeground;
	private Object[] mStartForegroundArgs = new Object[2];
	
	private int NOTIFY_ID = 1111111;
	
	/**
	 * Set on OFFHOOK and cleared on IDLE; because it starts true, endCall acts only after an IDLE
	 * callback has been seen.
	 */
	private volatile boolean mOnHold = true;
	
	@Override
    public void onCreate() {
		super.onCreate();
		telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mService = (ITelephony) ServiceManager.getServiceStub(Context.TELEPHONY_SERVICE,
						"com.android.internal.telephony.ITelephony$Stub");
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (!running) {
        	startMonitor();
        }
		HomeActivity.serviceRunning = true;
	}
	
	/**
	 * Looks up startForeground once, caches the Method, and invokes it with the reused argument
	 * array; exceptions from the call are swallowed. If the lookup fails, setForeground(true) is
	 * used.
	 */
	void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground == null) {
            try {
                mStartForeground = getClass().getMethod("startForeground",
                        mStartForegroundSignature);
            } catch (NoSuchMethodException e) {
                // Running on an older platform.
            }
        }
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
            } catch (IllegalAccessException e) {
                // Should not happen.
            }
            return;
        }

        // Fall back on the old API.
        setForeground(true);
    }
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Every start request puts the service in the foreground with an empty Notification under
		// NOTIFY_ID.
		startForegroundCompat(NOTIFY_ID, new Notification());
		if (!running) {
        	startMonitor();
        }
		HomeActivity.serviceRunning = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private boolean isGingerBreadVersion() {
		return RomUtils.sdkVersionLater2_3();
	}
	
	private void startMonitor() {
		running = true;
		telMgr.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Priority 1000 places this receiver early among ordered receivers, so its abortBroadcast
		// can keep the message from lower-priority ones.
		filter.setPriority(1000);
		
		// MMS Receive handler
		filter.addAction("android.provider.Telephony.WAP_PUSH_RECEIVED");
		
		smsReceiver.setOrderedHint(true);
		registerReceiver(smsReceiver, filter);
		
		if (IgnoreCallPreferences.isNotificationEnabled(this))
			HomeActivity.changeStatusIcon(this, true);
	}

	private void stopMonitor() {
		running = false;
		HomeActivity.serviceRunning = false;
		telMgr.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		try {
			// unregisterReceiver throws if the receiver is not registered, for example on a second
			// stopMonitor; that exception is ignored.
			unregisterReceiver(smsReceiver);
		} catch (Exception e) {
		}
		
		if (IgnoreCallPreferences.isNotificationEnabled(this))
			HomeActivity.changeStatusIcon(this, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopMonitor();
	}
	
	public class CallStateListener extends PhoneStateListener {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				mOnHold = false;
				// In hangup mode 1 with RomUtils.sdkVersionLater2_3 true, RINGING posts no timed
				// restore, so the saved ringer mode is put back here.
				if (IgnoreCallPreferences.getHangupMode(IgnoreCallService.this) == 1 &&
					isGingerBreadVersion()) {
					if (mRingerMode != -1) {
						mAudioManager.setRingerMode(mRingerMode);
						mRingerMode = -1;
					}
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (IgnoreCallPreferences.shouldBlockCall(IgnoreCallService.this, incomingNumber)) {
					// Saves the ringer mode before silencing so it can be put back, either after 3
					// s or on IDLE; while an earlier blocked call's is still saved, that one stays.
					if (mRingerMode == -1)
						initVolume();
					mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					endCall(incomingNumber);
					IgnoreCallPreferences.callBlocked(IgnoreCallService.this, incomingNumber);
					// Same condition as the IDLE case: here the restore waits for IDLE instead of
					// a timer.
					if (IgnoreCallPreferences.getHangupMode(IgnoreCallService.this) == 1 &&
						isGingerBreadVersion()) {
						break;
					}
					// In every other case the ringer mode comes back 3000 ms later, and -1 is set
					// so the next blocked call saves a fresh mode.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mRingerMode != -1)
								mAudioManager.setRingerMode(mRingerMode);
							mRingerMode = -1;
						}
					}, 3000);
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// While a call is off hook, a number that rings is not ended by endCall.
				mOnHold = true;
				break;
			default:
				break;
			}
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
		}
	};
	
	/**
	 * Mode 1 only silences the ringer through the binder, and only when
	 * RomUtils.sdkVersionLater2_3 is false. Mode 2 answers first (same condition), then ends the
	 * call 3000 ms later. Any other mode ends the call at once. Binder failures are ignored.
	 */
	public void endCall(final String number) {
		if (!mOnHold && mService != null) {
			int hangupMode = IgnoreCallPreferences.getHangupMode(this);
			if (hangupMode == 1) {
				if (!isGingerBreadVersion()) {
					try {
						mService.silenceRinger();
					} catch (RemoteException e) {}
				}
			} else if (hangupMode == 2) {
				try {
					if (!isGingerBreadVersion())
						mService.answerRingingCall();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								mService.endCall();
							} catch (RemoteException e) {}
						}
					}, 3000);
				} catch (RemoteException e) {}
			} else {
				try {
					mService.endCall();
				} catch (RemoteException e) {}
			}
			
			// The response setting is read with false here and with true in SmsReceiver.
			if (IgnoreCallPreferences.getResponseSetting(this, false))
				sendMessage(this, number);
			
			// Waits 2500 ms after the call ends (mode 2 ends it at 3 s) so the call log has its
			// entry before the newest incoming one of this number is removed.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					deleteCalllog(number);
				}
			}, hangupMode == 2 ? 5500 : 2500);
		}
	}
	
	/**
	 * Removes call-log rows with the same date as the newest incoming call of the number; for a
	 * caller without a number, which nothing can match, the newest incoming call is taken.
	 */
	private void deleteCalllog(final String number) {
		String where = "type=" + CallLog.Calls.INCOMING_TYPE;
		String[] args = null;
		// A null or empty number adds no number filter, so only type=1 (incoming) applies.
		if (number != null && number.length() > 0) {
			where += " AND PHONE_NUMBERS_EQUAL(number, ?)";
			args = new String[] { number };
		}
		Cursor callLogs = getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION, 
				where, args, "date DESC LIMIT 1" );
		if (callLogs != null && callLogs.moveToFirst()) {
			long callDate = callLogs.getLong(2);
			// The delete matches by date alone, so any row of any type with the same timestamp
			// goes too.
			getContentResolver().delete(CallLog.Calls.CONTENT_URI, "date=" + callDate, null);
		}
		if (callLogs != null)
			callLogs.close();
	}
	
	/**
	 * Called only from the RINGING case when no mode is saved yet.
	 */
	private synchronized void initVolume() {
		mRingerMode = mAudioManager.getRingerMode();
	}
	
	/**
	 * Splits the reply into SMS-sized parts and sends each part as a separate text, with a
	 * broadcast to SmsResultNotifier for each. A null address sends nothing, and send exceptions
	 * are ignored. The intent carries no sms_status_required extra, so SmsResultNotifier
	 * broadcasts no status for these texts.
	 */
	public static void sendMessage(Context ctx, String address) {
		if (address != null) {
			String szText = IgnoreCallPreferences.getResponseMessage(ctx);
			SmsManager sm = SmsManager.getDefault();
			ArrayList<String> msgs = sm.divideMessage(szText);
			for (int i = 0; i < msgs.size(); i++) {
				Intent intent = new Intent(ctx, SmsResultNotifier.class);
				PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, 0);
				try {
					sm.sendTextMessage(address, null, msgs.get(i), sender, null);
				} catch (Exception e) { }
			}
		}
	}
}
