/*
 * Runs a screen that writes SMS messages and shows one conversation's history. Recipients come
 * from an autocomplete field backed by contact phone numbers, or from a contact picker. Sending
 * first stores each message as a row in the app's SMS provider. It then passes the text to
 * SmsManager, and a result broadcast later rewrites that row's status. The history for the current
 * thread is loaded by an AsyncQueryHandler into MessageListAdapter and loaded again whenever the
 * provider changes. mThreadId is shared state: it decides whether recipients are parsed from the
 * editor or taken from the stored thread address.
 */
package com.talleno.IgnoreCallPro.records;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.talleno.IgnoreCallPro.ContactListActivity;
import com.talleno.IgnoreCallPro.R;
import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData.Nodes;
import com.talleno.IgnoreCallPro.service.SmsResultNotifier;
import com.talleno.IgnoreCallPro.sms.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;

public class ComposeMessages extends Activity {
	private ListView mMsgListView;
	private MessageListAdapter mMsgListAdapter;
	private EditText mSendText;
	private MultiAutoCompleteTextView contactEditor;
	private Button mSendButton;
	private TextView mTextCounter;

	// Set when the message list data changes; cleared once the thread is marked as read
	private boolean mPossiblePendingNotification;

	/**
	 * Zero means no conversation is open yet; any other value hides the recipients row and limits
	 * every history query and status update to that thread.
	 */
	private long mThreadId;

	/**
	 * The address on the thread's most recent message; it becomes the only recipient once a thread
	 * is open.
	 */
	private String mRecipientAddress;

	private static final int ACTIVITY_PICK_CONTACTS = 1000;
	/**
	 * The counter also appears whenever calculateLength reports this many code units or fewer left
	 * in the current part.
	 */
	private static final int CHARS_REMAINING_BEFORE_COUNTER_SHOWN = 10;

	/**
	 * Column order matters: ContactListAdapter reads index 1 as the number and index 2 as the
	 * name.
	 */
	private static final String[] PEOPLE_PROJECTION = new String[] {
			Contacts.Phones._ID, Contacts.Phones.NUMBER, Contacts.People.NAME, };

	/**
	 * Every edit of the recipients counts as user interaction, so a pending mark-as-read can run.
	 */
	private final TextWatcher mRecipientsWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Don't do anything
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			onUserInteraction();
		}

		public void afterTextChanged(Editable e) {
			updateSendButtonState();
		}
	};
	
	
	/**
	 * Updates stored rows when a send result arrives; the "_id" extra carries a thread id, not a
	 * message id.
	 */
	private BroadcastReceiver smsStatusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				boolean status = intent.getBooleanExtra("sms_status", false);
				// A missing id reads as 0, and the broadcast is then ignored.
				long _id = intent.getLongExtra("_id", 0);
				long time = intent.getLongExtra("time", 0);
				if (_id != 0) {
					ContentValues values = new ContentValues();
					// An intent without "sms_status" reads as false, so it writes status 128 and
					// type 5; true writes status 0 and leaves type unchanged.
					values.put("status", status ? 0 : 128);
					if (!status) {
						values.put("type", 5);
					}
					// With a time, only the row whose date matches the send time in that thread
					// changes; without one, every row in the thread changes.
					if (time != 0) {
						getContentResolver().update(Nodes.SMS_CONTENT_URI, values, "thread_id=" + _id + " AND date=" + time, null);
					} else {
						getContentResolver().update(Nodes.SMS_CONTENT_URI, values, "thread_id=" + _id, null);
					}
				}
			}
		}
	};

	/**
	 * Item views post here with what 1 or 2 and the message id as a Long in obj; any other what is
	 * ignored.
	 */
	private final Handler mMessageListItemHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String type;

			switch (msg.what) {
			case 1:
				type = "mms";
				break;
			case 2:
				type = "sms";
				break;

			default:
				return;
			}

			// Get the selected message item.
			getMessageItem(type, (Long) msg.obj);
		}
	};

	/**
	 * Tokens tell apart the async operations sent through mBackgroundQueryHandler.
	 */
	private static final int MARK_AS_READ_TOKEN = 9900;
	private static final int MESSAGE_LIST_QUERY_TOKEN = 9527;
	private BackgroundQueryHandler mBackgroundQueryHandler;
	private ContentObserver mMsgListObserver;
	// Each message's result gets its own PendingIntent, so its extras are not replaced
	private static int sResultRequestCode;

	/**
	 * Any change in the list data may mean new unread messages, so it only raises the flag;
	 * checkPendingNotification clears it.
	 */
	private final MessageListAdapter.OnDataSetChangedListener mDataSetChangedListener = new MessageListAdapter.OnDataSetChangedListener() {

		public void onDataSetChanged(MessageListAdapter adapter) {
			mPossiblePendingNotification = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		setContentView(R.layout.compose_message_activity);
		TextView titleView = (TextView) findViewById(R.id.title);
		// The caller can pass "name", "thread_id" or "number"; without a name the title reads as a
		// new message.
		String name = getIntent().getStringExtra("name");
		if (name == null) {
			name = getString(R.string.compose_new_message);
		}
		titleView.setText(name);
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}

		});

		ContentResolver content = getContentResolver();
		Cursor phonesCursor = content.query(Contacts.Phones.CONTENT_URI,
				PEOPLE_PROJECTION, null, null, "name ASC");
		// This cursor stays open for the activity's life and is released in onDestroy through
		// changeCursor(null).
		ContactListAdapter adapter = new ContactListAdapter(this, phonesCursor);

		contactEditor = (MultiAutoCompleteTextView) findViewById(R.id.recipients_editor);
		contactEditor.setAdapter(adapter);
		contactEditor.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		contactEditor.addTextChangedListener(mRecipientsWatcher);
		
		ImageButton contactItem = (ImageButton) findViewById(R.id.recipients_add);
		contactItem.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(ComposeMessages.this, ContactListActivity.class.getName());
				intent.putExtra("add_contact", true);
				startActivityForResult(intent, ACTIVITY_PICK_CONTACTS);
			}

		});

		mTextCounter = (TextView) findViewById(R.id.text_counter);
		mSendText = (EditText) findViewById(R.id.embedded_text_editor);
		mSendText
				.addTextChangedListener((new TextWatcher() {

					public void afterTextChanged(Editable editable) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						onUserInteraction();
						updateSendButtonState();
						updateCounter(s, start, before, count);
					}
				}));

		mSendButton = (Button) findViewById(R.id.send_button);
		mSendButton.setEnabled(false);
		mSendButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				sendMessages();
			}
		});

		mMsgListView = (ListView) findViewById(R.id.history);
		mMsgListView.setDivider(null);

		// A thread id opens an existing conversation; otherwise any "number" extra prefills the
		// recipients field.
		long threadId = getIntent().getLongExtra("thread_id", 0);
		if (threadId == 0) {
			String number = getIntent().getStringExtra("number");
			contactEditor.setText(number);
		} else {
			setThreadId(threadId);
		}
		
		// Created before onStart, which calls startMsgListQuery and needs this handler.
		mBackgroundQueryHandler = new BackgroundQueryHandler(getContentResolver());

		initMessageList();
		
		registerSmsStatusReceiver();
	}

	@Override
	public void onDestroy() {
		unregisterSmsStatusReceiver();
		// initMessageList always runs in onCreate, so the observer is registered by the time it is
		// removed here.
		getContentResolver().unregisterContentObserver(mMsgListObserver);
		((CursorAdapter) contactEditor.getAdapter()).changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Only the text matters here; start, before and count are not read.
	 */
	private void updateCounter(CharSequence text, int start, int before,
			int count) {
		// Below 60 characters the counter is always hidden, which skips the length calculation
		// while typing short texts.
		if (text.length() < 60) {
			mTextCounter.setVisibility(TextView.GONE);
			return;
		}
		int[] params = SmsMessage.calculateLength(text, false);
		/*
		 * SmsMessage.calculateLength returns an int[4] with: int[0] being the
		 * number of SMS's required, int[1] the number of code units used, int[2]
		 * is the number of code units remaining until the next message. int[3]
		 * is the encoding type that should be used for the message.
		 */
		int msgCount = params[0];
		int remainingInCurrentMessage = params[2];
		boolean counterVisible = false;

		// For example, if calculateLength reports one part with 5 units left, the counter reads "5
		// / 1"; with two parts it shows no matter how many units remain.
		if (msgCount > 1 || remainingInCurrentMessage <= CHARS_REMAINING_BEFORE_COUNTER_SHOWN) {
			counterVisible = true;
		}

		if (counterVisible) {
			mTextCounter.setText(remainingInCurrentMessage + " / " + msgCount);
			mTextCounter.setVisibility(TextView.VISIBLE);
		} else {
			mTextCounter.setVisibility(TextView.GONE);
		}
	}

	private void updateSendButtonState() {
		// Whitespace-only text keeps Send disabled; the recipients field has no effect on the
		// button.
		if (mSendText.getText().toString().trim().length() == 0) {
			mSendButton.setEnabled(false);
		} else {
			mSendButton.setEnabled(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked; any returned "list" replaces the whole recipients text.
		if (requestCode == ACTIVITY_PICK_CONTACTS && data != null) {
			contactEditor.setText(data.getStringExtra("list"));
		}
	}

	/**
	 * Splits the text into carrier-sized parts and sends each one with its own result
	 * PendingIntent carrying the same id and time. Null address or empty text sends nothing.
	 */
	public void sendMessage(String addr, String szText, long _id, long time) {
		if (addr == null || szText == null || szText.length() == 0) {
			return;
		}
		SmsManager sm = SmsManager.getDefault();

		ArrayList<String> smsArray = sm.divideMessage(szText);
		for (int i = 0; i < smsArray.size(); i++) {
			Intent status = new Intent(this, SmsResultNotifier.class);
			status.putExtra("sms_status_required", true);
			status.putExtra("_id", _id);
			status.putExtra("time", time);
			// The counter increases for every part, so a three-part message uses three request
			// codes and three separate PendingIntents.
			PendingIntent sender = PendingIntent.getBroadcast(this, sResultRequestCode++, status, PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				sm.sendTextMessage(addr, null, smsArray.get(i), sender, null);
			} catch (Exception ex) {
				// Marked failed, as a failed result would mark it
				sendBroadcast(new Intent("com.talleno.IgnoreCallPro.SMS_STATUS").putExtra("_id", _id).putExtra("time", time));
			}
		
		}
	}
	
	private void registerSmsStatusReceiver() {
		IntentFilter intentFilter = new IntentFilter("com.talleno.IgnoreCallPro.SMS_STATUS");
		registerReceiver(smsStatusReceiver, intentFilter);
	}
	
	private void unregisterSmsStatusReceiver() {
		unregisterReceiver(smsStatusReceiver);
	}

	/**
	 * Also loads the address of the thread's newest message; the LIMIT clause rides inside the
	 * sort-order argument.
	 */
	private void setThreadId(long threadId) {
		mThreadId = threadId;
		if (mThreadId != 0) {
			findViewById(R.id.recipients).setVisibility(View.GONE);
			Cursor cursor = getContentResolver().query(Nodes.SMS_CONTENT_URI, new String[] { "_id", "address" }, "thread_id=" + mThreadId, null, "date DESC LIMIT 1");
			if (cursor != null && cursor.moveToFirst()) {
				mRecipientAddress = cursor.getString(1);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Each recipient gets its own timestamp, which lets the status receiver match the row by
	 * thread and date.
	 */
	private void sendMessages() {
		String listString = contactEditor.getText().toString().trim();

		// An open thread needs no typed recipients, because the address comes from
		// mRecipientAddress.
		if (mThreadId == 0 && (listString == null || listString.length() == 0)) {
			Toast.makeText(this, R.string.recipents_null, Toast.LENGTH_LONG).show();
			return;
		}

		List<String> recipents = getRecipentsList(listString);
		// Null means a recipient token failed to parse, or a thread is open but its address was
		// never found.
		if (recipents == null) {
			Toast.makeText(this, R.string.recipents_error, Toast.LENGTH_LONG).show();
			return;
		}

		int count = recipents.size();
		String address;
		String msg = mSendText.getText().toString();
		// After the loop this holds the thread id from the last recipient's insert; a new
		// conversation then follows that last recipient's thread.
		long _id = 0;
		for (int i = 0; i < count; i++) {
			address = recipents.get(i);
			long time = System.currentTimeMillis();
			_id = addMessagesToDB(address, msg, time);
			sendMessage(address, msg, _id, time);
		}
		mSendText.setText("");
		if (mThreadId == 0) {
			setThreadId(_id);
		}

		// Reloads the history right away instead of waiting for the observer.
		startMsgListQuery();
	}

	/**
	 * Inserts an outgoing, already-read row and returns its thread id: the open thread if there is
	 * one, otherwise the thread_id read back from the inserted row's Uri, or -1 if that read
	 * fails.
	 */
	private long addMessagesToDB(String phoneNr, String msg, long time) {
		Uri.Builder uriBuilder = Nodes.SMS_CONTENT_URI.buildUpon();
		// The recipient also rides as a query parameter on the insert Uri.
		uriBuilder.appendQueryParameter("recipient", phoneNr);
		Uri uriSms = uriBuilder.build();

		ContentValues values = new ContentValues();
		values.put("address", phoneNr);
		values.put("date", time);
		values.put("body", msg);
		values.put("status", 0);
		values.put("read", 1);
		values.put("type", 2);
		// The thread is set only when known; a new conversation leaves thread_id to the provider.
		if (mThreadId != 0) {
			values.put("thread_id", mThreadId);
		}
		Uri data = getContentResolver().insert(uriSms, values);
		
		long threadId = -1;
		if (mThreadId != 0) {
			threadId = mThreadId;
		} else if (data != null) {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(data, new String[] {"thread_id"}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return threadId;
	}

	/**
	 * Tokens come from splitting on commas without trimming, so " Ann<555>" parses to "555"; empty
	 * tokens from a trailing comma are skipped.
	 */
	private List<String> getRecipentsList(String listString) {
		ArrayList<String> recipents = new ArrayList<String>();
		String[] strArray;
		if (mThreadId != 0 && mRecipientAddress != null) {
			recipents.add(mRecipientAddress);
		} else if (mThreadId == 0) {
			strArray = listString.split(",");
			int count = strArray.length;
			String number;
			for (int i = 0; i < count; i++) {
				if (strArray[i].length() == 0) {
					continue;
				}
				number = getNumber(strArray[i]);
				if (number != null) {
					recipents.add(number);
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
		return recipents;
	}

	@Override
	protected void onStart() {
		super.onStart();
		startMsgListQuery();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mMsgListAdapter != null) {
			// Releasing the cursor while hidden stops it holding data; onStart queries again.
			mMsgListAdapter.changeCursor(null);
		}
	}

	private void initMessageList() {
		if (mMsgListAdapter != null) {
			return;
		}

		// The observer watches descendant Uris too, so any change under the SMS Uri reloads the
		// list.
		mMsgListObserver = new ContentObserver(new Handler()) {

			@Override
			public void onChange(boolean selfUpdate) {
				startMsgListQuery();
			}
		};

		getContentResolver().registerContentObserver(Nodes.SMS_CONTENT_URI, true, mMsgListObserver);

		// The adapter starts with no cursor; the first cursor arrives through onQueryComplete.
		mMsgListAdapter = new MessageListAdapter(this, null, mMsgListView, true, 0);
		mMsgListAdapter.setOnDataSetChangedListener(mDataSetChangedListener);
		mMsgListAdapter.setMsgListItemHandler(mMessageListItemHandler);
		mMsgListView.setAdapter(mMsgListAdapter);
		mMsgListView.setItemsCanFocus(false);
		mMsgListView.setVisibility(View.VISIBLE);
		// The clicked row view is assumed to be a MessageListItem, which handles its own click.
		mMsgListView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MessageListItem mli = (MessageListItem) view;
				mli.onMessageListItemClick();
			}
		});
	}

	@Override
	public void onUserInteraction() {
		checkPendingNotification();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			checkPendingNotification();
		}
	}

	/**
	 * Marking waits for both new data and window focus, so messages that arrive while the screen
	 * is covered stay unread.
	 */
	private void checkPendingNotification() {
		if (mPossiblePendingNotification && hasWindowFocus()) {
			markAsRead(mThreadId);
			mPossiblePendingNotification = false;
		}
	}

	private void markAsRead(long threadId) {		
		if (threadId > 0) {
			// The thread's unread messages; sms/# would name one message, not the thread.
			Uri threadUri = Nodes.SMS_CONTENT_URI;
			ContentValues mReadContentValues = new ContentValues(1);
			mReadContentValues.put("read", 1);
			// Only unread rows in the thread are touched, and the update runs off the UI thread
			// through startUpdate.
			String selection = "thread_id=? AND read = 0";
			mBackgroundQueryHandler.startUpdate(MARK_AS_READ_TOKEN, null, threadUri, mReadContentValues, selection, new String[] { String.valueOf(threadId) });
		}
	}
	
	private void startMsgListQuery() {

		// Without a thread there is nothing to query, so a new compose screen shows an empty list
		// until the first send.
		if (mThreadId > 0) {
			// Cancelling the earlier query with the same token keeps an older result from
			// replacing a newer one.
			mBackgroundQueryHandler.cancelOperation(MESSAGE_LIST_QUERY_TOKEN);
			try {
				// Query for this thread in the messages table.
				mBackgroundQueryHandler.startQuery(MESSAGE_LIST_QUERY_TOKEN,
						null, Nodes.SMS_CONTENT_URI,
						MessageListAdapter.PROJECTION, "thread_id=" + mThreadId, null,
						"date ASC");
			} catch (SQLiteException e) {
				SqliteWrapper.checkSQLiteException(this, e);
			}
		}
	}
	
	private final class BackgroundQueryHandler extends AsyncQueryHandler {

		public BackgroundQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case MESSAGE_LIST_QUERY_TOKEN:
				// changeCursor also closes the adapter's previous cursor.
				mMsgListAdapter.changeCursor(cursor);
				break;
			default:
				break;
			}
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			switch (token) {
			default:
				break;
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			switch (token) {
			default:
				break;
			}
		}
	}

	private void editMessageItem(MessageItem msgItem) {
		editSmsMessageItem(msgItem);
	}

	/**
	 * Deletes the message row by its id; the content observer then reloads the list without it.
	 */
	private void editSmsMessageItem(MessageItem msgItem) {
		Uri uri = ContentUris.withAppendedId(Nodes.SMS_CONTENT_URI,
				msgItem.mMsgId);
		SqliteWrapper.delete(this, getContentResolver(), uri, null, null);
	}

	/**
	 * Returns null when the adapter's cursor is closed or not on a row; otherwise the adapter
	 * builds or reuses the item for that id.
	 */
	private MessageItem getMessageItem(String type, long msgId) {
		Cursor cursor = mMsgListAdapter.getCursor();
		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
			return null;
		}
		return mMsgListAdapter.getCachedMessageItem(type, msgId, cursor);
	}

	/**
	 * Makes the "Name<number>" form that getNumber parses back; without a name only the number is
	 * used.
	 */
	private static String getFormatName(String name, String number) {
		if (name != null) {
			return name + "<" + number + ">";
		} else {
			return number;
		}
	}

	/**
	 * Accepts either a bare number made only of digits, '+', '-' and spaces, or text ending in
	 * '>', from which the part after the first '<' is taken. For example, "Ann<+1 555>" gives "+1
	 * 555", "12a" gives null and "Ann<555" gives null.
	 */
	private static String getNumber(String formatString) {
		String number = formatString;
		if (number.length() == 0) {
			return null;
		}
		int index = number.indexOf('<');
		if (index == -1) {
			for (int i = 0; i < number.length(); i++) {
				char c = number.charAt(i);
				if ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == ' ') {

				} else {
					return null;
				}
			}
		} else {
			if (!number.endsWith(">")) {
				return null;
			}
			number = number.substring(index + 1, number.length() - 1);
		}
		return number;
	}

	/**
	 * Returns the text before the first '<', so "Ann<555>" gives "Ann"; with no '<' it returns an
	 * empty string.
	 */
	private static String getName(String formatString) {
		int index = formatString.indexOf('<');
		String name = "";
		if (index != -1) {
			name = formatString.substring(0, index);
		}
		return name;
	}

	/**
	 * Supplies the recipient suggestions: each phone row is shown and inserted as "Name<number>".
	 */
	public static class ContactListAdapter extends CursorAdapter implements Filterable {
		private LayoutInflater mLayoutInflater;
		private ContentResolver mContent;

		public ContactListAdapter(Context context, Cursor c) {
			super(context, c);
			mContent = context.getContentResolver();
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = mLayoutInflater;
			final View view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view).setText(getFormatName(cursor.getString(2), cursor.getString(1)));
		}

		@Override
		public String convertToString(Cursor cursor) {
			return getFormatName(cursor.getString(2), cursor.getString(1));
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Cursor cursor;

			if (getFilterQueryProvider() != null) {
				cursor = getFilterQueryProvider().runQuery(constraint);
			} else {
				StringBuilder buffer = null;
				String[] args = null;
				if (constraint != null) {
					buffer = new StringBuilder();
					buffer.append("UPPER(");
					buffer.append(Contacts.People.NAME);
					buffer.append(") GLOB ?");
					args = new String[] { constraint.toString().toUpperCase() + "*" };
				}
				cursor = mContent.query(Contacts.Phones.CONTENT_URI, PEOPLE_PROJECTION, buffer == null ? null : buffer.toString(), args, "name ASC");
			}

			return cursor;
		}

	}
}
