/*
 * A ContentProvider over one SQLite database with four tables. Its URIs name either a whole table
 * or one row by id. Each entry point maps the URI to a match code and turns a row code into an
 * extra "_id=?" condition. It then runs the SQL and notifies observers of the URI. Inserts,
 * updates and deletes on sms also refresh the threads rows they touch: the affected thread ids are
 * collected before the change, and each thread's date, snippet, count and read flag are then
 * recomputed from its messages. A new message without a thread_id is filed into a per-address
 * thread, which is created on demand.
 */
package com.talleno.IgnoreCallPro.provider;

import java.util.HashSet;
import java.util.Set;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;

/**
 * Stores the blacklist and the blocked calls and messages. Blocked messages are grouped in
 * threads, one per address, which are kept up to date with their messages.
 */
public class IgnoreCallProvider extends ContentProvider {

	private static final String DATABASE_NAME = "ignorecall.db";
	/**
	 * Raising this runs onUpgrade, which drops every table, so all stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 1;

	// A table's match code is twice its index here; one row of it is the code plus one.
	private static final String[] TABLES = { "blacklist", "calls", "sms", "threads" };
	/**
	 * Indexed like TABLES; insert builds the returned row URI from the entry at code / 2.
	 */
	private static final Uri[] CONTENT_URIS = { Nodes.BLACKLIST_CONTENT_URI,
			Nodes.CALL_CONTENT_URI, Nodes.SMS_CONTENT_URI, Nodes.THREAD_CONTENT_URI };
	/**
	 * Indexed directly by match code: even entries are directory types, odd ones single-row types.
	 */
	private static final String[] TYPES = {
			Nodes.BLACKLIST_CONTENT_TYPE, Nodes.BLACKLIST_CONTENT_ITEM_TYPE,
			Nodes.CALL_CONTENT_TYPE, Nodes.CALL_CONTENT_ITEM_TYPE,
			Nodes.SMS_CONTENT_TYPE, Nodes.SMS_CONTENT_ITEM_TYPE,
			Nodes.THREAD_CONTENT_TYPE, Nodes.THREAD_CONTENT_ITEM_TYPE };
	/**
	 * Position of "sms" in TABLES, compared against code / 2.
	 */
	private static final int SMS_TABLE = 2;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			// For i = 2 this registers "sms" as code 4 and "sms/#" as code 5, so code / 2 gives
			// back the table index and code % 2 tells a row from a table.
			sUriMatcher.addURI(IgnoreCallNodeData.AUTHORITY, TABLES[i], i * 2);
			sUriMatcher.addURI(IgnoreCallNodeData.AUTHORITY, TABLES[i] + "/#", i * 2 + 1);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE blacklist (_id INTEGER PRIMARY KEY, number TEXT, name TEXT,"
					+ " mode INTEGER DEFAULT 0, match INTEGER DEFAULT 0, date INTEGER)");
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER,"
					+ " duration INTEGER)");
			db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
					+ " date INTEGER, body TEXT, read INTEGER DEFAULT 0, type INTEGER,"
					+ " status INTEGER DEFAULT 0)");
			// read defaults to 1 and message_count to 0, which is what a freshly created thread
			// shows until updateThread recomputes it.
			db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER,"
					+ " message_count INTEGER DEFAULT 0, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
					+ " read INTEGER DEFAULT 1, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
					+ " has_attachment INTEGER DEFAULT 0, address TEXT, recipient_ids TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			for (int i = 0; i < TABLES.length; i++) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLES[i]);
			}
			onCreate(db);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Creating the helper does not open the database; that happens on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		int code = sUriMatcher.match(uri);
		// Unknown URIs yield null here instead of the exception that match throws.
		return code < 0 ? null : TYPES[code];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Throws IllegalArgumentException for any URI not registered in the static block.
		int code = match(uri);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// The sort order may carry a LIMIT, e.g. "date DESC LIMIT 1"; it goes in as it is.
		Cursor c = db.query(TABLES[code / 2], projection, where(code, selection),
				whereArgs(uri, code, selectionArgs), null, null, sortOrder);
		// Lets cursors from this URI hear the notifyChange calls made by insert, update and
		// delete.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int code = match(uri);
		// Odd codes are single-row URIs, and a row id can't be chosen on insert.
		if (code % 2 != 0) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		// Copied so that thread_id can be added without changing the caller's values.
		ContentValues values = initialValues != null ? new ContentValues(initialValues)
				: new ContentValues();
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Runs only when the caller didn't pick a thread. With neither a recipient parameter nor
		// an address, the message is stored with no thread, and no thread is updated.
		if (code / 2 == SMS_TABLE && values.get("thread_id") == null) {
			// The message goes in the thread of its recipient, or of its address.
			String address = uri.getQueryParameter("recipient");
			if (address == null) {
				address = values.getAsString("address");
			}
			if (address != null) {
				values.put("thread_id", getOrCreateThread(db, address));
			}
		}
		// insert returns -1 on failure; then no thread is recomputed and no one is notified.
		long rowId = db.insert(TABLES[code / 2], null, values);
		if (rowId < 0) {
			return null;
		}
		if (code / 2 == SMS_TABLE && values.get("thread_id") != null) {
			// Recomputed after the row is in, so the new message becomes the snippet when it is
			// the newest.
			updateThread(db, values.getAsLong("thread_id"));
		}
		notifyChange(uri, code);
		return ContentUris.withAppendedId(CONTENT_URIS[code / 2], rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String where = where(code, selection);
		String[] args = whereArgs(uri, code, selectionArgs);
		Set<Long> threads = null;
		if (code / 2 == SMS_TABLE) {
			// Collected before the change, because after a delete the rows no longer exist to say
			// which threads they were in.
			threads = threadsOf(db, where, args);
		}
		int count = db.update(TABLES[code / 2], values, where, args);
		if (count > 0) {
			// updateThreads ignores the null set left for the other tables.
			updateThreads(db, threads);
			notifyChange(uri, code);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String where = where(code, selection);
		String[] args = whereArgs(uri, code, selectionArgs);
		Set<Long> threads = null;
		if (code / 2 == SMS_TABLE) {
			// Read before the delete, for the same reason as in update.
			threads = threadsOf(db, where, args);
		}
		int count = db.delete(TABLES[code / 2], where, args);
		if (count > 0) {
			updateThreads(db, threads);
			notifyChange(uri, code);
		}
		return count;
	}

	private static int match(Uri uri) {
		int code = sUriMatcher.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	// One row adds "_id=?" before the caller's selection, and its id before the caller's values.
	private static String where(int code, String selection) {
		// Table URIs pass the caller's selection and args through unchanged.
		if (code % 2 == 0) {
			return selection;
		}
		if (selection == null || selection.length() == 0) {
			return "_id=?";
		}
		// Row URI sms/7 with selection "read=0" gives "_id=? AND (read=0)"; the parentheses stop
		// an OR in the caller's text from bypassing the id check.
		return "_id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, int code, String[] selectionArgs) {
		if (code % 2 == 0) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// Segment 0 is the table name and segment 1 the id that "#" matched; for sms/7 with args
		// {"0"} this returns {"7", "0"}, lining up with where().
		args[0] = uri.getPathSegments().get(1);
		for (int i = 0; i < n; i++) {
			args[i + 1] = selectionArgs[i];
		}
		return args;
	}

	private void notifyChange(Uri uri, int code) {
		getContext().getContentResolver().notifyChange(uri, null);
		// Every sms change can change a thread row, so observers of the thread list are notified
		// as well.
		if (code / 2 == SMS_TABLE) {
			getContext().getContentResolver().notifyChange(Nodes.THREAD_CONTENT_URI, null);
		}
	}

	// The thread whose address is the same number, or a new one for it.
	private static long getOrCreateThread(SQLiteDatabase db, String address) {
		// PHONE_NUMBERS_EQUAL lets differently formatted forms of one number share a thread; when
		// several threads match, the most recent one is taken.
		Cursor c = db.query("threads", new String[] { "_id" },
				"address=? OR PHONE_NUMBERS_EQUAL(address, ?)", new String[] { address, address },
				null, null, "date DESC", "1");
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("date", System.currentTimeMillis());
		// The new thread's date is the current time until updateThread sets it from its newest
		// message.
		return db.insert("threads", null, values);
	}

	private static Set<Long> threadsOf(SQLiteDatabase db, String where, String[] args) {
		Set<Long> ids = new HashSet<Long>();
		// distinct = true, so each thread id is read once; rows with a null thread_id are skipped
		// below.
		Cursor c = db.query(true, "sms", new String[] { "thread_id" }, where, args, null, null,
				null, null);
		try {
			while (c.moveToNext()) {
				if (!c.isNull(0)) {
					ids.add(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private static void updateThreads(SQLiteDatabase db, Set<Long> threads) {
		if (threads != null) {
			for (Long id : threads) {
				updateThread(db, id);
			}
		}
	}

	// Date and snippet of the newest message, the count, and read once nothing is unread.
	private static void updateThread(SQLiteDatabase db, long threadId) {
		// The subqueries are correlated to the row being updated, and ties on date go to the
		// higher _id. With no messages left, date and snippet become null, message_count 0, and
		// read 1, because COUNT(*)=0 evaluates to 1 when nothing is unread.
		String newest = " FROM sms WHERE thread_id=threads._id ORDER BY date DESC, _id DESC LIMIT 1)";
		db.execSQL("UPDATE threads SET"
				+ " date=(SELECT date" + newest + ","
				+ " snippet=(SELECT body" + newest + ","
				+ " message_count=(SELECT COUNT(*) FROM sms WHERE thread_id=threads._id),"
				+ " read=(SELECT COUNT(*)=0 FROM sms WHERE thread_id=threads._id AND read=0)"
				+ " WHERE _id=?", new Object[] { threadId });
	}
}
