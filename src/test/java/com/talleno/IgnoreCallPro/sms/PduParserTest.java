package com.talleno.IgnoreCallPro.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MMS PDU rules that PushReceiver (job 21) and SendConf rest on. */
@RunWith(RobolectricTestRunner.class)
public class PduParserTest {
	private static final String FROM = "89 18 80 '+15551234567/TYPE=PLMN' 00";
	private static final String NOTIFICATION = "8C 82 98 'T1234' 00 8D 92 " + FROM
			+ " 96 04 EA 'Hi' 00 83 'http://mmsc.example.com/mms?id=42' 00";

	@Test
	public void parsesHeadersPartsAndSendConfAndRefusesBadInput() throws Exception {
		PduParser parser = new PduParser(pdu(NOTIFICATION));
		GenericPdu notice = parser.parse();
		PduHeaders h = notice.getPduHeaders();
		assertEquals(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND, h.getOctet(PduHeaders.MESSAGE_TYPE));
		assertEquals("T1234", new String(h.getTextString(PduHeaders.TRANSACTION_ID)));
		assertEquals("+15551234567/TYPE=PLMN", h.getEncodedStringValue(PduHeaders.FROM).getString());
		assertEquals("Hi", h.getEncodedStringValue(PduHeaders.SUBJECT).getString());
		assertEquals("http://mmsc.example.com/mms?id=42", new String(h.getTextString(PduHeaders.CONTENT_LOCATION)));
		assertNull(parser.getBody());

		parser = new PduParser(pdu("8C 84 98 'R1' 00 8D 92 " + FROM
				+ " 84 18 B3 89 'application/smil' 00 8A '<s>' 00 02 01 05 83 'Hello'"
				+ " 0B 07 03 83 81 EA 8E 'b.txt' 00 20 77 C3 B6 72 6C 64"));
		assertEquals(0x84, parser.parse().getPduHeaders().getOctet(PduHeaders.MESSAGE_TYPE));
		PduBody body = parser.getBody();
		assertEquals(2, body.getPartsNum());
		assertEquals("text/plain", new String(body.getPart(0).getContentType()));
		assertEquals("Hello", new String(body.getPart(0).getData(), "UTF-8"));
		assertEquals("text/plain", new String(body.getPart(1).getContentType()));
		assertEquals(" w\u00f6rld", new String(body.getPart(1).getData(), "UTF-8"));

		GenericPdu conf = new PduParser(pdu("8C 81 98 'T1' 00 8D 92 92 80 8B 'mid-9' 00")).parse();
		assertTrue(conf instanceof SendConf);
		assertEquals(0x80, ((SendConf) conf).getResponseStatus());
		assertArrayEquals("mid-9".getBytes(), ((SendConf) conf).getMessageId());
		assertArrayEquals("T1".getBytes(), ((SendConf) conf).getTransactionId());

		byte[] whole = pdu(NOTIFICATION);
		assertNull(new PduParser(null).parse());
		assertNull(new PduParser(new byte[0]).parse());
		assertNull(new PduParser(Arrays.copyOf(whole, 30)).parse());
		assertNull(new PduParser(pdu("98 'T1' 00 8C 82")).parse());
		// a notification needs its transaction id and content location
		assertNull(new PduParser(pdu("8C 82 8D 92 83 'http://x' 00")).parse());
	}

	// Hex bytes, and 'quoted' text as its UTF-8 bytes
	private static byte[] pdu(String spec) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (String t : spec.split(" (?=(?:[^']*'[^']*')*[^']*$)")) {
			if (t.startsWith("'")) {
				out.write(t.substring(1, t.length() - 1).getBytes("UTF-8"));
			} else {
				out.write(Integer.parseInt(t, 16));
			}
		}
		return out.toByteArray();
	}
}
