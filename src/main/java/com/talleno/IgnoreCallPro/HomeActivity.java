/*
 * Main settings screen of the call and SMS blocker. onCreate copies the stored options from
 * IgnoreCallPreferences into checkboxes, a toggle and radio groups, and each listener writes
 * changes straight back, so the preferences stay the source of truth. The enable box starts or
 * stops IgnoreCallService and records that in the static serviceRunning flag, which the
 * notification toggle reads to decide whether to show or remove the status icon. Static helpers
 * post, replace and cancel the status, blocked-call and blocked-SMS notifications under three
 * fixed ids, and need only a Context. A hidden panel, an options menu and an about dialog handle
 * sharing and app-store links.
 */
package com.talleno.IgnoreCallPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talleno.IgnoreCallPro.records.ConversationList;
import com.talleno.IgnoreCallPro.records.RecentCalls;
import com.talleno.IgnoreCallPro.records.RecentCalls2;
import com.talleno.IgnoreCallPro.service.AutoStartReceiver;
import com.talleno.IgnoreCallPro.service.IgnoreCallService;
import com.talleno.IgnoreCallPro.utils.RomUtils;
import com.talleno.IgnoreCallPro.widget.TransparentPanel;

import java.util.Date;

public class HomeActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Dialog id used both by the about menu item and the about link, and matched in
	 * onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 100;
	/**
	 * Divisor for the launch counter check below; with a value of 1 every count divides evenly.
	 */
	private static final int PONTIFLEX_ADS_LAUNCH_DELAY = 1;
	
    /**
     * Header text, reset to the same fixed string on every resume and every enableService call.
     */
    private TextView mTitleView;
    private CheckBox mServiceEnableBox;
    
    /**
     * Fixed id of the status icon; posting under an id already in use replaces that notification
     * instead of adding one.
     */
    private static final int STATUS_NOTIFICATION_ID = 1110010;

    /**
     * Set only by enableService, so it reflects the last enable or disable made through this
     * screen in this process and starts false in a new process; volatile so reads from other
     * threads see the latest write.
     */
    public static volatile boolean serviceRunning = false;
    private static final int CALL_NOTIFICATION_ID = 1110011;
    private static final int SMS_NOTIFICATION_ID = 1110012;
    
    private Animation animShow;
	private Animation animHide;
	/**
	 * Panel switched between VISIBLE and GONE by the close and about clicks and hidden by Back.
	 */
	private TransparentPanel mPopupSlider;
    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        
        mTitleView = (TextView) this.findViewById(R.id.title);

        // The checked state is set before the listener is attached, so this startup value neither
        // re-saves the setting nor starts the service a second time.
        mServiceEnableBox = (CheckBox) findViewById(R.id.service_enable);
        if (IgnoreCallPreferences.isServiceEnabled(this)) {
            mServiceEnableBox.setChecked(true);
        } else {
            mServiceEnableBox.setChecked(false);
        }
        mServiceEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The preference is saved before the service is started or stopped, so it already
                // holds the new value when the service runs.
                IgnoreCallPreferences.setServiceEnabled(HomeActivity.this, isChecked);
                enableService(isChecked);
            }   
        });

        // The service follows the saved enable setting, as the checkbox does.
        enableService(IgnoreCallPreferences.isServiceEnabled(this));
        final CheckBox soundNotifySms = (CheckBox)findViewById(R.id.sound_notif_sms);
        // The boolean picks the setting: true is the SMS sound flag and false the call sound flag,
        // matching notifySmsBlocked and notifyCallBlocked.
        soundNotifySms.setChecked(IgnoreCallPreferences.getSoundNotifySetting(this, true));
        soundNotifySms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                IgnoreCallPreferences.setSoundNotifySetting(HomeActivity.this, true, isChecked);
            }   
        });
        
        final CheckBox soundNotifyCall = (CheckBox)findViewById(R.id.sound_notif_call);
        soundNotifyCall.setChecked(IgnoreCallPreferences.getSoundNotifySetting(this, false));
        soundNotifyCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                IgnoreCallPreferences.setSoundNotifySetting(HomeActivity.this, false, isChecked);
            }   
        });
        
        final ToggleButton notificationBox = (ToggleButton)findViewById(R.id.notification_enable);
        // Both sound boxes can only be changed while notifications are on; the toggle listener
        // below keeps their enabled state in step.
        if (IgnoreCallPreferences.isNotificationEnabled(this)) {
            notificationBox.setChecked(true);
            soundNotifySms.setEnabled(true);
            soundNotifyCall.setEnabled(true);
        } else {
            notificationBox.setChecked(false);
            soundNotifySms.setEnabled(false);
            soundNotifyCall.setEnabled(false);
        }
        notificationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                IgnoreCallPreferences.setNotificationEnabled(HomeActivity.this, isChecked);
                // When the service is not running only the preference changes, and the status icon
                // is left as it is.
                if (!isChecked && serviceRunning) { // disable all notifications
                    changeStatusIcon(HomeActivity.this, false);
                } else if (isChecked && serviceRunning) {
                    changeStatusIcon(HomeActivity.this, true);
                }
                soundNotifySms.setEnabled(isChecked);
                soundNotifyCall.setEnabled(isChecked);
            }
        });
        
        final CheckBox blockUnknown = (CheckBox)findViewById(R.id.special_calls_unknown);
        blockUnknown.setChecked(IgnoreCallPreferences.isBlockUnknown(this));
        blockUnknown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                IgnoreCallPreferences.setBlockUnknown(HomeActivity.this, isChecked);
            }   
        });
        
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.block_mode);
        // The listener is attached before the stored button is checked below.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Starts at 0, so an id that matches none of the six buttons saves scenario 0.
                int scenario = 0;
                if (checkedId == R.id.block_blacklist) {
                    scenario = 0;
                } else if (checkedId == R.id.block_all) {
                    scenario = 1;
                } else if (checkedId == R.id.block_none) {
                    scenario = 2;
                    // Unchecking fires blockUnknown's own listener, which saves false, so choosing
                    // this mode also clears the unknown-number setting.
                    blockUnknown.setChecked(false);
                } else if (checkedId == R.id.block_non_contact) {
                    scenario = 3;
                } else if (checkedId == R.id.block_except_black) {
                    scenario = 4;
                } else if (checkedId == R.id.block_allow_contact_block_list) {
                    scenario = 5;
                }
                IgnoreCallPreferences.setCurrentScenario(HomeActivity.this, scenario);
            }   
        });
        // Because the group listener is already attached, checking the stored button can call it:
        // the value is saved again, a stored 7 becomes 5, and a stored 2 also clears blockUnknown.
        int scenario = IgnoreCallPreferences.getCurrentScenario(this);
        RadioButton button;
        // Values 0 to 4 select their own button; any other value, such as -1 or 7, falls through
        // to the last button.
        if (scenario == 0) {
            button = (RadioButton)findViewById(R.id.block_blacklist);
        } else if (scenario == 1) {
            button = (RadioButton)findViewById(R.id.block_all);
        } else if (scenario == 2) {
            button = (RadioButton)findViewById(R.id.block_none);
        } else if (scenario == 3) {
            button = (RadioButton)findViewById(R.id.block_non_contact);
        } else if (scenario == 4) {
            button = (RadioButton)findViewById(R.id.block_except_black);
        } else {
            button = (RadioButton)findViewById(R.id.block_allow_contact_block_list);
        }
        button.setChecked(true);
        
        RadioGroup radioGroup2 = (RadioGroup)findViewById(R.id.block_content);
        radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the SMS or call button maps to 2, the same value the both
                // button restores below.
                int mode;
                if (checkedId == R.id.block_content_sms) {
                    mode = 0;
                } else if (checkedId == R.id.block_content_call) {
                    mode = 1;
                } else {
                    mode = 2;
                }
                IgnoreCallPreferences.setCurrentMode(HomeActivity.this, mode);
            }   
        });
        // 0 and 1 select SMS and call; every other stored value shows the both button.
        int mode = IgnoreCallPreferences.getCurrentMode(this);
        RadioButton buttonRadio;
        if (mode == 0) {
            buttonRadio = (RadioButton)findViewById(R.id.block_content_sms);
        } else if (mode == 1) {
            buttonRadio = (RadioButton)findViewById(R.id.block_content_call);
        } else {
            buttonRadio = (RadioButton)findViewById(R.id.block_content_both);
        }
        buttonRadio.setChecked(true);
        
        RadioGroup radioGroup3 = (RadioGroup)findViewById(R.id.hangup_mode);
        radioGroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than end_call and turn_silence saves mode 2, which restores as
                // hangup_connected.
                int mode;
                if (checkedId == R.id.end_call) {
                    mode = 0;
                } else if (checkedId == R.id.turn_silence) {
                    mode = 1;
                } else {
                    mode = 2;
                }
                IgnoreCallPreferences.setHangupMode(HomeActivity.this, mode);
            }   
        });
        int hangup = IgnoreCallPreferences.getHangupMode(this);
        RadioButton hangupRadio;
        if (hangup == 0) {
            hangupRadio = (RadioButton)findViewById(R.id.end_call);
        } else if (hangup == 1) {
            hangupRadio = (RadioButton)findViewById(R.id.turn_silence);
        } else {
            hangupRadio = (RadioButton)findViewById(R.id.hangup_connected);
        }
        hangupRadio.setChecked(true);
        
        final TextView responseText = (TextView)findViewById(R.id.response_text);
        // The field shows the saved message, but edits are stored only when the OK button is
        // pressed, not as the user types.
        responseText.setText(IgnoreCallPreferences.getResponseMessage(this));
        Button responseTextButton = (Button)findViewById(R.id.response_text_ok);
        responseTextButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The whole field text is saved, including an empty string if the field was
                // cleared.
                IgnoreCallPreferences.setResponseMessage(
                        HomeActivity.this, responseText.getText().toString());
                Toast.makeText(HomeActivity.this, R.string.response_set_ok, Toast.LENGTH_SHORT)
                        .show();
            }   
        });
        
        final CheckBox responseSms = (CheckBox)findViewById(R.id.response_sms);
        // As with the sound boxes, true selects the SMS reply setting and false the call reply
        // setting.
        responseSms.setChecked(IgnoreCallPreferences.getResponseSetting(this, true));
        responseSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                IgnoreCallPreferences.setResponseSetting(HomeActivity.this, true, isChecked);
            }   
        });
        
        final CheckBox responseCall = (CheckBox)findViewById(R.id.response_call);
        responseCall.setChecked(IgnoreCallPreferences.getResponseSetting(this, false));
        responseCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                IgnoreCallPreferences.setResponseSetting(HomeActivity.this, false, isChecked);
            }   
        });
        
        
        // Must run after setContentView, since it looks up the panel and its controls in the
        // inflated layout.
        initSlider();
    }
    
    
    /**
     * Reads ads_launch_count from the default preferences, returns whether the count before
     * increment is a multiple of the delay constant, then stores count plus one. With the delay at
     * 1, counts 0, 1, 2 all return true; with a delay of 3, only 0, 3, 6 would. Each call advances
     * the counter, so two calls in one launch count twice.
     */
    public boolean shouldLaunchPontiflexAds() {
		boolean shouldLaunch = false;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		int launch_count = sharedPref.getInt("ads_launch_count", 0);
		if(launch_count % PONTIFLEX_ADS_LAUNCH_DELAY == 0) {
			shouldLaunch = true;
		}
		SharedPreferences.Editor editor = sharedPref.edit();
		launch_count++;
		editor.putInt("ads_launch_count", launch_count);
		// commit writes synchronously, so the new count is on disk before the result is returned.
		editor.commit();
		return shouldLaunch;
	}
    
    
    private void initSlider() {
		mPopupSlider = (TransparentPanel) findViewById(R.id.slider);
		// The panel starts hidden; only toggleSlider makes it visible.
		mPopupSlider.setVisibility(View.GONE);

		animShow = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
		// createFromAsset throws a RuntimeException if the font file is missing from the assets
		// folder, which would stop onCreate.
		Typeface face = Typeface.createFromAsset(getAssets(),
				"fonts/Storopia.ttf");
		TextView aboutCall = (TextView) findViewById(R.id.about);
		aboutCall.setTypeface(face);
		// Both the about label and the close button route to this activity's onClick.
		aboutCall.setOnClickListener(this);

		findViewById(R.id.close).setOnClickListener(this);

	}

	/**
	 * Any state other than VISIBLE, including INVISIBLE, turns the panel on; VISIBLE turns it off.
	 */
	private void toggleSlider() {
		if (mPopupSlider.getVisibility() != View.VISIBLE) {
			mPopupSlider.setVisibility(View.VISIBLE);
		} else {
			mPopupSlider.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when it actually hid the panel, which lets dispatchKeyEvent consume the
	 * Back press.
	 */
	private boolean hidePageSlider() {
		boolean ret = false;
		if (mPopupSlider.getVisibility() == View.VISIBLE) {
			mPopupSlider.setVisibility(View.GONE);
			ret = true;
		}
		return ret;
	}
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		// Only key-down events are checked; key-up events and every other key go straight to the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				ret = hidePageSlider();
				break;
			}
		}
		// Back is consumed only while the panel was visible; with the panel hidden it gets the
		// default Back behaviour.
		return ret ? true : super.dispatchKeyEvent(event);
	}
	
	
	 @Override
		public boolean onCreateOptionsMenu(Menu menu) {
			
			// add items
			getMenuInflater().inflate(R.menu.menu_about, menu);		
			return true;
		}
	 
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			
			// Handled items still fall through to the superclass, whose result is what the method
			// returns.
			switch (item.getItemId()) {
			
			case R.id.share:
				shareApp();
				break;
				
			case R.id.about_me:
				showDialog(DIALOG_ABOUT);	
				break;
				
				
			}
			return super.onOptionsItemSelected(item);
		}
	 
	 
	 /**
	  * Sends a plain-text share with the same string as subject and title, through a chooser so
	  * the user picks the target app.
	  */
	 private void shareApp() {
			final Intent intent = new Intent(
					android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getText(R.string.share_title));
			intent.putExtra(android.content.Intent.EXTRA_TITLE,
					getText(R.string.share_title));
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getText(R.string.share_text));
			// If no activity can take the chooser, the exception is caught and the share silently
			// does nothing.
			try {
				startActivity(Intent.createChooser(intent,
						getText(R.string.share)));
			} catch (ActivityNotFoundException e) {
			}
		}
    @Override
    
    	  public void onPause() {
    	    super.onPause();
    	  }
    
    @Override
    public void onResume() {
        super.onResume();
        setStatusTitle();
    }
    
    /**
     * The title does not change with service state; it is always the same string resource.
     */
    private void setStatusTitle() {
        mTitleView.setText(R.string.title);
    }
    
    private void enableService(boolean enable) {
        if (enable) {
            // The flag is set when the request is made; startService and stopService return before
            // the service actually starts or stops.
            serviceRunning = true;
            changeMonitorServiceStatus(this, true);
        } else {
            serviceRunning = false;
            changeMonitorServiceStatus(this, false);
        }
        setStatusTitle();
    }
    
    /**
     * Starting an already running service delivers another start command to the same instance, and
     * stopping one that is not running has no effect.
     */
    public static void changeMonitorServiceStatus(Context context, boolean enable) {
        Intent intent = new Intent (context, IgnoreCallService.class);
        if (enable) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }
    
    /**
     * Only one status icon exists, because STATUS_NOTIFICATION_ID is always cancelled before
     * anything is posted. Disabling also removes the blocked-call and blocked-SMS notifications.
     */
    public static void changeStatusIcon(Context context, boolean enable) {
        NotificationManager mNotificationMgr = (NotificationManager)context.getSystemService(
                NOTIFICATION_SERVICE);
        // cancel earlier notify first
        mNotificationMgr.cancel(STATUS_NOTIFICATION_ID);
        if (!enable) {
            // Disabling clears every notification id this class uses, not just the status icon.
            mNotificationMgr.cancel(CALL_NOTIFICATION_ID);
            mNotificationMgr.cancel(SMS_NOTIFICATION_ID);
        } else {
            Notification n = new Notification();
            n.icon = R.drawable.icon_small;
            // FLAG_NO_CLEAR keeps the icon through "clear all". It goes away only through
            // cancel(STATUS_NOTIFICATION_ID).
            n.flags |= Notification.FLAG_INSISTENT;
            n.flags |= Notification.FLAG_NO_CLEAR;
            
            // create an intent for this notification when user clicks it
            Intent intent = new Intent();
            // Tapping the icon opens the IgnoreCall activity.
            intent.setClassName(context, IgnoreCall.class.getName());
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // Request code 0 with no flags: if a matching PendingIntent already exists it is
            // reused unchanged.
            PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, 0);
            n.setLatestEventInfo(context, context.getText(R.string.protector_notify_title), 
                    context.getText(R.string.protector_notify_text), pintent);
            // The timestamp is refreshed on every enable, since the old notification was cancelled
            // above.
            n.when = System.currentTimeMillis();
            
            mNotificationMgr.notify(STATUS_NOTIFICATION_ID, n);
        }
    }
    
    
    /**
     * Replaces any earlier SMS notification with a new one showing the blocked count. Tapping it
     * opens ConversationList with the extra sms set to true and removes the notification, because
     * of FLAG_AUTO_CANCEL. Sound and vibration are added only when the SMS sound setting is on.
     */
    public static void notifySmsBlocked(Context context, int count) {
        NotificationManager mNotificationMgr = (NotificationManager)context.getSystemService(
                NOTIFICATION_SERVICE); 
        
        mNotificationMgr.cancel(SMS_NOTIFICATION_ID);
        Notification n = new Notification(R.drawable.small_sms_icon, 
                context.getText(R.string.notify_sms_text), System.currentTimeMillis());
        n.icon = R.drawable.small_sms_icon;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // create an intent for this notification when user clicks it
        Intent intent = new Intent();
        intent.setClassName(context, ConversationList.class.getName());
        // CLEAR_TOP finishes activities above an existing ConversationList instance in the task
        // instead of stacking a new copy over them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("sms", true);
        // FLAG_UPDATE_CURRENT swaps the extras of a matching PendingIntent. The SMS and call
        // intents name different classes, so they never match each other.
        PendingIntent pintent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = pintent;
        
        // The custom layout replaces the default body, so the count can be shown; see
        // setLatestEventInfo for which fields are filled.
        n.contentView = setLatestEventInfo(context, 
                context.getText(R.string.protector_notify_title),
                context.getText(R.string.notify_sms_text),
                count, R.drawable.small_sms_icon, System.currentTimeMillis());
        n.when = System.currentTimeMillis();
        
        if(IgnoreCallPreferences.getSoundNotifySetting(context, true)) {
            // The first value is the delay before vibrating, then on and off times alternate: wait
            // 100 ms, vibrate 250, pause 100, vibrate 500.
            n.vibrate = new long[] { 100, 250, 100, 500 };
            n.sound = Uri.parse("content://settings/system/notification_sound");
        }
        
        mNotificationMgr.notify(SMS_NOTIFICATION_ID, n);
    }
    
    /**
     * Removes only the SMS or the call notification, chosen by the flag; the status icon is left
     * in place.
     */
    public static void cancelNotifyIcon(Context context, boolean sms) {
        NotificationManager mNotificationMgr = (NotificationManager)context.getSystemService(
                NOTIFICATION_SERVICE); 
        
        if (sms) {
            mNotificationMgr.cancel(SMS_NOTIFICATION_ID);
        } else {
            mNotificationMgr.cancel(CALL_NOTIFICATION_ID);
        }
    }

    /**
     * Same effect as cancelNotifyIcon: true cancels the SMS id and false the call id.
     */
    public static void cancelNotification(Context context, boolean sms) {
        NotificationManager mNotificationMgr = (NotificationManager)context.getSystemService(
                NOTIFICATION_SERVICE); 
        if (sms) {
            mNotificationMgr.cancel(SMS_NOTIFICATION_ID);
        } else {
            mNotificationMgr.cancel(CALL_NOTIFICATION_ID);
        }
    }

    /**
     * Works like notifySmsBlocked for calls, but chooses the activity opened on tap from the
     * platform check and may delay posting.
     */
    public static void notifyCallBlocked(Context context, int count) {
        final NotificationManager mNotificationMgr = (NotificationManager)context.getSystemService(
                NOTIFICATION_SERVICE); 
        
        mNotificationMgr.cancel(CALL_NOTIFICATION_ID);
        final Notification n = new Notification(R.drawable.small_call_icon, 
                context.getText(R.string.notify_call_text), System.currentTimeMillis());
        n.icon = R.drawable.small_call_icon;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        
        // create an intent for this notification when user clicks it
        
        Intent intent = new Intent();
        
        // RecentCalls is opened when RomUtils.sdkVersion1_6() is true, and RecentCalls2 otherwise.
        if (RomUtils.sdkVersion1_6()) {
            
        	intent.setClassName(context, RecentCalls.class.getName());
        	
        }
        else {
        	intent.setClassName(context, RecentCalls2.class.getName());
        }
        	
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("sms", false);
        final PendingIntent pintent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = pintent;
        
        n.contentView = setLatestEventInfo(context, 
                context.getText(R.string.protector_notify_title),
                context.getText(R.string.notify_call_text),
                count, R.drawable.small_call_icon, System.currentTimeMillis());
        n.when = System.currentTimeMillis();
        
        if(IgnoreCallPreferences.getSoundNotifySetting(context, false)) {
            n.vibrate = new long[] { 100, 250, 100, 500 };
            n.sound = Uri.parse("content://settings/system/notification_sound");
            
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one. The old notification is already cancelled, so with sound on no
            // call notification shows for the 4000 ms wait. Two calls within that time each post,
            // and the later one replaces the earlier.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    mNotificationMgr.notify(CALL_NOTIFICATION_ID, n);
                }    
            }, 4000L);
           
        } else {
            mNotificationMgr.notify(CALL_NOTIFICATION_ID, n);
        }
    }
    
    /**
     * DEFAULT restores the enabled state declared in the manifest, DISABLED keeps
     * AutoStartReceiver from receiving broadcasts, and DONT_KILL_APP avoids killing the running
     * process on the change.
     */
    public static void enableAutoStart(Context context, boolean enable) {
        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(context, AutoStartReceiver.class);
        if (enable) {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
        } else {
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
    
    /**
     * Fills the custom notification layout. The icon is always set. Title and text are set only
     * when non-null, and count and time only when non-zero; otherwise the layout's own text stays.
     * A count of 3 shows "3". A timestamp from earlier today shows only the time, and one from
     * yesterday shows only the date, each in the user's locale format.
     */
    public static RemoteViews setLatestEventInfo(Context context, CharSequence contentTitle, 
            CharSequence contentText, int count, int icon, long when) {
        RemoteViews contentView;
        contentView = new RemoteViews(context.getPackageName(),
                R.layout.status_bar_latest_event_content);
        contentView.setImageViewResource(R.id.icon, icon);
        if (contentTitle != null) {
            contentView.setTextViewText(R.id.title, contentTitle);
        }
        if (contentText != null) {
            contentView.setTextViewText(R.id.text, contentText);
        }
        if (count != 0) {
            contentView.setTextViewText(R.id.count, String.valueOf(count));
        }
        if (when != 0) {
            Date date = new Date(when);
            contentView.setTextViewText(R.id.time,
                    DateUtils.isToday(when) ? 
                            DateFormat.getTimeFormat(context).format(date) : 
                                DateFormat.getDateFormat(context).format(date));
        }
        return contentView;
    }
    
    @Override
    public void onClick(View v) {
		switch (v.getId()) {

		// Close only toggles, so it would also show the panel if it were hidden.
		case R.id.close:
			toggleSlider();
			break;

		case R.id.about:
			// Opens the about dialog, then toggles the panel, which hides it if it was showing.
			showDialog(DIALOG_ABOUT);
			toggleSlider();
			break;

		default:
			break;
		}

	}
    
    /**
     * Opens the store app with a search of the form type:pks; the about dialog passes "pname" and
     * this package name. Without a store app the exception is caught and nothing happens.
     */
    private void findApplication(String pks,String type) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://market.android.com/search?q="+ type + ":" + pks ));
		try {
			super.startActivity(intent);
		} catch (android.content.ActivityNotFoundException ex) {

		}

	}
  
    
    
    /**
     * Only DIALOG_ABOUT builds a dialog; any other id returns null. showDialog calls this once per
     * id and then reuses the created dialog.
     */
    @Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog dialog = null;

		switch (id) {

		case DIALOG_ABOUT:

			// The builder's context comes from getParent(), while the content view is inflated
			// from this activity's own layout inflater.
			final AlertDialog.Builder builder = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setView(
							LayoutInflater.from(this).inflate(
									R.layout.about_page, null))
					.setPositiveButton(R.string.rate_it,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The rate button searches the store for this app's own
									// package name.
									findApplication(getPackageName(), "pname");
								}
							})
					.setNegativeButton(R.string.more_app,
							new DialogInterface.OnClickListener() {
						// The second button opens a fixed store details page in the store app;
						// without a store app the exception is caught and nothing happens.
						public void onClick(DialogInterface dialog, int whichButton) {
				               	Intent launchIntent 
				 				= new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talleno.IgnoreCallProPRO.android")) ;
				 			try {
				 				startActivity( launchIntent );
				 			} catch (ActivityNotFoundException e) {
				 			}
								}
							});

			dialog = builder.create();

			break;

		default:
			break;
		}

		return dialog;
	}
	
}
