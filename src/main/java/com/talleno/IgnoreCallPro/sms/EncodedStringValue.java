/*
 * Pairs raw header bytes with a MIBenum charset number and decodes them on demand in getString,
 * which maps the three known numbers to Java charset names.
 */
package com.talleno.IgnoreCallPro.sms;

import java.io.UnsupportedEncodingException;

/**
 * A header text with its character set, given as an IANA MIBenum number.
 */
public class EncodedStringValue {
	private static final int CHARSET_US_ASCII = 3;
	private static final int CHARSET_ISO_8859_1 = 4;
	private static final int CHARSET_UTF_8 = 106;

	private final int mCharacterSet;
	private final byte[] mData;

	public EncodedStringValue(int charset, byte[] text) {
		mCharacterSet = charset;
		mData = text;
	}

	public EncodedStringValue(byte[] text) {
		// Text given without a charset is taken as UTF-8 (106).
		this(CHARSET_UTF_8, text);
	}

	/**
	 * Decodes the text; 0 or an unknown charset is read as UTF-8.
	 */
	public String getString() {
		String name;
		switch (mCharacterSet) {
		case CHARSET_US_ASCII:
			name = "US-ASCII";
			break;
		case CHARSET_ISO_8859_1:
			name = "ISO-8859-1";
			break;
		default:
			name = "UTF-8";
		}
		// If the runtime rejects the chosen charset name, the bytes are decoded with the platform
		// default charset instead.
		try {
			return new String(mData, name);
		} catch (UnsupportedEncodingException e) {
			return new String(mData);
		}
	}
}
