/*
 * Lists contacts from ContactsContract that have at least one phone number, one row per contact,
 * and hands the checked ones back as a recipients string or as blacklist rows. bindView queries
 * each contact's numbers and joins them with commas, and that joined string serves as the checkbox
 * tag, the mStatusMap key and the mNameCache key. onCheckedChanged copies the name from mNameCache
 * into mStatusMap. The Done paths split each key on commas, so every number of a checked contact
 * is returned or inserted separately.
 */
package com.talleno.IgnoreCallPro;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talleno.IgnoreCallPro.utils.DbUtils;

import java.util.HashMap;
import java.util.Iterator;

public class ContactListActivity2 extends ListActivity implements OnItemSelectedListener
				,AdapterView.OnItemClickListener {

	/**
	 * bindView reads index 0 as the contact id for its phone query and index 1 as the display
	 * name.
	 */
	static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
		Contacts._ID, Contacts.DISPLAY_NAME };

	private CursorAdapter mListAdapter;
	private HashMap<String, String> mStatusMap = new HashMap<String, String>();	
	/**
	 * Maps each joined number string to its display name as rows are bound, and onCheckedChanged
	 * reads it. The code here only adds to this map and never removes entries.
	 */
	private HashMap<String, String> mNameCache = new HashMap<String, String>();
	private boolean mAddContacts = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		setContentView(R.layout.contact_list);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.contact_list_title);
		Button backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("add_contact")) {
				mAddContacts = bundle.getBoolean("add_contact");
			}		  
		}
		  
		// Keeps only contacts flagged as having a phone number, so that contacts with no number
		// are left out of the list.
		String where = "(" + Contacts.HAS_PHONE_NUMBER + "=1)";
		// Sorts by display name with the provider's localized collation, in ascending order.
		Cursor cursor = getContentResolver().query(
							Contacts.CONTENT_URI,
							CONTACTS_SUMMARY_PROJECTION, where, null,
							Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		startManagingCursor(cursor);

		mListAdapter = new ContactListItemAdapter(this, cursor);
		setListAdapter(mListAdapter);

		ListView listView = getListView();
		listView.setEmptyView(findViewById(R.id.list_empty));
		listView.setOnItemClickListener(this);
		listView.setOnItemSelectedListener(this);

		Button doneButton = (Button)findViewById(R.id.contact_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean checked = itemChecked();
				if (checked) {
					if (mAddContacts) {
						addToRecipentsList();  
					} else {
						addToDatabase();  
					}
				} else {
					Toast.makeText(ContactListActivity2.this, R.string.nothing_selected, Toast.LENGTH_LONG).show();
				}
			}
		});

        Button cancelButton = (Button)findViewById(R.id.contact_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	  	  
	public void onDestroy() {
		Cursor cursor = mListAdapter.getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		super.onDestroy();
	}

    private boolean itemChecked() {
        return ( mStatusMap.size() > 0);
    }

    /**
     * Expands each key into one entry per number when a name exists. For example, key "555,777"
     * with name "Bob" gives "Bob<555>, Bob<777>, ". Empty pieces are skipped, so "555,,777" gives
     * the same result. When the name is null or empty, the whole key is appended as it stands,
     * commas included, for example "555,777, ".
     */
    private void addToRecipentsList() {
        String str = "";
        Iterator<String> iter = mStatusMap.keySet().iterator();
        while ( iter.hasNext() ) {
          String telephone = iter.next();
          String name = mStatusMap.get(telephone);
          if ( (name != null) && (name.length() != 0) ) {
        	  if (telephone.contains(",")) {
        		  String numbers[] = telephone.split("[,]");
        		  for (int i = 0; i < numbers.length; i++) {
        			  if (numbers[i] != null && numbers[i].length() > 0) {
        				  str += name + "<" + numbers[i] + ">" + ", ";
        			  }
        		  }
        	  } else {
        		  str += name + "<" + telephone + ">" + ", ";
        	  }
          } else {
        	  str += telephone + ", ";
          }
        }

        if (str.length() > 0) {
        	Bundle bundle = new Bundle();
        	bundle.putString("list", str);
        	Intent mIntent = new Intent();
        	mIntent.putExtras(bundle);
        	setResult(RESULT_OK, mIntent);
        } else {
        	setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Inserts each non-empty piece of a comma-joined key as its own blacklist row with
     * BLOCK_MODE_BOTH. For example, "555,777" becomes two rows with the same name. It finishes
     * without setting a result.
     */
    private void addToDatabase() {
        Iterator<String> iter = mStatusMap.keySet().iterator();
        while ( iter.hasNext() ) {
          String telephone = iter.next();
          String name = mStatusMap.get(telephone);
          if (name == null) {
        	  name = "";
          }
          
          if (telephone.contains(",")) {
        	  String numbers[] = telephone.split("[,]");
        	  for (int i = 0; i < numbers.length; i++) {
        		  if (numbers[i] != null && numbers[i].length() > 0) {
        	          DbUtils.insertBlacklist(this, numbers[i], name, Constants.BLOCK_MODE_BOTH);
        		  }
        	  }
          } else {
              DbUtils.insertBlacklist(this, telephone, name, Constants.BLOCK_MODE_BOTH);
          }
        }
        finish();
      }

	  public void onItemSelected(AdapterView<?> parent, View view,
			  int position, long id) {
	  }

	  public void onNothingSelected(AdapterView<?> parent) {
	  }

	  protected void onListItemClick(ListView l, View v, int position, long id) {
		  onItemClick(l, v, position, id);
	  }

	  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	  }

	  static final class ContactListItemCache {
		  public TextView nameView;
		  public TextView numberView;
		  public CheckBox checkBox;
	  }

	  /**
	   * Display multi-number contact
	   */
	  private final class ContactListItemAdapter extends ResourceCursorAdapter implements OnCheckedChangeListener {
		  private LayoutInflater mFactory;

		  public ContactListItemAdapter(Context context, Cursor c) {
			  super(context, R.layout.contact_list_item, c);
			  mFactory = LayoutInflater.from(context);
		  }

		  @Override
		  public void bindView(View view, Context context, Cursor cursor) {
			  ContactListItemCache cache = (ContactListItemCache) view.getTag();
			  String name = cursor.getString(1);
			  String number =  null;

			  // Runs one phone query on every bind, rebinds of recycled rows included, and sorts
			  // the super-primary number first.
			  long person_id = cursor.getLong(0);
			  Cursor phones = getContentResolver().query(
											Phone.CONTENT_URI,
											new String[] { Phone.NUMBER }, 
											Phone.CONTACT_ID + "=" + person_id,
											null,
											Phone.IS_SUPER_PRIMARY + " DESC");

			  if (phones != null) {
			      try {
		              // Joins every number of the contact in query order. For example, "555" and
		              // then "777" give "555,777", and that string becomes the row's tag.
		              if (phones.moveToFirst()) {
	                      number = phones.getString(0);
	                      while (phones.moveToNext()) {
	                    	  number += "," + phones.getString(0);
	                      }
		              }
			      } finally {
			          phones.close();
			      }
			  }
			  // A contact that returns no phone rows gets "", so the tag and the map keys are
			  // never null.
			  if (number == null) {
				  number = "";
			  }
			  
			  cache.checkBox.setTag(number);
			  cache.nameView.setText(name);
			  cache.numberView.setText(number);
			  // The name has to be cached before setChecked below, because the onCheckedChanged
			  // call it triggers reads mNameCache with this same key.
			  mNameCache.put(number, name);
			  if (mStatusMap.containsKey(number)) {
				  cache.checkBox.setChecked(true);
			  } else {
				  cache.checkBox.setChecked(false);
			  }
		  }

		  @Override
		  public View newView(Context context, Cursor cursor, ViewGroup parent) {
			  View view = mFactory.inflate(R.layout.contact_list_item, parent, false);
			  ContactListItemCache cache = new ContactListItemCache();
			  cache.nameView = (TextView) view.findViewById(R.id.name);
			  cache.numberView = (TextView) view.findViewById(R.id.number);
			  cache.checkBox = (CheckBox) view.findViewById(R.id.select);
			  cache.checkBox.setOnCheckedChangeListener(this);
			  view.setTag(cache);

			  return view;
		  }

		  
		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			  String telephone = (String)buttonView.getTag();
			  if ( telephone != null ) {
				  if ( isChecked ) {
					  // Looks up the name with the same joined string that bindView stored. The
					  // value is null only if this exact key was never bound.
					  mStatusMap.put(telephone, mNameCache.get(telephone));
				  } else {
					  mStatusMap.remove(telephone);
				  }
			  }
		  }
	  }
}
