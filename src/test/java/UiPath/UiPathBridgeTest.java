/*
 * Checks UiPathBridge.getJreMajorVersion: "1.x" strings give x, newer strings give their leading
 * number, and null or digit-free input gives -1.
 */
package UiPath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class UiPathBridgeTest {

	@Test
	void jreMajorVersionDropsTheOldPrefixAndReadsTheLeadingDigits() {
		assertEquals(8, UiPathBridge.getJreMajorVersion("1.8.0_292"));
		assertEquals(4, UiPathBridge.getJreMajorVersion("1.4.2"));
		assertEquals(17, UiPathBridge.getJreMajorVersion("17.0.1"));
		assertEquals(-1, UiPathBridge.getJreMajorVersion(null));
		assertEquals(-1, UiPathBridge.getJreMajorVersion("ea"));
	}
}
