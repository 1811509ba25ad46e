/*
 * Parses an MMS PDU held in one byte array through a single read position, mPos, which every
 * reader advances. parse() starts at 0, requires Message-Type first, hands the rest to
 * parseHeaders, checks the mandatory headers of notification and send-conf PDUs, and, when
 * Content-Type named a multipart type, reads the parts into mBody for getBody. Every bounds or
 * format failure throws BadPduException, which parse() catches, so callers see only a PDU or null.
 */
package com.talleno.IgnoreCallPro.sms;

/**
 * Reads a binary MMS PDU (WAP-209 MMS encapsulation, WSP WAP-230 value encodings): the headers
 * the app reads, and the data of a multipart body's parts.
 */
public class PduParser {
	private static final int ADDRESS_PRESENT_TOKEN = 0x80;
	private static final String MULTIPART_PREFIX = "application/vnd.wap.multipart.";

	/**
	 * Thrown by the readers when the PDU is truncated or malformed; parse() turns it into null.
	 */
	private static class BadPduException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	private final byte[] mData;
	private int mPos;
	/**
	 * Left null unless the last parse() read a multipart body.
	 */
	private PduBody mBody;

	public PduParser(byte[] pduDataStream) {
		mData = pduDataStream;
	}

	/**
	 * Returns a SendConf for m-send-conf, a GenericPdu for other types, or null if the PDU
	 * can't be read or lacks a mandatory header.
	 */
	public GenericPdu parse() {
		// Cleared first so a failed parse never leaves an earlier body visible through getBody().
		mBody = null;
		if (mData == null || mData.length == 0) {
			return null;
		}
		mPos = 0;
		try {
			// The message type must come first.
			if (readByte() != PduHeaders.MESSAGE_TYPE) {
				return null;
			}
			PduHeaders headers = new PduHeaders();
			// setOctet rejects a type byte outside 0x80-0x97; that exception is caught below and
			// yields null.
			headers.setOctet(readByte(), PduHeaders.MESSAGE_TYPE);
			boolean multipart = parseHeaders(headers);

			int type = headers.getOctet(PduHeaders.MESSAGE_TYPE);
			byte[] transactionId = headers.getTextString(PduHeaders.TRANSACTION_ID);
			// m-notification-ind needs both Transaction-ID and Content-Location, and m-send-conf
			// needs Transaction-ID; otherwise the PDU is rejected.
			if (type == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND && (transactionId == null
					|| headers.getTextString(PduHeaders.CONTENT_LOCATION) == null)) {
				return null;
			}
			if (type == PduHeaders.MESSAGE_TYPE_SEND_CONF && transactionId == null) {
				return null;
			}

			if (multipart) {
				mBody = parseParts();
			}
			if (type == PduHeaders.MESSAGE_TYPE_SEND_CONF) {
				return new SendConf(headers);
			}
			return new GenericPdu(headers);
		} catch (BadPduException e) {
			return null;
		} catch (InvalidHeaderValueException e) {
			return null;
		}
	}

	/**
	 * The body read by the last parse(), or null when the PDU had no multipart body.
	 */
	public PduBody getBody() {
		return mBody;
	}

	/**
	 * Reads header fields up to and including Content-Type (which ends them) or the end of the
	 * data; returns whether the content type is multipart. Headers not read are skipped.
	 */
	private boolean parseHeaders(PduHeaders headers) throws InvalidHeaderValueException {
		while (mPos < mData.length) {
			int field = readByte();
			if (field < 0x80) {
				// Application header: token-text name, then a text value.
				mPos--;
				readText();
				skipValue();
				continue;
			}
			switch (field) {
			case PduHeaders.TRANSACTION_ID:
			case PduHeaders.MESSAGE_ID:
			case PduHeaders.CONTENT_LOCATION:
				headers.setTextString(readText(), field);
				break;
			case PduHeaders.FROM: {
				// end is the position just past the From value; endValue(end) moves there whether
				// or not an address was read.
				int end = readValueLength();
				// Insert-address token (0x81) means the server fills in the sender.
				if (end > mPos && readByte() == ADDRESS_PRESENT_TOKEN) {
					headers.setEncodedStringValue(readEncodedString(), field);
				}
				endValue(end);
				break;
			}
			case PduHeaders.RESPONSE_STATUS:
				// A single byte of 0x80 or more is the status; anything else is skipped.
				if (peekByte() >= 0x80) {
					headers.setOctet(readByte(), field);
				} else {
					skipValue();
				}
				break;
			case PduHeaders.CONTENT_TYPE:
				// Content-Type ends the header loop, so nothing after it is read as a header.
				return readMultipart();
			default:
				skipValue();
			}
		}
		return false;
	}

	/**
	 * Multipart body: uintvar part count, then per part uintvar headers length, uintvar data
	 * length, content type and part headers, data.
	 */
	private PduBody parseParts() {
		PduBody body = new PduBody();
		int count = readUintvar();
		for (int i = 0; i < count; i++) {
			int headersLength = readUintvar();
			int dataLength = readUintvar();
			// The sum is taken as long so two large lengths can't overflow int and slip past the
			// check, which also keeps the arraycopy below within mData.
			if ((long) headersLength + dataLength > mData.length - mPos) {
				throw new BadPduException();
			}
			// The content type and part headers are skipped.
			mPos += headersLength;
			PduPart part = new PduPart();
			byte[] data = new byte[dataLength];
			System.arraycopy(mData, mPos, data, 0, dataLength);
			mPos += dataLength;
			part.setData(data);
			body.addPart(part);
		}
		return body;
	}

	private int peekByte() {
		if (mPos >= mData.length) {
			throw new BadPduException();
		}
		// Masked to 0-255 because Java bytes are signed.
		return mData[mPos] & 0xFF;
	}

	private int readByte() {
		int value = peekByte();
		mPos++;
		return value;
	}

	// 7 bits per byte, high bit set on every byte but the last.
	private int readUintvar() {
		// Example: bytes 0x81 0x00 give (1 << 7) | 0 = 128. At most five bytes are read; a result
		// above Integer.MAX_VALUE, or a fifth byte still marked as continued, throws.
		long value = 0;
		for (int i = 0; i < 5; i++) {
			int b = readByte();
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0) {
				if (value > Integer.MAX_VALUE) {
					throw new BadPduException();
				}
				return (int) value;
			}
		}
		throw new BadPduException();
	}

	/**
	 * Reads a value-length (0-30, or 31 and a uintvar) and returns the position where the value
	 * ends.
	 */
	private int readValueLength() {
		int b = readByte();
		int length;
		if (b < 31) {
			length = b;
		} else if (b == 31) {
			length = readUintvar();
		} else {
			throw new BadPduException();
		}
		// A length longer than the bytes left throws here, so the returned end is never past the
		// end of mData. Example: at mPos 10, byte 0x05 gives length 5, mPos 11 and end 16.
		if (length > mData.length - mPos) {
			throw new BadPduException();
		}
		return mPos + length;
	}

	// Checks a value did not run past its declared end, then moves to that end.
	private void endValue(int end) {
		if (mPos > end) {
			throw new BadPduException();
		}
		mPos = end;
	}

	// Length byte 1-8, then the value big-endian.
	private long readLongInteger() {
		int length = readByte();
		if (length < 1 || length > 8) {
			throw new BadPduException();
		}
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | readByte();
		}
		return value;
	}

	// Short-integer (0x80 | value) or long-integer.
	private long readIntegerValue() {
		if (peekByte() >= 0x80) {
			// Example: 0x83 yields 3.
			return readByte() & 0x7F;
		}
		return readLongInteger();
	}

	// Bytes up to NUL, without the 0x7F quote that may lead them.
	private byte[] readText() {
		int start = mPos;
		int end = start;
		while (end < mData.length && mData[end] != 0) {
			end++;
		}
		if (end >= mData.length) {
			throw new BadPduException();
		}
		// Only one leading 0x7F is dropped; the terminating NUL is consumed but not returned.
		if (start < end && mData[start] == 0x7F) {
			start++;
		}
		byte[] text = new byte[end - start];
		System.arraycopy(mData, start, text, 0, text.length);
		mPos = end + 1;
		return text;
	}

	// Text-string, or value-length + charset + text-string.
	private EncodedStringValue readEncodedString() {
		// Bytes above 31 start a plain text-string, decoded as UTF-8 by the one-argument
		// constructor; 0-31 begin a value-length.
		if (peekByte() > 31) {
			return new EncodedStringValue(readText());
		}
		int end = readValueLength();
		int charset = (int) readIntegerValue();
		EncodedStringValue value = new EncodedStringValue(charset, readText());
		endValue(end);
		return value;
	}

	/**
	 * Content-type value: a well-known short-integer, a text, or value-length + media +
	 * parameters (the parameters are skipped). Returns whether the media type is multipart.
	 */
	private boolean readMultipart() {
		int b = peekByte();
		if (b >= 0x80) {
			// Example: 0xA3 masks to 0x23, which isMultipart(long) accepts.
			return isMultipart(readByte() & 0x7F);
		}
		if (b > 31) {
			return isMultipart(readText());
		}
		int end = readValueLength();
		b = peekByte();
		boolean multipart;
		// Inside the value-length form, a short-integer byte or a long-integer length byte (1-30)
		// marks a well-known media code; anything else is read as media text.
		if (b >= 0x80 || (b >= 1 && b <= 30)) {
			multipart = isMultipart(readIntegerValue());
		} else {
			multipart = isMultipart(readText());
		}
		endValue(end);
		return multipart;
	}

	// WSP well-known codes of application/vnd.wap.multipart.* (WAP-230 table 40)
	private static boolean isMultipart(long id) {
		return (id >= 0x22 && id <= 0x26) || id == 0x33;
	}

	private static boolean isMultipart(byte[] mediaType) {
		return new String(mediaType).toLowerCase().startsWith(MULTIPART_PREFIX);
	}

	// Skips one value: value-length + bytes, text-string, or a single short-integer byte.
	private void skipValue() {
		int b = peekByte();
		// 0-31 starts a value-length, whose end becomes the new position.
		if (b <= 31) {
			mPos = readValueLength();
		} else if (b < 0x80) {
			readText();
		} else {
			mPos++;
		}
	}
}
