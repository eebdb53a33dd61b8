/*
 * Unit checks of the static JTMUtils helpers, run in-process with no agent JVM. SQL text is
 * flattened to one display line and cut at 2048 characters, and a query's heading is its first
 * word in upper case. Unparsable numbers become -1 and measurements are rounded. The port check
 * returns a message for a taken or non-numeric port and null for a free one.
 */
package com.eg.jtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The SQL text, number and port rules that the trees and the settings rest on.
 */
public class JTMUtilsTest {

	@Test
	public void sqlIsShownOnOneLineWithoutSeparatorsAndCutAtTheQueryLimit() {
		// The newline, tab, doubled space and the #=# and %*% separators all go, since
		// AgentJvm.treeNodes splits trees on those two separators and one left inside a query
		// would break its node into false columns.
		assertEquals("SELECT a FROM t WHERE b = ?", JTMUtils.prepQryForUI("SELECT a\n\tFROM  t #=# WHERE b = ?%*%"));
		StringBuilder longQuery = new StringBuilder("SELECT ");
		// The loop builds a query of at least 5000 characters, so a 2048 result can only come from
		// the cut.
		while (longQuery.length() < 5000) {
			longQuery.append("column, ");
		}
		assertEquals(2048, JTMUtils.prepQryForUI(longQuery.toString()).length());
		assertEquals("UPDATE", JTMUtils.getQueryHeading(" update t set a = 1"));
		// Both a dash and empty text give the dash heading.
		assertEquals("-", JTMUtils.getQueryHeading("-"));
		assertEquals("-", JTMUtils.getQueryHeading(""));
	}

	@Test
	public void unparsableNumbersAreMinusOneAndValuesAreRounded() {
		assertEquals(-1, JTMUtils.String2Integer("ten").intValue());
		assertEquals(-1, JTMUtils.String2Long(null).longValue());
		assertEquals(2.5, JTMUtils.String2Double("2.5").doubleValue(), 0);
		// With no digit count, measurize keeps four decimals, so 0.123456 becomes 0.1235; with 2
		// given, 12.3456 becomes 12.35.
		assertEquals(0.1235, JTMUtils.measurize(0.123456), 0);
		assertEquals(12.35, JTMUtils.measurize(12.3456, 2), 0);
	}

	@Test
	public void onlyAFreePortPassesThePortCheck() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			assertTrue(JTMUtils.checkPortAvailability(String.valueOf(taken.getLocalPort())).contains("is not available"));
		}
		assertTrue(JTMUtils.checkPortAvailability("port").contains("not a number"));
		try (ServerSocket free = new ServerSocket(0)) {
			// The socket is closed first so that the port it was given is free again and the check
			// returns null; the try only scopes the variable.
			free.close();
			assertNull(JTMUtils.checkPortAvailability(String.valueOf(free.getLocalPort())));
		}
	}
}
