package com.talleno.IgnoreCallPro.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final  class IgnoreCallNodeData {

	
	 /**
	  * The authority in every URI below must equal the authority the provider is registered under,
	  * or the resolver will not route queries to it.
	  */
	 public static final String AUTHORITY = "com.IgnoreCall.provider.IgnoreCallProvider";

	    /**
	     *  the constructor
	     */
	    private IgnoreCallNodeData() {
	    }

	 
	    /**
	     * Implementing BaseColumns gives these tables the standard _ID and _COUNT column names.
	     */
	    public static final class Nodes implements BaseColumns {
	        private Nodes() {}

	        /**
	         * The bare authority URI, with no table path.
	         */
	        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	       
	        /**
	         * The dir type describes a multi-row result and the item type a single row, following
	         * Android's vnd.android.cursor convention.
	         */
	        public static final String THREAD_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.IgnoreCall.threads";
	        public static final String THREAD_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.IgnoreCall.thread";

	        /**
	         * The threads content:// style URL
	         */
	        public static final Uri THREAD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/threads");
	        
	        //callLogs
	        public static final String CALL_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.IgnoreCall.calls";
	        public static final String CALL_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.IgnoreCall.call";

	        /**
	         * The call logs content:// style URL
	         */
	        public static final Uri CALL_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calls");
	        //sms
	        public static final String SMS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.IgnoreCall.smses";
	        /**
	         * SMS rows use their own type pair, separate from the thread types above.
	         */
	        public static final String SMS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.IgnoreCall.sms";

	        /**
	         * The sms content:// style URL
	        */
	        public static final Uri SMS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sms");
	        
	        //blacklist
	        public static final String BLACKLIST_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.IgnoreCall.blacklists";
	        /**
	         * The blacklist types use the path "blacklist" in the URI, while the MIME types use
	         * the plural "blacklists" for the dir form.
	         */
	        public static final String BLACKLIST_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.IgnoreCall.blacklist";
	        
	        /**
	         * The blacklist content:// style URL
	         */
	        public static final Uri BLACKLIST_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/blacklist");

	        /**
	         * The default sort order for this table
	         */
	        public static final String DEFAULT_SORT_ORDER = "date DESC";

	    }

}
