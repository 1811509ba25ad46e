/*
 * Prepares the phone-side data the app reads during tests. install registers PhoneProvider under
 * the contacts, call log and messaging authorities, and must run before addContact or addCall,
 * which insert through the ContentResolver and so reach that provider. installSms gives SmsManager
 * a service to bind to and clears the last sent message, so each test sees only its own sends.
 */
package com.talleno.IgnoreCallPro;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import com.talleno.IgnoreCallPro.sms.ContactInfoCache;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

import phone.PhoneProvider;

/** The phone's providers for a test: the stand-in of stubs/ under each authority, and its rows. */
public final class TestPhone {
	private TestPhone() {
	}

	/** Installs the stand-in; the contact cache outlives a test, so its entries are made stale. */
	public static void install(Context context) {
		// Both "com.android.contacts" and "contacts" are registered, so the ContactsContract URIs
		// and the older Contacts URIs both resolve.
		for (String authority : new String[] { "com.android.contacts", "contacts", "call_log", "mms-sms", "mms" }) {
			Robolectric.setupContentProvider(PhoneProvider.class, authority);
		}
		// Invalidating after registering stops names cached from an earlier test's contacts from
		// being reused.
		ContactInfoCache.getInstance(context).invalidateCache();
	}

	/** SmsManager on SDK 35 needs the phone's "isms" service; the sent message outlives a test. */
	public static void installSms() {
		// The ISms.Default subclass only has to answer asBinder, which it does with a fresh
		// Binder, so the service lookup succeeds.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		// Without this, getLastSentTextMessageParams could return an earlier test's message, and a
		// test expecting no send would see one.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** A contact with one number, in both the 2.x and the 1.6 contacts. */
	public static void addContact(Context context, String name, String number) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
		// The new contact's id is the last path segment of the returned URI; it links the phone
		// row and the older-style row to this contact.
		long id = Long.parseLong(context.getContentResolver()
				.insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
		ContentValues phone = new ContentValues();
		phone.put(Phone.CONTACT_ID, id);
		phone.put(Phone.NUMBER, number);
		phone.put(Phone.DISPLAY_NAME, name);
		context.getContentResolver().insert(Phone.CONTENT_URI, phone);
		ContentValues old = new ContentValues();
		old.put(Contacts.Phones.PERSON_ID, id);
		old.put(Contacts.Phones.NAME, name);
		old.put(Contacts.Phones.DISPLAY_NAME, name);
		old.put(Contacts.Phones.NUMBER, number);
		// Every older-style phone row is stored as a mobile number.
		old.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
		context.getContentResolver().insert(Contacts.Phones.CONTENT_URI, old);
	}

	public static void addCall(Context context, String number, String name, long date, int type) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		// name may be null and number may be empty, as in the call-log test's seeded calls.
		call.put(CallLog.Calls.CACHED_NAME, name);
		call.put(CallLog.Calls.DATE, date);
		call.put(CallLog.Calls.TYPE, type);
		context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
	}
}
