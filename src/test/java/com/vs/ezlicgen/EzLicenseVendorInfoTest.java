/*
 * Checks that a vendor cookie built from a fully filled vendor record parses back into the same
 * domain, phone, flags, edition and unit policy. It also checks that a cookie with one changed
 * character, or a null cookie, is refused with license error 1. Both tests build their input with
 * the shared vendor() helper.
 */
package com.vs.ezlicgen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EzLicenseVendorInfoTest {

	/**
	 * The eight policy numbers all differ, so a parser that swapped two fields would fail the
	 * round trip.
	 */
	static EzLicenseVendorInfo vendor() {
		EzLicenseVendorLuPolicy pol = new EzLicenseVendorLuPolicy();
		pol.setPctRegistrationLuIncentive(7);
		pol.setDemoExpirationDays(30);
		pol.setDemoQuotaLimit(12);
		pol.setConcUserToLu(3);
		pol.setLuToCpu(40);
		pol.setCpuMhzToLu(500);
		pol.setFloatUserToLu(2);
		pol.setLuToNamedUser(9);
		EzLicenseVendorInfo vi = new EzLicenseVendorInfo();
		vi.setDomain("vendor.example");
		vi.setPhone("+1-555-0100");
		vi.setCreationTimestamp(1767225600000L);
		vi.setEval(false);
		vi.setECommerce(true);
		vi.setEdition(EzLicenseVendorInfo.EZLIC_EDITION_PRO);
		vi.setLuPolicy(pol);
		return vi;
	}

	@Test
	public void cookieParsesBackToVendorInfoAndPolicy() throws Exception {
		EzLicenseVendorInfo parsed = new EzLicenseVendorInfo();
		parsed.parseVendorCookie(vendor().makeVendorCookie());

		assertEquals("vendor.example", parsed.getDomain());
		assertEquals("+1-555-0100", parsed.getPhone());
		assertEquals(1767225600000L, parsed.getCreationTimestamp());
		assertEquals(false, parsed.getEval());
		assertEquals(true, parsed.getECommerce());
		assertEquals(EzLicenseVendorInfo.EZLIC_EDITION_PRO, parsed.getEdition());
		EzLicenseVendorLuPolicy pol = parsed.getLuPolicy();
		assertEquals(7, pol.getPctRegistrationLuIncentive());
		assertEquals(30, pol.getDemoExpirationDays());
		assertEquals(12, pol.getDemoQuotaLimit());
		assertEquals(3, pol.getConcUserToLu());
		assertEquals(40, pol.getLuToCpu());
		assertEquals(500, pol.getCpuMhzToLu());
		assertEquals(2, pol.getFloatUserToLu());
		assertEquals(9, pol.getLuToNamedUser());

		// This parses again into the same instance. An empty phone comes back as null and replaces
		// the earlier phone instead of leaving it.
		EzLicenseVendorInfo noPhone = vendor();
		noPhone.setPhone("");
		parsed.parseVendorCookie(noPhone.makeVendorCookie());
		assertEquals("vendor.example", parsed.getDomain());
		assertEquals(null, parsed.getPhone());
	}

	@Test
	public void damagedCookieIsRefused() throws Exception {
		String cookie = vendor().makeVendorCookie();
		// Character 20 becomes 'B' if it is 'A' and 'A' otherwise, so exactly one position always
		// differs. The cookie must be at least 21 characters long.
		char c = cookie.charAt(20);
		String damaged = cookie.substring(0, 20) + (c == 'A' ? 'B' : 'A')
			+ cookie.substring(21);
		TestSupport.assertRefused(1, () -> new EzLicenseVendorInfo().parseVendorCookie(damaged));
		TestSupport.assertRefused(1, () -> new EzLicenseVendorInfo().parseVendorCookie(null));
	}
}
