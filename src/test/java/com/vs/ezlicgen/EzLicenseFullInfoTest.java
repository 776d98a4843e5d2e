/*
 * Checks how EzLicenseFullInfo and EzLicenseInfo read keys from the key helper. The helper puts
 * the BASE fields first, so every key names creator bob, customer Acme and product Widget. The
 * tests cover decoding with an application password, the model and type each field selects, and
 * refusal of altered or mismatched keys. They also cover runtime expiry, quota and user checks,
 * and license-unit consumption.
 */
package com.vs.ezlicgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vs.ezlicrun.EzLicenseInfo;
import com.vs.ezlicrun.PkCrypt;

import java.util.Date;

import org.junit.Test;

public class EzLicenseFullInfoTest extends TestSupport {

	static final String[] BASE = { "who=bob", "when=2026-12-01", "ts=1796083200000",
		"cust=Acme", "prod=Widget" };

	static String key(String... fields) {
		String[] all = new String[BASE.length + fields.length];
		System.arraycopy(BASE, 0, all, 0, BASE.length);
		System.arraycopy(fields, 0, all, BASE.length, fields.length);
		return makeKey(all);
	}

	static long inDays(int days) {
		// The long factor keeps the product from overflowing int: 30 days is 2,592,000,000 ms,
		// above Integer.MAX_VALUE.
		return System.currentTimeMillis() + days * 86400000L;
	}

	@Test
	public void keyWithApplicationPasswordParsesIntoItsFields() throws Exception {
		String[] pair = PkCrypt.makeKeyPair(null, "s3cret");
		String cookie = EzLicenseVendorInfoTest.vendor().makeVendorCookie();
		long expires = inDays(30);
		// The options carry the 98765 prefix that marks them as encrypted. Options, custom key and
		// cookie are encrypted with the private key, so parsing with the matching public key
		// returns their clear text.
		String key = key("vsn=20", "pwd=s3cret", "usr=alice", "enf=Y", "expts=" + expires,
			"qta=100", "opt=98765" + PkCrypt.encryptWithPrivateKey(null, "a=1;b=2", pair[1]),
			"cst=" + PkCrypt.encryptWithPrivateKey(null, "seat-7", pair[1]),
			"cooky=" + PkCrypt.encryptWithPrivateKey(null, cookie, pair[1]));

		EzLicenseFullInfo info = new EzLicenseFullInfo();
		info.parseLicenseKey(key, "bob", "Widget", PkCrypt.makePublicKey("s3cret"));

		assertEquals("bob", info.getCreatorUsername());
		assertEquals(new EzLicenseInfo().makeDate("2026-12-01", 0), info.getCreationDate());
		assertEquals(1796083200000L, info.getCreationTimestamp());
		assertEquals("Acme", info.getEndCustomerCompanyName());
		assertEquals("Widget", info.getProductName());
		assertEquals(1, info.getLicenseModelCode());
		assertEquals(1, info.getLicenseTypeCode());
		assertEquals("alice", info.getUserHostNetName());
		assertEquals(new Date(expires), info.getExpirationDate());
		assertEquals(100, info.getQuotaValue());
		// expts, qta, opt and cst set mode bits 1, 2, 4 and 8, giving 15.
		assertEquals(1 | 2 | 4 | 8, info.getLicenseModeBitmap());
		assertEquals("a=1;b=2", info.getOptions());
		assertEquals("seat-7", info.getCustomKey());
		assertEquals(cookie, info.getCustomCookie());
		assertTrue(info.getEnforce());
		assertEquals(20, info.getKeyVersion());
		assertEquals("s3cret", info.getAppPwd());
		assertEquals(0, info.getWarningsBitmap());
		assertEquals(key, info.getLicenseKey());
		// Only the id's tail is fixed: user, model, type, customer, product and creation
		// timestamp, joined by '_'.
		assertTrue(info.getId().endsWith("_alice_1_1_Acme_Widget_1796083200000"));
	}

	@Test
	public void fieldsGiveModelAndType() throws Exception {
		// hst sets model 1 type 2 only when no model is set yet. So cnc before hst keeps 2/1, cpu
		// after hst replaces it with 2/2, and flt supplies the usage of a net key.
		String[][] cases = { { "hst=h1" }, { "net=n1", "flt=5" }, { "cnc=6", "hst=h1" },
			{ "hst=h1", "cpu=6" }, { "mhz=6", "hst=h1" }, { "nmu=6", "hst=h1" } };
		int[][] expected = { { 1, 2, 0 }, { 1, 3, 5 }, { 2, 1, 6 }, { 2, 2, 6 },
			{ 2, 3, 6 }, { 2, 4, 6 } };
		for (int i = 0; i < cases.length; i++) {
			EzLicenseFullInfo info = new EzLicenseFullInfo();
			info.parseLicenseKey(key(cases[i]), "bob");
			assertEquals(expected[i][0], info.getLicenseModelCode());
			assertEquals(expected[i][1], info.getLicenseTypeCode());
			assertEquals(expected[i][2], info.getUsageValue());
		}
	}

	@Test
	public void alteredOrForeignKeysAreRefused() throws Exception {
		String key = key("vsn=20", "pwd=s3cret", "usr=alice", "exp=2099-01-31");
		// Changing one character of the encoded key breaks Crypt's tag check, so no checksum is
		// found and the key is refused with 1.
		char c = key.charAt(30);
		String altered = key.substring(0, 30) + (c == 'A' ? 'B' : 'A') + key.substring(31);
		String pub = PkCrypt.makePublicKey("s3cret");

		assertRefused(1, () -> new EzLicenseFullInfo().parseLicenseKey(altered, "bob"));
		assertRefused(1, () -> new EzLicenseFullInfo().parseLicenseKey(key, "bob", "Gadget", null));
		assertRefused(1, () -> new EzLicenseFullInfo().parseLicenseKey(key, "bob", "Widget",
			PkCrypt.makePublicKey("other")));
		assertRefused(1, () -> new EzLicenseFullInfo().parseLicenseKey(key("usr=alice"), "bob",
			"Widget", pub));
		assertRefused(1, () -> new EzLicenseFullInfo().parseLicenseKey(key("usr=alice", "foo=1"),
			"bob"));
		assertRefused(1, () -> new EzLicenseFullInfo().parseLicenseKey(
			makeKey("usr=alice", "cust=Acme", "prod=Widget"), "bob"));
		// A well-formed key for alice, checked for carol, fails only the user test, with code 4.
		assertRefused(4, () -> new EzLicenseFullInfo().parseLicenseKey(key, "carol", "Widget", pub));
	}

	@Test
	public void runtimeCheckEnforcesExpiryQuotaAndUser() throws Exception {
		String expired = key("usr=alice", "exp=2020-01-31");
		EzLicenseInfo info = new EzLicenseInfo();
		// At level 0 an expired key still loads and only sets warning bit 4; level 5 refuses it
		// with 2.
		info.checkLicenseKey(expired, null, null, 0, 0L, 0L, 0, 0L, "alice", 0L, "Widget", null);
		assertEquals(4, info.getWarningsBitmap());
		assertRefused(2, () -> info.checkLicenseKey(expired, null, null, 5, 0L, 0L, 0, 0L,
			"alice", 0L, "Widget", null));

		// An exp date of today expires at the start of the next day, so the key is still valid. A
		// usage of 10 equals the quota of 10 and passes, while 11 is refused.
		String metered = key("usr=alice", "exp=" + new java.text.SimpleDateFormat("yyyy-MM-dd")
			.format(new Date()), "qta=10");
		info.checkLicenseKey(metered, null, null, 5, 10L, 0L, 0, 0L, "alice", 0L, "Widget", null);
		assertEquals(0, info.getWarningsBitmap());
		assertRefused(2, () -> info.checkLicenseKey(metered, null, null, 5, 11L, 0L, 0, 0L,
			"alice", 0L, "Widget", null));
		assertRefused(4, () -> info.checkLicenseKey(metered, null, null, 5, 0L, 0L, 0, 0L,
			"carol", 0L, "Widget", null));
	}

	@Test
	public void luConsumptionFollowsModelAndType() throws Exception {
		EzLicenseVendorLuPolicy pol = EzLicenseVendorInfoTest.vendor().getLuPolicy();
		int[][] cases = { { 1, 1, 8, 1 }, { 1, 3, 8, 16 }, { 2, 1, 8, 2 }, { 2, 2, 8, 320 },
			{ 2, 3, 1000, 2 }, { 2, 4, 8, 72 }, { 2, 3, 8, 1 } };
		for (int[] c : cases) {
			EzLicenseFullInfo info = new EzLicenseFullInfo();
			info.setLicenseModelCode(c[0]);
			info.setLicenseTypeCode(c[1]);
			info.setUsageValue(c[2]);
			assertEquals(c[3], info.getLuConsumption(pol));
		}
		EzLicenseFullInfo unknown = new EzLicenseFullInfo();
		unknown.setLicenseModelCode(1);
		unknown.setLicenseTypeCode(4);
		// Model 1 type 4 and model 3 have no consumption rule and are refused with 9.
		assertRefused(9, () -> unknown.getLuConsumption(pol));
		unknown.setLicenseModelCode(3);
		assertRefused(9, () -> unknown.getLuConsumption(pol));
	}
}
