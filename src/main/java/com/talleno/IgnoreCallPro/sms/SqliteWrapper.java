/*
 * Wraps ContentResolver query, insert, update and delete so that a SQLiteException thrown by the
 * provider is logged rather than propagated. Each method puts one resolver call inside a try and
 * sends the caught exception to checkSQLiteException. Nothing is rethrown, so callers have to test
 * the returned value to notice a failure.
 */
package com.talleno.IgnoreCallPro.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

/**
 * Content resolver calls that log a SQLiteException instead of throwing it: a query or insert
 * then gives null, an update or delete -1.
 */
public final class SqliteWrapper {
	private static final String TAG = "SqliteWrapper";

	/**
	 * The private constructor means only the static methods can be used; the class is never
	 * instantiated.
	 */
	private SqliteWrapper() {
	}

	/**
	 * Only logs the exception, with its stack trace, under TAG; the context argument is not read
	 * here.
	 */
	public static void checkSQLiteException(Context context, SQLiteException e) {
		Log.e(TAG, "Catch a SQLiteException when using the database", e);
	}

	public static Cursor query(Context context, ContentResolver resolver, Uri uri,
			String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (SQLiteException e) {
			checkSQLiteException(context, e);
			return null;
		}
	}

	public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
		try {
			return resolver.insert(uri, values);
		} catch (SQLiteException e) {
			checkSQLiteException(context, e);
			return null;
		}
	}

	public static int update(Context context, ContentResolver resolver, Uri uri,
			ContentValues values, String where, String[] selectionArgs) {
		try {
			return resolver.update(uri, values, where, selectionArgs);
		} catch (SQLiteException e) {
			checkSQLiteException(context, e);
			// -1 cannot be a real row count, so callers can tell a failure apart from an update
			// that matched zero rows.
			return -1;
		}
	}

	public static int delete(Context context, ContentResolver resolver, Uri uri,
			String where, String[] selectionArgs) {
		try {
			return resolver.delete(uri, where, selectionArgs);
		} catch (SQLiteException e) {
			checkSQLiteException(context, e);
			return -1;
		}
	}
}
