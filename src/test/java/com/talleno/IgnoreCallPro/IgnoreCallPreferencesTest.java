/*
 * Checks shouldBlockCall and shouldBlockSms against the saved scenario, content mode,
 * block-unknown flag, black list entries and contacts. Scenario and mode are set through
 * IgnoreCallPreferences, entries through DbUtils and contacts through TestPhone. assertBlocks
 * reads both decisions for one number in a single step.
 */
package com.talleno.IgnoreCallPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talleno.IgnoreCallPro.utils.DbUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The block rules for calls, SMS and MMS: scenarios, content mode, unknown callers, list entries. */
@RunWith(RobolectricTestRunner.class)
public class IgnoreCallPreferencesTest {
	/**
	 * BOTH, CALLS and SMS are named for the mode they are listed with in the tests; STRANGER is
	 * never listed and never a contact.
	 */
	private static final String BOTH = "+44 20 7946 0001";
	private static final String CALLS = "+44 20 7946 0002";
	private static final String SMS = "+44 20 7946 0003";
	private static final String STRANGER = "+44 20 7946 0999";
	/**
	 * FRIEND is saved as a contact in a spaced, international form and later looked up as plain
	 * digits.
	 */
	private static final String FRIEND = "+1 650 555 0100";

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		TestPhone.install(ctx);
	}

	private void scenario(int scenario) {
		IgnoreCallPreferences.setCurrentScenario(ctx, scenario);
	}

	/**
	 * The message names the kind of decision and the number, so a failure shows which of the two
	 * was wrong.
	 */
	private void assertBlocks(String number, boolean call, boolean sms) {
		assertEquals("call " + number, call, IgnoreCallPreferences.shouldBlockCall(ctx, number));
		assertEquals("sms " + number, sms, IgnoreCallPreferences.shouldBlockSms(ctx, number));
	}

	@Test
	public void unknownAndShortCallersAreDecidedByBlockUnknownAlone() {
		// Calls off and everything allowed: only block_unknown (on by default) decides
		IgnoreCallPreferences.setCurrentMode(ctx, 0);
		// Here null, an empty string, Unknown and *12#345 all count as unknown callers and are
		// blocked, while 123456 is let through.
		scenario(2);
		assertTrue(IgnoreCallPreferences.shouldBlockCall(ctx, null));
		assertTrue(IgnoreCallPreferences.shouldBlockCall(ctx, ""));
		assertTrue(IgnoreCallPreferences.shouldBlockCall(ctx, "Unknown"));
		assertTrue(IgnoreCallPreferences.shouldBlockCall(ctx, "*12#345"));
		assertFalse(IgnoreCallPreferences.shouldBlockCall(ctx, "123456"));
		IgnoreCallPreferences.setBlockUnknown(ctx, false);
		// With block unknown off and scenario 1, mode 0 still keeps calls out, so 12345 passes.
		// The same mode does block SMS, which is why an empty sender is blocked.
		scenario(1);
		assertFalse(IgnoreCallPreferences.shouldBlockCall(ctx, "12345"));
		// SMS: only null is let through, an empty sender is not special
		assertTrue(IgnoreCallPreferences.shouldBlockSms(ctx, ""));
		assertFalse(IgnoreCallPreferences.shouldBlockSms(ctx, null));
	}

	@Test
	public void contentModeTurnsCallsOrSmsOff() {
		// Scenario 1 blocks everyone, so only the content mode decides: 0 blocks SMS only, 1 calls
		// only, 2 both.
		scenario(1);
		IgnoreCallPreferences.setCurrentMode(ctx, 0);
		assertBlocks(STRANGER, false, true);
		IgnoreCallPreferences.setCurrentMode(ctx, 1);
		assertBlocks(STRANGER, true, false);
		IgnoreCallPreferences.setCurrentMode(ctx, 2);
		assertBlocks(STRANGER, true, true);
		// Scenario 2 blocks nobody, whatever the mode.
		scenario(2);
		assertBlocks(STRANGER, false, false);
	}

	@Test
	public void blackListBlocksEachEntryForItsOwnMode() {
		// Entry modes use the same numbering: 0 blocks both, 1 calls only, 2 SMS only.
		DbUtils.insertBlacklist(ctx, BOTH, "Both", 0);
		DbUtils.insertBlacklist(ctx, CALLS, "Calls", 1);
		DbUtils.insertBlacklistWithMatchMode(ctx, SMS, "Sms", 2, 0);
		// Prefix entry for calls: the incoming number, unformatted, must start with it
		DbUtils.insertBlacklistWithMatchMode(ctx, "+555", "Prefix", 1, 1);
		// Scenario 0 blocks only by the list, so STRANGER passes.
		scenario(0);
		assertBlocks(BOTH, true, true);
		assertBlocks(CALLS, true, false);
		assertBlocks(SMS, false, true);
		assertBlocks(STRANGER, false, false);
		// +555-0123-4567 starts with +555 and is blocked for calls only. +1-555-0123-456 contains
		// 555 but does not start with +555, so it passes.
		assertBlocks("+555-0123-4567", true, false);
		assertFalse(IgnoreCallPreferences.shouldBlockCall(ctx, "+1-555-0123-456"));
		// An entry is changed or removed by its number as it was added
		DbUtils.updateBlacklist(ctx, CALLS, null, 2);
		DbUtils.deleteBlacklist(ctx, BOTH);
		assertBlocks(CALLS, false, true);
		assertBlocks(BOTH, false, false);
	}

	@Test
	public void whiteListLetsOnlyListedNumbersThrough() {
		DbUtils.insertBlacklist(ctx, CALLS, "Calls", 1);
		DbUtils.insertBlacklist(ctx, SMS, "Sms", 2);
		// Scenario 4 lets listed numbers through for both calls and SMS, whatever mode they were
		// listed with, and blocks everyone else.
		scenario(4);
		assertBlocks(CALLS, false, false);
		assertBlocks(SMS, false, false);
		assertBlocks(STRANGER, true, true);
	}

	@Test
	public void contactsScenariosSpareContactsUnlessListed() {
		TestPhone.addContact(ctx, "Friend", FRIEND);
		TestPhone.addContact(ctx, "Both", BOTH);
		TestPhone.addContact(ctx, "Calls", CALLS);
		DbUtils.insertBlacklist(ctx, BOTH, "Both", 0);
		DbUtils.insertBlacklist(ctx, CALLS, "Calls", 1);
		// Scenario 3 blocks only non-contacts, and 16505550100 matches FRIEND despite the
		// different formatting.
		scenario(3);
		assertBlocks("16505550100", false, false);
		assertBlocks(STRANGER, true, true);
		// A list entry wins over the contact, for its own mode only
		scenario(5);
		// FRIEND is a contact without an entry, so it passes; CALLS is blocked for calls only, as
		// it was listed.
		assertFalse(IgnoreCallPreferences.shouldBlockCall(ctx, FRIEND));
		assertBlocks(BOTH, true, true);
		assertBlocks(CALLS, true, false);
		assertBlocks(STRANGER, true, true);
	}
}
