package com.vs.ezlicrun;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

/**
 * The fields of a license key, and the check that loads them from a key.
 * <p>
 * A key is the encoded text <code>name=value:...:cksm=N</code>; the names are
 * those of {@link #lookupKey(String)}. License model and type codes: 1/1 single
 * user, 1/2 single host, 1/3 floating, 2/1 concurrent users, 2/2 CPUs,
 * 2/3 CPU MHz, 2/4 named users. Mode bitmap: 1 expiration date, 2 quota,
 * 4 options, 8 custom key.
 * </p>
 */
public class EzLicenseInfo {
	
	//field names of a key, indexed by their field codes
	private static final String[] FIELD_NAMES = { null, "exp", "cpu", "mhz",
		"cnc", "nmu", "opt", "usr", "hst", "net", "qta", "flt", "cst", "cooky",
		"cksm", "vsn", "pwd", "expts", "chkid", "who", "when", "ts", "cust",
		"prod", "enf" };
	
	private String userHostNetName, options, customKey, customCookie,
		chainedKeyId, licenseKey, appPwd;
	private int licenseModelCode, licenseTypeCode, licenseModeBitmap,
		keyVersion, warningsBitmap;
	private Date expirationDate;
	private long quotaValue, usageValue;
	private boolean enforce;
	
	public EzLicenseInfo() {
	}
	
	public String getUserHostNetName() {
		return userHostNetName;
	}
	public int getLicenseModelCode() {
		return licenseModelCode;
	}
	public int getLicenseTypeCode() {
		return licenseTypeCode;
	}
	public int getLicenseModeBitmap() {
		return licenseModeBitmap;
	}
	public Date getExpirationDate() {
		return expirationDate;
	}
	public long getExpirationTs() {
		return (expirationDate == null ? 0 : expirationDate.getTime());
	}
	public long getQuotaValue() {
		return quotaValue;
	}
	public long getUsageValue() {
		return usageValue;
	}
	public String getOptions() {
		return options;
	}
	public String getCustomKey() {
		return customKey;
	}
	public String getCustomCookie() {
		return customCookie;
	}
	public boolean getEnforce() {
		return enforce;
	}
	public int getKeyVersion() {
		return keyVersion;
	}
	public String getChainedKeyId() {
		return chainedKeyId;
	}
	public String getLicenseKey() {
		return licenseKey;
	}
	public String getAppPwd() {
		return appPwd;
	}
	/** Bit 4: the key has expired. */
	public int getWarningsBitmap() {
		return warningsBitmap;
	}
	
	public void setUserHostNetName(String x) {
		userHostNetName = x;
	}
	public void setLicenseModelCode(int x) {
		licenseModelCode = x;
	}
	public void setLicenseTypeCode(int x) {
		licenseTypeCode = x;
	}
	public void setLicenseModeBitmap(int x) {
		licenseModeBitmap = x;
	}
	public void setExpirationDate(Date x) {
		expirationDate = x;
		setModeBit(1, x != null);
	}
	public void setQuotaValue(long x) {
		quotaValue = x;
		setModeBit(2, x > 0);
	}
	public void setUsageValue(long x) {
		usageValue = x;
	}
	public void setOptions(String x) {
		options = x;
		setModeBit(4, x != null);
	}
	public void setCustomKey(String x) {
		customKey = x;
		setModeBit(8, x != null);
	}
	public void setCustomCookie(String x) {
		customCookie = x;
	}
	public void setEnforce(boolean x) {
		enforce = x;
	}
	public void setChainedKeyId(String x) {
		chainedKeyId = x;
	}
	public void setLicenseKey(String x) {
		licenseKey = x;
	}
	
	private void setModeBit(int bit, boolean on) {
		licenseModeBitmap = (on ? licenseModeBitmap | bit : licenseModeBitmap & ~bit);
	}
	
	/**
	 * True when the debug level set by the system property <code>ezlic.debug</code>
	 * reaches the given level.
	 */
	public static boolean checkDebug(int level) {
		return Integer.getInteger("ezlic.debug", 0) >= level;
	}
	
	/** Compares user or host names, ignoring case where the OS does. */
	public static boolean compareOsd(String name1, String name2) {
		if(name1 == null || name2 == null){
			return name1 == name2;
		}
		return (System.getProperty("os.name").startsWith("Windows") ?
			name1.equalsIgnoreCase(name2) : name1.equals(name2));
	}
	
	public long makeChecksum(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}
	
	/** The field code of a key's field name, 0 when it is unknown. */
	public int lookupKey(String name) {
		return Math.max(0, Arrays.asList(FIELD_NAMES).indexOf(name));
	}
	
	/** The <code>yyyy-MM-dd</code> date, plus the given number of days. */
	public Date makeDate(String date, int days) throws EzLicExceptionBase {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		fmt.setLenient(false);
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(fmt.parse(date));
		} catch(ParseException e){
			EzLicExceptionBase.throwLicenseException(1, "Invalid date: " + date);
		}
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}
	
	/**
	 * Checks a license key and loads its fields.
	 *
	 * @param level 0 checks the key's integrity, product and application password
	 *        and reports an expired key in the warnings bitmap; a higher level
	 *        also refuses an expired key, a usage above the key's quota and
	 *        a key for another user, host or net name.
	 * @param usage the usage to date, checked against the key's quota
	 * @param user the user, host or net name the key must be for
	 * @param product the product the key must be for, or null for any
	 * @param publicKey the public key of the application password the key must
	 *        be made with (its encrypted fields are then decrypted), or null
	 * @exception EzLicExceptionBase Thrown when the key is refused.
	 */
	public void checkLicenseKey(String key, String arg2, String arg3, int level,
		long usage, long arg6, int arg7, long arg8, String user, long arg10,
		String product, String publicKey) throws EzLicExceptionBase {
		
		String keyStr = Crypt.decode("dyAuYCM/bV==", key, "thekey");
		int cut = keyStr.lastIndexOf(":cksm=");
		if(cut < 0 || !keyStr.substring(cut + 6).equals(
			String.valueOf(makeChecksum(keyStr.substring(0, cut))))){
			EzLicExceptionBase.throwLicenseException(1, "Invalid license key");
		}
		
		userHostNetName = options = customKey = customCookie = chainedKeyId =
			appPwd = null;
		expirationDate = null;
		quotaValue = usageValue = 0;
		licenseModelCode = licenseTypeCode = licenseModeBitmap = keyVersion = 0;
		enforce = false;
		String keyProduct = null;
		long expiresAt = 0;
		
		StringTokenizer keyTok = new StringTokenizer(keyStr.substring(0, cut), ":");
		try {
			while(keyTok.hasMoreTokens()){
				String tok = keyTok.nextToken();
				int eq = tok.indexOf('=');
				int field = (eq < 0 ? 0 : lookupKey(tok.substring(0, eq)));
				String value = tok.substring(eq + 1);
				
				switch(field){
					case 0:
						EzLicExceptionBase.throwLicenseException(1,
							"Invalid license key field");
						break;
					case 1:
						setExpirationDate(makeDate(value, 0));
						expiresAt = makeDate(value, 1).getTime();
						break;
					case 17:
						expiresAt = Long.parseLong(value);
						setExpirationDate(new Date(expiresAt));
						break;
					case 2:
					case 3:
					case 4:
					case 5:
						//cnc, cpu, mhz, nmu: types 1 to 4 of model 2
						usageValue = Long.parseLong(value);
						licenseModelCode = 2;
						licenseTypeCode = (field == 4 ? 1 : field == 5 ? 4 : field);
						break;
					case 7:
					case 9:
						//usr, net: types 1 and 3 of model 1
						userHostNetName = value;
						licenseModelCode = 1;
						licenseTypeCode = field - 6;
						break;
					case 8:
						//hst alone: type 2 of model 1
						userHostNetName = value;
						if(licenseModelCode == 0){
							licenseModelCode = 1;
							licenseTypeCode = 2;
						}
						break;
					case 6:
						setOptions(value);
						break;
					case 10:
						setQuotaValue(Long.parseLong(value));
						break;
					case 11:
						usageValue = Long.parseLong(value);
						break;
					case 12:
						setCustomKey(value);
						break;
					case 13:
						customCookie = value;
						break;
					case 15:
						keyVersion = Integer.parseInt(value);
						break;
					case 16:
						appPwd = value;
						break;
					case 18:
						chainedKeyId = value;
						break;
					case 23:
						keyProduct = value;
						break;
					case 24:
						enforce = true;
						break;
				}
			}
		} catch(NumberFormatException e){
			EzLicExceptionBase.throwLicenseException(1, "Invalid license key field");
		}
		
		if(product != null && !product.equals(keyProduct)){
			EzLicExceptionBase.throwLicenseException(1,
				"License key is not for product '" + product + "'");
		}
		
		if(publicKey != null){
			if(appPwd == null || !PkCrypt.makePublicKey(appPwd).equals(publicKey)){
				EzLicExceptionBase.throwLicenseException(1,
					"License key is not for this application password");
			}
			if(customKey != null){
				customKey = PkCrypt.decryptWithPublicKey(customKey, publicKey);
			}
			if(customCookie != null){
				customCookie = PkCrypt.decryptWithPublicKey(customCookie, publicKey);
			}
			if(options != null && options.startsWith("98765")){
				options = PkCrypt.decryptWithPublicKey(options.substring(5), publicKey);
			}
		}
		
		warningsBitmap = (expiresAt != 0 && System.currentTimeMillis() >= expiresAt ?
			4 : 0);
		
		if(level > 0){
			if((warningsBitmap & 4) != 0){
				EzLicExceptionBase.throwLicenseException(2, "License key has expired");
			}
			if((licenseModeBitmap & 2) != 0 && usage > quotaValue){
				EzLicExceptionBase.throwLicenseException(2, "Usage quota exceeded");
			}
			if(!compareOsd(userHostNetName, user)){
				EzLicExceptionBase.throwLicenseException(4,
					"License key is not for '" + user + "'");
			}
		}
		
		licenseKey = key;
	}
}
