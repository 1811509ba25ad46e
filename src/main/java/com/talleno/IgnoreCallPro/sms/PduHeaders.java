/*
 * Stores MMS header values in one map keyed by field number, where a field holds an Integer octet,
 * raw text bytes or an EncodedStringValue. Each getter checks the stored value's type and returns
 * 0 or null when the field is missing or holds another kind, so a field set through one setter is
 * invisible to the other getters. Only setOctet validates its value, against a range chosen per
 * field.
 */
package com.talleno.IgnoreCallPro.sms;

import java.util.HashMap;

/**
 * The MMS header values the app reads, keyed by their well-known field number (WAP-209), already
 * OR-ed with 0x80.
 */
public class PduHeaders {
	public static final int CONTENT_LOCATION = 0x83;
	public static final int CONTENT_TYPE = 0x84;
	public static final int FROM = 0x89;
	public static final int MESSAGE_ID = 0x8B;
	public static final int MESSAGE_TYPE = 0x8C;
	public static final int RESPONSE_STATUS = 0x92;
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

	/**
	 * The range is checked before the map changes, so a rejected value leaves any earlier one in
	 * place; fields other than MESSAGE_TYPE and RESPONSE_STATUS accept any byte from 0x00 to 0xFF.
	 * For example, 0x81 as MESSAGE_TYPE passes (0x80-0x97), while 0x7F throws.
	 */
	public void setOctet(int value, int field) throws InvalidHeaderValueException {
		int min = 0x00;
		int max = 0xFF;
		switch (field) {
		case MESSAGE_TYPE:
			min = MESSAGE_TYPE_SEND_REQ;
			max = MESSAGE_TYPE_LAST;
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
}
