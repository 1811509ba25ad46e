/*
 * Shows the phone rows of the legacy Contacts provider as a checkable list and hands the checked
 * numbers back, either as a recipients string or as blacklist rows. Each row's checkbox carries
 * its number as a tag. Toggling the checkbox adds that number to mStatusMap, or removes it, and
 * the name for an added number comes from ContactInfoCache. The Done button reads that map: when
 * the add_contact extra is true it returns a joined list through setResult, and otherwise it
 * inserts each number into the blacklist. Both paths finish the activity, and onDestroy closes the
 * adapter's cursor.
 */
package com.talleno.IgnoreCallPro;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts.Phones;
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

import com.talleno.IgnoreCallPro.sms.ContactInfoCache;
import com.talleno.IgnoreCallPro.utils.DbUtils;

import java.util.HashMap;
import java.util.Iterator;

public class ContactListActivity extends ListActivity implements OnItemSelectedListener
				,AdapterView.OnItemClickListener {

    /**
     * The column order matters, because bindView reads index 1 as the display name and index 2 as
     * the number.
     */
    static final String[] PHONES_PROJECTION = new String[] {
	     Phones._ID, Phones.DISPLAY_NAME, Phones.NUMBER, Phones.TYPE, Phones.LABEL};
    private CursorAdapter mListAdapter;
    /**
     * Maps each checked number to its contact name. Keying by number means two rows with the same
     * number share one entry. The map also keeps the selection while row views are recycled during
     * scrolling.
     */
    private HashMap<String, String> mStatusMap = new HashMap<String, String>();
    private ContactInfoCache mCachingNameStore;
	/**
	 * Picks the Done path. The default of false means the checked numbers are inserted into the
	 * blacklist.
	 */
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

	      // The extra is read only when it is present, so a caller that omits it gets the
	      // blacklist path.
	      Bundle bundle = getIntent().getExtras();
		  if (bundle != null) {
			if (bundle.containsKey("add_contact")) {
				mAddContacts = bundle.getBoolean("add_contact");
			}		  
		  }
		  
	      // Each phone row is one number, so a contact with several numbers appears once per
	      // number.
	      Cursor cursor = getContentResolver().query(Phones.CONTENT_URI,
	    		  PHONES_PROJECTION, null, null, Phones.DEFAULT_SORT_ORDER);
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
				  // With an empty selection, Done only shows a toast and leaves the activity open.
				  boolean checked = itemChecked();
				  if (checked) {
					  if (mAddContacts) {
						  addToRecipentsList();  
					  } else {
						  addToDatabase();  
					  }
				  } else {
					  Toast.makeText(ContactListActivity.this, R.string.nothing_selected, Toast.LENGTH_LONG).show();
				  }
			  }
		  });

	      Button cancelButton = (Button)findViewById(R.id.contact_cancel);
	      cancelButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  finish();
			  }
		  });
	      
	      // onCheckedChanged reads this field when a box becomes checked. Rows are bound during
	      // layout, which comes after onCreate returns, so the field is set before the first
	      // lookup.
	      mCachingNameStore = ContactInfoCache.getInstance(this);
	  }

	  public void onDestroy() {
		  // Closes the adapter's cursor here if it is still open, before the superclass teardown
		  // runs.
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
	   * Appends "name<number>, " for each entry, or just "number, " when the name is null or
	   * empty, in HashMap iteration order, and keeps the trailing separator. For example,
	   * {"555":"Ann", "777":""} can give "Ann<555>, 777, ". The string goes back under the "list"
	   * extra with RESULT_OK.
	   */
	  private void addToRecipentsList() {
		  String str = "";
		  Iterator<String> iter = mStatusMap.keySet().iterator();
		  while ( iter.hasNext() ) {
		      String telephone = iter.next();
		      String name = mStatusMap.get(telephone);
		      if ( (name != null) && (name.length() != 0) ) {
		    	  str += name + "<" + telephone + ">";
		      } else {
		    	  str += telephone;
		      }
		      str += ", ";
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
	   * Inserts every checked number with BLOCK_MODE_BOTH, using "" when the cached name lookup
	   * gave null. It then finishes without setting a result.
	   */
	  private void addToDatabase() {
		  Iterator<String> iter = mStatusMap.keySet().iterator();
		  while ( iter.hasNext() ) {
		      String telephone = iter.next();
		      String name = mStatusMap.get(telephone);
		      if (name == null) {
		    	  name = "";
		      }

		      DbUtils.insertBlacklist(this, telephone, name, Constants.BLOCK_MODE_BOTH);
		  }
		  finish();
	  }

	  public void onItemSelected(AdapterView<?> parent, View view,
			  int position, long id) {
	  }

	  public void onNothingSelected(AdapterView<?> parent) {
	  }

	  /**
	   * Routes ListActivity row clicks into onItemClick, which has no body, so numbers get
	   * selected only through the checkboxes.
	   */
	  protected void onListItemClick(ListView l, View v, int position, long id) {
		  onItemClick(l, v, position, id);
	  }

	  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	  }

	  /**
	   * A holder stored as the row view's tag, so that bindView can reach the child views without
	   * calling findViewById again.
	   */
	  static final class ContactListItemCache {
		  public TextView nameView;
		  public TextView numberView;
		  public CheckBox checkBox;
	  }

	  private final class ContactListItemAdapter extends ResourceCursorAdapter implements OnCheckedChangeListener {
		  private LayoutInflater mFactory;

		  public ContactListItemAdapter(Context context, Cursor c) {
			  super(context, R.layout.contact_list_item, c);
			  mFactory = LayoutInflater.from(context);
		  }

		  /**
		   * Rebinds a possibly recycled row to the cursor's current position. It restores the
		   * checkbox from mStatusMap instead of keeping the state left over from the row's
		   * previous number.
		   */
		  public void bindView(View view, Context context, Cursor cursor) {
			  ContactListItemCache cache = (ContactListItemCache) view.getTag();

			  String name = cursor.getString(1);
			  String number =  cursor.getString(2);
			  
			  // The tag has to be updated before setChecked below. setChecked fires
			  // onCheckedChanged, which uses the tag to decide which number to add or remove.
			  cache.checkBox.setTag(number);
			  cache.nameView.setText(name);
			  cache.numberView.setText(number);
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
			  // The adapter is the single listener shared by every row, and it tells rows apart
			  // only through each checkbox's tag.
			  cache.checkBox.setOnCheckedChangeListener(this);
			  view.setTag(cache);

			  return view;
		  }

		  
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag stays null until bindView first sets it, so any check change before binding
			// is ignored.
			String telephone = (String)buttonView.getTag();
			if ( telephone != null ) {
			    if ( isChecked ) {
		    		// The name is looked up at check time and may be null; both Done paths handle
		    		// a null name.
		    		mStatusMap.put(telephone, mCachingNameStore.getContactName(telephone));
			    } else {
			    	mStatusMap.remove(telephone);
			    }
			}
		}
	  }
}
