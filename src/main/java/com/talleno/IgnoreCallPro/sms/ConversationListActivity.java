/*
 * Lists the device's SMS/MMS conversation threads, loaded asynchronously from the mms-sms
 * conversations provider, and lets the user tap rows to pick phone numbers that are then added to
 * the blacklist. onCreate builds the views and sets the query arguments, onResume starts the
 * query, and the handler's onQueryComplete gives the resulting cursor to the adapter; onStop drops
 * that cursor again. Picked numbers collect in mStatusMap, which the done button reads to insert
 * each number with both block modes before closing the screen.
 */
package com.talleno.IgnoreCallPro.sms;

import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talleno.IgnoreCallPro.Constants;
import com.talleno.IgnoreCallPro.R;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import java.util.HashMap;
import java.util.Iterator;

public class ConversationListActivity extends ListActivity implements OnItemClickListener {

    private static final int THREAD_LIST_QUERY_TOKEN       = 1701;

    private ThreadListQueryHandler mQueryHandler;
    private ConversationListAdapter mListAdapter;
    private String mSelection;           // for normal conv list
    private String[] mProjection;        // for normal conv list
    private boolean mSearchFlag;
    private CharSequence mTitle;
    private int mQueryToken;        // for async conversation list query

    private String mFilter;         // for saving instance

    private Uri mBaseUri;
    
    /**
     * Maps each selected number, taken from the tapped row's tag, to the contact name cached at
     * tap time; a key being present is what marks a row as selected, so a second tap removes it.
     */
    HashMap<String, String> mStatusMap = new HashMap<String, String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.conversation_list_screen);
        
        ((TextView) findViewById(R.id.title)).setText(R.string.sms_list_title);
        
        Button btn_back = (Button) findViewById(R.id.back);
		btn_back.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View view) {
					finish();
		      }
		    }
		);
		
        ListView listView = getListView();
        listView.setEmptyView(findViewById(R.id.list_empty));
        
        mQueryHandler = new ThreadListQueryHandler(getContentResolver());
        
        initListAdapter();
        
        // handleCreationIntent runs after this and reassigns mBaseUri and mQueryToken, so of these
        // restored values only mSearchFlag and mFilter keep effect.
        if (savedInstanceState != null) {
            mBaseUri = (Uri) savedInstanceState.getParcelable("base_uri");
            mSearchFlag = (boolean) savedInstanceState.getBoolean("search_flag");
            mFilter = savedInstanceState.getString("filter");
            mQueryToken = savedInstanceState.getInt("query_token");
        }
        handleCreationIntent(getIntent());
        
        
        // Set up here, before onResume calls ContactInfoCache.getInstance on the same cache.
        ContactInfoCache.init(ConversationListActivity.this);
        
        Button doneButton = (Button) this.findViewById(R.id.sms_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Inserts only when at least one row is selected; otherwise a toast is shown and
				// the screen stays open.
				if(itemChecked()) {
					addToDatabase();
				}
				else {
					Toast.makeText(ConversationListActivity.this, R.string.nothing_selected, Toast.LENGTH_LONG).show();
				}
			}
		});
        
        Button cancelButton = (Button) findViewById(R.id.sms_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    private boolean itemChecked() {
    	return mStatusMap.size() > 0;
    }
    
    /**
     * Writes one blacklist row per selected number, in HashMap iteration order, then closes the
     * screen. A null cached name is stored as empty, e.g. {"123": null} becomes
     * insertBlacklist(this, "123", "", BLOCK_MODE_BOTH).
     */
    private void addToDatabase() {
    	Iterator<String> iter = mStatusMap.keySet().iterator();
		while (iter.hasNext()) {
			String number = iter.next();
			String name = mStatusMap.get(number);
			if (name == null) {
				name = "";
			}
			DbUtils.insertBlacklist(this, number, name, Constants.BLOCK_MODE_BOTH);
		}
		
		finish();
	}

	private void initListAdapter(){
        mListAdapter = new ConversationListAdapter(this, null, true);
        setListAdapter(mListAdapter);
    }

    /**
     * True only for a non-null intent whose "undelivered_flag" extra is true; a missing extra
     * counts as false.
     */
    public static boolean isFailedToDeliver(Intent intent) {
        return (intent != null) && intent.getBooleanExtra("undelivered_flag", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleCreationIntent(intent);
    }

    /**
     * The intent's contents are not read; every call just resets the normal query arguments.
     */
    protected void handleCreationIntent(Intent intent) {
            initNormalQueryArgs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The query reruns on every resume because onStop clears the adapter's cursor.
        startAsyncQuery();

        ContactInfoCache.getInstance(ConversationListActivity.this).invalidateCache();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("base_uri", mBaseUri);
        outState.putInt("query_token", mQueryToken);
        outState.putBoolean("search_flag", mSearchFlag);
        if (mSearchFlag) {
            outState.putString("filter", mFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A null cursor empties the list and lets the adapter release the old cursor while the
        // screen is not visible.
        mListAdapter.changeCursor(null);
    }

	private void initNormalQueryArgs() {
        Uri.Builder b = Uri.withAppendedPath(
                 Uri.parse("content://mms-sms/"), "conversations").buildUpon();
        b.appendQueryParameter("simple", "true");
        mBaseUri = b.build();
        mSelection = null;
        mProjection = ConversationListAdapter.PROJECTION;
        mQueryToken = THREAD_LIST_QUERY_TOKEN;
        mTitle = getString(R.string.sms_list_title);
    }

    private void startAsyncQuery() {
        try {
            // Cancels any still-pending query with the same token so an older result cannot
            // replace a newer one in the adapter.
            mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
            mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null, mBaseUri,
                    mProjection, mSelection, null, "date DESC");
        } catch (SQLiteException e) {
        	// On a query error the adapter keeps its current cursor, which after onStop is null,
        	// so the empty view shows.
        	;
        }
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    	String number = (String) view.getTag();
    	// Rows without a number tag cannot be selected.
    	if (number != null)
    	{
    	    boolean mStatus = mStatusMap.containsKey(number);
    		
    		if (!mStatus) {
    			view.setBackgroundResource(R.drawable.list_selector);
    			// The name is whatever the adapter's cache holds at this moment and may be null;
    			// addToDatabase turns null into an empty string.
    			mStatusMap.put(number, mListAdapter.getNameFromCache(number));
    		} else {
    			view.setBackgroundResource(android.R.color.transparent);
    			mStatusMap.remove(number);
    		}
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// ListActivity delivers list taps here, so forwarding keeps all selection toggling in
    	// onItemClick.
    	onItemClick(l, v, position, id);
    }
       
    
    private final class ThreadListQueryHandler extends AsyncQueryHandler {
        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Only the thread-list token is handled; results for any other token are ignored.
            switch (token) {
            case THREAD_LIST_QUERY_TOKEN:
                // Replaces the adapter's cursor with the fresh result, newest conversations first
                // as ordered by "date DESC".
                mListAdapter.changeCursor(cursor);

                setTitle(mTitle);

                setProgressBarIndeterminateVisibility(false);
                break;
            default:
                break;
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
        }
    }
}
