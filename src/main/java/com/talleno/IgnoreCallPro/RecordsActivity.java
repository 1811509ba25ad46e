/*
 * Hosts two tabs, one for text-message records and one for call records, each running its own
 * activity inside a TabHost. onCreate builds the tabs through initTabs, which fills mTabViews in
 * tab order. setCurrentTab then styles the selected indicator and refreshes the unread-count
 * badges, both at startup and on every tab change. onResume shows the password-setup dialog from
 * onCreateDialog once, guarded by a preference flag.
 */
package com.talleno.IgnoreCallPro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talleno.IgnoreCallPro.records.ConversationList;
import com.talleno.IgnoreCallPro.records.RecentCalls;
import com.talleno.IgnoreCallPro.records.RecentCalls2;
import com.talleno.IgnoreCallPro.utils.RomUtils;

import java.util.ArrayList;

public class RecordsActivity extends TabActivity implements
        TabHost.OnTabChangeListener {

    /**
     * These ids double as indices into mTabViews, so they must match the order in which initTabs
     * adds the tabs: SMS first, calls second.
     */
    private static final int TAB_ID_SMS = 0;
    private static final int TAB_ID_CALL = 1;

    /**
     * Tags given to newTabSpec and passed back to onTabChanged, which compares only against
     * TAB_SMS.
     */
    private static final String TAB_SMS = "sms";
    private static final String TAB_CALL = "calls";
    
    public static final int DIALOG_TEXT_ENTRY = 100;

    private TabHost mTabHost;
    /**
     * Holds the inflated indicator views so setCurrentTab can restyle them. It is filled only in
     * initTabs and must contain both views before setCurrentTab runs.
     */
    private ArrayList<View> mTabViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.records_activity);

        setupViews();

    }

    private void setupViews() {
        initTabs();
    }

    private void initTabs() {
        // getTabHost needs the records_activity layout to contain a TabHost with the framework's
        // tabhost id.
        mTabHost = getTabHost();

        TabHost.TabSpec tab;
        // add the sms tab
        tab = mTabHost.newTabSpec(TAB_SMS);

        mTabViews = new ArrayList<View>();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tabView = inflater.inflate(R.layout.tab_indicator, null);
        ((TextView) tabView.findViewById(R.id.tab_label)).setText(R.string.tab_record_sms);

        tab.setIndicator(tabView);
        mTabViews.add(tabView);

        Intent intent = new Intent();
        intent.setClassName(RecordsActivity.this, ConversationList.class.getName());
        // The SMS tab content is started as a child activity of this TabActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tab.setContent(intent);
        mTabHost.addTab(tab);

        // add call tab
        tab = mTabHost.newTabSpec(TAB_CALL);
        tabView = inflater.inflate(R.layout.tab_indicator, null);
        ((TextView) tabView.findViewById(R.id.tab_label)).setText(R.string.tab_record_call);

        tab.setIndicator(tabView);
        mTabViews.add(tabView);

        Intent callsIntent = new Intent();
        // Picks the call-list activity by the RomUtils check: RecentCalls when it returns true,
        // RecentCalls2 otherwise.
        if(RomUtils.sdkVersion1_6()){
            callsIntent.setClassName(RecordsActivity.this, RecentCalls.class.getName());
        }else{
            callsIntent.setClassName(RecordsActivity.this, RecentCalls2.class.getName());
        }
       
        tab.setContent(callsIntent);
        mTabHost.addTab(tab);

        // The listener is attached only after both tabs exist. Adding the first tab makes it
        // current without calling this listener, so the SMS indicator is styled by hand on the
        // next line.
        mTabHost.setOnTabChangedListener(this);
        setCurrentTab(TAB_ID_SMS);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared as soon as the dialog is shown, not when a button is pressed, so the
        // prompt appears at most once.
        if(IgnoreCallPreferences.isFistTimeInformed(this)){
            showDialog(DIALOG_TEXT_ENTRY);
            IgnoreCallPreferences.setFirstTimeInformed(this, false);
        }
    }

    private void setCurrentTab(int tabId) {
        View focusTabView;
        View unfocusTabView;
        TextView unreadSms;
        TextView unreadCalls;
        // Any id other than TAB_ID_SMS is treated as the call tab. The selected view gets the
        // pressed background and black label, and the other view is cleared and given a white
        // label.
        if (tabId == TAB_ID_SMS) {
            focusTabView = mTabViews.get(0);
            unfocusTabView = mTabViews.get(1);

            unreadSms = (TextView) focusTabView.findViewById(R.id.tab_msg_count);
            unreadCalls = (TextView) unfocusTabView.findViewById(R.id.tab_msg_count);
        } else {
            focusTabView = mTabViews.get(1);
            unfocusTabView = mTabViews.get(0);

            unreadSms = (TextView) unfocusTabView.findViewById(R.id.tab_msg_count);
            unreadCalls = (TextView) focusTabView.findViewById(R.id.tab_msg_count);
        }

        focusTabView.setBackgroundResource(R.drawable.tab_pressed);
        unfocusTabView.setBackgroundDrawable(null);

        ((TextView) focusTabView.findViewById(R.id.tab_label)).setTextColor(Color.BLACK);
        ((TextView) unfocusTabView.findViewById(R.id.tab_label)).setTextColor(Color.WHITE);
        
        // The boolean picks the counter: true for SMS, false for calls. A count of 3 shows the
        // badge with "3"; zero or below hides it with GONE, so it takes no space.
        int unreadSmsCount = IgnoreCallPreferences.getUnreadCount(this, true);
        if(unreadSmsCount>0){
            unreadSms.setText(String.valueOf(unreadSmsCount));
            unreadSms.setVisibility(View.VISIBLE);
        }else{
            unreadSms.setVisibility(View.GONE);
        }
        
        
        int unreadCallsCount = IgnoreCallPreferences.getUnreadCount(this, false);
        if(unreadCallsCount>0){
            unreadCalls.setText(String.valueOf(unreadCallsCount));
            unreadCalls.setVisibility(View.VISIBLE);
        }else{
            unreadCalls.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a Search key press is swallowed. Its key-up event and every other key still go to
        // the default dispatch.
        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            }
            break;
        }
        return super.dispatchKeyEvent(event);
    }

    public void onTabChanged(String tabId) {
        // Any tag other than "sms" maps to the call tab.
        int tabID = TAB_ID_SMS;
        if (TAB_SMS.equals(tabId)) {
            tabID = TAB_ID_SMS;
        } else {
            tabID = TAB_ID_CALL;
        }
        setCurrentTab(tabID);
    }
    
    //显示设置密码的提示框
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog mDialog = null;
        switch (id) {
            case DIALOG_TEXT_ENTRY:
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
                final TextView  pwdText = (TextView) textEntryView.findViewById(R.id.password_1);
                final TextView  pwdText2 = (TextView) textEntryView.findViewById(R.id.password_2);
                 // Not cancelable, so Back cannot close it and the user has to pick one of the two
                 // buttons.
                 mDialog = new AlertDialog.Builder(RecordsActivity.this) 
                    .setIcon(android.R.drawable.ic_dialog_alert) 
                    .setCancelable(false)
                    .setTitle(R.string.set_password_title)
                    .setView(textEntryView)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String pwd = pwdText.getText().toString();
                            String pwd2 = pwdText2.getText().toString();
                            // Rejects an empty field or mismatched entries. For example, "12" and
                            // "13" show pwd_invalid and nothing is saved, though the dialog still
                            // closes, as AlertDialog buttons do.
                            if(pwd.length() == 0 || pwd2.length() == 0  || !pwd.equals(pwd2)){
                                Toast.makeText(RecordsActivity.this, R.string.pwd_invalid, Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(RecordsActivity.this, R.string.password_set_success, Toast.LENGTH_SHORT).show();
                            IgnoreCallPreferences.setPassword(RecordsActivity.this, pwd);
                        }
                    }) 
                    .setNegativeButton(R.string.cacel_password, new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Choosing not to set a password stores an empty string in its place.
                            IgnoreCallPreferences.setPassword(RecordsActivity.this, "");
                            Toast.makeText(RecordsActivity.this, R.string.set_password_again, Toast.LENGTH_LONG).show();
                        }
                    }) 
                    .create();
                break;
            default:
                break;
        }
        // Returns null for any id other than DIALOG_TEXT_ENTRY.
        return mDialog;
    }
}
