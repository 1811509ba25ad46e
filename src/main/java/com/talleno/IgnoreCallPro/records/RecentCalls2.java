/*
 * Subclass that only swaps the static lock flag, so this screen's unlock state is separate from
 * RecentCalls'.
 */
package com.talleno.IgnoreCallPro.records;

/**
 * RecentCalls for Android after 1.6, with its own lock flag.
 */
public class RecentCalls2 extends RecentCalls {
	public static boolean unLocked = false;

	@Override
	protected boolean isUnLocked() {
		return unLocked;
	}

	@Override
	protected void setUnLocked(boolean value) {
		unLocked = value;
	}
}
