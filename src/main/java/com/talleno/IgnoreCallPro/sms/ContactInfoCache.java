/*
 * Process-wide cache that maps phone numbers and email addresses to contact names, labels, ids,
 * presence and avatars, used to display callers and senders. getContactName and getContactInfo
 * pick the phone or the email path and consult the HashMap under its lock. On a missing or stale
 * entry they query the contacts provider. Two content observers set invalidation flags and start a
 * single background thread; that thread waits, then re-queries every cached key of the changed
 * kind. mCache guards the map and the shared selection-argument array, while mCacheRebuildLock
 * guards the flags and the rebuilder thread.
 */
package com.talleno.IgnoreCallPro.sms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Presence;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactInfoCache {
    private static final String TAG = "MMS/Cache";
    private static final boolean LOCAL_DEBUG = false;

    /**
     * Column order here must match the *_COLUMN indexes below. The number in column 0 is fetched
     * but never read.
     */
    static final String[] CALLER_ID_PROJECTION2 = new String[] {
        Phone.NUMBER,                   // 0
        Phone.LABEL,                    // 1
        Phone.DISPLAY_NAME,             // 2
        Phone.CONTACT_ID,               // 3
    };
    /**
     * Only the first matching row supplies these values.
     */
    private static final int PHONE_LABEL_COLUMN = 1;
    private static final int CONTACT_NAME_COLUMN = 2;
    private static final int CONTACT_ID_COLUMN = 3;

    // query params for caller id lookup
    private static final String CALLER_ID_SELECTION = "PHONE_NUMBERS_EQUAL("
            + Phone.NUMBER + ",?)";

    // patterns for email addresses
    public static final Pattern NAME_ADDR_EMAIL_PATTERN =
            Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");
    /**
     * Used with matches(), so the whole string must fit: 1 to 256 allowed characters, "@", a
     * domain label, then one or more dot-separated labels, so a domain with no dot does not match.
     */
    public static final Pattern EMAIL_ADDRESS_PATTERN =
            Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}" +
                    "\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+");
    /*
     * Matches a quoted string.
     */
    public static final Pattern QUOTED_STRING_PATTERN =
            Pattern.compile("\\s*\"([^\"]*)\"\\s*");

    /**
     * Data.CONTENT_URI covers every data kind, so EMAIL_SELECTION narrows it to email rows;
     * because the observer watches this URI too, any contact data change sets the email flag.
     */
    private static final Uri EMAIL_WITH_PRESENCE_URI = Data.CONTENT_URI;
    private static final String[] EMAIL_PROJECTION = new String[] {
        Data.DATA4,                         // email display name
        Data.CONTACT_PRESENCE,              // presence
        Data.CONTACT_ID,                    // contact _id
        Data.DISPLAY_NAME,                  // contact display name
    };
    private static final int EMAIL_NAME_COLUMN = 0;
    private static final int EMAIL_STATUS_COLUMN = 1;
    private static final int EMAIL_ID_COLUMN = 2;
    private static final int EMAIL_CONTACT_NAME_COLUMN = 3;

    /**
     * Matches rows whose DATA1 equals the address, restricted to the email data kind.
     */
    private static final String EMAIL_SELECTION = Data.DATA1 + "=? AND "
            + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";

    // wait this many milliseconds before rebuilding the cache after a change
    private static final long REBUILD_DELAY = 5000; // 5 seconds

    /**
     * Created by the first init and never reset in this class.
     */
    private static ContactInfoCache sInstance;
    /**
     * Shared by both query methods. In this file they only run while mCache is locked, which keeps
     * concurrent queries from overwriting each other's argument.
     */
    private String[] mContactInfoSelectionArgs = new String[1];

    // separators for phone numbers typed by the user
    private static final String PHONE_NUMBER_SEPARATORS = " ()-./";
    /*
     * Private cache going from email or number to contact info object.
     */
    private final HashMap<String, CacheEntry> mCache;
    // delimiter between addresses
    private static final String SEPARATOR = ";";

    /**
     * Non-null exactly while a rebuilder thread runs; read and written only inside
     * mCacheRebuildLock.
     */
    private Thread mCacheRebuilder = null;
    private Object mCacheRebuildLock = new Object();
    /**
     * Set by the observers and cleared by the rebuilder when it starts a pass.
     */
    private boolean mPhoneCacheInvalidated = false;
    private boolean mEmailCacheInvalidated = false;

    /**
     * Used by getContactName, queryEmailDisplayName, loadAvatar and the rebuild, which all use
     * whichever context was set last.
     */
    private Context mContext;

    /**
     * Each new Handler() binds to the calling thread's Looper, so construct this on a thread that
     * has one. onChange then runs on that thread.
     */
    private ContactInfoCache(Context context) {
    	mCache = new HashMap<String, CacheEntry>();
        mContext = context;
        ContentResolver cr = context.getContentResolver();
        // notifyForDescendants is true, so a change to any row under Phone.CONTENT_URI triggers
        // onChange.
        cr.registerContentObserver(Phone.CONTENT_URI, true,
                new ContentObserver(new Handler()) {
                    public void onChange(boolean selfUpdate) {
                        // mCacheRebuildLock guards both invalidation flags and mCacheRebuilder.
                        // startCacheRebuilder relies on being called inside it.
                        synchronized (mCacheRebuildLock) {
                            // If a rebuilder is already running, startCacheRebuilder leaves it
                            // alone and that thread sees this flag on its next pass.
                            mPhoneCacheInvalidated = true;
                            startCacheRebuilder();
                        }
                    }
                });

        cr.registerContentObserver(EMAIL_WITH_PRESENCE_URI, true,
                new ContentObserver(new Handler()) {
                    public void onChange(boolean selfUpdate) {
                        synchronized (mCacheRebuildLock) {
                            mEmailCacheInvalidated = true;
                            startCacheRebuilder();
                        }
                    }
                });
    }

    /**
     * Entries are only marked stale, not removed. The next lookup with refreshCache true
     * re-queries them.
     */
    public void invalidateCache() {
        // Stale entries still answer lookups made with refreshCache false.
        synchronized (mCache) {
            for (Map.Entry<String, CacheEntry> e : mCache.entrySet()) {
                CacheEntry cacheEntry = e.getValue();
                cacheEntry.isStale = true;
            }
        }
    }

    /**
     * The key must be in stored form: a cleaned phone number, or the email string exactly as it
     * was looked up.
     */
    public void invalidateContact(String abbrContact) {
        synchronized (mCache) {
            CacheEntry cacheEntry = mCache.get(abbrContact);
            if (cacheEntry != null) {
                cacheEntry.isStale = true;
            }
        }
    }

    /**
     * The first context passed builds the instance and its observers. Later calls do nothing.
     */
    public static void init(Context context) {
        // The context given here also sets the thread whose Looper receives observer callbacks, as
        // described at the constructor.
        if (sInstance == null) {
            sInstance = new ContactInfoCache(context);
        }
    }

    /**
     * The first call must pass a non-null context, or construction fails. Later non-null contexts
     * replace mContext, which getContactName and the rebuild use.
     */
    public static ContactInfoCache getInstance(Context context) {
        // Once the instance exists, a null context is accepted and leaves mContext unchanged.
        if (sInstance == null) {
            init(context);
        }
        if (context != null) {
            sInstance.mContext = context;
        }
        return sInstance;
    }

    /**
     * Logs each key with its entry at info level, holding mCache so the map can't change during
     * iteration.
     */
    public void dump() {
        synchronized (mCache) {
            Log.i(TAG, "ContactInfoCache.dump");
            for (String key : mCache.keySet()) {
                CacheEntry entry = mCache.get(key);
                if (entry != null) {
                    Log.i(TAG, "key=" + key + ", cacheEntry={" + entry.toString() + "}");
                } else {
                    Log.i(TAG, "key=" + key + ", cacheEntry={null}");
                }
            }
        }
    }

    /**
     * Returns the part inside the angle brackets when the whole string has the form name <addr>;
     * for instance, Bob <addr> gives addr. Anything else is returned unchanged.
     */
    public static String extractAddrSpec(String address) {
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);

        if (match.matches()) {
            return match.group(2);
        }
        return address;
    }

    /**
     * Check if the given address, or the address part of a "name &lt;address&gt;"
     * string, is an email address.
     */
    public static boolean isEmailAddress(String address) {
        // Null or empty is never an email, so getContactInfo sends it down the phone path.
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        String s = extractAddrSpec(address);
        Matcher match = EMAIL_ADDRESS_PATTERN.matcher(s);
        return match.matches();
    }

    /**
     * Return the cache entry for a phone number or email address, querying the
     * contacts database if it's missing or stale.
     */
    public CacheEntry getContactInfo(Context context, String numberOrEmail) {
        // Email keys are cached as given, while phone keys are cached in cleaned form.
        if (isEmailAddress(numberOrEmail)) {
            return getContactInfoForEmailAddress(context, numberOrEmail, true);
        } else {
            return getContactInfoForPhoneNumber(context, numberOrEmail, true);
        }
    }

    /**
     * Removes only the characters in PHONE_NUMBER_SEPARATORS, so "+1 (650) 555-1234" becomes
     * "+16505551234". Letters and '+' stay, and null returns null.
     */
    public static String filterPhoneNumber(String numberOrEmail) {
        // Cleanup the phone number but preserve +
        if (numberOrEmail != null) {
            int len = numberOrEmail.length();
            StringBuilder ret = new StringBuilder(len);

            for (int i = 0; i < len; i++) {
                char c = numberOrEmail.charAt(i);
                boolean isWanted = (PHONE_NUMBER_SEPARATORS.indexOf(c) == -1);
                if (isWanted) {
                    ret.append(c);
                }
            }
            numberOrEmail = ret.toString();
        }
        return numberOrEmail;
    }

    /**
     * Return the cache entry. If refreshCache is true, a missing or stale entry is
     * queried from the contacts database and put in the cache. Otherwise the cached
     * entry is returned as it is, or null if there is none.
     */
    public CacheEntry getContactInfoForPhoneNumber(Context context, String number,
            boolean refreshCache) {
        // Cleanup the phone number but preserve +
        String numberCleaned = filterPhoneNumber(number);
        // Cleaning happens before the lock, so "555-1234" and "555 1234" share the key "5551234".
        synchronized (mCache) {
            CacheEntry cacheEntry;
            if (mCache.containsKey(numberCleaned)) {
                cacheEntry = mCache.get(numberCleaned);
                // Only a stale entry with refreshCache true falls through to a new query;
                // otherwise the cached object is returned as it is.
                if (!refreshCache || !cacheEntry.isStale()) {
                    return cacheEntry;
                }
            } else {
                if (!refreshCache) {
                    return null;
                }
            }
            // The database query runs while mCache is locked, so other lookups wait for it.
            cacheEntry = queryContactInfoByNumber(context, numberCleaned);
            // Stored even when no contact matched, so an unknown number keeps its name-less entry
            // without further queries until it is invalidated or rebuilt.
            mCache.put(numberCleaned, cacheEntry);
            return cacheEntry;
        }
    }

    /*
     * Query the contact info for the phone number.
     */
    private CacheEntry queryContactInfoByNumber(Context context, String number) {
        // phoneNumber holds the cleaned key, not the caller's original text.
        CacheEntry entry = new CacheEntry();

        entry.phoneNumber = number;

        Cursor cursor = null;

        mContactInfoSelectionArgs[0] = number;

        try {
            // PHONE_NUMBERS_EQUAL compares numbers loosely, so a contact number stored in another
            // format can still match; no sort order is given, so with several matches whichever
            // row comes first is used.
            cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                    CALLER_ID_PROJECTION2, CALLER_ID_SELECTION, mContactInfoSelectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Fill in the contact info.
                entry.phoneLabel = cursor.getString(PHONE_LABEL_COLUMN);
                // When no row matches, the label and name stay null and person_id stays 0.
                entry.name = cursor.getString(CONTACT_NAME_COLUMN);
                entry.person_id = cursor.getLong(CONTACT_ID_COLUMN);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entry;
    }

    /**
     * Resolves each ";"-separated part and joins the results with ";"; null or empty input gives
     * "".
     */
    public String getContactName(String numbers) {
    	if(!TextUtils.isEmpty(numbers)) {
            StringBuilder sb = new StringBuilder();
            
            String[] list = numbers.split(SEPARATOR);
            for(String number : list) {
                // Empty parts are skipped and add no separator: for "555;;777", where only 555
                // belongs to a contact named A, the result is "A;777".
                if(number.length() > 0) {
                    sb.append(SEPARATOR);
            		
            		 if (isEmailAddress(number)) {
                         sb.append(getDisplayName(mContext, number));
                     } else {
                    	 // getCallerId goes through getContactInfo, which tests for an email
                    	 // again, and falls back to the part itself when no name is found.
                    	 sb.append(getCallerId(mContext, number));
                     }
            	}
            }
           
            // Each part was prefixed with a separator, so the leading one is dropped here.
            return sb.length() > 0 ? sb.substring(1) : "";
    	}

        return "";
    }

    /**
     * A "Name <addr>" string takes its name from the string itself, without a lookup.
     */
    public String getDisplayName(Context context, String numberOrEmail) {
        String name = null;

        // First try to find the name in the email address string.
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(numberOrEmail);
        // For Bob <addr>, group 1 is "Bob", which is returned without querying contacts, even if a
        // contact holds the address under another name.
        if (match.matches()) {
            name = getEmailDisplayName(match.group(1));
        } else {
            // The name wasn't in the email address string. Let's try to find
            // a contact having that email address.
            CacheEntry entry = getContactInfoForEmailAddress(context, numberOrEmail, true);
            if (entry != null && entry.name != null) {
                name = entry.name;
            } else {
                // No contact found, fall back to the address itself.
                name = numberOrEmail;
            }
        }
        return name;
    }

    /**
     * Return the cache entry. If refreshCache is true, a missing or stale entry is
     * queried from the contacts database and put in the cache. Otherwise the cached
     * entry is returned as it is, or null if there is none.
     */
    public CacheEntry getContactInfoForEmailAddress(Context context, String emailAddress,
            boolean refreshCache) {
        synchronized (mCache) {
            CacheEntry cacheEntry;
            // Email keys are not normalised, so case or spacing differences produce separate
            // entries.
            if (mCache.containsKey(emailAddress)) {
                cacheEntry = mCache.get(emailAddress);
                if (!refreshCache || !cacheEntry.isStale()) {
                    return cacheEntry;
                }
            } else {
                if (!refreshCache) {
                    return null;
                }
            }
            // As on the phone path, an empty or failed lookup is still cached, so it isn't queried
            // again until invalidated or rebuilt.
            cacheEntry = queryEmailDisplayName(emailAddress);
            mCache.put(emailAddress, cacheEntry);
            return cacheEntry;
        }
    }


    /*
     * Get the callerId.
     */
    private String getCallerId(Context context, String numberOrEmail) {
        // Falls back to the input when the entry has no name, including an empty one.
        CacheEntry entry = getContactInfo(context, numberOrEmail);
        if (entry != null && !TextUtils.isEmpty(entry.name)) {
            return entry.name;
        }
        // If we can't find the contact name, return the number or email itself.
        return numberOrEmail;
    }

    /*
     * Get the email display name, without the surrounding quotes if it is quoted.
     */
    private static String getEmailDisplayName(String displayString) {
        // For example, "\"Bob\"" gives "Bob". Unquoted text is returned as is.
        Matcher match = QUOTED_STRING_PATTERN.matcher(displayString);
        // The pattern allows surrounding spaces, so a quoted name with spaces around it also loses
        // both the quotes and the spaces.
        if (match.matches()) {
            // We have a quoted name part
            return match.group(1);
        }
        return displayString;
    }

    /**
     * Takes the first row with a non-empty name, preferring DATA4 over the contact's display name.
     * Presence and id are overwritten for every row read, so without a named row the entry keeps
     * the last row's values. Any exception returns the partly filled entry, which the caller still
     * caches.
     */
    private CacheEntry queryEmailDisplayName(String emailAddress) {
        Cursor cursor = null;
        CacheEntry entry = new CacheEntry();
        mContactInfoSelectionArgs[0] = emailAddress;

        try {
            // Uses mContext, not a caller's context, so the context set most recently by
            // getInstance is the one used.
            cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                    EMAIL_WITH_PRESENCE_URI, EMAIL_PROJECTION,
                    EMAIL_SELECTION, mContactInfoSelectionArgs, null);

            while (cursor != null && cursor.moveToNext()) {
                entry.presenceResId = getPresenceIconResourceId(
                        cursor.getInt(EMAIL_STATUS_COLUMN));
                entry.person_id = cursor.getLong(EMAIL_ID_COLUMN);
                String name = cursor.getString(EMAIL_NAME_COLUMN);
                if (TextUtils.isEmpty(name)) {
                    name = cursor.getString(EMAIL_CONTACT_NAME_COLUMN);
                }
                if (!TextUtils.isEmpty(name)) {
                    entry.name = name;
                    // The avatar is loaded only for the row whose name is taken, using that row's
                    // contact id.
                    loadAvatar(entry, cursor);
                    return entry;
                }
            }
        } catch (Exception e) {
            // return whatever has been filled in so far
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entry;
    }

    private void loadAvatar(CacheEntry entry, Cursor cursor) {
        // Only loads once per entry, and only when a contact id was found.
        if (entry.person_id != 0 && entry.mAvatar == null) {
            Uri personUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, entry.person_id);

            // openContactPhotoInputStream returns null when the contact has no photo, which leaves
            // mAvatar null.
            InputStream avatarDataStream = android.provider.ContactsContract.Contacts
                    .openContactPhotoInputStream(mContext.getContentResolver(), personUri);

            if (avatarDataStream != null) {
                Bitmap b = BitmapFactory.decodeStream(avatarDataStream);
                BitmapDrawable bd = new BitmapDrawable(mContext.getResources(), b);
                entry.mAvatar = bd;
                try {
                    // Closed only after decoding, since decodeStream reads from the stream.
                    avatarDataStream.close();
                } catch (IOException ex) {
                    // If closing the stream fails, the decoded avatar is discarded.
                    entry.mAvatar = null;
                }
            }
        }
    }

    private int getPresenceIconResourceId(int presence) {
        // OFFLINE maps to 0, meaning no icon.
        if (presence != Presence.OFFLINE) {
            return Presence.getPresenceIconResourceId(presence);
        }

        return 0;

    }

    /**
     * At most one rebuilder thread runs. It clears mCacheRebuilder itself, under the same lock,
     * when a pass finds nothing to do.
     */
    private void startCacheRebuilder() {
        // A new thread starts only when none is running; the caller's lock makes this
        // check-then-assign a single step.
        if (mCacheRebuilder == null) {
            mCacheRebuilder = new Thread(new Runnable() {
                public void run() {
                    rebuildCache();
                }
            });
            mCacheRebuilder.start();
        }
    }

    /**
     * A null list means that kind of key is not collected.
     */
    private void getRebuildList(List<String> phones, List<String> emails) {
        // Copies the keys while holding mCache, so the rebuild can iterate them afterwards without
        // holding the lock during its queries.
        synchronized (mCache) {
            Set<String> keys = mCache.keySet();
            for (String key : keys) {
                // Keys are classified with isEmailAddress, the same test getContactInfo uses to
                // choose a path.
                if (isEmailAddress(key)) {
                    if (emails != null) {
                        emails.add(key);
                    }
                } else {
                    if (phones != null) {
                        phones.add(key);
                    }
                }
            }
        }
    }

    /**
     * The 5-second sleep lets a burst of change notifications collapse into one pass. Flags are
     * cleared before rebuilding, so a change that arrives during a pass triggers another one. The
     * thread exits only after a sleep that finds both flags clear. Interrupts are ignored.
     */
    private void rebuildCache() {
        while (true) {
            try {
                Thread.sleep(REBUILD_DELAY);
            } catch (InterruptedException ex) {
            }
            List<String> rebuildPhones = null;
            List<String> rebuildEmails = null;
            synchronized (mCacheRebuildLock) {
                // Both flags clear after the sleep: the thread clears its slot under the lock, so
                // a later change starts a fresh thread instead of being missed.
                if (!mPhoneCacheInvalidated && !mEmailCacheInvalidated) {
                    mCacheRebuilder = null;
                    return;
                }
                if (mPhoneCacheInvalidated) {
                    rebuildPhones = new ArrayList<String>();
                    mPhoneCacheInvalidated = false;
                }
                if (mEmailCacheInvalidated) {
                    rebuildEmails = new ArrayList<String>();
                    mEmailCacheInvalidated = false;
                }
            }
            // Rebuilds every cached key of the invalidated kind, not only stale ones. Each entry
            // is replaced by a fresh object, which drops any loaded avatar.
            getRebuildList(rebuildPhones, rebuildEmails);
            if (rebuildPhones != null) {
                for (String rebuildPhone : rebuildPhones) {
                    // Locks per entry so that lookups can interleave with a long rebuild.
                    synchronized (mCache) {
                        // queryContactInfoByNumber writes mContactInfoSelectionArgs, which is one
                        // reason the query runs inside the mCache lock.
                        CacheEntry newEntry = queryContactInfoByNumber(mContext, rebuildPhone);
                        mCache.put(rebuildPhone, newEntry);
                    }
                }
            }
            if (rebuildEmails != null) {
                for (String rebuildEmail : rebuildEmails) {
                    synchronized (mCache) {
                        // Same per-entry locking as the phone loop; queryEmailDisplayName also
                        // writes the shared argument array.
                        CacheEntry newEntry = queryEmailDisplayName(rebuildEmail);
                        mCache.put(rebuildEmail, newEntry);
                    }
                }
            }
        }
    }

    private void log(String msg) {
        Log.d(TAG, "[ContactInfoCache] " + msg);
    }
}
