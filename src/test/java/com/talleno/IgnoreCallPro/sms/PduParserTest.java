/*
 * Runs PduParser on hand-written byte sequences. The sequences are a notification with extra
 * headers and a two-part body, a send confirmation, and two notifications that parse must reject
 * with null. pdu builds each byte sequence from a readable spec.
 */
package com.talleno.IgnoreCallPro.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MMS PDU rules that PushReceiver and SendConf rest on. */
@RunWith(RobolectricTestRunner.class)
public class PduParserTest {
	@Test
	public void parsesNotificationPartsAndSendConfAndRefusesBadInput() throws Exception {
		// m-notification-ind: Subject and version are skipped, Content-Type (multipart.related)
		// with its parameters ends the headers
		PduParser parser = new PduParser(pdu("8C 82 98 'T1' 00 8D 92 89 18 80 '+15551234567/TYPE=PLMN' 00"
				+ " 96 04 EA 'Hi' 00 83 'http://x' 00 84 18 B3 89 'application/smil' 00 8A '<s>' 00"
				+ " 02 01 05 83 'Hello' 0B 07 03 83 81 EA 8E 'b.txt' 00 20 77 C3 B6 72 6C 64"));
		PduHeaders h = parser.parse().getPduHeaders();
		assertEquals(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND, h.getOctet(PduHeaders.MESSAGE_TYPE));
		assertEquals("+15551234567/TYPE=PLMN", h.getEncodedStringValue(PduHeaders.FROM).getString());
		PduBody body = parser.getBody();
		assertEquals(2, body.getPartsNum());
		assertEquals("Hello", new String(body.getPart(0).getData(), "UTF-8"));
		assertEquals(" w\u00f6rld", new String(body.getPart(1).getData(), "UTF-8"));

		GenericPdu conf = new PduParser(pdu("8C 81 98 'T1' 00 8D 92 92 80 8B 'mid-9' 00")).parse();
		assertEquals(0x80, ((SendConf) conf).getResponseStatus());
		assertArrayEquals("mid-9".getBytes(), ((SendConf) conf).getMessageId());
		assertArrayEquals("T1".getBytes(), ((SendConf) conf).getTransactionId());

		// a notification needs its content location, which here lacks its NUL
		assertNull(new PduParser(pdu("8C 82 98 'T1' 00")).parse());
		assertNull(new PduParser(pdu("8C 82 98 'T1' 00 83 'http://x'")).parse());
	}

	// Hex bytes, and 'quoted' text as its UTF-8 bytes
	private static byte[] pdu(String spec) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (String t : spec.split(" (?=(?:[^']*'[^']*')*[^']*$)")) {
			if (t.startsWith("'")) {
				// The surrounding quotes are dropped and the text between them is written as
				// UTF-8.
				out.write(t.substring(1, t.length() - 1).getBytes("UTF-8"));
			} else {
				// A bare token is read as hex, "8C" as 140, and write(int) keeps only the low
				// byte.
				out.write(Integer.parseInt(t, 16));
			}
		}
		return out.toByteArray();
	}
}
