/*
 * Keeps the app's settings as static helpers over the default shared preferences, each setter
 * committing at once, and uses them to decide whether an incoming call or an SMS number should be
 * blocked. The decisions combine a block mode, a scenario number, the per-number list mode from
 * DbUtils and contact membership. When something is blocked, smsBlocked and callBlocked log it
 * through DbUtils, raise a per-type unread counter and, if notifications are on, hand that count
 * to HomeActivity. Two separate preference files hold an area-code table keyed by formatted number
 * prefix.
 */
package com.talleno.IgnoreCallPro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.talleno.IgnoreCallPro.utils.DbUtils;
import com.talleno.IgnoreCallPro.utils.NumberUtils;

import java.util.Iterator;
import java.util.Map;

public class IgnoreCallPreferences {
    /**
     * Both files use the same keys: DB_AREA maps a formatted number to a city string, DB_AREA2
     * maps it to an integer mode.
     */
    static final String DB_AREA = "db_area";
    static final String DB_AREA2 = "db_area2";
    
    /**
     * Returns true when the flag was never written, so a fresh install reads as true.
     */
    public static boolean isFistTimeInformed(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean informed = pref.getBoolean("first_time_inform", true);
        return informed;
    }
    
    public static void setFirstTimeInformed(Context context, boolean informed) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean("first_time_inform", informed);
        editor.commit();
    }
    
    public static boolean isPasswordProtectionEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String currentPwd =  pref.getString("protection_pwd", null);
        // Enabled only when a non-empty password is stored; setPassword trims, so a password of
        // spaces alone turns protection off.
        return ((currentPwd == null) || (currentPwd.length() == 0)) ? false : true;
    }
    
    public static String getPassword(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to the empty string rather than null, matching the disabled state above, so
        // callers can compare without a null check.
        String currentPwd =  pref.getString("protection_pwd", "");
        return currentPwd;
    }
    
    public static void setPassword(Context context, String pwd) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString("protection_pwd", pwd == null ? "" : pwd.trim());
        editor.commit();
    }

    public static int getCurrentScenario(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Scenario 0 is the default; any value outside 0 to 5 falls through every branch of the
        // block checks and blocks nothing beyond the unknown-number rule.
        int scenario = pref.getInt("scenario_mode", 0);
        return scenario;
    }

    public static void setCurrentScenario(Context context, int scenario) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putInt("scenario_mode", scenario);
        editor.commit();
    }
    
    public static int getCurrentMode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Default 2. Only two values change behaviour: 0 stops call blocking in shouldBlockCall
        // after the unknown-number check, and 1 stops SMS blocking in shouldBlockSms; any other
        // value leaves both active.
        int mode = pref.getInt("scenario_block_mode", 2);
        return mode;
    }

    public static void setCurrentMode(Context context, int mode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putInt("scenario_block_mode", mode);
        editor.commit();
    }
    
    public static int getHangupMode(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int mode = pref.getInt("hangup_mode", 0);
        return mode;
    }

    public static void setHangupMode(Context context, int mode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putInt("hangup_mode", mode);
        editor.commit();
    }
    
    public static void setRevertVolume(Context context, boolean revert) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean("revert_volume", revert);
        editor.commit();
    }
    
    public static boolean getRevertVolume(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean revert = pref.getBoolean("revert_volume", true);
        return revert;
    }
    
    public static void setResponseSetting(Context context, boolean sms, boolean enabled) {
        // The boolean picks one of two independent keys, so call and SMS responses are switched
        // separately.
        String key = sms ? "response_sms" : "response_call";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean(key, enabled);
        editor.commit();
    }
    
    public static boolean getResponseSetting(Context context, boolean sms) {
        String key = sms ? "response_sms" : "response_call";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = pref.getBoolean(key, false);
        return enabled;
    }
    
    public static void setResponseMessage(Context context, String reponseText) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putString("response_text", reponseText);
        editor.commit();
    }
    
    public static String getResponseMessage(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The localized default text is returned until a message has been saved.
        String defaultText = context.getString(R.string.preference_default_sms);
        String text = pref.getString("response_text", defaultText);
        return text;
    }
    
    public static boolean getSoundNotifySetting(Context context, boolean sms) {
        String key = sms ? "sound_notif_sms" : "sound_notif_call";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = pref.getBoolean(key, false);
        return enabled;
    }
    
    public static void setSoundNotifySetting(Context context, boolean sms, boolean enabled) {
        String key = sms ? "sound_notif_sms" : "sound_notif_call";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean(key, enabled);
        editor.commit();
    }
    
    public static boolean shouldBlockCall(Context context, String calledNumber) {
        boolean shouldBlock = false;
        // Numbers that are null, empty, "unknown" in any letter case, or whose stripped key has at
        // most PRIVATELENGTH characters are decided by isBlockUnknown alone. Example: "+1 (23)"
        // strips to "123", length 3, so it counts as unknown. This comes before the mode test, so
        // unknown callers can be blocked even when mode is 0.
        if ((calledNumber == null) || (calledNumber.length() == 0) || (calledNumber.toLowerCase().equals("unknown")) || (getPhoneNumberKey(calledNumber).length() <= PRIVATELENGTH)) {
            if (isBlockUnknown(context)) {
                shouldBlock = true;
            }
            return shouldBlock;
        }
        
        // Mode 0 lets through every number that passed the check above.
        int mode = getCurrentMode(context);
        if (mode == 0) return shouldBlock;
        
        int scenario = getCurrentScenario(context);
        if (scenario == 1/*block all*/) {
            shouldBlock = true;
        } else if (scenario == 2/*all*/) {
            // allow everything
        } else if (scenario == 0/*blacklist only*/) {
            // A negative list mode lets the call through, as does any list mode other than
            // BLOCK_MODE_BOTH or BLOCK_MODE_CALL.
            int listMode = DbUtils.getBlockMode(context, calledNumber);
            // ignore white list
            if (listMode < 0) {
                // do nothing
            } else if (listMode == Constants.BLOCK_MODE_BOTH) {
                shouldBlock = true;
            } else if (listMode == Constants.BLOCK_MODE_CALL) {
                shouldBlock = true;
            }
        } else if (scenario == 3/*block all but contact*/) {
            boolean isInContact = DbUtils.isInContactList(context, calledNumber);
            if (!isInContact) {
                shouldBlock = true;
            }
        } else if (scenario == 4/*white list only*/) {
            // The inverse of scenario 0: only a number with a negative list mode is blocked, and
            // any list entry, whatever its mode, lets the call through.
            int listMode = DbUtils.getBlockMode(context, calledNumber);
            // ignore blocked list
            if (listMode < 0) {
                shouldBlock = true;
            } else if (listMode == Constants.BLOCK_MODE_BOTH) {
                // do nothing
            } else if (listMode == Constants.BLOCK_MODE_CALL) {
                // do nothing
            }
        } else if (scenario == 5/*block all but white list and contact*/) {
            int listMode = DbUtils.getBlockMode(context, calledNumber);
            boolean isInContact = false;
            // A list entry whose mode covers calls is blocked even if the number is a contact;
            // anything else is blocked unless found in the contacts.
            if ((listMode == Constants.BLOCK_MODE_BOTH) || (listMode == Constants.BLOCK_MODE_CALL)) { // if in black list, block it.
                shouldBlock = true;
            } else { // otherwise block unless in contacts
                isInContact = DbUtils.isInContactList(context, calledNumber);
                if (!isInContact) {
                    shouldBlock = true;
                }
            }
        }
        // Scenario values with no branch leave shouldBlock false.
        return shouldBlock;
    }
    
    public static boolean shouldBlockSms(Context context, String destNumber) {
        boolean shouldBlock = false;
        // Unlike shouldBlockCall there is no unknown or short-number rule: only null returns
        // early, and an empty number goes on to the scenario checks.
        if (destNumber == null) {
            return shouldBlock;
        }
        int mode = getCurrentMode(context);
        // Mode 1 disables SMS blocking, mirroring mode 0 for calls.
        if (mode == 1) return shouldBlock;
        
        int scenario = getCurrentScenario(context);
        if (scenario == 1/*block all*/) {
            shouldBlock = true;
        } else if (scenario == 2/*all*/) {
            // allow everything
        } else if (scenario == 0/*blacklist only*/) {
            // The SMS branches test BLOCK_MODE_SMS where the call path tests BLOCK_MODE_CALL;
            // BLOCK_MODE_BOTH counts for both.
            int listMode = DbUtils.getBlockMode(context, destNumber);
            // ignore white list
            if (listMode < 0) {
                // do nothing
            } else if (listMode == Constants.BLOCK_MODE_BOTH) {
                shouldBlock = true;
            } else if (listMode == Constants.BLOCK_MODE_SMS) {
                shouldBlock = true;
            }
        } else if (scenario == 3/*block all but contact*/) {
            boolean isInContact = DbUtils.isInContactList(context, destNumber);
            if (!isInContact) {
                shouldBlock = true;
            }
        } else if (scenario == 4/*white list only*/) {
            int listMode = DbUtils.getBlockMode(context, destNumber);
            // ignore blocked list
            if (listMode < 0) {
                shouldBlock = true;
            } else if (listMode == Constants.BLOCK_MODE_BOTH) {
                // do nothing
            } else if (listMode == Constants.BLOCK_MODE_SMS) {
                // do nothing
            }
        } else if (scenario == 5/*block all but white list and contact*/) {
            int listMode = DbUtils.getBlockMode(context, destNumber);
            boolean isInContact = false;
            if ((listMode == Constants.BLOCK_MODE_BOTH) || (listMode == Constants.BLOCK_MODE_SMS)) { // if in black list, block it.
                shouldBlock = true;
            } else { // otherwise block unless in contacts
                isInContact = DbUtils.isInContactList(context, destNumber);
                if (!isInContact) {
                    shouldBlock = true;
                }
            }
        }
        return shouldBlock;
    }
    
    public static void smsBlocked(Context context, String destPhoneNumber, String text) {
        if (destPhoneNumber == null) return;
        // The message is recorded first, then the counter is raised, so a notification shows the
        // total including this message.
        DbUtils.insertSms(context, destPhoneNumber, text);
        
        // The counter rises even when notifications are off, so a later notification or
        // getUnreadCount covers every block since the last clear.
        int unreadCount = increaseUnreadCount(context, true);
        
        if (isNotificationEnabled(context)) {
            HomeActivity.notifySmsBlocked(context, unreadCount);
        }
    }
    
    public static void callBlocked(Context context, String destPhoneNumber) {
        // Empty numbers are ignored here as well as null, whereas smsBlocked ignores only null.
        if ((destPhoneNumber == null) || (destPhoneNumber.length() == 0)) return;
        DbUtils.insertCalllog(context, destPhoneNumber);
        
        int unreadCount = increaseUnreadCount(context, false);
        
        if (isNotificationEnabled(context)) {
            HomeActivity.notifyCallBlocked(context, unreadCount);
        }
    }
    
    /**
     * Reads, adds one, writes back and returns the new value: a stored 4 becomes 5 and 5 is
     * returned; with nothing stored the first call returns 1.
     */
    public static int increaseUnreadCount(Context context, boolean isSms) {
        String key = isSms ? "sms_unread" : "call_unread";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int currentCount = pref.getInt(key, 0);
        currentCount++;
        Editor editor = pref.edit();
        editor.putInt(key, currentCount);
        editor.commit();
        return currentCount;
    }
    
    public static int getUnreadCount(Context context, boolean isSms) {
        String key = isSms ? "sms_unread" : "call_unread";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int currentCount = pref.getInt(key, 0);
        return currentCount;
    }
    
    public static void clearUnreadCount(Context context, boolean isSms) {
        String key = isSms ? "sms_unread" : "call_unread";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putInt(key, 0);
        editor.commit();
    }
    
    public static void cancelNotification(Context context, boolean isSms) {
        // The count is reset before the notification is removed, so the next block starts counting
        // again from 1.
        clearUnreadCount(context, isSms);
        HomeActivity.cancelNotification(context, isSms);
    }
    
    public static void setServiceEnabled(Context context, boolean enabled) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean("start_service", enabled);
        editor.commit();
    }
    
    public static boolean isServiceEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when never set, as auto_start does; stat_enabled below defaults to
        // false.
        return pref.getBoolean("start_service", true);
    }

    public static boolean isAutoStartEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("auto_start", true);
    }
    
    public static void setAutoStartEnabled(Context context, boolean enabled) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean("auto_start", enabled);
        editor.commit();
    }
    
    public static boolean isNotificationEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("stat_enabled", false);
    }
    
    public static void setNotificationEnabled(Context context, boolean enabled) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean("stat_enabled", enabled);
        editor.commit();
    }
    
    public static boolean isBlockUnknown(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Default true means hidden or short numbers are blocked until the user turns this off.
        return pref.getBoolean("block_unknown", true);
    }
    
    public static void setBlockUnknown(Context context, boolean enabled) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = pref.edit();
        editor.putBoolean("block_unknown", enabled);
        editor.commit();
    }
    
    public static void addToAreaCodeDb(Context context, String number, String city, int mode) {
        if (number != null) {
            // The formatted number is the key in both files, so lookups must format their input
            // the same way, as getAreaDbMode does.
            number = NumberUtils.formatPhoneNumber(number);
            // Mode 0 opens each file private to this app.
            SharedPreferences pref = context.getSharedPreferences(DB_AREA, 0);
            Editor editor = pref.edit();
            
            editor.putString(number, city);
            editor.commit();
            
            pref = context.getSharedPreferences(DB_AREA2, 0);
            editor = pref.edit();
            editor.putInt(number, mode);
            editor.commit();
        }
    }
    
    public static int getAreaDbMode(Context context, String number) {
        int result = -1;
        // Returns -1 for null or empty input and when no stored prefix matches.
        if ((number == null) || (number.length() == 0)) return result;
        number = NumberUtils.formatPhoneNumber(number);
        SharedPreferences pref = context.getSharedPreferences(DB_AREA2, 0);
        Map<String, ?> map = pref.getAll();
        Iterator<String> iter = map.keySet().iterator();
        // The first stored key that is a prefix of the formatted number wins; getAll gives no
        // defined order, so if both "12" and "123" are stored, the mode returned for "1234" is not
        // fixed.
        while (iter.hasNext()) {
            String key = iter.next();
            if (number.startsWith(key)) {
                // The cast relies on DB_AREA2 holding only integers, which addToAreaCodeDb writes
                // with putInt.
                result = (Integer) map.get(key);
                break;
            }
        }
        return result;
    }
    
    /**
     * Keys of this length or shorter are treated as unknown numbers by shouldBlockCall.
     */
    private static final int PRIVATELENGTH = 5;
    public static String getPhoneNumberKey(String number) {
        // Drops the characters - ( ) space , # * and +, keeping everything else: "+1 (555)
        // 123-4567" becomes "15551234567"; null gives "".
        String key =  number != null ? number.replaceAll("[-() ,#*+]", "") : "";
        return key;

    }
    
}
