package com.talleno.IgnoreCallPro;

/**
 * RecentCallsActivity for Android after 1.6; the call log is the same on both.
 */
public class RecentCallsActivity2 extends RecentCallsActivity {
}
