/*
 * Snapshot of one message row, copied out of the cursor at construction so it stays valid after
 * the cursor moves; MessageListAdapter caches these by id and MessageListItem displays them.
 */
package com.talleno.IgnoreCallPro.records;

import android.database.Cursor;

/**
 * The values of one message row, read by MessageListAdapter.PROJECTION's indices.
 */
public class MessageItem {
	final long mMsgId;
	final String mBody;
	final long mDate;
	/**
	 * The row's type: 1 received, 2 sent, 5 failed.
	 */
	final int mBoxId;

	MessageItem(Cursor cursor) {
		mMsgId = cursor.getLong(MessageListAdapter.COLUMN_ID);
		mBody = cursor.getString(MessageListAdapter.COLUMN_BODY);
		mDate = cursor.getLong(MessageListAdapter.COLUMN_DATE);
		mBoxId = cursor.getInt(MessageListAdapter.COLUMN_TYPE);
	}
}
