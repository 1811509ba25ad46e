/*
 * Runs a compose-and-conversation screen: the user picks recipients from a contacts autocomplete
 * or a picker activity, types a body and sends it, and each message is both sent through
 * SmsManager and recorded in the app's own SMS table. sendMessages resolves the recipients,
 * inserts one row per recipient through addMessagesToDB, then sendMessage sends the parts with
 * PendingIntents carrying the thread id and insert time. smsStatusReceiver later rewrites that
 * row's status. Once a thread id is known, startMsgListQuery fills the history list through
 * BackgroundQueryHandler, and a ContentObserver repeats that query on every table change.
 * mThreadId is the shared state: zero means a new message with an editable recipient field,
 * nonzero means a fixed conversation.
 */
package com.talleno.IgnoreCallPro.records;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.talleno.IgnoreCallPro.ContactListActivity2;
import com.talleno.IgnoreCallPro.R;
import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData;
import com.talleno.IgnoreCallPro.service.SmsResultNotifier;
import com.talleno.IgnoreCallPro.sms.SqliteWrapper;

import java.util.ArrayList;
import java.util.List;

public class ComposeMessages2 extends Activity {
	
    /**
     * Column order matters: ContactListAdapter reads index 1 as the number and index 2 as the
     * display name.
     */
    private final static String[] PEOPLE_PROJECTION2 = new String[] {
            Phone._ID,  Phone.NUMBER, Phone.DISPLAY_NAME,
    };
	
	/**
	 * These tokens only tell the AsyncQueryHandler callbacks and cancelOperation which operation a
	 * result belongs to; onQueryComplete acts only on the list query token.
	 */
	private static final int MESSAGE_LIST_QUERY_TOKEN = 9527;
	private static final int MARK_AS_READ_TOKEN = 9900;
	
	private static final int ACTIVITY_PICK_CONTACTS = 1000;
	
	/**
	 * The counter stays hidden until a message is within this many characters of its limit; it
	 * also sets the 60-character floor in updateCounter (70 minus 10).
	 */
	private static final int CHARS_REMAINING_BEFORE_COUNTER_SHOWN = 10;
	
	private TextView mTextCounter;
	
	private MultiAutoCompleteTextView contactEditor;
	private EditText mSendText;
	private Button mSendButton;
	
	private ListView mMsgListView;
	private MessageListAdapter mMsgListAdapter;
	
    /**
     * Set whenever the list adapter reports new data, and cleared in checkPendingNotification once
     * the thread has been marked read while the window has focus.
     */
    private boolean mPossiblePendingNotification;
    /**
     * Zero means no conversation yet; sendMessages sets it from the thread id returned for the
     * last recipient.
     */
    private long mThreadId;
    /**
     * Address of the newest row in the thread, used as the only recipient once mThreadId is
     * nonzero.
     */
    private String mRecipientAddress;
    
    private BackgroundQueryHandler mBackgroundQueryHandler;
    private ContentObserver mMsgListObserver;
    // Each message's result gets its own PendingIntent, so its extras are not replaced
    private static int sResultRequestCode;
    
    /**
     * Any edit in the recipient field counts as user interaction, so a pending mark-as-read can
     * run; the send button depends only on the body, but it is refreshed here as well.
     */
    private final TextWatcher mRecipientsWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	onUserInteraction();
        }
        public void afterTextChanged(Editable s) {
        	updateSendButtonState();
        }
    };
	
	/**
	 * Updates the app's SMS row after a send attempt. The "_id" extra carries a thread id and
	 * "time" carries the insert timestamp, so thread plus date names the single row written by
	 * addMessagesToDB; without a time, every row in the thread is updated. A missing "sms_status"
	 * reads as false, which is how the exception path in sendMessage marks its row as failed.
	 */
	private BroadcastReceiver smsStatusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {			
			if(intent != null) {
				boolean status = intent.getBooleanExtra("sms_status", false);
				long _id = intent.getLongExtra("_id", 0);
				long lastInsertSmsDate = intent.getLongExtra("time", 0);
				if(_id != 0) {
					ContentValues values = new ContentValues();
					// 0 = sent successfully, 128 = failed
					values.put("status", status ? 0 : 128);
					if(!status) {
						values.put("type", 5);
					}
					if(lastInsertSmsDate != 0) {
						getContentResolver().update(IgnoreCallNodeData.Nodes.SMS_CONTENT_URI, values, "thread_id=" + _id + " AND date=" + lastInsertSmsDate, null);
					}else {
						getContentResolver().update(IgnoreCallNodeData.Nodes.SMS_CONTENT_URI, values, "thread_id=" + _id, null);
					}
				}
			}
		}
	};
	
	/**
	 * Messages from list items: what 1 looks up an mms item and 2 an sms item, with obj holding
	 * the message id as a Long; any other code is ignored.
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
			getMessageItem(type, (Long) msg.obj);
		}
	};
	
    private final MessageListAdapter.OnDataSetChangedListener
            mDataSetChangedListener = new MessageListAdapter.OnDataSetChangedListener() {
        public void onDataSetChanged(MessageListAdapter adapter) {
            mPossiblePendingNotification = true;
        }
    };
	
	/**
	 * Reads three intent extras: "name" titles the screen, falling back to the new-message string;
	 * a nonzero "thread_id" opens an existing conversation; otherwise "number" prefills the
	 * recipients. The query handler and message list are built here, before onStart calls
	 * startMsgListQuery, which needs both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.compose_message_activity);
		
        TextView title = (TextView)findViewById(R.id.title);
        String name = getIntent().getStringExtra("name");
        if(name == null) {
        	name = getString(R.string.compose_new_message);
        }
        title.setText(name);
        
		Button back = (Button) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// This cursor feeds the autocomplete adapter and is released in onDestroy through
		// changeCursor(null).
		ContentResolver content = getContentResolver();
		Cursor cursor = content.query(Phone.CONTENT_URI,
                PEOPLE_PROJECTION2, null, null, Phone.DISPLAY_NAME
                + " COLLATE LOCALIZED ASC");

		ContactListAdapter adapter = new ContactListAdapter(this, cursor);
		
		contactEditor = (MultiAutoCompleteTextView) findViewById(R.id.recipients_editor);
		contactEditor.setAdapter(adapter);
		// The comma tokenizer separates completed entries with commas, which is the separator
		// getRecipentsList splits on.
		contactEditor.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		contactEditor.addTextChangedListener(mRecipientsWatcher);
		
		ImageButton addContact = (ImageButton) findViewById(R.id.recipients_add);
		addContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClassName(ComposeMessages2.this, ContactListActivity2.class
						.getName());
				intent.putExtra("add_contact", true);
				startActivityForResult(intent, ACTIVITY_PICK_CONTACTS);
			}
		});
		
		mTextCounter = (TextView) findViewById(R.id.text_counter);
		
		mSendText = (EditText) findViewById(R.id.embedded_text_editor);
		mSendText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
		    	onUserInteraction();
		    	updateSendButtonState();
				updateCounter(s, start, before, count);
			}

		});
		
		mSendButton = (Button) findViewById(R.id.send_button);
		// Stays disabled until the body holds non-whitespace text; updateSendButtonState toggles
		// it afterwards.
		mSendButton.setEnabled(false);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				sendMessages();
			}
		});
		
		mMsgListView = (ListView) findViewById(R.id.history);
	    mMsgListView.setDivider(null);
		
		long threadId = getIntent().getLongExtra("thread_id", 0);
		if(threadId == 0) {
			String number = getIntent().getStringExtra("number"); 
			contactEditor.setText(number);
	    }else {
	    	setThreadId(threadId);
	    }
		
		mBackgroundQueryHandler = new BackgroundQueryHandler(getContentResolver());
		
		initMessageList();
		
		registerSmsStatusReceiver();
	}
	
    /**
     * Undoes the receiver and observer registrations made in onCreate.
     */
    @Override
    public void onDestroy() {    	
   		unregisterSmsStatusReceiver();
        getContentResolver().unregisterContentObserver(mMsgListObserver);
        ((CursorAdapter) contactEditor.getAdapter()).changeCursor(null);
        super.onDestroy();
    }
    
	/**
	 * Skips the length calculation below 60 characters. Past that, SmsManager's length math
	 * decides: for example, 65 characters that need 16-bit encoding give one part with 5 left, so
	 * "5 / 1" shows; 65 plain 7-bit characters leave 95, so the counter stays hidden.
	 */
	private void updateCounter(CharSequence text, int start, int before, int count) {
		if(text.length() < (70-CHARS_REMAINING_BEFORE_COUNTER_SHOWN)) {
			mTextCounter.setVisibility(View.GONE);
		} else {
			int[] params = SmsMessage.calculateLength(text, false);
			/*
			 * params[0] is the number of messages required
			 * params[2] is the number of characters until the next message.
			 */
			boolean showCounter =
					 params[0] > 1 ||
					 params[2] <= CHARS_REMAINING_BEFORE_COUNTER_SHOWN;

			if (showCounter) {
				mTextCounter.setText(new StringBuilder().append(params[2])
						.append(" / ").append(params[0]).toString());
				mTextCounter.setVisibility(View.VISIBLE);
			} else {
				mTextCounter.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Recipients are not checked here; sendMessages checks them and shows a toast when they are
	 * missing or invalid.
	 */
	private void updateSendButtonState() {
		if (mSendText.getText().toString().trim().length() == 0) {
			mSendButton.setEnabled(false);
		} else {
			mSendButton.setEnabled(true);
		}
	}
	
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);

	        // The "list" extra replaces the whole recipient text rather than adding to it.
	        if(requestCode == ACTIVITY_PICK_CONTACTS) {
	        	if(data != null) {
	        		contactEditor.setText(data.getStringExtra("list"));
	        	}
	        }
	    }
    
	/**
	 * Splits the body with divideMessage and sends each part with its own result PendingIntent.
	 * Every part carries the same thread id and date, so each part's result updates the same row.
	 * A null address or an empty text sends nothing.
	 */
	public void sendMessage(String address, String szText, long threadId, long date) {
       if (address == null || szText == null || szText.length() == 0) {
           return;
       }
       
       SmsManager sm = SmsManager.getDefault();
       ArrayList<String> msgs = sm.divideMessage(szText);
   	   for(int i=0;i<msgs.size();i++) {
       	Intent intent = new Intent(this, SmsResultNotifier.class);
       	intent.putExtra("sms_status_required", true);
       	intent.putExtra("_id", threadId);
       	intent.putExtra("time", date);
      	PendingIntent sender = PendingIntent.getBroadcast(this, sResultRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
     	try {
       		sm.sendTextMessage(address, null, msgs.get(i), sender, null);
     	}catch(Exception e) {
     		// Marked failed, as a failed result would mark it
     		sendBroadcast(new Intent("com.talleno.IgnoreCallPro.SMS_STATUS").putExtra("_id", threadId).putExtra("time", date));
     	}
    	}
	}
	
	/**
	 * The receiver lives from onCreate to onDestroy, so status updates are only applied while this
	 * activity exists.
	 */
	private void registerSmsStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talleno.IgnoreCallPro.SMS_STATUS");
		registerReceiver(smsStatusReceiver, filter);
	}
	
	private void unregisterSmsStatusReceiver() {
		unregisterReceiver(smsStatusReceiver);
	}
	
    /**
     * A nonzero id hides the recipient row and reads the address of the newest message in the
     * thread (date DESC LIMIT 1); if no row is found, mRecipientAddress keeps its previous value.
     */
    private void setThreadId(long threadId) {
    	mThreadId = threadId;
    	if(mThreadId != 0) {
    		findViewById(R.id.recipients).setVisibility(View.GONE);
    		Cursor cursor = getContentResolver().query(IgnoreCallNodeData.Nodes.SMS_CONTENT_URI, new String[] {"_id", "address" }, "thread_id=" + mThreadId, null, "date" + " DESC LIMIT 1");
    		if(cursor != null) {
        		if(cursor.moveToFirst()) {
        			mRecipientAddress = cursor.getString(1);
        		}
        		cursor.close();
        	}
    	}
    } 
	
	/**
	 * Sending needs either an existing thread or some recipient text. A null from getRecipentsList
	 * shows recipents_error, and nothing is sent. Each recipient gets its own timestamp, database
	 * row and send. After the loop, a new conversation adopts the thread id returned for the last
	 * recipient, which hides the recipient field, and the list is queried again.
	 */
	private void sendMessages() {
		String list = contactEditor.getText().toString().trim();
		if(mThreadId != 0 || (list != null && list.length() != 0)) {
			List<String> recipents = getRecipentsList(list);
			if(recipents != null) {
				int size = recipents.size();
				String szText = mSendText.getText().toString();
				long _id = 0;
				for(int i=0;i<size;i++) {
					String number = recipents.get(i);
					// The same date goes into the row and into the PendingIntent, so the status
					// receiver's date match finds this row.
					long date = System.currentTimeMillis();
					_id = addMessagesToDB(number, szText, date);
					sendMessage(number, szText, _id, date);
				}
		    	mSendText.setText("");
		    	if(mThreadId == 0) {
		    		setThreadId(_id);
		    	}
		    	startMsgListQuery();
				}else {
					Toast.makeText(this, R.string.recipents_error, Toast.LENGTH_LONG).show();
				}
		}else {
			Toast.makeText(this, R.string.recipents_null, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Inserts an outgoing row (read 1, status 0) and returns a thread id. The id is mThreadId when
	 * that is set; otherwise it is the thread_id read back from the inserted row's Uri, or -1 if
	 * the insert returned null or the read finds no row.
	 */
	private long addMessagesToDB(String phoneNr, String msg, long date) {
        Uri.Builder builder = IgnoreCallNodeData.Nodes.SMS_CONTENT_URI.buildUpon();
        builder.appendQueryParameter("recipient", phoneNr);
        Uri uriSms = builder.build();
        
        ContentValues values = new ContentValues();
        values.put("address", phoneNr);// 存入收件人
        values.put("date", date);// 存入发件时间
        values.put("body", msg);// 存入发件内容
        values.put("status", 0);
        values.put("read", 1);
        values.put("type", 2);
        // Only an existing conversation fixes thread_id; for a new one the column is left out, and
        // the value the row ends up with is read back below.
        if(mThreadId != 0) {
        	values.put("thread_id", mThreadId);
        }
        Uri data = getContentResolver().insert(uriSms, values);
        long threadId = -1;
        if(mThreadId != 0) {
        	threadId = mThreadId;
        }else {
        	if (data != null) {
        		Cursor c = null;
        		try {
        			c = getContentResolver().query(data,
        					new String[] { "thread_id" },
        							null, null, null);

        			if (c != null && c.moveToFirst()) {
        				return c.getLong(0);
        			}

        		} finally {
        			if (c != null) {
        				c.close();
        			}
        		}
        	}
        }
        return threadId;
    }
	
	/**
	 * In an existing thread the result is the stored address, or null if none is known. Otherwise
	 * the comma list is split, e.g. "Ann<555-1234>, +1 555 0100" gives "555-1234" and " +1 555
	 * 0100". Empty tokens are skipped, and any token getNumber rejects makes the whole result
	 * null.
	 */
	private List<String> getRecipentsList(String listString) {
		ArrayList<String> recipents = new ArrayList<String>();
		if(mThreadId != 0 && mRecipientAddress != null) {
			recipents.add(mRecipientAddress);
		}else if(mThreadId != 0) {
			return null;
		}else {
			String[] numbers = listString.split(",");
			for(int i=0;i<numbers.length;i++) {
				if(numbers[i].length() != 0) {
					String number = getNumber(numbers[i]);
					if(number != null) {
						recipents.add(number);
					}else {
						return null;
					}
				}
			}
		}
		return recipents;
	}
	
    /**
     * onStop drops the list cursor, so onStart queries again to refresh the list when the screen
     * returns.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startMsgListQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMsgListAdapter != null) {
            mMsgListAdapter.changeCursor(null);
        }
    }
	
    /**
     * Builds the "Name<number>" form shown in the dropdown and inserted on a pick, which getNumber
     * reverses; ("Ann", "555") gives "Ann<555>", and a null name gives just "555".
     */
    private static String getFormatName(String name, String number) {
    	if(name == null) {
    		return number;
    	}else {
    		return new StringBuilder(name).append("<").append(number).append(">").toString();
    	}
    }
    
    /**
     * Without '<', the token is accepted only if every character is a digit, '+', '-' or a space,
     * and it is returned unchanged. With '<', it must end in '>', and the text after the first '<'
     * without the last character is returned: "Ann<555-1234>" has '<' at index 3 and length 13, so
     * substring(4, 12) gives "555-1234".
     */
    private static String getNumber(String formatString) {
    	if(formatString.length() == 0) {
    		return null;
    	}
    	int index = formatString.indexOf('<');
    	if(index == -1) {
    		int i = 0;
    		for(i=0;i<formatString.length();i++) {
    			char c = formatString.charAt(i);
    			if((c >= '0' && c <= '9') || c == '+' || c == '-' || c == ' ') {
    			}else {
    				return null;
    			}
    		}
    		return formatString;
    	}else {
    		if(!formatString.endsWith(">")) {
    			return null;
    		}
    		return formatString.substring(index+1, formatString.length()-1);
    	}
    }
	
    /**
     * Supplies autocomplete rows from a phone-contacts cursor; both the row text and the text
     * inserted on a pick come from getFormatName, so picked entries always parse in getNumber.
     */
    public static class ContactListAdapter extends CursorAdapter implements Filterable {
	        private ContentResolver mContent;
	        private LayoutInflater mLayoutInflater;

	        public ContactListAdapter(Context context, Cursor c) {
	            super(context, c);
	            mContent = context.getContentResolver();
	            mLayoutInflater = LayoutInflater.from(context);
	        }

	        @Override
	        public View newView(Context context, Cursor cursor, ViewGroup parent) {
	            final View view = mLayoutInflater.inflate(android.R.layout.
	            		simple_dropdown_item_1line, parent, false);
	            return view;
	        }

	        @Override
	        public void bindView(View view, Context context, Cursor cursor) {
	            final TextView textView = (TextView) view;
	            textView.setText(getFormatName(cursor.getString(2), cursor.getString(1)));
	        }

	        @Override
	        public String convertToString(Cursor cursor) {
	            return getFormatName(cursor.getString(2), cursor.getString(1));
	        }

	        @Override
	        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	            if (getFilterQueryProvider() != null) {
	                return getFilterQueryProvider().runQuery(constraint);
	            }

	            StringBuilder buffer = null;
	            String[] args = null;
	            if (constraint != null) {
	                buffer = new StringBuilder();
	                buffer.append("UPPER(");
	                buffer.append(Phone.DISPLAY_NAME);
	                buffer.append(") GLOB ?");
	                args = new String[] { constraint.toString().toUpperCase() + "*" };
	            }
	            
	            return mContent.query(Phone.CONTENT_URI,
	                    PEOPLE_PROJECTION2,
	                    buffer == null ? null : buffer.toString(),
	                    args,
	                    Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	        }

	    }

	

	   /**
	    * Besides the framework calls, both text watchers call this directly, so typing also counts
	    * as interaction.
	    */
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
	     * Marks the thread read only when the adapter has delivered data since the last mark and
	     * the window has focus, so messages arriving while the screen is in the background stay
	     * unread.
	     */
	    private void checkPendingNotification() {
	        if (mPossiblePendingNotification && hasWindowFocus()) {
	            markAsRead(mThreadId);
	            mPossiblePendingNotification = false;
	        }
	    }
	    
	    /**
	     * Runs an asynchronous update setting read to 1 on the thread's unread rows; a thread id
	     * of zero or below is skipped, and the update's result is not used.
	     */
	    private void markAsRead(final long threadId) {
	        if (threadId > 0) {
	            // The thread's unread messages; sms/# would name one message, not the thread.
	            final Uri threadUri = IgnoreCallNodeData.Nodes.SMS_CONTENT_URI;
	            final ContentValues values = new ContentValues(1);
	            values.put("read", 1);
	            final StringBuilder whereClause =
	                new StringBuilder("thread_id=? AND ").append("read").append(" = 0");
	            mBackgroundQueryHandler.startUpdate(MARK_AS_READ_TOKEN, null,
	                    threadUri, values, whereClause.toString(), new String[] { String.valueOf(threadId) });
	        }
	    }
	    
	   /**
	    * Only a completed list query is used, and its cursor is swapped into the adapter; the
	    * delete and update callbacks do nothing.
	    */
	   private final class BackgroundQueryHandler extends AsyncQueryHandler {
	        public BackgroundQueryHandler(ContentResolver contentResolver) {
	            super(contentResolver);
	        }

	        @Override
	        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	            switch(token) {
	                case MESSAGE_LIST_QUERY_TOKEN:
	                    mMsgListAdapter.changeCursor(cursor);
	                    break;

	                default:
	                    break;
	            }
	        }

	        @Override
	        protected void onDeleteComplete(int token, Object cookie, int result) {
	            switch(token){
	                case MESSAGE_LIST_QUERY_TOKEN:
	                    break;
	                default:
	                    break;
	            }
	        }

	        @Override
	        protected void onUpdateComplete(int token, Object cookie, int result) {
	        }
	        
	    }
	    
	    /**
	     * Runs only once, guarded by the adapter being null. The observer watches descendants too,
	     * so inserts and status updates from this screen, as well as any other change under the
	     * SMS Uri, trigger a new query. The adapter starts with a null cursor until
	     * onQueryComplete fills it.
	     */
	    private void initMessageList() {
	        if (mMsgListAdapter != null) {
	            return;
	        }
	        
	        mMsgListObserver = new ContentObserver(new Handler()) {
	            @Override
	            public void onChange(boolean selfUpdate) {
	            	startMsgListQuery();
	            }
	        };
	        
	        getContentResolver().registerContentObserver(
	        		IgnoreCallNodeData.Nodes.SMS_CONTENT_URI, true, mMsgListObserver);
	        
	        mMsgListAdapter = new MessageListAdapter(
	                this, null, mMsgListView, true,
	                0);
	        
	        mMsgListAdapter.setOnDataSetChangedListener(mDataSetChangedListener);
	        mMsgListAdapter.setMsgListItemHandler(mMessageListItemHandler);
	        mMsgListView.setAdapter(mMsgListAdapter);
	        mMsgListView.setItemsCanFocus(false);
	        mMsgListView.setVisibility(View.VISIBLE);
	        mMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v,
						int position, long id) {
					((MessageListItem)v).onMessageListItemClick();
				}
	        	
	        });
	    }
	    
	    /**
	     * Does nothing until the thread id is positive. Any earlier list query is cancelled so
	     * that only the latest result reaches the adapter, and rows come back oldest first.
	     */
	    private void startMsgListQuery() {
	        if (mThreadId > 0) {
		        // Cancel any pending queries
		        mBackgroundQueryHandler.cancelOperation(MESSAGE_LIST_QUERY_TOKEN);

		        try {
		            // Kick off the new query
		            mBackgroundQueryHandler.startQuery(
		                    MESSAGE_LIST_QUERY_TOKEN, null, IgnoreCallNodeData.Nodes.SMS_CONTENT_URI,
		                    MessageListAdapter.PROJECTION, "thread_id=" + mThreadId,
		                    null, "date" + " ASC");
		        } catch (SQLiteException e) {
		            SqliteWrapper.checkSQLiteException(this, e);
		        }
	        }
	    }
	    
	    /**
	     * Returns null when the adapter's cursor is closed or not on a row; otherwise it looks up
	     * the cached item by type and id.
	     */
	    private MessageItem getMessageItem(String type, long msgId) {
	        Cursor cursor = mMsgListAdapter.getCursor();
	        if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
	            // The cursor has become invalid, don't try to get the cached message.
	            return null;
	        }
	        MessageItem item = mMsgListAdapter.getCachedMessageItem(type, msgId, cursor);

	        return item;
	    }
}
