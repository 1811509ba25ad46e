/*
 * Shows the blocked-number list from the blacklist content provider and lets the user add, edit,
 * delete or clear entries, optionally behind a password panel. The static unLocked flag, shared
 * with RecentCalls, RecentCalls2 and ConversationList, decides in onResume whether the list or the
 * password panel is shown, and it is cleared for all of them when this activity finishes. Rows are
 * loaded by an AsyncQueryHandler whose cursor is handed to a CursorAdapter on each resume and
 * detached in onStop. A row tap copies that row's number, name, mode and match from view tags, and
 * the mode dialog then acts on those values through DbUtils.
 */
package com.talleno.IgnoreCallPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData;
import com.talleno.IgnoreCallPro.records.ConversationList;
import com.talleno.IgnoreCallPro.records.RecentCalls;
import com.talleno.IgnoreCallPro.records.RecentCalls2;
import com.talleno.IgnoreCallPro.sms.ContactInfoCache;
import com.talleno.IgnoreCallPro.sms.ConversationListActivity;
import com.talleno.IgnoreCallPro.utils.DbUtils;
import com.talleno.IgnoreCallPro.utils.NumberUtils;
import com.talleno.IgnoreCallPro.utils.RomUtils;
import com.talleno.IgnoreCallPro.widget.TransparentPanel;

public class BlackListActivity extends ListActivity implements OnClickListener {
	private static final int DIALOG_CHOOSE_MODE = 100;
	private static final int DIALOG_CLEAR_ALL_CONFIRM = 101;
    public static final int DIALOG_TEXT_ENTRY = 102;
    
	/**
	 * Token that ties a started query to its completion in onQueryComplete; cancelling with the
	 * same token drops a still-pending earlier query.
	 */
	private static final int THREAD_LIST_QUERY_TOKEN = 9527 + 483;
	private Uri mBaseUri;
	private ListView mListView;
	private ThreadListQueryHandler mQueryHandler;
	private CursorAdapter mListAdapter;
	/**
	 * Values of the row last tapped, copied from its view tags in onListItemClick and read later
	 * by the mode dialog's handlers, updateMode and deleteBlackList.
	 */
	private String mCurrentNumber,mCurrentName;
	private int mCurrentMode,mCurrentMatch;
	/**
	 * The array order fixes the COLUMN_ indexes below, so reordering it needs matching index
	 * changes.
	 */
	private static String[] mProjection = {
		"_id",
		"number",
		"name",
		"mode",
		"match"
	};
	private static final int COLUMN_NUMBER = 1;
	private static final int COLUMN_NAME = 2;
	private static final int COLUMN_MODE = 3;
	private static final int COLUMN_MATCH = 4;
	private TransparentPanel mPopupSlider;
	private Animation animShow, animHide;
	private View mListContainer,mPasswordContainer;
	private EditText mPasswordText;
	private Button mBtnPasswordOk;
	/**
	 * Static, so the unlock state outlives this instance; onResume and onPrepareOptionsMenu read
	 * it, and true means the list and menu may be used.
	 */
	public static boolean unLocked=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blacklist_activity);
        TextView title=(TextView) findViewById(R.id.title);
        title.setText(R.string.tab_blacklist);
        mListView=getListView();
        mListView.setEmptyView(findViewById(R.id.list_empty));
        findViewById(R.id.add).setOnClickListener(this);
        initSlider();
        mBaseUri = IgnoreCallNodeData.Nodes.BLACKLIST_CONTENT_URI;
        mQueryHandler = new ThreadListQueryHandler(getContentResolver());
        initListAdapter();
        mListContainer=findViewById(R.id.list_container);
        mPasswordContainer=findViewById(R.id.password_container);
        // Without password protection the screen counts as unlocked from the start, so onResume
        // goes straight to the list.
        if(!IgnoreCallPreferences.isPasswordProtectionEnabled(this)){
        	unLocked=true;
        }
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	// Only a finishing activity relocks every screen sharing the flag; a plain pause, such as
    	// starting one of the picker activities, keeps them unlocked.
    	if(isFinishing()){
    		unLocked=false;
    		// Only the call-log class matching the running SDK is relocked, the same branch used
    		// when unlocking.
    		if(RomUtils.sdkVersion1_6()){
    			RecentCalls.unLocked=false;
    		}else{
    			RecentCalls2.unLocked=false;
    		}
    		ConversationList.unLocked=false;
    	}
    }
    
    /**
     * Does nothing until onResume has looked up the password field.
     */
    private void hideSoftkeyboard(){
    	if(mPasswordText!=null){
			InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			input.hideSoftInputFromWindow(mPasswordText.getApplicationWindowToken(), 0);
    	}
    }
    
    private void showSoftkeyboard(){
    	if(mPasswordText!=null){
			InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard state instead of forcing it open, which is why it
			// runs only once, right after the password views are first wired.
			input.toggleSoftInput(0, 0);
    	}
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// While protection is on and no correct password has been entered, the password controls
    	// are set up; otherwise the list container is shown and the password panel hidden.
    	if(IgnoreCallPreferences.isPasswordProtectionEnabled(this) && !unLocked){
    		unLocked=false;
    		// Views and the click listener are wired once per activity instance; later resumes
    		// reuse them.
    		if(mPasswordText==null){
        		mPasswordText=(EditText) mPasswordContainer.findViewById(R.id.password);
        		mBtnPasswordOk=(Button) mPasswordContainer.findViewById(R.id.password_ok);
        		mBtnPasswordOk.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						String pwd=mPasswordText.getText().toString();
						// A match unlocks this screen and the other screens sharing the flag, then
						// swaps the password panel for the list and hides the keyboard; a mismatch
						// only shows a toast.
						if(pwd.equals(IgnoreCallPreferences.getPassword(BlackListActivity.this))){
							unLocked=true;
							if(RomUtils.sdkVersion1_6()){
								RecentCalls.unLocked=true;
				    		}else{
				    			RecentCalls2.unLocked=true;
				    		}
							ConversationList.unLocked=true;
							mListContainer.setVisibility(View.VISIBLE);
							mPasswordContainer.setVisibility(View.GONE);
							hideSoftkeyboard();
						}else{
							Toast.makeText(BlackListActivity.this, R.string.pwd_invalid, Toast.LENGTH_LONG).show();
						}
					}
        			
        		});
        		showSoftkeyboard();
    		}
    	}else{
    		mListContainer.setVisibility(View.VISIBLE);
			mPasswordContainer.setVisibility(View.GONE);
    	}
    	// On first run the set-password dialog opens once, and the flag is cleared so it does not
    	// appear again.
    	if (IgnoreCallPreferences.isFistTimeInformed(this)) {
			showDialog(DIALOG_TEXT_ENTRY);

			IgnoreCallPreferences.setFirstTimeInformed(this, false);
		}
    	// The list is requeried on every resume, so entries added or changed in the picker
    	// activities show up on return.
    	startAsyncQuery();
    	ContactInfoCache.getInstance(this).invalidateCache();
    }
    
    private void startAsyncQuery() {
        try {
            // Cancelling first means only the newest query's cursor reaches the adapter when
            // resumes come in quick succession.
            mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
            // Rows are sorted newest first by the provider's date column, though only the five
            // projected columns are read.
            mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null, mBaseUri, mProjection, null, null, "date DESC");
        } catch (SQLiteException e) {
        }
    }

	private final class ThreadListQueryHandler extends AsyncQueryHandler {
        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            case THREAD_LIST_QUERY_TOKEN:
            	// changeCursor closes any previous cursor and swaps in the new one, which redraws
            	// the rows.
            	mListAdapter.changeCursor(cursor);
                break;
            }
        }
        
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {

        }
    }
    
    private void initListAdapter() {
        mListAdapter = new BlackListItemAdapter(this, null);
        setListAdapter(mListAdapter);  
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Passing null closes the current cursor while the screen is hidden; the query in onResume
        // supplies a fresh one.
        mListAdapter.changeCursor(null);
    }
    
    private void initSlider(){
    	// The add-from panel starts hidden and is toggled by the add button; its entries share the
    	// Storopia font and route their clicks to onClick.
    	mPopupSlider=(TransparentPanel)findViewById(R.id.add_from);
    	mPopupSlider.setVisibility(View.GONE);
    	animShow = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		animHide = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
		Typeface face=Typeface.createFromAsset(getAssets(), "fonts/Storopia.ttf");
		TextView contact=(TextView) findViewById(R.id.add_from_contact);
		contact.setTypeface(face);
		contact.setOnClickListener(this);
		TextView calllogs=(TextView) findViewById(R.id.add_from_calllogs);
		calllogs.setTypeface(face);
		calllogs.setOnClickListener(this);
		TextView smslogs=(TextView) findViewById(R.id.add_from_smslogs);
		smslogs.setTypeface(face);
		smslogs.setOnClickListener(this);
		TextView manual=(TextView) findViewById(R.id.add_from_manual);
		manual.setTypeface(face);
		manual.setOnClickListener(this);
		TextView clear=(TextView) findViewById(R.id.clear_all);
		clear.setTypeface(face);
		clear.setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);
    }
    
    /**
     * Toggles the panel: hidden becomes visible and visible becomes hidden.
     */
    private void popupPageSlider(){
    	if(mPopupSlider.getVisibility()!=View.VISIBLE){
    		mPopupSlider.setVisibility(View.VISIBLE);
		}else{
			mPopupSlider.setVisibility(View.GONE);
		}
    }
    
    /**
     * Returns whether the panel was open, so the back key is consumed only when it actually closed
     * something.
     */
    private boolean hidePageSlider(){
    	if(mPopupSlider.getVisibility()==View.VISIBLE){
			mPopupSlider.setVisibility(View.GONE);
			return true;
		}
    	return false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// While locked, every option is hidden, so entries cannot be added or cleared and the
    	// password cannot be changed from the menu.
    	if(!unLocked){
    		menu.findItem(R.id.add_from_contact).setVisible(false);
        	menu.findItem(R.id.add_from_calllogs).setVisible(false);
        	menu.findItem(R.id.add_from_manual).setVisible(false);
        	menu.findItem(R.id.add_from_smslogs).setVisible(false);
        	menu.findItem(R.id.clear_all).setVisible(false);
        	menu.findItem(R.id.set_pwd).setVisible(false);
    	}else{
    		menu.findItem(R.id.add_from_contact).setVisible(true);
        	menu.findItem(R.id.add_from_calllogs).setVisible(true);
        	menu.findItem(R.id.add_from_manual).setVisible(true);
        	menu.findItem(R.id.add_from_smslogs).setVisible(true);
        	menu.findItem(R.id.clear_all).setVisible(true);
        	menu.findItem(R.id.set_pwd).setVisible(true);
    	}
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.menu_blacklist, menu);
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
    	switch(item.getItemId()){
    	case R.id.add_from_contact:
    		// The 1.6 check picks the contact picker class for that platform level; the call-log
    		// case below branches the same way.
    		if(RomUtils.sdkVersion1_6()){
        		startActivity(new Intent().setClass(BlackListActivity.this, ContactListActivity.class));
        	}else{
        		startActivity(new Intent().setClass(BlackListActivity.this, ContactListActivity2.class));
        	}
    		break;
    	case R.id.add_from_calllogs:
    		if(RomUtils.sdkVersion1_6()){
        		startActivity(new Intent().setClass(BlackListActivity.this, RecentCallsActivity.class));
        	}else{
        		startActivity(new Intent().setClass(BlackListActivity.this, RecentCallsActivity2.class));
        	}
    		break;
    	case R.id.add_from_smslogs:
    		startActivity(new Intent().setClass(BlackListActivity.this, ConversationListActivity.class));
    		break;
    	case R.id.add_from_manual:
    		startActivity(new Intent().setClass(BlackListActivity.this, ManualActivity.class));
    		break;
    	case R.id.set_pwd:
    		showDialog(DIALOG_TEXT_ENTRY);
    		break;
    	case R.id.clear_all:
    		// The confirm dialog opens only when the list holds at least one row.
    		if(mListAdapter!=null && mListAdapter.getCount()>0){
    			showDialog(DIALOG_CLEAR_ALL_CONFIRM);
    		}
    		break;
    	}
    	// Returns true for every item, including ones not handled here.
    	return true;
	}
    
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean result=false;
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    		switch(event.getKeyCode()){
    		// Back first closes an open add panel; only when the panel was already closed does the
    		// event reach the default handling.
    		case KeyEvent.KEYCODE_BACK:
    			result=hidePageSlider();
    			break;
    		}
    	}
		return result?result:super.dispatchKeyEvent(event);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Values come from tags set in bindView: the raw number and name, plus the mode and match
        // stored on the sms and call indicators, so the dialog works on this row without rereading
        // the cursor.
        mCurrentNumber = (String) v.findViewById(R.id.number).getTag();
        mCurrentName=(String) v.findViewById(R.id.name).getTag();
        mCurrentMode=(Integer) v.findViewById(R.id.inicator_block_sms).getTag();
        mCurrentMatch=(Integer) v.findViewById(R.id.inicator_block_call).getTag();
        showDialog(DIALOG_CHOOSE_MODE);
    }
    
    /**
     * Binds blacklist rows to black_list_item views, keeping a holder in each view's tag so
     * recycled rows skip child lookups.
     */
    private final class BlackListItemAdapter extends CursorAdapter {
        private final ContactInfoCache mCachingNameStore;
        private LayoutInflater mFactory;
        
        public BlackListItemAdapter(Context context, Cursor c) {
            super(context, c);
            mCachingNameStore = ContactInfoCache.getInstance(context);
            mFactory=LayoutInflater.from(context);
        }
        
        private String getNameFromCache(String address) {
        	String name = mCachingNameStore.getContactName(address);
            if (TextUtils.isEmpty(name)) {
                name = "";
            }
            return name;
        }
        
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ContactListItemCache holder=(ContactListItemCache)view.getTag();
			String name=cursor.getString(COLUMN_NAME);
			String number=cursor.getString(COLUMN_NUMBER);
			int mode=cursor.getInt(COLUMN_MODE);
			// The mode tag is set on the sms indicator even when it is hidden, because
			// onListItemClick reads it from there.
			holder.sms.setTag(mode);
			// BOTH shows both indicators, SMS only the sms one, and any other value, such as CALL
			// (1), only the call one.
			if(mode==Constants.BLOCK_MODE_BOTH){
				holder.sms.setVisibility(View.VISIBLE);
				holder.call.setVisibility(View.VISIBLE);
			}else if(mode==Constants.BLOCK_MODE_SMS){
				holder.sms.setVisibility(View.VISIBLE);
				holder.call.setVisibility(View.GONE);
			}else{
				holder.call.setVisibility(View.VISIBLE);
				holder.sms.setVisibility(View.GONE);
			}
			holder.nameView.setText(name);
			holder.nameView.setTag(name);
			// The shown text is formatted, while the tag keeps the stored number that updates and
			// deletes use.
			holder.numberView.setText(NumberUtils.formatPhoneNumber(number));
			holder.numberView.setTag(number);
			int match=cursor.getInt(COLUMN_MATCH);
			// The match label appears for any non-default value, for example MATCH_MODE_START (1).
			if(match==Constants.MATCH_MODE_DEFAULT){
				holder.matchView.setVisibility(View.GONE);
			}else{
				holder.matchView.setVisibility(View.VISIBLE);
			}
			holder.call.setTag(match);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// attachToRoot is false because the list adds the row itself.
			View view=mFactory.inflate(R.layout.black_list_item, parent,false);
			ContactListItemCache holder=new ContactListItemCache();
			holder.nameView=(TextView) view.findViewById(R.id.name);
			holder.numberView=(TextView) view.findViewById(R.id.number);
			holder.sms=(ImageView) view.findViewById(R.id.inicator_block_sms);
			holder.call=(ImageView) view.findViewById(R.id.inicator_block_call);
			holder.matchView=(TextView) view.findViewById(R.id.match_mode);
			view.setTag(holder);
			return view;
		}
    }
    
    /**
     * Holds one row's child views so bindView can reuse them without calling findViewById.
     */
    static final class ContactListItemCache {
        public TextView nameView;
        public TextView numberView;
        public ImageView sms;
        public ImageView call;
        public TextView matchView;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.add:
			// The add button toggles the panel; each add-from entry starts its picker and then
			// closes the panel.
			popupPageSlider();
			break;
		case R.id.close:
			hidePageSlider();
			break;
		case R.id.add_from_contact:
			if(RomUtils.sdkVersion1_6()){
        		startActivity(new Intent().setClass(BlackListActivity.this, ContactListActivity.class));
        	}else{
        		startActivity(new Intent().setClass(BlackListActivity.this, ContactListActivity2.class));
        	}
			hidePageSlider();
			break;
		case R.id.add_from_calllogs:
			if(RomUtils.sdkVersion1_6()){
        		startActivity(new Intent().setClass(BlackListActivity.this, RecentCallsActivity.class));
        	}else{
        		startActivity(new Intent().setClass(BlackListActivity.this, RecentCallsActivity2.class));
        	}
			hidePageSlider();
			break;
		case R.id.add_from_smslogs:
			startActivity(new Intent().setClass(BlackListActivity.this, ConversationListActivity.class));
			hidePageSlider();
			break;
		case R.id.add_from_manual:
			startActivity(new Intent().setClass(BlackListActivity.this, ManualActivity.class));
			hidePageSlider();
			break;
		case R.id.clear_all:
			if(mListAdapter!=null && mListAdapter.getCount()>0){
				showDialog(DIALOG_CLEAR_ALL_CONFIRM);
			}
			hidePageSlider();
			break;
		}
	}
	
	/**
	 * The Activity keeps each built dialog per id, so the choose-mode handlers read mCurrentNumber
	 * and the other current-row fields when clicked rather than when the dialog was built.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder=null;
        switch (id) {
        case DIALOG_CHOOSE_MODE:
        	builder=new AlertDialog.Builder(this)
    				.setTitle(R.string.mode)
    				.setItems(R.array.blacklistEntries, new DialogInterface.OnClickListener() {
    			        public void onClick(DialogInterface dialog, int whichButton) {
    			        	int mode=Constants.BLOCK_MODE_BOTH;
    			            // Item positions in blacklistEntries choose the action: 0 deletes the
    			            // row, 1 opens ManualActivity in update mode with the row's values,
    			            // and 2 to 4 set SMS, CALL or BOTH blocking.
    			            if (whichButton==0) {
    			            	deleteBlackList();
    			            }else if(whichButton==1){
    							Intent intent=new Intent();
    							intent.setClass(BlackListActivity.this, ManualActivity.class);
    							intent.putExtra("update", true);
    							intent.putExtra("number", mCurrentNumber);
    							intent.putExtra("name", mCurrentName);
    							intent.putExtra("mode", mCurrentMode);
    							intent.putExtra("match", mCurrentMatch);
    							startActivity(intent);
    						}else{
	    			        	if (whichButton ==2) {
	    			            	mode=Constants.BLOCK_MODE_SMS;
	    			            } else if(whichButton==3){
	    			            	mode=Constants.BLOCK_MODE_CALL;
	    			            } else if(whichButton==4){
	    			            	mode=Constants.BLOCK_MODE_BOTH;
	    			            }
	    			        	// Any position above 4 keeps the initial BOTH value.
	    			        	updateMode(mode);
    						}
    			        }
    			    })
    				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    			        public void onClick(DialogInterface dialog, int whichButton) {
    			        }
    			    });
        	dialog = builder.create();
        	break;
        case DIALOG_CLEAR_ALL_CONFIRM:
        	builder=new AlertDialog.Builder(this)
    		.setIcon(R.drawable.delete_icon)
    		.setTitle(R.string.confirm)
    		.setMessage(R.string.clearall_black_text)
    		.setPositiveButton(android.R.string.yes,
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					clearAll();
    				}
    			})
    		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				
    			}
    		});
    		dialog = builder.create();
    		break;
        case DIALOG_TEXT_ENTRY:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			final TextView passwordView = (TextView) textEntryView
					.findViewById(R.id.password_1);
			final TextView confirmPasswordView = (TextView) textEntryView
					.findViewById(R.id.password_2);
			// When this activity is embedded in a parent activity, the dialog is built with the
			// parent as context; otherwise this activity is used.
			Activity activity = getParent();
			if (activity == null) {
				activity = this;
			}
			builder = new AlertDialog.Builder(activity).setIcon(
					android.R.drawable.ic_dialog_alert).setCancelable(false)
					.setTitle(R.string.set_password_title)
					.setView(textEntryView)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String password=passwordView.getText().toString();
									String confrim=confirmPasswordView.getText().toString();
									// Both fields must be non-empty and equal; for example "1234"
									// and "1243" fail, showing only a toast and saving nothing.
									if(password.length()==0 || confrim.length()==0 || !password.equals(confrim)){
										Toast.makeText(BlackListActivity.this, R.string.pwd_invalid, Toast.LENGTH_LONG).show();
									}else{
										// Setting a password also unlocks every screen sharing the
										// flag, so the user is not asked for the password just
										// chosen.
										unLocked=true;
										if(RomUtils.sdkVersion1_6()){
											RecentCalls.unLocked=true;
						    			}else{
						    				RecentCalls2.unLocked=true;
						    			}
										ConversationList.unLocked=true;
										Toast.makeText(BlackListActivity.this, R.string.password_set_success, Toast.LENGTH_SHORT).show();
										IgnoreCallPreferences.setPassword(BlackListActivity.this, password);
									}
								}
							}).setNegativeButton(R.string.cacel_password,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The negative button stores an empty password and asks the
									// user to set one again.
									IgnoreCallPreferences.setPassword(BlackListActivity.this, "");
									Toast.makeText(BlackListActivity.this, R.string.set_password_again, Toast.LENGTH_LONG).show();
								}
							});
			dialog = builder.create();
			break;
        }
        return dialog;
	}
	
	private void updateMode(int mode){
		// Updates the stored row for the tapped number with the chosen mode, passing null as the
		// name argument.
		DbUtils.updateBlacklist(this, mCurrentNumber, null, mode);
	}
	
	private void deleteBlackList(){
		DbUtils.deleteBlacklist(this, mCurrentNumber);
	}
	
	private void clearAll(){
		DbUtils.deleteAllBlacklist(this);
	}
}
