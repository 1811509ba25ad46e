/*
 * Reads and writes the app's blacklist, SMS, call-log and thread rows through SqliteWrapper on
 * IgnoreCallNodeData URIs, and checks contacts via ContactInfoCache. Blacklist numbers are stored
 * after NumberUtils.unformatPhoneNumber, so the existence check, update and delete all key on that
 * stripped form. getBlockMode instead scans every row newest first and applies each row's match
 * mode. No method keeps state between calls.
 */
package com.talleno.IgnoreCallPro.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talleno.IgnoreCallPro.Constants;
import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData;
import com.talleno.IgnoreCallPro.sms.CacheEntry;
import com.talleno.IgnoreCallPro.sms.ContactInfoCache;
import com.talleno.IgnoreCallPro.sms.SqliteWrapper;

public class DbUtils {
    
    /**
     * @return 号码是否在黑名单中
     */
    private static boolean numberInBlacklist(Context context, String number) {
        // Matches the stored number exactly against the stripped form, e.g. "+86 138-0013" becomes
        // "861380013"; only whether a row exists matters, so one _id column and LIMIT 1 suffice.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), 
                IgnoreCallNodeData.Nodes.BLACKLIST_CONTENT_URI,  
                new String[] { "_id" }, 
                "number=?", 
                new String[] { NumberUtils.unformatPhoneNumber(number) },
                "date DESC LIMIT 1");
        if (c != null && c.moveToFirst()) {
            c.close();
            return true;
        } else {
            if (c != null) {
                c.close();
            }
            return false;
        }
    }
    
    /**
     * @return 电话号码拒接模式
     */
    public static int getBlockMode(Context context, String number) {
        // A null number returns -1, the same value as no match, before any query runs.
        if (number == null) {
            return -1;
        }
        // Loads every blacklist row newest first, so when several entries fit the number, the most
        // recently added one decides the returned mode.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), 
                IgnoreCallNodeData.Nodes.BLACKLIST_CONTENT_URI,  
                new String[] { "number", "mode", "match" }, 
                null, 
                null,
                "date DESC");
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    String blNumber = c.getString(0);
                    int match = c.getInt(2);
                    // Rows whose match value is neither default nor start are skipped; default
                    // compares the whole numbers loosely, start checks whether the stripped
                    // incoming number begins with the stored one, e.g. incoming "+86-138..." with
                    // stored "86" hits.
                    if (match == Constants.MATCH_MODE_DEFAULT) {
                        // 完全匹配
                        if (NumberUtils.compare(blNumber, number)) {
                            return c.getInt(1);
                        }
                    } else if (match == Constants.MATCH_MODE_START) {
                        // 前缀匹配
                        if (NumberUtils.startWith(number, blNumber)) {
                            return c.getInt(1);
                        }
                    }
                } while (c.moveToNext());
            }
        } finally {
            // Closes the cursor even on the early returns from inside the loop.
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }
    
    /**
     * 向黑名单表中添加数据
     */
    public static void insertBlacklist(Context context, String number, String name, int mode) {
        // Skips the insert when the stripped number already has a row, so repeated calls add no
        // duplicates and the first entry's name and mode stay; no match column is written here.
        if (numberInBlacklist(context, number) == false) {
            ContentValues contentValues = new ContentValues();
            // 时间
            contentValues.put("date", System.currentTimeMillis());
            // 号码
            contentValues.put("number", NumberUtils.unformatPhoneNumber(number));
            // 名称
            contentValues.put("name", name);
            // 拒接模式
            contentValues.put("mode", mode);
            // 插入
            SqliteWrapper.insert(context, context.getContentResolver(), IgnoreCallNodeData.Nodes.BLACKLIST_CONTENT_URI, contentValues);
        }
    }
    
    /**
     * Same duplicate check as insertBlacklist, but also stores matchMode, which getBlockMode reads
     * to choose exact or prefix matching.
     */
    public static void insertBlacklistWithMatchMode(Context context, String number, String name, int mode, int matchMode) {
        if (numberInBlacklist(context, number) == false) {
            ContentValues contentValues = new ContentValues();
            // 时间
            contentValues.put("date", System.currentTimeMillis());
            // 号码
            contentValues.put("number", NumberUtils.unformatPhoneNumber(number));
            // 名称
            contentValues.put("name", name);
            // 拒接模式
            contentValues.put("mode", mode);
            // 匹配模式
            contentValues.put("match", matchMode);
            // 插入
            SqliteWrapper.insert(context, context.getContentResolver(), IgnoreCallNodeData.Nodes.BLACKLIST_CONTENT_URI, contentValues);
        }
    }
    
    /**
     * 更新黑名单表中的数据
     */
    public static void updateBlacklist(Context context, String number, String name, int mode) {
        // Every row whose stored number equals the stripped number gets the new mode; a null name
        // leaves the stored name as is. String.valueOf turns a null number into the text "null"
        // before stripping.
        ContentValues contentValues = new ContentValues();
        // 拒接模式
        contentValues.put("mode", mode);
        // 用户名称
        if (name != null) {
            contentValues.put("name", name);
        }
        // 更新
        SqliteWrapper.update(context, context.getContentResolver(), IgnoreCallNodeData.Nodes.BLACKLIST_CONTENT_URI, contentValues, "number=?", new String[] { NumberUtils.unformatPhoneNumber(String.valueOf(number)) });
    }
    
    public static void deleteBlacklist(Context context, String number) {
        // Uses the same stripped-number key that the insert methods store, so a formatted number
        // still finds its entry.
        SqliteWrapper.delete(context, context.getContentResolver(), IgnoreCallNodeData.Nodes.BLACKLIST_CONTENT_URI, "number=?", new String[] { NumberUtils.unformatPhoneNumber(String.valueOf(number)) });
    }
    
    public static void deleteAllBlacklist(Context context) {
        // Null selection and arguments select every blacklist row.
        SqliteWrapper.delete(context, context.getContentResolver(), IgnoreCallNodeData.Nodes.BLACKLIST_CONTENT_URI, null, null);
    }
    
    public static void insertSms(Context context, String number, String msg) {
        
        // The raw number goes into the recipient query parameter while the address column holds
        // the stripped form; the row is stored unread with type 1 and the current time.
        Uri.Builder builder = IgnoreCallNodeData.Nodes.SMS_CONTENT_URI.buildUpon();
        builder.appendQueryParameter("recipient", number);
        Uri uriSms = builder.build();
        
        ContentValues contentValues = new ContentValues();
        contentValues.put("address", NumberUtils.unformatPhoneNumber(number));
        contentValues.put("date", System.currentTimeMillis());
        contentValues.put("body", msg);
        contentValues.put("read", 0);
        contentValues.put("type", 1);
        
        SqliteWrapper.insert(context, context.getContentResolver(), uriSms, contentValues);
    }
    
    public static void insertCalllog(Context context, String number) {
        ContentValues contentValues = new ContentValues();
        // Unlike the blacklist methods, the number is stored as given, not stripped, with a zero
        // duration.
        contentValues.put("number", number);
        contentValues.put("date", System.currentTimeMillis());
        contentValues.put("duration", 0);
        
        SqliteWrapper.insert(context, context.getContentResolver(), IgnoreCallNodeData.Nodes.CALL_CONTENT_URI, contentValues);
    }
    
    /**
     * 更新短信读取状态
     */
    public static void updateSmsStatus(Context context, String number, boolean read) {
        
        ContentValues contentValues = new ContentValues();
        contentValues.put("read", read);
        
        // The selection compares address with the number as given, without stripping it first.
        SqliteWrapper.update(context, context.getContentResolver(), IgnoreCallNodeData.Nodes.SMS_CONTENT_URI, contentValues, "address=?", new String[] { String.valueOf(number) });
    }
    
    /**
     * 取得相应短信会话的ID
     */
    public static long getThreadId(Context context, String address) {
        // Takes the _id of the newest thread row for the address; 0 is returned when the cursor is
        // null or empty.
        Cursor cursor = SqliteWrapper.query(context,
                context.getContentResolver(),
                IgnoreCallNodeData.Nodes.THREAD_CONTENT_URI,
                new String[] {"_id"},
                "address=?",
                new String[] { String.valueOf(address) },
                "date DESC LIMIT 1");
        long id = 0;
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getLong(0);
            cursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        
        return id;
    }

    public static boolean isInContactList(Context context, String number) {
        // Returns true only when the cache has an entry with a name that is not stale; a missing
        // entry, a missing name or a stale entry all count as not in contacts.
        ContactInfoCache cache = ContactInfoCache.getInstance(context);
        CacheEntry entry = cache.getContactInfoForPhoneNumber(context, number, true);
        if (entry == null || entry.name == null) {
            // not in contact
            return false;
        }
        if (entry.isStale()) {
            // not synced with contact
            return false;
        }
        return true;
    }

}
