package com.talleno.IgnoreCallPro.sms;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MMS header values keyed by their well-known field number (WAP-209), already OR-ed with 0x80.
 */
public class PduHeaders {
	public static final int BCC = 0x81;
	public static final int CC = 0x82;
	public static final int CONTENT_LOCATION = 0x83;
	public static final int CONTENT_TYPE = 0x84;
	public static final int DATE = 0x85;
	public static final int DELIVERY_REPORT = 0x86;
	public static final int EXPIRY = 0x88;
	public static final int FROM = 0x89;
	public static final int MESSAGE_CLASS = 0x8A;
	public static final int MESSAGE_ID = 0x8B;
	public static final int MESSAGE_TYPE = 0x8C;
	public static final int MMS_VERSION = 0x8D;
	public static final int MESSAGE_SIZE = 0x8E;
	public static final int PRIORITY = 0x8F;
	public static final int READ_REPORT = 0x90;
	public static final int RESPONSE_STATUS = 0x92;
	public static final int SUBJECT = 0x96;
	public static final int TO = 0x97;
	public static final int TRANSACTION_ID = 0x98;

	public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
	public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
	public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
	// m-cancel-conf, the last message type defined by OMA MMS 1.3
	private static final int MESSAGE_TYPE_LAST = 0x97;

	private final HashMap<Integer, Object> mHeaderMap = new HashMap<Integer, Object>();

	/**
	 * Returns the octet value of the field, or 0 when it is not set.
	 */
	public int getOctet(int field) {
		Object value = mHeaderMap.get(field);
		return value instanceof Integer ? ((Integer) value).intValue() : 0;
	}

	public void setOctet(int value, int field) throws InvalidHeaderValueException {
		int min = 0x00;
		int max = 0xFF;
		switch (field) {
		case MESSAGE_TYPE:
			min = MESSAGE_TYPE_SEND_REQ;
			max = MESSAGE_TYPE_LAST;
			break;
		case MMS_VERSION:
			// major version in the high three bits, minor in the low four
			max = 0x7F;
			break;
		case MESSAGE_CLASS:
			// personal, advertisement, informational, auto
			min = 0x80;
			max = 0x83;
			break;
		case PRIORITY:
			// low, normal, high
			min = 0x80;
			max = 0x82;
			break;
		case DELIVERY_REPORT:
		case READ_REPORT:
			// yes, no
			min = 0x80;
			max = 0x81;
			break;
		case RESPONSE_STATUS:
			min = 0x80;
			break;
		}
		if (value < min || value > max) {
			throw new InvalidHeaderValueException("Invalid value 0x" + Integer.toHexString(value)
					+ " for header 0x" + Integer.toHexString(field));
		}
		mHeaderMap.put(field, value);
	}

	public byte[] getTextString(int field) {
		Object value = mHeaderMap.get(field);
		return value instanceof byte[] ? (byte[]) value : null;
	}

	public void setTextString(byte[] value, int field) {
		mHeaderMap.put(field, value);
	}

	public EncodedStringValue getEncodedStringValue(int field) {
		Object value = mHeaderMap.get(field);
		return value instanceof EncodedStringValue ? (EncodedStringValue) value : null;
	}

	public void setEncodedStringValue(EncodedStringValue value, int field) {
		mHeaderMap.put(field, value);
	}

	/**
	 * Returns all values of a field that may repeat (To, Cc, Bcc), or null when there are none.
	 */
	@SuppressWarnings("unchecked")
	public EncodedStringValue[] getEncodedStringValues(int field) {
		Object value = mHeaderMap.get(field);
		if (!(value instanceof ArrayList)) {
			return null;
		}
		ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) value;
		return list.toArray(new EncodedStringValue[list.size()]);
	}

	@SuppressWarnings("unchecked")
	public void appendEncodedStringValue(EncodedStringValue value, int field) {
		Object list = mHeaderMap.get(field);
		if (!(list instanceof ArrayList)) {
			list = new ArrayList<EncodedStringValue>();
			mHeaderMap.put(field, list);
		}
		((ArrayList<EncodedStringValue>) list).add(value);
	}

	/**
	 * Returns the value of a long-integer field (Date, Expiry, Message-Size), or -1 when unset.
	 */
	public long getLongInteger(int field) {
		Object value = mHeaderMap.get(field);
		return value instanceof Long ? ((Long) value).longValue() : -1;
	}

	public void setLongInteger(long value, int field) {
		mHeaderMap.put(field, value);
	}
}
