package com.talleno.IgnoreCallPro.sms;

/**
 * One body part: its content type (as text bytes, e.g. "text/plain") and its raw data.
 */
public class PduPart {
	private byte[] mContentType;
	private byte[] mData;

	public byte[] getContentType() {
		return mContentType;
	}

	public void setContentType(byte[] contentType) {
		mContentType = contentType;
	}

	public byte[] getData() {
		return mData;
	}

	public void setData(byte[] data) {
		mData = data;
	}
}
