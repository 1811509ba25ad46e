/*
 * Screen listing the calls the app blocked, taken from the provider's calls table, newest first.
 * It sits behind the same password gate as the thread list. onResume runs the gate, then queries
 * asynchronously and swaps the adapter's cursor; onStop drops the cursor. Rows show the contact
 * name through ContactInfoCache and a formatted date. The lock flag is reached only through
 * isUnLocked and setUnLocked, so a subclass can keep it in a different static field.
 */
package com.talleno.IgnoreCallPro.records;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.IgnoreCallPreferences;
import com.talleno.IgnoreCallPro.R;
import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData;
import com.talleno.IgnoreCallPro.sms.ContactInfoCache;
import com.talleno.IgnoreCallPro.sms.ConversationListAdapter;
import com.talleno.IgnoreCallPro.utils.RomUtils;

/**
 * Blocked calls, newest first; locked like the black list. The 1.6 screen; RecentCalls2 is the
 * later one.
 */
public class RecentCalls extends ListActivity {
	private static final int CALL_LIST_QUERY_TOKEN = 1802;
	/**
	 * _id is what CursorAdapter needs for row ids; number and date are read by the indices below.
	 */
	private static final String[] PROJECTION = { "_id", "number", "date" };
	private static final int COLUMN_NUMBER = 1;
	private static final int COLUMN_DATE = 2;

	private CursorAdapter mListAdapter;
	private AsyncQueryHandler mQueryHandler;
	/**
	 * Set once unlocked; BlackListActivity clears it when it finishes.
	 */
	public static boolean unLocked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.records_recent_calls);
		((TextView) findViewById(R.id.title)).setText(R.string.tab_record_call);
		getListView().setEmptyView(findViewById(R.id.list_empty));
		// Created without a cursor; onQueryComplete supplies one.
		mListAdapter = new ResourceCursorAdapter(this, R.layout.records_recent_calls_list_item, null) {
			// Runs on the main thread for every bind; getContactName queries contacts right here
			// for a number not yet cached, holding the cache's lock.
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				// The contact name, or the number when no contact has it.
				((TextView) view.findViewById(R.id.line1)).setText(
						ContactInfoCache.getInstance(context).getContactName(cursor.getString(COLUMN_NUMBER)));
				((TextView) view.findViewById(R.id.date)).setText(
						ConversationListAdapter.formatTimeStamp(context, cursor.getLong(COLUMN_DATE)));
			}
		};
		setListAdapter(mListAdapter);
		mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// changeCursor closes the cursor it replaces.
				mListAdapter.changeCursor(cursor);
			}
		};
	}

	/**
	 * The lock flag, read and written here so RecentCalls2 can keep its own.
	 */
	protected boolean isUnLocked() {
		return unLocked;
	}

	protected void setUnLocked(boolean value) {
		unLocked = value;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Goes through the overridable accessors, so in RecentCalls2 this reads and sets
		// RecentCalls2.unLocked.
		ConversationList.showListWhenUnlocked(this, isUnLocked(), new Runnable() {
			public void run() {
				setUnLocked(true);
				// Viewing the list clears the unread count and the notice.
				IgnoreCallPreferences.cancelNotification(RecentCalls.this, false);
			}
		});
		// Every resume requeries, because onStop drops the cursor.
		mQueryHandler.cancelOperation(CALL_LIST_QUERY_TOKEN);
		// The pending query from an earlier resume was cancelled just above, so only this query's
		// result reaches the adapter.
		mQueryHandler.startQuery(CALL_LIST_QUERY_TOKEN, null, IgnoreCallNodeData.Nodes.CALL_CONTENT_URI,
				PROJECTION, null, null, "date DESC");
	}

	@Override
	protected void onStop() {
		super.onStop();
		mListAdapter.changeCursor(null);
	}

	/**
	 * Opens a new message to the blocked call's number.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, RomUtils.sdkVersion1_6() ? ComposeMessages.class : ComposeMessages2.class);
		// getItem returns the adapter's cursor moved to this position; the compose screen receives
		// a "number" extra, where ConversationList passes "thread_id" instead.
		intent.putExtra("number", ((Cursor) mListAdapter.getItem(position)).getString(COLUMN_NUMBER));
		startActivity(intent);
	}
}
