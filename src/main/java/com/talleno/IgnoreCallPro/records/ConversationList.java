/*
 * Screen listing the blocked message threads, newest first, behind an optional password. On each
 * resume, showListWhenUnlocked decides whether the list or the password box is shown. An
 * asynchronous thread query then runs, and its result replaces the adapter's cursor; onStop hands
 * the adapter a null cursor instead. The static unLocked flag remembers a successful unlock across
 * instances. Tapping a thread opens the compose screen with that thread's id and contact name.
 */
package com.talleno.IgnoreCallPro.records;

import android.app.Activity;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talleno.IgnoreCallPro.IgnoreCallPreferences;
import com.talleno.IgnoreCallPro.R;
import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData;
import com.talleno.IgnoreCallPro.sms.ConversationListAdapter;
import com.talleno.IgnoreCallPro.utils.RomUtils;

/**
 * Threads of blocked SMS. A tap opens the thread; the list is locked like the black list.
 */
public class ConversationList extends ListActivity {
	/**
	 * Lets onResume cancel a query still pending from an earlier resume before starting a new one.
	 */
	private static final int THREAD_LIST_QUERY_TOKEN = 1801;

	private ConversationListAdapter mListAdapter;
	private AsyncQueryHandler mQueryHandler;
	/**
	 * Set once unlocked; BlackListActivity clears it when it finishes.
	 */
	public static boolean unLocked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.records_conversation_list_screen);
		((TextView) findViewById(R.id.title)).setText(R.string.tab_record_sms);
		getListView().setEmptyView(findViewById(R.id.list_empty));
		// Starts with no cursor; the first one arrives in onQueryComplete.
		mListAdapter = new ConversationListAdapter(this, null, true);
		setListAdapter(mListAdapter);
		mQueryHandler = new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// changeCursor closes the cursor it replaces.
				mListAdapter.changeCursor(cursor);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		showListWhenUnlocked(this, unLocked, new Runnable() {
			public void run() {
				unLocked = true;
				// Viewing the list clears the unread count and the notice.
				IgnoreCallPreferences.cancelNotification(ConversationList.this, true);
			}
		});
		// Every resume requeries, because onStop drops the cursor.
		mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
		// The query runs off the main thread; until it completes, the list keeps its empty view.
		mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null, IgnoreCallNodeData.Nodes.THREAD_CONTENT_URI,
				ConversationListAdapter.PROJECTION, null, null, "date DESC");
	}

	@Override
	protected void onStop() {
		super.onStop();
		mListAdapter.changeCursor(null);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, RomUtils.sdkVersion1_6() ? ComposeMessages.class : ComposeMessages2.class);
		// For a CursorAdapter the id passed here is the row's _id, which for the threads table is
		// the thread id.
		intent.putExtra("thread_id", id);
		// The row's tag holds its number.
		intent.putExtra("name", mListAdapter.getNameFromCache((String) v.getTag()));
		startActivity(intent);
	}

	/**
	 * Shared with RecentCalls. Shows list_container when unlocked or not protected; else the
	 * password box stays and its OK button unlocks with the right password. onUnlock runs whenever
	 * the list is shown: it records the unlocking in the screen's flag and clears the unread count.
	 */
	static void showListWhenUnlocked(final Activity activity, boolean unLocked, final Runnable onUnlock) {
		// On every locked resume a new click listener replaces the one set before, so only one
		// unlock handler is ever attached.
		if (unLocked || !IgnoreCallPreferences.isPasswordProtectionEnabled(activity)) {
			showList(activity, onUnlock);
			return;
		}
		final EditText password = (EditText) activity.findViewById(R.id.password);
		activity.findViewById(R.id.password_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Exact, case-sensitive comparison with the stored password; a wrong one leaves
				// the password box showing.
				if (password.getText().toString().equals(IgnoreCallPreferences.getPassword(activity))) {
					showList(activity, onUnlock);
				} else {
					Toast.makeText(activity, R.string.pwd_invalid, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private static void showList(Activity activity, Runnable onUnlock) {
		// onUnlock runs first, so the flag and notification are updated before the list becomes
		// visible.
		onUnlock.run();
		activity.findViewById(R.id.list_container).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.password_container).setVisibility(View.GONE);
	}
}
