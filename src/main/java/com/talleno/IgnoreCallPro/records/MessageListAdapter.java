/*
 * Cursor adapter for the messages of one thread. bindView casts each row view to MessageListItem,
 * hands it the click handler, and binds a MessageItem. The MessageItem comes from a per-id cache.
 * notifyDataSetChanged empties that cache, and items are rebuilt lazily on the next bind. An
 * optional listener is told each time the data set changes.
 */
package com.talleno.IgnoreCallPro.records;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.talleno.IgnoreCallPro.R;

import java.util.HashMap;

/**
 * The SMS of one thread from the app's provider, one MessageListItem a row.
 */
public class MessageListAdapter extends CursorAdapter {
	/**
	 * The COLUMN_* indices below are positions in this array; MessageItem reads by them.
	 */
	public static final String[] PROJECTION = new String[] {
		"_id", "thread_id", "address", "body", "date", "read", "type", "status"
	};
	/**
	 * Only the columns MessageItem reads get indices here.
	 */
	static final int COLUMN_ID = 0;
	static final int COLUMN_BODY = 3;
	static final int COLUMN_DATE = 4;
	static final int COLUMN_TYPE = 6;

	public interface OnDataSetChangedListener {
		void onDataSetChanged(MessageListAdapter adapter);
	}

	private final LayoutInflater mFactory;
	private OnDataSetChangedListener mOnDataSetChangedListener;
	private Handler mMsgListItemHandler;
	/**
	 * Items by message id; emptied whenever the data changes.
	 */
	private final HashMap<Long, MessageItem> mMessageItemCache = new HashMap<Long, MessageItem>();

	/**
	 * listView and the last argument are not used.
	 */
	public MessageListAdapter(Context context, Cursor c, ListView listView, boolean autoRequery, int unused) {
		super(context, c, autoRequery);
		mFactory = LayoutInflater.from(context);
	}

	public void setOnDataSetChangedListener(OnDataSetChangedListener l) {
		mOnDataSetChangedListener = l;
	}

	public void setMsgListItemHandler(Handler handler) {
		mMsgListItemHandler = handler;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Items cached from the old data could hold stale values for a reused id, so the whole
		// cache is dropped.
		mMessageItemCache.clear();
		if (mOnDataSetChangedListener != null) {
			mOnDataSetChangedListener.onDataSetChanged(this);
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MessageListItem item = (MessageListItem) view;
		item.setMsgListItemHandler(mMsgListItemHandler);
		// The cursor is already at this row, so getCachedMessageItem matches it without scanning.
		item.bind(getCachedMessageItem("sms", cursor.getLong(COLUMN_ID), cursor));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The layout's root must be a MessageListItem, since bindView casts the view to it.
		return mFactory.inflate(R.layout.message_list_item, parent, false);
	}

	/**
	 * Returns the cached item, else builds it from the row of c whose _id is msgId (null when c
	 * has no such row). c is left at the position it had.
	 */
	public MessageItem getCachedMessageItem(String type, long msgId, Cursor c) {
		MessageItem item = mMessageItemCache.get(msgId);
		if (item == null) {
			int position = c.getPosition();
			// The current row is checked first; only on a miss does findRow scan from the start,
			// which is linear in the cursor size.
			if (c.getLong(COLUMN_ID) == msgId || findRow(c, msgId)) {
				item = new MessageItem(c);
				mMessageItemCache.put(msgId, item);
			}
			// Restores the position, since bindView's caller expects the cursor to stay where it
			// put it.
			c.moveToPosition(position);
		}
		return item;
	}

	/**
	 * Leaves the cursor on the matching row, or past the end when none matches.
	 */
	private static boolean findRow(Cursor c, long msgId) {
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			if (c.getLong(COLUMN_ID) == msgId) {
				return true;
			}
		}
		return false;
	}
}
