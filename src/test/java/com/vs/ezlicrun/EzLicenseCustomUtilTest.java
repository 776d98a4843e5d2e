/*
 * Checks that a semicolon-separated option string splits into key/value pairs, rebuilds to an
 * equal map, and yields an empty map for null.
 */
package com.vs.ezlicrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class EzLicenseCustomUtilTest {

	@Test
	public void optionStringsParseAndRebuild() {
		// Only the first '=' splits an entry, so url keeps "a=b". flag has no '=', so it maps to
		// null but is still a key.
		HashMap<String, String> map = EzLicenseCustomUtil.parseString("ttl=48;flag;url=a=b");
		assertEquals(3, map.size());
		assertEquals("48", map.get("ttl"));
		assertTrue(map.containsKey("flag"));
		assertNull(map.get("flag"));
		assertEquals("a=b", map.get("url"));
		assertEquals(map, EzLicenseCustomUtil.parseString(EzLicenseCustomUtil.makeString(map)));
		assertTrue(EzLicenseCustomUtil.parseString(null).isEmpty());
	}
}
