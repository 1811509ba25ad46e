/*
 * Holds the raw bytes of one message body part, stored and returned as given.
 */
package com.talleno.IgnoreCallPro.sms;

/**
 * One body part: its raw data.
 */
public class PduPart {
	private byte[] mData;

	public byte[] getData() {
		return mData;
	}

	public void setData(byte[] data) {
		mData = data;
	}
}
