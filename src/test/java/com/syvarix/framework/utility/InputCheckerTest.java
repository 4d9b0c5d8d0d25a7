package com.syvarix.framework.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InputCheckerTest {

	/**
	 * An 11-digit number starting 13 passes; null, ten or twelve digits, a 12 prefix or a letter
	 * fail.
	 */
	@Test
	public void mobileNumbers() {
		assertTrue(InputChecker.isMobile("13800138000"));
		assertFalse(InputChecker.isMobile(null));
		assertFalse(InputChecker.isMobile("1380013800"));
		assertFalse(InputChecker.isMobile("138001380001"));
		assertFalse(InputChecker.isMobile("12800138000"));
		assertFalse(InputChecker.isMobile("1380013800a"));
	}
}
