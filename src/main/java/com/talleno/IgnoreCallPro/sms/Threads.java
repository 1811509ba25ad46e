package com.talleno.IgnoreCallPro.sms;

import android.net.Uri;

public final class Threads implements ThreadsColumns {
	// Thread types.
	public static final int COMMON_THREAD    = 0;
	public static final int BROADCAST_THREAD = 1;

	// URI of the mms-sms drafts
	public static final Uri CONTENT_DRAFT_URI =
        Uri.parse("content://mms-sms/draft");

/**
 * Holds constants only, so it is never instantiated.
 */
private Threads() {
}
}
