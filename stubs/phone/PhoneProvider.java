/*
 * Stand-in for the phone's contacts, call log, SMS/MMS conversation and MMS providers, for tests
 * and runs under Robolectric. Install it once per authority with
 * Robolectric.setupContentProvider(PhoneProvider.class, authority); each instance keeps its rows
 * in its own in-memory database.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Routes by authority and path to a table:
 * com.android.contacts/contacts, com.android.contacts/data/phones (the phone rows of data),
 * com.android.contacts/data, contacts/phones (Android 1.6), call_log/calls,
 * mms-sms/conversations, mms (all messages), mms/inbox (msg_box 1), mms/# (one message) and
 * mms/#/addr (its addresses, 137 the sender).
 * Any other URI answers null or 0.
 */
public class PhoneProvider extends ContentProvider {

	private static final String PHONE_MIMETYPE = "vnd.android.cursor.item/phone_v2";

	private static final int CONTACTS = 0;
	private static final int PHONES = 1;
	private static final int DATA = 2;
	private static final int OLD_PHONES = 3;
	private static final int CALLS = 4;
	private static final int CONVERSATIONS = 5;
	private static final int MMS = 6;
	private static final int MMS_INBOX = 7;
	private static final int MMS_ID = 8;
	private static final int MMS_ADDR = 9;

	// Table of each route, by its code
	private static final String[] TABLES = { "contacts", "data", "data", "phones", "calls",
			"conversations", "pdu", "pdu", "pdu", "addr" };

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI("com.android.contacts", "contacts", CONTACTS);
		sUriMatcher.addURI("com.android.contacts", "data/phones", PHONES);
		sUriMatcher.addURI("com.android.contacts", "data", DATA);
		sUriMatcher.addURI("contacts", "phones", OLD_PHONES);
		sUriMatcher.addURI("call_log", "calls", CALLS);
		sUriMatcher.addURI("mms-sms", "conversations", CONVERSATIONS);
		sUriMatcher.addURI("mms", null, MMS);
		sUriMatcher.addURI("mms", "inbox", MMS_INBOX);
		sUriMatcher.addURI("mms", "#", MMS_ID);
		sUriMatcher.addURI("mms", "#/addr", MMS_ADDR);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		// Names sort as the phone sorts them, and Phone.NUMBER is data1, TYPE data2, LABEL data3
		mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY,"
				+ " display_name TEXT COLLATE LOCALIZED,"
				+ " has_phone_number INTEGER DEFAULT 0)");
		mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT,"
				+ " display_name TEXT COLLATE LOCALIZED, contact_presence INTEGER DEFAULT 0,"
				+ " is_super_primary INTEGER DEFAULT 0)");
		// android.provider.Contacts.Phones, joined with the person's name
		mDb.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, person INTEGER,"
				+ " name TEXT COLLATE LOCALIZED, display_name TEXT COLLATE LOCALIZED,"
				+ " number TEXT, type INTEGER, label TEXT,"
				+ " primary_phone INTEGER)");
		mDb.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT,"
				+ " date INTEGER, type INTEGER, duration INTEGER DEFAULT 0)");
		mDb.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY, date INTEGER,"
				+ " message_count INTEGER DEFAULT 0, snippet TEXT, read INTEGER DEFAULT 1,"
				+ " address TEXT)");
		mDb.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, date INTEGER, msg_box INTEGER,"
				+ " m_type INTEGER, sub TEXT)");
		mDb.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT,"
				+ " type INTEGER)");
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI answers null here, unlike the platform's contacts, call log and SMS/MMS
		// providers, which report a MIME type for the URIs they serve.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int code = sUriMatcher.match(uri);
		if (code < 0) {
			return null;
		}
		// A sort order may end in a LIMIT, e.g. "date DESC LIMIT 1"
		Cursor c = mDb.query(TABLES[code], projection, where(code, selection),
				whereArgs(uri, code, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int code = sUriMatcher.match(uri);
		if (code < 0 || code == MMS_ID) {
			return null;
		}
		ContentValues values = initialValues != null ? new ContentValues(initialValues)
				: new ContentValues();
		if (code == PHONES) {
			values.put("mimetype", PHONE_MIMETYPE);
		} else if (code == MMS_INBOX && !values.containsKey("msg_box")) {
			values.put("msg_box", 1);
		} else if (code == MMS_ADDR) {
			values.put("msg_id", uri.getPathSegments().get(0));
		}
		// A contacts row is inserted directly in this stub; the platform's contacts provider
		// refuses inserts on aggregate contacts and builds them from raw contacts.
		long rowId = mDb.insert(TABLES[code], "_id", values);
		if (rowId < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = sUriMatcher.match(uri);
		if (code < 0) {
			return 0;
		}
		int count = mDb.update(TABLES[code], values, where(code, selection),
				whereArgs(uri, code, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = sUriMatcher.match(uri);
		if (code < 0) {
			return 0;
		}
		int count = mDb.delete(TABLES[code], where(code, selection),
				whereArgs(uri, code, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	// The route's own condition, ahead of the caller's selection
	private static String where(int code, String selection) {
		String own;
		if (code == PHONES) {
			own = "mimetype=?";
		} else if (code == MMS_INBOX) {
			own = "msg_box=1";
		} else if (code == MMS_ID) {
			own = "_id=?";
		} else if (code == MMS_ADDR) {
			own = "msg_id=?";
		} else {
			return selection;
		}
		if (selection == null || selection.length() == 0) {
			return own;
		}
		return own + " AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, int code, String[] selectionArgs) {
		String own;
		if (code == PHONES) {
			own = PHONE_MIMETYPE;
		} else if (code == MMS_ID) {
			own = uri.getLastPathSegment();
		} else if (code == MMS_ADDR) {
			own = uri.getPathSegments().get(0);
		} else {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = own;
		for (int i = 0; i < n; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}
}
