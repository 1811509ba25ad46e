/*
 * Holds an MMS PDU's headers; PduParser wraps the headers it read in one, and setMessageType goes
 * through PduHeaders' range check.
 */
package com.talleno.IgnoreCallPro.sms;

/**
 * An MMS PDU: only its headers are kept here; a multipart body is read by PduParser.
 */
public class GenericPdu {
	protected PduHeaders mPduHeaders;

	public GenericPdu() {
		mPduHeaders = new PduHeaders();
	}

	GenericPdu(PduHeaders headers) {
		mPduHeaders = headers;
	}

	public PduHeaders getPduHeaders() {
		return mPduHeaders;
	}

	public void setMessageType(int value) throws InvalidHeaderValueException {
		mPduHeaders.setOctet(value, PduHeaders.MESSAGE_TYPE);
	}
}
