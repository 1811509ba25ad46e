/*
 * Compares the API level in Build.VERSION.SDK, a numeric string, with fixed levels: 4 is Android
 * 1.6 and 9 is Android 2.3.
 */
package com.talleno.IgnoreCallPro.utils;

import android.os.Build;

public class RomUtils {
    
    /**
     * @return 当前手机是否是1.6系统
     */
    public static boolean sdkVersion1_6() {
        try {
            // A non-numeric SDK string lands in the catch and reads as false, the same as a
            // version that does not match.
            if (Integer.parseInt(Build.VERSION.SDK) == 4) {
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }
    
    /**
     * @return 当前手机是否是1.6以后的系统
     */
    public static boolean sdkVersionLater1_6() {
        try {
            if (Integer.parseInt(Build.VERSION.SDK) > 4) {
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }
    
    /**
     * @return 当前手机是否是2.3及以后的系统
     */
    public static boolean sdkVersionLater2_3() {
        try {
            // Using >= 9 includes 2.3 itself, while the later-than-1.6 check uses > 4 and so
            // excludes 1.6.
            if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }
}
