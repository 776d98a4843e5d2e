/*
 * Checks EzLicenseConfig against files in the test's temporary working directory. It checks that a
 * saved config loads back field by field, and that loading refuses a copy moved elsewhere, a
 * deleted file, or an older copy written over a newer save. It also checks that register and
 * acceptLicense update the stored config, and that protected writes with unexpected data change
 * nothing.
 */
package com.vs.ezlicgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

public class EzLicenseConfigTest extends TestSupport {

	@Test
	public void savedConfigLoadsBack() throws Exception {
		// A fresh directory has no config, and checkFileExists answers false rather than throwing.
		assertFalse(EzLicenseConfig.checkFileExists());
		EzLicenseConfig cfg = new EzLicenseConfig();
		Date installed = new Date(1767225600000L);
		cfg.setUserName("bob");
		cfg.setCompanyName("Vendor Inc");
		cfg.setVendorDomain("vendor.example");
		cfg.setVendorPhone("555");
		cfg.setOptions("a=1");
		cfg.setLicenseMode(3);
		cfg.setEdition(EzLicenseVendorInfo.EZLIC_EDITION_PRO);
		cfg.setECommerce(true);
		cfg.setInstallDate(installed);
		cfg.setQuotaToDate(300);
		cfg.setQuotaLast(200);
		cfg.setQuotaBalance(150);
		cfg.setVendorLuPolicy(EzLicenseVendorInfoTest.vendor().getLuPolicy());
		cfg.saveConfig();

		assertTrue(EzLicenseConfig.checkFileExists());
		// Saving also writes the second file named by EZCONFIG_HFILENAME.
		assertTrue(file(EzLicenseConfig.EZCONFIG_HFILENAME).exists());
		EzLicenseConfig back = EzLicenseConfig.loadConfig();
		assertEquals("bob", back.getUserName());
		assertEquals("Vendor Inc", back.getCompanyName());
		assertEquals("vendor.example", back.getVendorDomain());
		assertEquals("555", back.getVendorPhone());
		assertEquals("a=1", back.getOptions());
		assertEquals(3, back.getLicenseMode());
		assertEquals(EzLicenseVendorInfo.EZLIC_EDITION_PRO, back.getEdition());
		assertTrue(back.getECommerce());
		assertEquals(installed, back.getInstallDate());
		assertEquals(300, back.getQuotaToDate());
		assertEquals(200, back.getQuotaLast());
		assertEquals(150, back.getQuotaBalance());
		assertEquals(500, back.getVendorLuPolicy().getCpuMhzToLu());
		// No setter is called for the install directory; it comes back as the working directory.
		assertEquals(tmp.getRoot().getAbsolutePath(), back.getInstallDir());
		assertNull(back.getLicenseKey());

		back.setVendorLuPolicy(new EzLicenseVendorLuPolicy());
		back.saveConfig();
		// A default policy reloads with a ratio of 20 instead of 500, so saving replaces the
		// earlier policy.
		assertEquals(20, EzLicenseConfig.loadConfig().getVendorLuPolicy().getCpuMhzToLu());
	}

	@Test
	public void configMovedOrDeletedIsRefused() throws Exception {
		saveConfig("bob", 10);
		File moved = tmp.newFolder("moved");
		Files.copy(file(EzLicenseConfig.EZCONFIG_FILENAME).toPath(),
			new File(moved, EzLicenseConfig.EZCONFIG_FILENAME).toPath());
		// The copy sits alone in a directory it was not saved in, and loading it there is refused
		// with 11.
		System.setProperty("user.dir", moved.getAbsolutePath());
		assertRefused(11, () -> EzLicenseConfig.loadConfig());

		System.setProperty("user.dir", tmp.getRoot().getAbsolutePath());
		assertTrue(file(EzLicenseConfig.EZCONFIG_FILENAME).delete());
		// With the main file deleted and the other file left in place, checkFileExists now refuses
		// with 11 instead of answering false, and loadConfig refuses with 10.
		assertRefused(11, () -> EzLicenseConfig.checkFileExists());
		assertRefused(10, () -> EzLicenseConfig.loadConfig());
	}

	@Test
	public void olderConfigThanLastSaveIsRefused() throws Exception {
		saveConfig("bob", 10);
		byte[] older = Files.readAllBytes(file(EzLicenseConfig.EZCONFIG_FILENAME).toPath());
		// The pause gives acceptLicense's save a later time than the first save, so writing the
		// earlier bytes back is refused.
		Thread.sleep(5);
		EzLicenseConfig.acceptLicense();
		Files.write(file(EzLicenseConfig.EZCONFIG_FILENAME).toPath(), older);
		assertRefused(11, () -> EzLicenseConfig.loadConfig());
	}

	@Test
	public void registerCreditsIncentiveOfAtLeastOneUnit() throws Exception {
		saveConfig("bob", 200);
		EzLicenseConfig.register();
		EzLicenseConfig cfg = EzLicenseConfig.loadConfig();
		// A balance of 200 gains 10 units, and a balance of 10 still gains one; the new balance is
		// also stored as the last and to-date quota.
		assertEquals(210, cfg.getQuotaBalance());
		assertEquals(210, cfg.getQuotaLast());
		assertEquals(210, cfg.getQuotaToDate());
		assertNotNull(cfg.getRegisterDate());

		saveConfig("bob", 10);
		EzLicenseConfig.register();
		assertEquals(11, EzLicenseConfig.loadConfig().getQuotaBalance());
	}

	@Test
	public void acceptLicenseRecordsItsDate() throws Exception {
		saveConfig("bob", 10);
		assertNull(EzLicenseConfig.loadConfig().getLicenseAcceptDate());
		EzLicenseConfig.acceptLicense();
		assertNotNull(EzLicenseConfig.loadConfig().getLicenseAcceptDate());
	}

	@Test
	public void protectedWritesAreRefused() throws Exception {
		EzLicenseConfig cfg = saveConfig("bob", 10);
		cfg.setUserName("mallory");
		// Null, empty and two other strings are each refused with 9 for both saving and removal,
		// and the stored user stays bob.
		for (String data : new String[] { null, "", "wyzawik", "ak/tYEH1aUu=" }) {
			assertRefused(9, () -> cfg.saveConfig(data));
			assertRefused(9, () -> EzLicenseConfig.removeConfig(data));
		}
		assertEquals("bob", EzLicenseConfig.loadConfig().getUserName());
	}
}
