/*
 * Builds a full-screen tabbed main screen with home, black list and records tabs, each hosting its
 * own activity through an Intent, and keeps their indicator views in tabViews in the order the
 * setup methods add them. Tab selection is drawn by hand: setCurrentTab gives the chosen indicator
 * the selected background and clears the other two, both at startup and on each change reported to
 * onTabChanged. Pressing back asks for confirmation in a managed dialog before finishing, and a
 * child result of RESULT_OK also finishes the activity.
 */
package com.talleno.IgnoreCallPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.app.Activity;
import android.widget.TabHost;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.provider.IgnoreCallNodeData;

import java.util.ArrayList;

public class IgnoreCall extends TabActivity implements TabHost.OnTabChangeListener {


    /**
     * These tags are passed to newTabSpec and matched again in onTabChanged, so the two uses must
     * stay identical.
     */
    private static final String TAB_HOME = "home";
    private static final String TAB_BLACK_LIST = "blacklist";
    private static final String TAB_RECORDS = "records";

    /**
     * The integer ids double as indexes into tabViews, so they must follow the order setupTabs
     * adds the tabs: home 0, black list 1, records 2.
     */
    private static final int TAB_ID_HOME = 0;
    private static final int TAB_ID_BLACK_LIST = 1;
    private static final int TAB_ID_RECORDS = 2;

    private static final int DIALOG_CONFIRM_EXIT = 100;

    private TabHost mTabHost;
    /**
     * Filled only by the three setup methods, so it holds three indicator views once switchToMain
     * has run.
     */
    private ArrayList<View> tabViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any content is set, which here happens later in
		// switchToMain.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		Intent intent = getIntent();
		// Callers that start the activity without data get the nodes content URI, so later reads
		// of getIntent().getData() find a URI.
		if (intent.getData() == null) {
			intent.setData(IgnoreCallNodeData.Nodes.CONTENT_URI);
		}
		switchToMain();
    }
	
    private void switchToMain() {
    	setContentView(R.layout.main);
    	mTabHost = getTabHost();
		
    	tabViews = new ArrayList<View>();
    	// Must run before setCurrentTab below, which reads tabViews by index.
    	setupTabs();
    	
    	// The listener is registered only after all tabs exist. The first highlight is applied
    	// directly by setCurrentTab(TAB_ID_HOME).
    	mTabHost.setOnTabChangedListener(this);
    	setCurrentTab(TAB_ID_HOME);
    }
    
    private void setupTabs() {
    	// home tab
    	setupHomeTab();
    	
		// black list tab
    	setupBlacklistTab();
    	
    	// records tab
    	setupRecordsTab();
    }
    
    /**
     * Highlights by position only and does not switch the displayed tab: for tabIndex 1 the black
     * list view gets the selected drawable while views 0 and 2 lose theirs.
     */
    private void setCurrentTab(int tabIndex) {
    	View unfocusTabView1, unfocusTabView2;
    	if (tabIndex == TAB_ID_HOME) {
    		View focusTabView = tabViews.get(0);
    		unfocusTabView1 = tabViews.get(1);
    		unfocusTabView2 = tabViews.get(2);
    		focusTabView.setBackgroundResource(R.drawable.tab_selected_rounded_middle);
    	} else if (tabIndex == TAB_ID_BLACK_LIST) {
    		View focusTabView = tabViews.get(1);
    		unfocusTabView1 = tabViews.get(0);
    		unfocusTabView2 = tabViews.get(2);
    		focusTabView.setBackgroundResource(R.drawable.tab_selected_rounded_middle);
    	} else if (tabIndex == TAB_ID_RECORDS) {
    		View focusTabView = tabViews.get(2);
    		unfocusTabView1 = tabViews.get(0);
    		unfocusTabView2 = tabViews.get(1);
    		focusTabView.setBackgroundResource(R.drawable.tab_selected_rounded_middle);
    	} else {
    		View focusTabView = tabViews.get(3);
    		unfocusTabView1 = tabViews.get(0);
    		unfocusTabView2 = tabViews.get(1);
    		focusTabView.setBackgroundResource(R.drawable.tab_selected_rounded_middle);
    	}
    	
    	// Clearing the other two is what removes the highlight left by the previous selection.
    	unfocusTabView1.setBackgroundDrawable(null);
    	unfocusTabView2.setBackgroundDrawable(null);
    }
    /*
     * (non-Javadoc)
     * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
     */
    public void onTabChanged(String tabId) {
    	// Starts at home so an unrecognised tag falls back to highlighting the home indicator.
    	int tabID = TAB_ID_HOME;
    	if (TAB_HOME.equals(tabId)) {
    		tabID = TAB_ID_HOME;
    	} else if (TAB_BLACK_LIST.equals(tabId)) {
    		tabID = TAB_ID_BLACK_LIST;
    	} else if (TAB_RECORDS.equals(tabId)) {
    		tabID = TAB_ID_RECORDS;
    	}
    	setCurrentTab(tabID);
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
		super.onResume();
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
	private void setupHomeTab() {
		/* Initialize Tab Content */
		Intent intent = new Intent();
		intent.setClass(this, HomeActivity.class);
		// Only the home tab's intent carries the "new" extra; the other two tabs start their
		// activities without extras.
		intent.putExtra("new", true);
	    
	    TabHost.TabSpec tab = mTabHost.newTabSpec(TAB_HOME);
		// Each tab inflates its own copy of the indicator layout, since one view can have only one
		// parent and setCurrentTab styles each separately.
		View tabView = LayoutInflater.from(this).inflate(R.layout.bottom_tab_indicator, null);
		TextView tagLabel = (TextView) tabView.findViewById(R.id.tab_tag);
		tagLabel.setText(R.string.tab_home);
		tagLabel.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.tab_home), null, null);
        tab.setIndicator(tabView);
        tab.setContent(intent);
        
        // Added before addTab so the list index matches the tab's position in the host.
        tabViews.add(tabView);
        
        /* Add Tab to the TabHost */
        mTabHost.addTab(tab);
	    
	}

    private void setupBlacklistTab() {
		/* Initialize Tab Content */
		Intent intent = new Intent();
		intent.setClass(this, BlackListActivity.class);
	    
	    TabHost.TabSpec tab = mTabHost.newTabSpec(TAB_BLACK_LIST);
		View tabView = LayoutInflater.from(this).inflate(R.layout.bottom_tab_indicator, null);
		TextView tagLabel = (TextView) tabView.findViewById(R.id.tab_tag);
		tagLabel.setText(R.string.tab_blacklist);
		tagLabel.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.tab_blacklist), null, null);
        tab.setIndicator(tabView);
        tab.setContent(intent);
        
        tabViews.add(tabView);
        
        /* Add Tab to the TabHost */
        mTabHost.addTab(tab);
	}
    
    private void setupRecordsTab() {
		/* Initialize Tab Content */
		Intent intent = new Intent();
		intent.setClass(this, RecordsActivity.class);
	    
	    TabHost.TabSpec tab = mTabHost.newTabSpec(TAB_RECORDS);
		View tabView = LayoutInflater.from(this).inflate(R.layout.bottom_tab_indicator, null);
		TextView tagLabel = (TextView) tabView.findViewById(R.id.tab_tag);
		tagLabel.setText(R.string.tab_records);
		tagLabel.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.tab_records), null, null);
        tab.setIndicator(tabView);
        tab.setContent(intent);
        
        tabViews.add(tabView);
        
        /* Add Tab to the TabHost */
        mTabHost.addTab(tab);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back is intercepted, showing the confirmation instead of the usual
		// finish; every other key or action goes on to normal dispatch.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					showDialog(DIALOG_CONFIRM_EXIT);
					return true;
				default:
					break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child result of RESULT_OK closes this screen too, whatever the requestCode.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The platform calls this once per id and reuses the dialog on later showDialog calls; an
		// unknown id returns null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CONFIRM_EXIT:
			dialog = new AlertDialog.Builder(IgnoreCall.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.exit_dlg_title)
					.setMessage(R.string.exit_dlg_msg)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Yes finishes the host activity; no only dismisses the
									// dialog.
									IgnoreCall.this.finish();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Nothing to do.
								}
							}).create();
			break;
		default:
			break;
		}
		return dialog;
	}
}
