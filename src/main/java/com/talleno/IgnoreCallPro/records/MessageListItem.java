/*
 * Row view for one message. bind fills in the text, a received or sent timestamp line and the
 * failure indicator from a MessageItem, and keeps the item. A later click then reports that item's
 * id to the handler set by MessageListAdapter.
 */
package com.talleno.IgnoreCallPro.records;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talleno.IgnoreCallPro.R;
import com.talleno.IgnoreCallPro.sms.ConversationListAdapter;

/**
 * Row of a thread: the body, when it was received or sent, and whether sending failed.
 */
public class MessageListItem extends LinearLayout {
	private MessageItem mMessageItem;
	private Handler mHandler;

	public MessageListItem(Context context) {
		super(context);
	}

	public MessageListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(MessageItem msgItem) {
		// Kept for onMessageListItemClick; a recycled row reports the item most recently bound to
		// it.
		mMessageItem = msgItem;
		((TextView) findViewById(R.id.text_view)).setText(msgItem.mBody);
		// Type 1 is received, else sent; a failed one (5) also shows the alert.
		int format = msgItem.mBoxId == 1 ? R.string.receive_on : R.string.sent_on;
		((TextView) findViewById(R.id.date)).setText(getContext().getString(format,
				ConversationListAdapter.formatTimeStamp(getContext(), msgItem.mDate)));
		findViewById(R.id.right_status_indicator).setVisibility(msgItem.mBoxId == 5 ? View.VISIBLE : View.GONE);
	}

	void setMsgListItemHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Tells the handler which message was tapped: what 2 (sms), obj its id.
	 */
	public void onMessageListItemClick() {
		// Nothing is sent until both bind and setMsgListItemHandler have run with non-null values.
		if (mHandler != null && mMessageItem != null) {
			Message.obtain(mHandler, 2, Long.valueOf(mMessageItem.mMsgId)).sendToTarget();
		}
	}
}
