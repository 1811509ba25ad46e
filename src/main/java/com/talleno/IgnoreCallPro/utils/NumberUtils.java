/*
 * Formats, strips and compares phone numbers with Android's PhoneNumberUtils; DbUtils stores and
 * matches blacklist numbers in the stripped form that unformatPhoneNumber returns.
 */
package com.talleno.IgnoreCallPro.utils;

import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;

import java.util.Locale;

public class NumberUtils {
    
    /**
     * One builder is shared by every formatPhoneNumber call, which clears it, fills it and formats
     * it in place before copying the text out.
     */
    private static final SpannableStringBuilder sEditable = new SpannableStringBuilder();
    
    /**
     * 获得电话号码格式化之后的字串
     * @param number 原始电话号码
     * @return 格式化之后的字串
     */
    public static String formatPhoneNumber(String number) {
        int formattingType = PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault());
        sEditable.clear();
        sEditable.append(number);
        PhoneNumberUtils.formatNumber(sEditable, formattingType);
        return sEditable.toString();
    }
    
    /**
     * 去除电话号码中的“-"，暂时只处理了第一位+
     * @param number 带有”-"的电话字串
     * @return 去除了”-"的号码字串
     */
    public static String unformatPhoneNumber(String number) {
        // Drops a single leading '+', then stripSeparators removes separators such as '-' and
        // spaces, e.g. "+1-555-0100" gives "15550100"; a null number throws NullPointerException.
        String newNum = number;
        if (newNum.startsWith("+")) {
            newNum = newNum.substring(1);   // strip '+'
        }
        return PhoneNumberUtils.stripSeparators(newNum);
    }
    
    /**
     * @return 两个号码是否相同的结果
     */
    public static boolean compare(String a, String b) {
        return PhoneNumberUtils.compare(a, b);
    }
    
    /**
     * @param fullString 原号码
     * @param prefixString 要匹配的号码前缀
     * @return fullString是否以prefixString为前缀
     */
    public static boolean startWith(String fullString, String prefixString) {
        if (fullString == null || prefixString == null) {
            return false;
        }
        // Only the full number is stripped; the prefix is compared as given, so a prefix holding
        // separators such as "86-" never matches.
        fullString = unformatPhoneNumber(fullString);
        return fullString.startsWith(prefixString);
    }
    
}
