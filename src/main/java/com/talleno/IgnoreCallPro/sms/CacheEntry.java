/*
 * Plain record filled by ContactInfoCache's queries. Its fields stay at their defaults (null or 0)
 * when no contact matched, and after storing an entry the cache changes only isStale.
 */
package com.talleno.IgnoreCallPro.sms;

import android.graphics.drawable.BitmapDrawable;

/**
 * One contact lookup kept by ContactInfoCache, keyed by phone number or email address.
 */
public class CacheEntry {
	public String phoneNumber;
	public String phoneLabel;
	public String name;
	public long person_id;
	public int presenceResId;
	public BitmapDrawable mAvatar;
	/**
	 * Set by invalidateCache; a stale entry is queried again on the next refreshing lookup.
	 */
	public boolean isStale;

	public boolean isStale() {
		return isStale;
	}

	@Override
	public String toString() {
		return "name=" + name + ", number=" + phoneNumber + ", label=" + phoneLabel
				+ ", person_id=" + person_id + ", stale=" + isStale;
	}
}
