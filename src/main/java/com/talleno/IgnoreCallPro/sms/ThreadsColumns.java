package com.talleno.IgnoreCallPro.sms;

import android.provider.BaseColumns;

interface ThreadsColumns extends BaseColumns {

	String DATE = "date";

	// Message count.
	String MESSAGE_COUNT = "message_count";

	// Latest snippet of message text and its
	// character set.
	String SNIPPET = "snippet";
	/**
	 * The character set of the text in SNIPPET, so the two are read together.
	 */
	String SNIPPET_CHARSET = "snippet_cs";

	// Read flag.
	String READ = "read";

	String TYPE = "type";

	String ERROR = "error";

	String HAS_ATTACHMENT = "has_attachment";

	String ADDRESS = "address";

	String RECIPIENT_IDS = "recipient_ids";
}
