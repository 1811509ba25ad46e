/*
 * Lets the user pick numbers from the system call log and copy them into the blacklist. onCreate
 * queries the call log once and binds each row. The check mark is read from mStatusMap rather than
 * from the recycled view. A tap on a row toggles that number in mStatusMap. Done walks the map,
 * inserting one blacklist row per distinct number through DbUtils, and then closes the screen. The
 * adapter holds the call-log cursor from creation until onDestroy swaps it out.
 */
package com.talleno.IgnoreCallPro;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talleno.IgnoreCallPro.sms.ConversationListAdapter;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Lists the phone's call log. A tap marks or unmarks the row's number, and Done adds the marked
 * numbers to the blacklist with mode 0.
 */
public class RecentCallsActivity extends ListActivity {
	/**
	 * The COLUMN_* indices below are positions in this array.
	 */
	static final String[] CALLS_PROJECTION = new String[] {
		Calls._ID, Calls.NUMBER, Calls.CACHED_NAME, Calls.DATE };
	/**
	 * Column 0 (_id) gets no index because only CursorAdapter uses it, for row ids.
	 */
	private static final int COLUMN_NUMBER = 1;
	private static final int COLUMN_NAME = 2;
	private static final int COLUMN_DATE = 3;

	/**
	 * Owns the call-log cursor from onCreate until onDestroy hands it a null one.
	 */
	private CursorAdapter mListAdapter;
	/**
	 * Marked numbers, each mapped to its cached name (may be null). A number shown on several
	 * rows is one entry.
	 */
	private HashMap<String, String> mStatusMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.recent_calls);
		((TextView) findViewById(R.id.title)).setText(R.string.recentCalls_title);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// A synchronous query on the main thread; the default call-log sort order puts the newest
		// call first.
		Cursor cursor = getContentResolver().query(Calls.CONTENT_URI,
				CALLS_PROJECTION, null, null, Calls.DEFAULT_SORT_ORDER);
		mListAdapter = new ResourceCursorAdapter(this, R.layout.recent_calls_list_item, cursor) {
			@Override
			public void bindView(View view, Context context, Cursor c) {
				// Number and name can be null on private calls; isEmpty treats null as empty, so
				// line1 then falls back to the number.
				String number = c.getString(COLUMN_NUMBER);
				String name = c.getString(COLUMN_NAME);
				((TextView) view.findViewById(R.id.line1)).setText(TextUtils.isEmpty(name) ? number : name);
				((TextView) view.findViewById(R.id.number)).setText(number);
				((TextView) view.findViewById(R.id.date)).setText(
						ConversationListAdapter.formatTimeStamp(context, c.getLong(COLUMN_DATE)));
				// Views are recycled, so the mark comes from mStatusMap.
				((CheckBox) view.findViewById(R.id.select)).setChecked(mStatusMap.containsKey(number));
			}
		};
		setListAdapter(mListAdapter);
		getListView().setEmptyView(findViewById(R.id.list_empty));

		findViewById(R.id.calllog_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With nothing marked, the screen stays open and only shows a toast.
				if (mStatusMap.size() > 0) {
					addToDatabase();
				} else {
					Toast.makeText(RecentCallsActivity.this, R.string.nothing_selected, Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.calllog_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// changeCursor closes the old cursor.
		mListAdapter.changeCursor(null);
		super.onDestroy();
	}

	private void addToDatabase() {
		// Iteration follows HashMap order, so the inserts come in no particular order; a number
		// marked on several rows is inserted once.
		Iterator<String> iter = mStatusMap.keySet().iterator();
		while (iter.hasNext()) {
			String number = iter.next();
			String name = mStatusMap.get(number);
			// A missing cached name goes in as an empty string, so the blacklist row never gets
			// null as its name.
			DbUtils.insertBlacklist(this, number, name == null ? "" : name, Constants.BLOCK_MODE_BOTH);
		}
		finish();
	}

	/**
	 * Marks or unmarks the row's number. Rows without a number (private calls) are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// For a CursorAdapter, getItemAtPosition returns the shared cursor already moved to this
		// row, so the reads below belong to the tapped row.
		Cursor cursor = (Cursor) l.getItemAtPosition(position);
		String number = cursor.getString(COLUMN_NUMBER);
		if (TextUtils.isEmpty(number)) {
			return;
		}
		// A tap toggles: tapping any row of 555 marks 555 with that row's name, and a second tap
		// on any 555 row unmarks it.
		if (mStatusMap.containsKey(number)) {
			mStatusMap.remove(number);
		} else {
			// The name kept is the one from the row that did the marking, even if other rows of
			// the number carry a different cached name.
			mStatusMap.put(number, cursor.getString(COLUMN_NAME));
		}
		((CheckBox) v.findViewById(R.id.select)).setChecked(mStatusMap.containsKey(number));
		// Other rows of the same number follow on their next bind.
		mListAdapter.notifyDataSetChanged();
	}
}
