/*
 * Runs the generation, chaining, regeneration, recharge and deactivation paths with and without a
 * saved config, and checks the error code each one stops with. Where a balance of 100 was saved,
 * it checks that the balance is unchanged afterwards.
 */
package com.vs.ezlicgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vs.ezlicrun.EzLicExceptionBase;

import java.util.Date;

import org.junit.Test;

/** Key generation runs to the generator's own license check and is refused there. */
public class EzLicenseKeyGenerationTest extends TestSupport {

	static void singleUserKey(String creator) throws EzLicExceptionBase {
		EzLicenseFullInfo.generateSingleUserKey(null, creator, "Acme", "Widget", null,
			"alice", false, null, 0, null, null, null, false);
	}

	@Test
	public void generationIsRefusedByTheGeneratorsLicenseCheck() throws Exception {
		// Without a config, generation fails with 10. With bob's config, creator carol gets 11,
		// and bob reaches the license check, which refuses with 1.
		assertRefused(10, () -> singleUserKey("bob"));
		saveConfig("bob", 100);
		assertRefused(11, () -> singleUserKey("carol"));
		assertRefused(1, () -> singleUserKey("bob"));
		assertRefused(1, () -> EzLicenseFullInfo.generateServerKey(null, "bob", "Acme",
			"Widget", "pw", "host1", 4, 2, new Date(), 10, null, null, null, false));
		assertRefused(1, () -> EzLicenseFullInfo.generateFloatingKey(null, "bob", "Acme",
			null, "Widget", null, "net1", 5, null, 0, new String[] { "a=1" }, false));
		EzLicenseFullInfo info = new EzLicenseFullInfo();
		info.setLicenseModelCode(1);
		info.setLicenseTypeCode(1);
		assertRefused(1, () -> info.generateKey("bob", "x", "y", true));
		assertEquals(100, EzLicenseConfig.loadConfig().getQuotaBalance());
	}

	@Test
	public void emptyQuotaIsRefusedBeforeTheLicenseCheck() throws Exception {
		saveConfig("bob", 0);
		// A zero balance is refused with 9 before the license check is reached.
		assertRefused(9, () -> singleUserKey("bob"));
	}

	@Test
	public void chainingNeedsTheGeneratorsLicense() throws Exception {
		saveConfig("bob", 100);
		String floating = EzLicenseFullInfoTest.key("net=bob", "flt=5");
		String expired = EzLicenseFullInfoTest.key("net=bob", "flt=5", "exp=2020-01-31");
		// Creator carol on a key for bob, or an expired floating key, is refused with 7; a valid
		// request is turned down with a message naming version 2.5.
		assertRefused(7, () -> EzLicenseFullInfo.generateChainedKey(floating, "carol",
			"Widget", null, 1, false, null, false, 0, null));
		assertRefused(7, () -> EzLicenseFullInfo.generateChainedKey(expired, "bob",
			"Widget", null, 1, false, null, false, 0, null));
		String msg = assertThrows(EzLicExceptionBase.class,
			() -> EzLicenseFullInfo.generateChainedKey(floating, "bob", "Widget", null, 1,
				false, null, false, 0, null)).getMessage();
		assertTrue(msg, msg.contains("version 2.5"));
		assertEquals(100, EzLicenseConfig.loadConfig().getQuotaBalance());
	}

	@Test
	public void upgradeAndRechargeNeedTheGeneratorsOwnKeys() throws Exception {
		String key = EzLicenseFullInfoTest.key("usr=bob", "qta=10");
		// These product keys are refused with 1 for both regeneration and recharge.
		assertRefused(1, () -> EzLicenseFullInfo.regenLicenseKey(key, 5, key));
		assertRefused(1, () -> EzLicenseFullInfo.rechargeEzlmKey(key, "bob"));
	}

	@Test
	public void deactivationIsRefusedAtItsGate() throws Exception {
		// Deactivation without a config gives 11 rather than generation's 10. Another user gives
		// 4, and bob gets 9, while the config file remains.
		assertRefused(11, () -> EzLicenseFullInfo.deactivateEzlmInstallation("bob"));
		saveConfig("bob", 100);
		assertRefused(4, () -> EzLicenseFullInfo.deactivateEzlmInstallation("carol"));
		assertRefused(9, () -> EzLicenseFullInfo.deactivateEzlmInstallation("bob"));
		assertTrue(EzLicenseConfig.checkFileExists());
	}

	@Test
	public void configWithoutLicenseKeyHasNoVersionOrFloating() throws Exception {
		saveConfig("bob", 100);
		// A config without a stored license key reports key version -1 and floating disabled.
		assertEquals(-1, EzLicenseFullInfo.getEzlmKeyVersion());
		assertFalse(EzLicenseFullInfo.getFloatingEnabled());
	}
}
