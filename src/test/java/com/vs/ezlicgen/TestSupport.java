package com.vs.ezlicgen;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseInfo;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/** Runs each test in a fresh working directory; helpers shared by the tests. */
public abstract class TestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String savedUserDir;

	@Before
	public void enterTempDir() {
		savedUserDir = System.getProperty("user.dir");
		System.setProperty("user.dir", tmp.getRoot().getAbsolutePath());
	}

	@After
	public void leaveTempDir() {
		System.setProperty("user.dir", savedUserDir);
	}

	static void assertRefused(int code, ThrowingRunnable call) {
		String msg = assertThrows(EzLicExceptionBase.class, call).getMessage();
		assertTrue(msg, msg.matches("License error " + code + "(: [\\s\\S]*)?"));
	}

	/** Encodes a key from its fields as composeKey writes them. */
	static String makeKey(String... fields) {
		String clear = String.join(":", fields);
		clear += ":cksm=" + new EzLicenseInfo().makeChecksum(clear);
		return Crypt.encode("dyAuYCM/bV==", clear, "thekey");
	}

	/** A config of the given user, with quota and a vendor policy, but no license key. */
	static EzLicenseConfig saveConfig(String user, long quotaBalance)
	throws EzLicExceptionBase {
		EzLicenseConfig cfg = new EzLicenseConfig();
		cfg.setUserName(user);
		cfg.setQuotaToDate(quotaBalance);
		cfg.setQuotaLast(quotaBalance);
		cfg.setQuotaBalance(quotaBalance);
		cfg.setVendorLuPolicy(new EzLicenseVendorLuPolicy());
		cfg.saveConfig();
		return cfg;
	}

	File file(String name) {
		return new File(tmp.getRoot(), name);
	}
}
