/*
 * Ordered list of parts that PduParser.parseParts fills as it reads a multipart body; getPart
 * indexes from 0.
 */
package com.talleno.IgnoreCallPro.sms;

import java.util.ArrayList;

/**
 * The parts of a multipart MMS body, in the order they appear in the PDU.
 */
public class PduBody {
	private final ArrayList<PduPart> mParts = new ArrayList<PduPart>();

	public void addPart(PduPart part) {
		mParts.add(part);
	}

	public PduPart getPart(int index) {
		return mParts.get(index);
	}

	public int getPartsNum() {
		return mParts.size();
	}
}
