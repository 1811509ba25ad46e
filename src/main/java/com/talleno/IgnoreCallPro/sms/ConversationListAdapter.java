/*
 * Adapts a cursor of threads to list rows: newView inflates one conversation_header layout per
 * row, and bindView, called for new and recycled rows alike, fills in the contact name, snippet
 * and a short timestamp and tags the row with its address. Cursors given to it must be queried
 * with PROJECTION, because columns are read by fixed position rather than by name.
 */
package com.talleno.IgnoreCallPro.sms;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.R;

import java.util.Date;

/**
 * Rows of a thread list: the phone's conversations, or the app's own threads table, which has the
 * same columns.
 */
public class ConversationListAdapter extends CursorAdapter {
	/**
	 * The COLUMN_* indices below are positions in this array.
	 */
	public static final String[] PROJECTION = new String[] {
		Threads._ID, Threads.DATE, Threads.MESSAGE_COUNT, Threads.SNIPPET, Threads.READ, Threads.ADDRESS
	};
	/**
	 * Fixed positions in PROJECTION: DATE is index 1, SNIPPET 3, ADDRESS 5; reordering PROJECTION
	 * without changing these reads the wrong columns.
	 */
	private static final int COLUMN_DATE = 1;
	private static final int COLUMN_SNIPPET = 3;
	private static final int COLUMN_ADDRESS = 5;

	private final LayoutInflater mFactory;

	public ConversationListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		// One inflater, built from the constructor's context, serves every newView call.
		mFactory = LayoutInflater.from(context);
	}

	/**
	 * The contact name, or the number itself when no contact has it.
	 */
	public String getNameFromCache(String number) {
		return ContactInfoCache.getInstance(mContext).getContactName(number);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String address = cursor.getString(COLUMN_ADDRESS);
		// The screens read the row's number from its tag.
		view.setTag(address);
		((TextView) view.findViewById(R.id.from)).setText(getNameFromCache(address));
		((TextView) view.findViewById(R.id.subject)).setText(cursor.getString(COLUMN_SNIPPET));
		((TextView) view.findViewById(R.id.date)).setText(formatTimeStamp(context, cursor.getLong(COLUMN_DATE)));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false so the list, not the inflater, adds the row to parent, while
		// parent still supplies the layout parameters.
		return mFactory.inflate(R.layout.conversation_header, parent, false);
	}

	/**
	 * Formats a time as the status notice does: the time for today, else the date.
	 */
	public static String formatTimeStamp(Context context, long when) {
		Date date = new Date(when);
		return DateUtils.isToday(when) ? DateFormat.getTimeFormat(context).format(date)
				: DateFormat.getDateFormat(context).format(date);
	}
}
