/*
 * Screen for adding or editing a blacklist entry by hand. The user types a number or picks a
 * contact from an autocomplete list of phone entries, may give a name, and chooses a block mode
 * and a match mode with radio buttons. When "update" is true, onCreate fills the form from intent
 * extras. addItem parses the text, deletes the old entry in update mode, inserts the new one
 * through DbUtils and closes the screen. Suggestion rows and the text a pick puts in the field
 * share the "name[number]" form built by getFormatName, which getNumber and getName split back
 * apart.
 */
package com.talleno.IgnoreCallPro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talleno.IgnoreCallPro.utils.DbUtils;

public class ManualActivity extends Activity {
	private AutoCompleteTextView textView;
	private boolean mUpdateItem = false;
	
	/**
	 * The adapter reads columns by position, so the order here matters: index 3 is the number and
	 * index 5 is the name.
	 */
	private static final String[] PEOPLE_PROJECTION = 
		new String[] {
			Contacts.Phones._ID,
            "primary_phone",
            Contacts.Phones.TYPE,
            Contacts.Phones.NUMBER,
            Contacts.Phones.LABEL,
            Contacts.Phones.NAME,
			};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to run before setContentView, which Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        
        // When true, the screen edits an existing entry, and the "number" extra is the old number
        // that addItem deletes before inserting.
        mUpdateItem = getIntent().getBooleanExtra("update", false);
        
        setContentView(R.layout.manual_activity);
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.manual_dialog_title);
        
        Button backButton = (Button)findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        ContentResolver content = getContentResolver();
		// Cursor over every phone entry, sorted by name; the adapter holds it until onDestroy
		// releases it.
		Cursor cursor = content.query(Contacts.Phones.CONTENT_URI, PEOPLE_PROJECTION, null, null, Contacts.Phones.NAME + " ASC");
		ContactListAdapter adapter = new ContactListAdapter(this, cursor);    
        
        textView = (AutoCompleteTextView)findViewById(R.id.edit);
        textView.setAdapter(adapter);
        
        Button btnAdd = (Button) findViewById(R.id.contact_done);
        btnAdd.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				addItem();
			}
		});
        
        Button btnCancel = (Button) findViewById(R.id.contact_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
        
        if (mUpdateItem) {
        	EditText editName = (EditText) findViewById(R.id.name);
        	String name = getIntent().getStringExtra("name");
        	if (name != null) editName.setText(name);        	
        	
        	String number = getIntent().getStringExtra("number");
        	if (number != null) {
        		textView.setText(number);	        			        	
			}
        	
        	// BOTH checks radio1 and CALL checks radio2; any other value falls through to radio3.
        	int mode = getIntent().getIntExtra("mode", Constants.BLOCK_MODE_BOTH);
        	RadioButton radioButton;
        	if (mode == Constants.BLOCK_MODE_BOTH) radioButton = (RadioButton) findViewById(R.id.radio1);
        	else if (mode == Constants.BLOCK_MODE_CALL) radioButton = (RadioButton) findViewById(R.id.radio2);
        	else radioButton = (RadioButton) findViewById(R.id.radio3);
        	radioButton.setChecked(true);
        	
        	// Only the default value selects exact matching; any other value checks match_start.
        	int matchmode = getIntent().getIntExtra("match", Constants.MATCH_MODE_DEFAULT);
        	if (matchmode == Constants.MATCH_MODE_DEFAULT) radioButton = (RadioButton) findViewById(R.id.match_exact);
        	else radioButton = (RadioButton) findViewById(R.id.match_start);
        	radioButton.setChecked(true);
		}
    }
    
    /**
     * changeCursor(null) closes whatever cursor the adapter holds at that point, whether the first
     * one or one returned by a later filter query.
     */
    @Override
    protected void onDestroy() {
    	((CursorAdapter) textView.getAdapter()).changeCursor(null);
    	super.onDestroy();
    }
    
    private void addItem() {
    	// The text is either digits typed freely or a picked suggestion in the form "Ann[555
    	// 1234]".
    	String strNum = textView.getText().toString().trim();
    	String phone = getNumber(strNum);
    	// Invalid text shows a toast and closes without saving, so in update mode the old entry is
    	// kept.
    	if (phone == null) {
			// invalid
			Toast.makeText(ManualActivity.this, R.string.invalid_number, Toast.LENGTH_LONG).show();
			finish();
		}
    	else {
    		EditText editName = (EditText) findViewById(R.id.name);
        	String name = editName.getText().toString().trim();
        	// The name falls back from the typed field to the part of a picked suggestion before
        	// '['. For "Ann[555]" with an empty field this gives "Ann"; for plain "555" it gives
        	// "", so the name becomes the number.
        	if (name.length() == 0) name = getName(strNum);
        	if (name.length() == 0) {
				name = phone; 
			}
        	
        	// radio1 gives BOTH, radio2 gives CALL, and anything else gives SMS.
        	int mode = Constants.BLOCK_MODE_BOTH;
        	RadioButton radioButton = (RadioButton) findViewById(R.id.radio1);
        	if (radioButton.isChecked()) mode = Constants.BLOCK_MODE_BOTH;
        	else {
        		radioButton = (RadioButton) findViewById(R.id.radio2);
        		if (radioButton.isChecked()) mode = Constants.BLOCK_MODE_CALL;
        		else mode = Constants.BLOCK_MODE_SMS;
        	}
        	
        	int match = Constants.MATCH_MODE_DEFAULT;
        	radioButton = (RadioButton) findViewById(R.id.match_exact);
        	if (radioButton.isChecked()) match = Constants.MATCH_MODE_DEFAULT;
        	else match = Constants.MATCH_MODE_START;
        	
        	// The old row is deleted before the insert, so an edit that keeps or changes the
        	// number leaves one row.
        	if (mUpdateItem) {
    			String old = getIntent().getStringExtra("number");
    			if (old != null) {
    				DbUtils.deleteBlacklist(this, old);
				}    			
    		}

    		// Both store the mode; exact match (0) is the column's default, so only other match
    		// modes are stored.
    		if (match == Constants.MATCH_MODE_DEFAULT)
    			DbUtils.insertBlacklist(ManualActivity.this, phone, name, mode);
    		else
    			DbUtils.insertBlacklistWithMatchMode(ManualActivity.this, phone, name, mode, match);
    		
    		finish();
    	}
    }

    /**
	 * Cursor Adapter for auto complete text view
	 *
	 */
	public static class ContactListAdapter extends CursorAdapter implements Filterable {
		private ContentResolver mContent;
	    /**
	     * The resolver is kept so that filter queries can run again from the background thread.
	     */
	    public ContactListAdapter(Context context, Cursor c) {
			super(context, c);
			mContent = context.getContentResolver();
		}
		
		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        final LayoutInflater inflater = LayoutInflater.from(context);
	        final TextView view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
	        view.setText(getFormatName(cursor.getString(5), cursor.getString(3)));
	        return view;
	    }
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final TextView tv = (TextView) view;
	        tv.setText(getFormatName(cursor.getString(5), cursor.getString(3)));
		}
		
		@Override
	    public String convertToString(Cursor cursor) {
	       // When a suggestion is chosen, this string is what goes into the field, which is why
	       // getNumber and getName parse the brackets.
	       return getFormatName(cursor.getString(5), cursor.getString(3));        
	    }
		
		/**
		 * A FilterQueryProvider, if one is set, takes over. Otherwise a constraint "an" becomes
		 * UPPER(name) GLOB 'AN*', a case-insensitive prefix match on the name only. A null
		 * constraint returns all phones.
		 */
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
	            buffer.append(Contacts.Phones.NAME);
	            buffer.append(") GLOB ?");
	            args = new String[] { constraint.toString().toUpperCase() + "*" };
	        }
	        
	        return mContent.query(Contacts.Phones.CONTENT_URI, PEOPLE_PROJECTION,
	                buffer == null ? null : buffer.toString(), args,
	                Contacts.Phones.NAME + " ASC");
	    }
	}
	
	/**
	 * For example, "Ann" and "555" give "Ann[555]"; a null name comes out as the text "null"
	 * through String.valueOf.
	 */
	private static String getFormatName(String name, String number) {
		return new StringBuilder(String.valueOf(name)).append("[").append(number).append("]").toString();
	}
	
	/**
	 * Reverses getFormatName: with a '[' the number is everything between it and the final
	 * character, which must be ']' as getFormatName makes it, so "Ann[555 1234]" gives "555 1234".
	 * Typed text without '[' passes only if every character is a digit, '+', '-' or space; anything
	 * else, or empty text, gives null.
	 */
	private static String getNumber(String name) {
		if (name.length() == 0) return null;
		int index = name.indexOf('[');
		if (index == -1) {
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				if (!((c >= '0' && c <= '9') || c == '+' || c == '-' || c == ' ')) { return null; }
			}
			return name;
		}
		if (!name.endsWith("]")) return null;
		// index is the first '[', so "A[B[5]" yields "B[5".
		return name.substring(index+1, name.length()-1);
	}
	
	/**
	 * Returns the text before the first '[', untrimmed, or "" when there is none; "Ann[555]" gives
	 * "Ann".
	 */
	private static String getName(String name) {
		int index = name.indexOf('[');
		if (index == -1) return "";
		return name.substring(0, index);
	}
}
