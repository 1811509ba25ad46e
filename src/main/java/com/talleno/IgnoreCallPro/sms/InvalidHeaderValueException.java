/*
 * Checked exception thrown by PduHeaders.setOctet when a value is outside a header's allowed
 * range.
 */
package com.talleno.IgnoreCallPro.sms;

/**
 * Thrown when a header is given a value outside the range allowed for it.
 */
public class InvalidHeaderValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidHeaderValueException(String message) {
		super(message);
	}
}
