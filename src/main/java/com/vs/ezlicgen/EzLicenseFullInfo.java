/*
 * Builds, encodes and reloads license keys on top of the inherited license data, and keeps the
 * saved EzLicenseConfig in step with key generation. The static generateSingleUserKey,
 * generateServerKey and generateFloatingKey factories fill model code, type code, limits and
 * identity fields, then call the five-argument generateKey. That method either validates the
 * installation's own key and meters its unit balance, or, for two vendor phrases, works from a
 * supplied vendor cookie, before choosing field ids, shuffling, checksumming and encoding the key
 * text. loadKey and parseLicenseKey reverse that path, while rechargeEzlmKey, regenLicenseKey,
 * generateChainedKey and deactivateEzlmInstallation load, compare and rewrite the saved
 * configuration. generateKey passes state between its steps through the appPwd and licenseConfig
 * fields, which is why its two wider overloads are synchronized.
 */
package com.vs.ezlicgen;

import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseCustomUtil;
import com.vs.ezlicrun.EzLicenseInfo;
import com.vs.ezlicrun.PkCrypt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class EzLicenseFullInfo extends EzLicenseInfo {

	/**
	 * Identity fields become the who, cust and prod tokens (ids 19, 22, 23) in fieldToken. loadKey
	 * rejects a key that repeats one of them, relying on each starting null after clearFields.
	 */
	private String creatorUsername;
	private String endCustomerCompanyName;
	private String productName;
	/**
	 * Gives the day-granular "when" token. The millisecond "ts" token comes from
	 * creationTimestamp, falling back to this date's time when the timestamp is 0.
	 */
	private Date creationDate;
	/**
	 * loadKey sets this only while it is still 0, so a second "ts" field in a key is ignored
	 * rather than rejected.
	 */
	private long creationTimestamp;
	/**
	 * Installation configuration: loaded from disk by generateKey on the metered path, or created
	 * there when storeConfig is true. It is null after construction.
	 */
	private EzLicenseConfig licenseConfig;
	
	//the following constant holds the top secret pass phrase
	private final static String SEKRET_AGENT = "SekretAgent";
	
	/**
	 * Captured at the start of generateKey and written verbatim as the "pwd" token (id 16).
	 * fieldToken reads this field, not the method parameter, so it must be set before composeKey
	 * runs.
	 */
	private String appPwd;
	/**
	 * Re-derived by clearFields. It is the third argument of the second Crypt.decode whose result
	 * becomes the seed handed to checkLicenseKey in loadKey and generateKey.
	 */
	private String decodeSeed = Crypt.decode("dyAuYCM/bV==","axHtYW==","ipsic");
	
	//Crypt- and PkCrypt-specific constants
	private static String cryptKey = "pkrptpttk";
	/**
	 * Crypt.encode of cryptValue with cryptKey is the first argument of every PkCrypt call in
	 * generateKey. Changing either constant changes the input to key pair derivation and to
	 * private-key encryption.
	 */
	private static String cryptValue = "pcqktrzyk";
	/**
	 * Product name checked when loading keys, and the first half of the verification phrase built
	 * with SEKRET_AGENT in rechargeEzlmKey and regenLicenseKey.
	 */
	private static final String PRODUCT_NAME = "EasyLicenser";
	
	
	/**
	 * Starts from clearFields, so the identity fields are null and the timestamp is 0. loadKey
	 * needs that state to detect repeated fields.
	 */
	public EzLicenseFullInfo() {
		clearFields();
	}
	
	
	/**
	 * Forms the chaining identifier as the Crypt.encode of "1" + creator + "2" (keyed by the
	 * user/host name), then underscore-joined host, model code, type code, company, product and
	 * creation timestamp. For example, a model 1, type 3 key for host "h" gives
	 * "<encoded>_h_1_3_<company>_<product>_<ts>". Throws error 9 when any text part is null or
	 * either code is 0, so call it only on a loaded or fully populated instance.
	 */
	public String getId() throws EzLicExceptionBase {
		if(getCreatorUsername() == null || getUserHostNetName() == null
		|| getEndCustomerCompanyName() == null || getProductName() == null
		|| getLicenseModelCode() == 0 || getLicenseTypeCode() == 0){
			EzLicExceptionBase.throwLicenseException(9, "getId");
		}
		
		return Crypt.encode("dyAuYCM/bV==","1"+getCreatorUsername()+"2", getUserHostNetName()) +
			"_" + getUserHostNetName() + "_" +
			getLicenseModelCode() + "_" + getLicenseTypeCode() + "_" +
			getEndCustomerCompanyName() + "_" + getProductName() + "_" +
			getCreationTimestamp();
	}
	
	
	public String getCreatorUsername() {
		return creatorUsername;
	}
	
	public String getEndCustomerCompanyName() {
		return endCustomerCompanyName;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public Date getCreationDate() {
		return creationDate;
	}
	
	public long getCreationTimestamp() {
		return creationTimestamp;
	}
	
	public void setCreatorUsername(String creatorUsername) {
		this.creatorUsername = creatorUsername;
	}
	
	public void setEndCustomerCompanyName(String endCustomerCompanyName) {
		this.endCustomerCompanyName = endCustomerCompanyName;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}
	
	
	/**
	 * Fills a model 1 key and delegates encoding to generateKey(creatorUsername, appPassword). A
	 * null creationDate becomes now, and the timestamp is always taken from that same date, so the
	 * "when" and "ts" tokens agree. On the metered path creatorUsername must equal the configured
	 * user name, or error 11 is raised.
	 */
	public static EzLicenseFullInfo generateSingleUserKey(
		Date creationDate, String creatorUsername,
		String endCustomerCompanyName, String productName,
		String appPassword, String username,
		boolean trial, Date expirationDate, long usageLimit,
		String customKey, String customCookie,
		String[] options, boolean enforce)
	throws EzLicExceptionBase {
		if(creationDate == null){
			creationDate = new Date();
		}
		EzLicenseFullInfo info = new EzLicenseFullInfo();
		
		info.setLicenseModelCode(1);
		// Type 1 is written by generateKey as a "usr" token (id 7), while trial type 2 falls to
		// the "hst" token (id 8).
		info.setLicenseTypeCode(trial == false ? 1 : 2);
		
		info.setExpirationDate(expirationDate);
		info.setQuotaValue(usageLimit);
		info.setOptions(joinOptions(options));
		info.setCustomKey(customKey);
		info.setCustomCookie(customCookie);
		
		info.setEndCustomerCompanyName(endCustomerCompanyName);
		info.setProductName(productName);
		info.setEnforce(enforce);
		info.setUserHostNetName(username);
		
		info.setCreationDate(creationDate);
		info.setCreationTimestamp(creationDate.getTime());
		info.setCreatorUsername(creatorUsername);
		
		info.generateKey(creatorUsername, appPassword);
		
		return info;
	}
	
	
	/**
	 * Fills a model 2 key whose type code is usageType. generateKey maps type 1 to "cnc", 2 to
	 * "cpu", 3 to "mhz" and 4 to "nmu", always followed by "hst". Any other usageType makes
	 * generateKey throw error 7.
	 */
	public static EzLicenseFullInfo generateServerKey(
		Date creationDate, String creatorUsername,
		String endCustomerCompanyName, String productName,
		String appPassword, String hostname,
		long cpuCount, int usageType,
		Date expirationDate, long usageLimit,
		String customKey, String customCookie,
		String[] options, boolean enforce)
	throws EzLicExceptionBase {
		if(creationDate == null){
			creationDate = new Date();
		}
		EzLicenseFullInfo info = new EzLicenseFullInfo();
		
		info.setLicenseModelCode(2);
		info.setLicenseTypeCode(usageType);
		
		
		// Stored as the usage value whatever usageType is. getLuConsumption divides or multiplies
		// it by the policy ratio that matches the type.
		info.setUsageValue(cpuCount);
		
		info.setExpirationDate(expirationDate);
		info.setQuotaValue(usageLimit);
		info.setOptions(joinOptions(options));
		info.setCustomKey(customKey);
		info.setCustomCookie(customCookie);
		
		info.setEndCustomerCompanyName(endCustomerCompanyName);
		info.setProductName(productName);
		info.setEnforce(enforce);
		info.setUserHostNetName(hostname);
		
		info.setCreationDate(creationDate);
		info.setCreationTimestamp(creationDate.getTime());
		info.setCreatorUsername(creatorUsername);
		
		info.generateKey(creatorUsername, appPassword);
		
		return info;
	}
	
	
	/**
	 * Builds a model 1, type 3 key, which generateKey and getLuConsumption treat as floating.
	 * generateKey writes it with "net" and "flt" tokens, and floatLimit must be positive or error
	 * 7 is raised. Because the custom cookie is always non-empty here, the cookie token is always
	 * written, and on the metered path an installation edition other than 2 is rejected with error
	 * 12.
	 */
	public static EzLicenseFullInfo generateFloatingKey(
			Date creationDate, String creatorUsername,
			String endCustomerCompanyName, String serviceName,
			String productName, String appPassword, String netName,
			long floatLimit,
			Date expirationDate, long usageLimit, String[] options,
			boolean enforce)
	throws EzLicExceptionBase {
		if(creationDate == null){
			creationDate = new Date();
		}
		
		String svc = null;
		
		// The assignment inside the test trims before the blank check. "  " becomes "default", and
		// " x " becomes "x".
		if(serviceName == null 
				|| (svc = serviceName.trim()).equals("")){
			svc = "default";
		}
		
		EzLicenseFullInfo info = new EzLicenseFullInfo();
		
		// Type code 3 set just below, not the model code, is what makes this key floating. On the
		// metered path generateKey also requires the vendor floatUserToLu to exceed 1.
		info.setLicenseModelCode(1);//yes, single user!
		info.setUsageValue(floatLimit);
		info.setLicenseTypeCode(3);
		
		info.setExpirationDate(expirationDate);
		info.setQuotaValue(usageLimit);
		info.setOptions(joinOptions(options));
		// The custom key text is only written into the key when licence mode bit 8 is set, and the
		// cookie whenever it is non-blank.
		info.setCustomKey("service=" + svc);
		info.setCustomCookie("license-server=none");
		
		info.setEndCustomerCompanyName(endCustomerCompanyName);
		info.setProductName(productName);
		info.setEnforce(enforce);
		info.setUserHostNetName(netName);
		
		info.setCreationDate(creationDate);
		info.setCreationTimestamp(creationDate.getTime());
		info.setCreatorUsername(creatorUsername);
		
		info.generateKey(creatorUsername, appPassword);
		
		return info;
	}
	
	
	/**
	 * With no application password and on the metered path, the "vsn", "pwd" and encryption steps
	 * are skipped, and expiry is written as a day-granular "exp" token instead of "expts".
	 */
	public String generateKey(String myUsername) throws EzLicExceptionBase {
		return generateKey(myUsername,null);
	}
	
	
	/**
	 * Passes the same fixed phrase as both the pass phrase and the license info, and never stores
	 * a fresh configuration. The five-argument form decodes the phrase to pick its path.
	 */
	public String generateKey(String myUsername, String appPassword)
	throws EzLicExceptionBase {
		String nineCode = "nocando";
		boolean no_storeConfig = false;
		
		return generateKey(myUsername,nineCode,nineCode,no_storeConfig,
				appPassword);
	}

	public synchronized String generateKey(String myUsername,
			String topSecretPass, String licenseInfo, boolean storeConfig)
	throws EzLicExceptionBase {
		return generateKey(myUsername, topSecretPass, licenseInfo,
			storeConfig, null);
	}

	/**
	 * Composes and encodes this instance's key, stores it with setLicenseKey and returns it. The
	 * decoded topSecretPass picks the path: two vendor phrases skip the installation check, and
	 * one of them loads the key given in licenseInfo instead of composing one. Any other phrase
	 * validates the installed key, meters units and may cap expiry. The metered path then deducts
	 * units from the configuration and saves it. The vendor path saves a new configuration only
	 * when storeConfig is true.
	 */
	public synchronized String generateKey(String myUsername,
		String topSecretPass, String licenseInfo, boolean storeConfig,
		String appPassword) throws EzLicExceptionBase {

		if(EzLicenseInfo.checkDebug(5)){
			System.err.println("generateKey: enter.  userName=" + myUsername
				+ ", license mode bitmap=" + getLicenseModeBitmap());
		}
		
		// Must precede composition, because fieldToken(16) writes this field as the "pwd" token.
		appPwd = appPassword;
		
		boolean gendFromVendor = false;
		boolean vendorKeyLoaded = false;
		String key = null;
		String decryptedPass = null;
		long luConsumption = 0;
		EzLicenseVendorInfo viInst;
		
		// The decoded phrase is compared only against fixed literals here and at the e-commerce
		// check. It alone decides between the metered and vendor paths.
		decryptedPass = Crypt.decode("dyAuYCM/bV==", topSecretPass,
			"opensesame");
		if(!(decryptedPass.equals("wyzawik") || decryptedPass.equals(
			"boohawak"))
		){
			// Metered path: the configuration must exist and belong to myUsername, and a null name
			// always fails with error 11.
			licenseConfig = EzLicenseConfig.loadConfig();
			
			if(myUsername == null || (!myUsername.equals(
				licenseConfig.getUserName()))){
				EzLicExceptionBase.throwLicenseException(11,
					"Configuration for user '" + myUsername + "' not found.");
			}
			
			// Units this key will consume, from getLuConsumption, which raises any result below 1
			// to 1.
			luConsumption = luConsumption(
				licenseConfig.getVendorLuPolicy());
			
			// Units already used plus this key's units. For example, quotaLast 100, balance 30 and
			// consumption 5 give 75, passed to checkLicenseKey as the usage figure.
			long flow_2_balance = licenseConfig.getQuotaLast() -
				licenseConfig.getQuotaBalance() + luConsumption;
			
			if(licenseConfig.getQuotaLast() <= 0){
				EzLicExceptionBase.throwLicenseException(
					"Bad quota last: " + licenseConfig.getQuotaLast(), 9);
			}
			
			if(luConsumption <= 0){
				EzLicExceptionBase.throwLicenseException(
					"Bad lu consumption: " + luConsumption, 9);
			}
			
			// A separate EzLicenseInfo validates the installation key against PRODUCT_NAME, so
			// this instance's own fields are untouched. Its options and custom cookie are then
			// read for caps and vendor policy.
			EzLicenseInfo licInfo = new EzLicenseInfo();
			
			String keySeed = Crypt.decode("dyAuYCM/bV==", "QtejQ8G/WciuXr==", decodeSeed);
			
			licInfo.checkLicenseKey(licenseConfig.getLicenseKey(), null, null,
				5, flow_2_balance, 50L, 0,
				0L, keySeed,
				0L, PRODUCT_NAME, "YcpdSdJOR7ZCTscnbuxNSsRmZftGE8dk");
			
			String vopt = licInfo.getOptions();
			
			HashMap optMap = EzLicenseCustomUtil.parseString(vopt);
			// Days cap for trial installations. It is parsed only when the vendor cookie is not an
			// evaluation one.
			String texp = (String) optMap.get("trialexpcap");
			
			String fvc = licInfo.getCustomCookie();
			
			viInst = new EzLicenseVendorInfo();
			
			viInst.parseVendorCookie(fvc);
			// Evaluation installations override the caller's limits. Expiry becomes now plus the
			// demo days (30 days gives now + 2,592,000,000 ms), quota becomes the demo limit, and
			// mode bits 1 and 2 are set, so both become mandatory below.
			if(viInst.getEval()){
				setExpirationDate(new Date((new Date()).getTime() + 86400000L *
					viInst.getLuPolicy().getDemoExpirationDays()));//msec/day
				setQuotaValue(viInst.getLuPolicy().getDemoQuotaLimit());
				setLicenseModeBitmap(getLicenseModeBitmap() | 1 | 2);
			}
			else if(texp != null){
				
				long exp = -1;
				
				try {
					exp = Long.parseLong(texp);
				} catch (Throwable e) {
					//handled in if(exp <= 0) block
				}
				
				// A cap that does not parse or is at most 0 throws error 1, because exp stays at
				// -1 on parse failure.
				if(exp <= 0){
					EzLicExceptionBase.throwLicenseException(1, null);
				}
				
				
				
				Date expDate = new Date(new Date().getTime() +
					86400000L * exp);//ms per day
				// The expiry is only pulled in, never pushed out. With a 14-day cap, a 60-day
				// request becomes 14 days from now, while a 7-day request stays. A missing expiry
				// also takes the cap and turns on bit 1.
				if(getExpirationDate() == null ||
					getExpirationDate().after(expDate)
				){
					setExpirationDate(new Date((new Date()).getTime() +
						86400000L * exp));//msec/day
					setLicenseModeBitmap(getLicenseModeBitmap() | 1);
				}
			}
			
			// The installation's vendor cookie must grant e-commerce unless the decoded phrase
			// equals a third literal.
			if(!(viInst.getECommerce() || decryptedPass.equals(
				"zagwgab"))){
				EzLicExceptionBase.throwLicenseException(12,
					"E-Commerce Capability");
			}
			
			// Floating keys need a floatUserToLu above 1. getFloatingEnabled reports the same
			// condition.
			if(getLicenseModelCode() == 1 &&
				getLicenseTypeCode() == 3 &&
				viInst.getLuPolicy().getFloatUserToLu() <= 1){
					EzLicExceptionBase.throwLicenseException(12,
						"\nNot licensed for floating license key generation");
			}
			
			if(EzLicenseInfo.checkDebug(5)){
				System.err.println("generateKey: after vendor license "
					+ "check.  userName=" + myUsername
					+ ", license mode bitmap=" + getLicenseModeBitmap());
			}
		}
		else {
			// Vendor path: no configuration is read, edition checks below are skipped, and the
			// "vsn" token is always written.
			gendFromVendor = true;
			
			// Loads the given key, validated against PRODUCT_NAME with appPassword as the
			// verification phrase. verifyInstalledOnTime then enforces the ttl window, and the
			// key's custom cookie becomes the vendor cookie. vendorKeyLoaded skips composition, so
			// the loaded key is stored unchanged.
			if (decryptedPass.equals("wyzawik")) {
				key = licenseInfo;
				
				loadKey(key, PRODUCT_NAME, appPassword);
				verifyInstalledOnTime();
				licenseInfo = getCustomCookie();
				vendorKeyLoaded = true;
			} else {
				// licenseInfo is taken as the vendor cookie and copied into this key unless a
				// cookie is already set.
				if(getCustomCookie() == null){
					setCustomCookie(licenseInfo);
				}
			}
			
			viInst = new EzLicenseVendorInfo();
			viInst.parseVendorCookie(licenseInfo);
		}
		
		if(!vendorKeyLoaded){
			if(EzLicenseInfo.checkDebug(5)){
				System.err.println("generateKey: about to compose key."
					+ "  userName=" + myUsername
					+ ", license mode bitmap=" + getLicenseModeBitmap()
					+ ", key version=" + getKeyVersion());
			}
			
			//field ids are the ones understood by fieldToken
			int[] keyFields = null;
			
			// Ids understood by fieldToken: who, when, ts, cust and prod always come first. The 24
			// slots exceed the 16 fields that can be appended at most.
			int[] fixedFields = { 19, 20, 21, 22, 23 }; 
			
			int keyFieldCount = fixedFields.length;
			
			keyFields = new int[24];
			for(int fldi = 0;fldi < keyFieldCount;fldi++){
				keyFields[fldi] = fixedFields[fldi];
			}
			
			// "vsn" is written whenever there is an application password or the vendor path is
			// taken.
			if(!(appPassword == null && gendFromVendor == false)){
				keyFields[keyFieldCount++] = 15;
			}
			
			// On the metered path a custom cookie, a custom key and enforcement each need
			// installation edition 2, and error 12 names the missing capability.
			if(getCustomCookie() != null && ! getCustomCookie().trim().equals("")){
				if((!gendFromVendor) && licenseConfig.getEdition() != 2){
					EzLicExceptionBase.throwLicenseException(12,
						"Custom cookie");
				}
				
				keyFields[keyFieldCount++] = 13;
			}
			
			// The custom key is only written when mode bit 8 is set, and it must then be
			// non-blank, or error 7 is raised.
			if((getLicenseModeBitmap() & 8) != 0){
				if((!gendFromVendor) && licenseConfig.getEdition() != 2){
					EzLicExceptionBase.throwLicenseException(12,
						"Custom key");
				}
				
				if(getCustomKey() == null || getCustomKey().trim().equals(
					"")){
					EzLicExceptionBase.throwLicenseException(7, null);
				}
				
				keyFields[keyFieldCount++] = 12;
			}
			
			if(getEnforce()){
				if((!gendFromVendor) && licenseConfig.getEdition() != 2){
					EzLicExceptionBase.throwLicenseException(12,
						"Key Enforcement");
				}
				
				keyFields[keyFieldCount++] = 24;
			}
			
			if(appPassword != null){
				keyFields[keyFieldCount++] = 16;
			}
			
			// Chooses the user/host token from model and type. Model 1 uses "usr" for type 1,
			// "net" plus "flt" for type 3, and "hst" for type 2. Model 2 uses one usage token
			// followed by "hst". Any other code throws error 7.
			switch(getLicenseModelCode()){
				case 1:
					
					switch(getLicenseTypeCode()){
						case 1:
						case 2:
						case 3:
							
							if(getUserHostNetName() == null){
								EzLicExceptionBase.throwLicenseException(7,
									null);
							}
							
							if(getLicenseTypeCode() == 1){
								keyFields[keyFieldCount++] = 7;
							}
							else if(getLicenseTypeCode() == 3){
								keyFields[keyFieldCount++] = 9;
							}
							else {
								keyFields[keyFieldCount++] = 8;
							}
							
							if(getLicenseTypeCode() == 3){
								if(getUsageValue() <= 0){
									EzLicExceptionBase.throwLicenseException(
										7, null);
								}
								
								keyFields[keyFieldCount++] = 11;
							}
							
							break;
						default:
							EzLicExceptionBase.throwLicenseException(7, null);
							break;
					}
					
					break;
				case 2:
					
					switch(getLicenseTypeCode()){
						case 1:
							keyFields[keyFieldCount++] = 4;
							break;
						case 2:
							keyFields[keyFieldCount++] = 2;
							break;
						case 3:
							keyFields[keyFieldCount++] = 3;
							break;
						case 4:
							keyFields[keyFieldCount++] = 5;
							break;
						default:
							EzLicExceptionBase.throwLicenseException(7, null);
							break;
					}
					
					keyFields[keyFieldCount++] = 8;
					
					break;
				default:
					EzLicExceptionBase.throwLicenseException(7, null);
					break;
			}
			
			// Expiry mode needs a date. With an application password it is written as millisecond
			// "expts", otherwise as day-granular "exp".
			if((getLicenseModeBitmap() & 1) != 0){
				if(getExpirationDate() == null){
					EzLicExceptionBase.throwLicenseException(7, null);
				}
				
				keyFields[keyFieldCount++] = (appPassword != null ? 17 : 1);
			}
			
			// Quota mode needs a positive quota, and options mode needs non-null options. All
			// three checks run after the metered path may have set bits 1 and 2.
			if((getLicenseModeBitmap() & 2) != 0){
				if(getQuotaValue() <= 0){
					EzLicExceptionBase.throwLicenseException(7, null);
				}
				
				keyFields[keyFieldCount++] = 10;
			}
			
			if((getLicenseModeBitmap() & 4) != 0){
				if(getOptions() == null){
					EzLicExceptionBase.throwLicenseException(7, null);
				}
				
				keyFields[keyFieldCount++] = 6;
			}
			
			
			// With an application password, a key pair is derived from the encoded crypt constants
			// and the password. Non-blank custom key, cookie and options are replaced by their
			// encryption with the private half (appKeys[1]). This happens after field ids are
			// chosen but before composeKey, so the tokens carry ciphertext.
			if(appPassword != null){
				String[] appKeys = PkCrypt.makeKeyPair(Crypt.encode("dyAuYCM/bV==",
					cryptValue, cryptKey), appPassword);
				
				if(EzLicenseInfo.checkDebug(5)){
					System.err.println("public key: '" + appKeys[0] + "'.");
				}
				
				String cc = getCustomKey();
				
				if(cc == null || cc.trim().equals("")){
					//no action - cc is not valid input
				}
				else {
					if(EzLicenseInfo.checkDebug(5)){
						System.err.println("Encrypted custom key:\n'"
								+ getCustomKey() + "'\nto:");
					}
					
					setCustomKey(PkCrypt.encryptWithPrivateKey(Crypt.encode(
							"dyAuYCM/bV==", cryptValue, cryptKey),getCustomKey(),
							appKeys[1]));
					if(EzLicenseInfo.checkDebug(5)){
						System.err.println("'" + getCustomKey() + "'");
					}
				}

				cc = getCustomCookie();
				
				if(cc == null || cc.trim().equals("")){
					//no action - cc is not valid input
				}
				else {
					if(EzLicenseInfo.checkDebug(5)){
						System.err.println("Encrypted custom cookie:\n'"
								+ getCustomCookie() + "'\nto:");
					}
					
					setCustomCookie(PkCrypt.encryptWithPrivateKey(Crypt.encode(
							"dyAuYCM/bV==", cryptValue, cryptKey),getCustomCookie(),
							appKeys[1]));
					
					if(EzLicenseInfo.checkDebug(5)){
						System.err.println("'" + getCustomCookie() + "'");
					}
				}

				cc = getOptions();
				
				if(cc == null || cc.trim().equals("")){
					//no action - cc is not valid input
				}
				else {
					if(EzLicenseInfo.checkDebug(5)){
						System.err.println("Encrypted options:\n'"
								+ getOptions() + "'\nto:");
					}
					
					// Only options get the fixed "98765" prefix ahead of the ciphertext; the
					// custom key and cookie are stored bare.
					setOptions("98765"+PkCrypt.encryptWithPrivateKey(Crypt.encode(
							"dyAuYCM/bV==", cryptValue, cryptKey),getOptions(),
							appKeys[1]));
					if(EzLicenseInfo.checkDebug(5)){
						System.err.println("'" + getOptions() + "'");
					}
				}				
			}
			
			// Set by generateChainedKey or chainFrom to link this key to the one it replaces.
			if(getChainedKeyId() != null){
				keyFields[keyFieldCount++] = 18;
			}

			// The key text is encoded with "thekey", and loadKey decodes with the same literal, so
			// the two must change together.
			String clearText = composeKey(shuffle(keyFields,keyFieldCount),keyFieldCount);
			
			if(EzLicenseInfo.checkDebug(1)){
				System.err.println("License key prior to encoding:");
				System.err.println(clearText);
			}
			
			key = Crypt.encode("dyAuYCM/bV==", clearText,"thekey");
		}

		// Stored on both the composed and the loaded path.
		setLicenseKey(key);
		
		if(!gendFromVendor){
			// Deduction is clamped at 0. For example, a balance of 3 with consumption 5 leaves 0.
			// The last-use date is saved with it.
			if(luConsumption > 0){
				licenseConfig.setQuotaBalance(
					licenseConfig.getQuotaBalance() >= luConsumption ?
					licenseConfig.getQuotaBalance() - luConsumption : 0);
			}
			licenseConfig.setLastUseDate(new Date());
			licenseConfig.saveConfig();
		}
		else if(storeConfig){
			// Replaces any loaded configuration with one describing this key as the installation
			// license. Quota to-date, last and balance all start at the key's quota, and register
			// and accept dates are cleared.
			licenseConfig = new EzLicenseConfig();
			licenseConfig.setLicenseKey(key);
			licenseConfig.setLicenseMode(getLicenseModeBitmap());
			licenseConfig.setOptions(getOptions());
			licenseConfig.setEval(viInst.getEval());
			licenseConfig.setECommerce(viInst.getECommerce());
			licenseConfig.setEdition(viInst.getEdition());
			licenseConfig.setUserName(getUserHostNetName());
			licenseConfig.setCompanyName(getEndCustomerCompanyName());
			licenseConfig.setVendorDomain(viInst.getDomain());
			licenseConfig.setVendorPhone(viInst.getPhone());
			licenseConfig.setInstallDate(new Date());
			licenseConfig.setUpgradeDate(new Date());
			licenseConfig.setExpireDate(getExpirationDate());
			licenseConfig.setRegisterDate(null);
			licenseConfig.setLicenseAcceptDate(null);
			licenseConfig.setQuotaToDate(getQuotaValue());
			licenseConfig.setQuotaLast(getQuotaValue());
			licenseConfig.setQuotaBalance(getQuotaValue());
			licenseConfig.setVendorLuPolicy(viInst.getLuPolicy());
			licenseConfig.saveConfig();
		}
		
		return key;
	}
	
	
	/**
	 * Reissues a floating key with more users and optionally new limits, linked to the old key by
	 * a "chkid" token. The old key is parsed as the configured user, must be model 1 type 3 with
	 * warnings bit 4 clear, and the installation key version must be at least 25. The balance is
	 * credited with the old users × floatUserToLu and saved before generateKey reloads the
	 * configuration and charges the new total. For example, 10 users at ratio 2 plus 5 added gives
	 * a credit of 20, a charge of 30 and a net cost of 10.
	 */
	public static EzLicenseFullInfo generateChainedKey(String oldKey, 
			String hostname, String ownerProduct, String ownerAppPwd, 
			long usersToAdd, boolean isNewExpirationDate, Date newExpirationDate, 
			boolean isNewQuotaLimit, long newUsageLimit, String[] opts)
	throws EzLicExceptionBase{
		if(EzLicenseInfo.checkDebug(5)){
			System.err.println("EzLicenseFullInfo.generateChainedKey: enter.");
			System.err.println("   userName: " + hostname);
			System.err.println("   productName: " + ownerProduct);
			// Only whether a password was given is logged, never its value.
			System.err.println("   appPassword: "
				+ (ownerAppPwd == null ? null : "****"));
			System.err.println("   userLimitIncrement: " + usersToAdd);
			System.err.println("   isNewExpirationDate: " + isNewExpirationDate);
			System.err.println("   newExpirationDate: " + newExpirationDate);
			System.err.println("   isNewQuotaLimit: " + isNewQuotaLimit);
			System.err.println("   newQuotaLimit: " + newUsageLimit);
			System.err.println("   newOptions: " + opts);
			System.err.println("   sourceLicenseKey: " + oldKey);
		}
		
		// A negative increment is treated as 0, so chaining never lowers the user count.
		if(usersToAdd < 0){
			usersToAdd = 0;
		}

		EzLicenseConfig licenseConfig = EzLicenseConfig.loadConfig();

		if(hostname == null || (!hostname.equals(licenseConfig.getUserName()))){
			EzLicExceptionBase.throwLicenseException(7, null);
		}

		EzLicenseFullInfo vendorKeyInfo = new EzLicenseFullInfo();
		
		vendorKeyInfo.parseLicenseKey(oldKey, hostname, ownerProduct,
			ownerAppPwd == null ? null : PkCrypt.makePublicKey(ownerAppPwd));
		
		if(vendorKeyInfo.getLicenseModelCode() != 1
		|| vendorKeyInfo.getLicenseTypeCode() != 3
		|| (vendorKeyInfo.getWarningsBitmap() & 4) != 0
		){
			EzLicExceptionBase.throwLicenseException(7,
				"Only a valid and unexpired Orion server license key can be"
				+ " chained");
		}
		
		int ezlmKeyVsn = getEzlmKeyVersion();
		if(ezlmKeyVsn < 25){
			EzLicExceptionBase.throwLicenseException(7,
				"Key chaining functionality requires an EasyLicenser license"
					+ " at version 2.5 or above");
		}
		
		// Taken before usage and creation fields change, so the chain id describes the old key's
		// values.
		vendorKeyInfo.setChainedKeyId(vendorKeyInfo.getId());
		
		long oldUserLimit = vendorKeyInfo.getUsageValue();
		vendorKeyInfo.setUsageValue(vendorKeyInfo.getUsageValue() + usersToAdd);
		
		if(opts != null){
			vendorKeyInfo.setOptions(joinOptions(opts));
		}
		
		Date creationDate = new Date();
		
		vendorKeyInfo.setCreationDate(creationDate);
		vendorKeyInfo.setCreationTimestamp(creationDate.getTime());
		
		// A null new expiry clears mode bit 1, and any date sets it. For quota, a negative limit
		// clears bit 2, while 0 sets it and then fails generateKey's positive-quota check.
		if(isNewExpirationDate){
			vendorKeyInfo.setExpirationDate(newExpirationDate);
			if(newExpirationDate == null){
				vendorKeyInfo.setLicenseModeBitmap(vendorKeyInfo.
					getLicenseModeBitmap() & (~1));
			}
			else {
				vendorKeyInfo.setLicenseModeBitmap(vendorKeyInfo.
					getLicenseModeBitmap() | 1);
			}
		}
		if(isNewQuotaLimit){
			vendorKeyInfo.setQuotaValue(newUsageLimit);
			if(newUsageLimit < 0){
				vendorKeyInfo.setLicenseModeBitmap(vendorKeyInfo.
					getLicenseModeBitmap() & (~2));
			}
			else {
				vendorKeyInfo.setLicenseModeBitmap(vendorKeyInfo.
					getLicenseModeBitmap() | 2);
			}
		}
		
		//credit back the units consumed by the key being chained
		licenseConfig.setQuotaBalance(
			licenseConfig.getQuotaBalance() +
			oldUserLimit * licenseConfig.getVendorLuPolicy()
			.getFloatUserToLu()
			);
		// Saved before generateKey so its metered path, which reloads the configuration from disk,
		// sees the credit.
		licenseConfig.saveConfig();
		
		try {
			vendorKeyInfo.generateKey(hostname,vendorKeyInfo.getAppPwd());
			return vendorKeyInfo;
		} catch(EzLicExceptionBase licErr){
			//undo the credit before rethrowing
			try {
				licenseConfig.setQuotaBalance(
					licenseConfig.getQuotaBalance() -
					oldUserLimit * licenseConfig
					.getVendorLuPolicy().getFloatUserToLu()
					);
				licenseConfig.saveConfig();
			} catch(Throwable t){
				//ignored
			}
			throw licErr;
		}
	}
	
	/**
	 * Installs or upgrades the installation's own key. The new key is verified with a public key
	 * made from PRODUCT_NAME + SEKRET_AGENT, and needs a product name starting with either
	 * accepted prefix and a custom cookie. The caller must be the new key's user or a fixed
	 * alternate name. With an existing key, the caller must also be its user unless that key's
	 * user is "eval" with an expiry. With no key yet, a vendor-path generateKey stores a fresh
	 * configuration; otherwise regenLicenseKey merges old and new.
	 */
	public synchronized static void rechargeEzlmKey(String newKey,
		String myUsername) throws EzLicExceptionBase {
		
		if(EzLicenseInfo.checkDebug(1)){
			System.err.println("rechargeEzlmKey: enter.  username: "
				+ myUsername + "\nnew key: " + newKey);
		}
		
		String verifyKey = PRODUCT_NAME + SEKRET_AGENT;
		
		String wessyf = Crypt.decode("dyAuYCM/bV==", "QtejQ8G/WciuXr==",
			Crypt.decode("dyAuYCM/bV==", "axHtYW==", "ipsic"));
		
		String verifyKeyPub = PkCrypt.makePublicKey(verifyKey);
		
		EzLicenseFullInfo newKeyInfo = new EzLicenseFullInfo();
		newKeyInfo.loadKey(newKey,PRODUCT_NAME,verifyKeyPub);
		newKeyInfo.getKeyVersion();
		
		if((!(newKeyInfo.getProductName().startsWith("Easy Licenser") ||
				newKeyInfo.getProductName().startsWith("EasyLicenser"))
				) || newKeyInfo.getCustomCookie() == null
		){
			if(EzLicenseInfo.checkDebug(1)){
				System.err.println("rechargeEzlmKey: bad new key.\nproduct"
					+ " name: " + newKeyInfo.getProductName() + ", custom"
					+ " cookie: " + newKeyInfo.getCustomCookie());
			}
			
			EzLicExceptionBase.throwLicenseException(1,
				"The new key is not an EasyLicenser key");
		}
		
		EzLicenseFullInfo oldKeyInfo = new EzLicenseFullInfo();
		
		// A missing configuration file means no old key, which sends the call to the
		// initial-install branch.
		oldKeyInfo.licenseConfig = EzLicenseConfig.checkFileExists() ?
			EzLicenseConfig.loadConfig() : null;

		String oldKey = (oldKeyInfo.licenseConfig == null ? null :
			oldKeyInfo.licenseConfig.getLicenseKey());
		if(oldKey != null){
			oldKeyInfo.loadKey(oldKey,PRODUCT_NAME,verifyKeyPub);
			if((!(oldKeyInfo.getProductName().startsWith("Easy Licenser")
					|| oldKeyInfo.getProductName().startsWith("EasyLicenser")
					)) || oldKeyInfo.getCustomCookie() == null
			){
				if(EzLicenseInfo.checkDebug(1)){
					System.err.println("rechargeEzlmKey: bad old key.\nproduct"
						+ " name: " + oldKeyInfo.getProductName()
						+ ", custom cookie: "
						+ oldKeyInfo.getCustomCookie());
				}
				
				EzLicExceptionBase.throwLicenseException(1,
					"The existing key is invalid");
			}
			oldKeyInfo.getKeyVersion();
		}
		
		if(myUsername == null ||
				(!(myUsername.equals(newKeyInfo.getUserHostNetName())
					|| myUsername.equals(wessyf)))) {
			
			if(EzLicenseInfo.checkDebug(1)){
				System.err.println("rechargeEzlmKey auth check failed."
					+ "\nuser: " + myUsername
					+ ", user in new key: "
					+ newKeyInfo.getUserHostNetName());
			}
			
			EzLicExceptionBase.throwLicenseException(4,
				"Your username doesn't match the key you provided for"
				+ " recharge");
		}
		// myUsername is non-null here because the previous check throws on null.
		if(oldKey != null && !myUsername.equals(wessyf)){
			if(!(myUsername.equals(oldKeyInfo.getUserHostNetName()) ||
				(oldKeyInfo.getUserHostNetName().equals("eval") &&
				oldKeyInfo.getExpirationDate() != null))
			){
				if(EzLicenseInfo.checkDebug(1)){
					System.err.println("rechargeEzlmKey auth check failed."
						+ "\nuser: " + myUsername
						+ ", user in new key: "
						+ newKeyInfo.getUserHostNetName()
						+ ", user in existing key: "
						+ oldKeyInfo.getUserHostNetName());
				}
				
				EzLicExceptionBase.throwLicenseException(4,
					"You are not authorized to recharge this EasyLicenser"
					+ " installation");
			}
		}
		
		if(oldKey == null){
			// if no old key, it's an initial installation
			EzLicenseFullInfo keyGen = new EzLicenseFullInfo();
			if(EzLicenseInfo.checkDebug(5)){
				System.err.println("rechargeEzlmKey: going to generate key: ");
			}
			
			// A null user name is accepted here because only the metered path checks it, and
			// storeConfig is true, so a new configuration is saved.
			keyGen.generateKey(null,"f1n4aVfrYy==",newKey,true,verifyKeyPub);
		}
		else {
			regenLicenseKey("ak/tYEH1aUu=",
				oldKeyInfo.licenseConfig.getLicenseKey(),
				oldKeyInfo.licenseConfig.getQuotaBalance(),newKey);
		}
	}


	/**
	 * Removes the installation configuration and returns an encoded confirmation. The
	 * configuration must exist (error 11) and have a user name, and the caller must be that user
	 * or the fixed alternate name (error 4). The confirmation lists dates, quotas and the key as
	 * found, and is encoded with SEKRET_AGENT.
	 */
	public synchronized static String deactivateEzlmInstallation(String myUsername)
		throws EzLicExceptionBase {
		
		if(EzLicenseInfo.checkDebug(1)){
			System.err.println("deactivateEzlmInstallation: enter.  username: "
				+ myUsername);
		}
		
		boolean configExists = EzLicenseConfig.checkFileExists();

		if(!configExists){
			EzLicExceptionBase.throwLicenseException(11,
				"EasyLicenser installation is already deactivated.");
		}

		String wessyf = Crypt.decode("dyAuYCM/bV==", "QtejQ8G/WciuXr==",
			Crypt.decode("dyAuYCM/bV==", "axHtYW==", "ipsic"));

		EzLicenseConfig oldKeyConfig = EzLicenseConfig.loadConfig();

		if(oldKeyConfig.getUserName() == null){
			EzLicExceptionBase.throwLicenseException(11,
				"EasyLicenser installation is corrupted.");
		}

		if(myUsername == null ||
				(!(myUsername.equals(oldKeyConfig.getUserName())
					|| myUsername.equals(wessyf)
					)
				)){
			
			if(EzLicenseInfo.checkDebug(1)){
				System.err.println("deactivateEzlmInstallation auth check failed."
					+ "\nuser: " + myUsername);
			}
			
			EzLicExceptionBase.throwLicenseException(4,
				"Your username doesn't match the installation being"
				+ " deactivated");
		}

		// Built entirely before removeConfig, so a failure while formatting leaves the
		// configuration in place.
		String confirmation = "Removed on " + 
			(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z")).format(new Date());
		if(oldKeyConfig.getInstallDir() != null){
			confirmation += (", installDir: " + oldKeyConfig.getInstallDir());
		}
		if(oldKeyConfig.getHostName() != null){
			confirmation += (", hostName: " + oldKeyConfig.getHostName());
		}
		if(oldKeyConfig.getUserName() != null){
			confirmation += (", userName: " + oldKeyConfig.getUserName());
		}
		if(oldKeyConfig.getCompanyName() != null){
			confirmation += (", companyName: " + oldKeyConfig.getCompanyName());
		}
		if(oldKeyConfig.getInstallDate() != null){
			confirmation += (", installDate: " + (new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z")).format(oldKeyConfig.getInstallDate()));
		}
		if(oldKeyConfig.getLastUseDate() != null){
			confirmation += (", lastUseDate: " + (new SimpleDateFormat("yyyy-MM-dd hh:mm:ss z")).format(oldKeyConfig.getLastUseDate()));
		}
		confirmation += (", quotaToDate: " + oldKeyConfig.getQuotaToDate() +
				", quotaLast: " + oldKeyConfig.getQuotaLast() +
				", quotaBalance: " + oldKeyConfig.getQuotaBalance());
		if(oldKeyConfig.getLicenseKey() != null){
			confirmation += (", licenseKey: " + oldKeyConfig.getLicenseKey());
		}
		
		if(EzLicenseInfo.checkDebug(5)){
			System.err.println("confirmation token prior to encoding:\n" +
				confirmation);
		}
		
		EzLicenseConfig.removeConfig("ak/tYEH1aUu=");
		
		return Crypt.encode("dyAuYCM/bV==", confirmation, SEKRET_AGENT);
	}
	
	
	/**
	 * Forwards with the fixed phrase used by the two-argument generateKey.
	 */
	public static EzLicenseFullInfo regenLicenseKey(String oldKey,
			long oldQuotaBalance, String newKey)
	throws EzLicExceptionBase {
		return regenLicenseKey("nocando", oldKey, oldQuotaBalance, newKey);
	}
	
	/**
	 * Merges an upgrade key into the existing installation key. Both keys are loaded and verified,
	 * checked for compatibility, then the quota balance and options are carried over. The new key
	 * is re-encoded through generateKey with the same phrase. For the two vendor phrases, the
	 * saved configuration is rewritten from the result.
	 */
	public static synchronized EzLicenseFullInfo regenLicenseKey(
		String phrase, String oldKey, long oldQuotaBalance,
		String newKey) throws EzLicExceptionBase {
		
		EzLicenseFullInfo oldKeyInfo = new EzLicenseFullInfo();
		EzLicenseFullInfo newKeyInfo = new EzLicenseFullInfo();
		
		String thePass = Crypt.decode("dyAuYCM/bV==",phrase,"opensesame");
		
		String verifyKey = PRODUCT_NAME + SEKRET_AGENT;
		String verifyKeyPub = PkCrypt.makePublicKey(verifyKey);
		
		oldKeyInfo.loadKey(oldKey,PRODUCT_NAME,verifyKeyPub);
		newKeyInfo.loadKey(newKey,PRODUCT_NAME,verifyKeyPub);
		
		if(EzLicenseInfo.checkDebug(5)){
			System.out.println("regenLicenseKey: old key vsn #: "
					+ oldKeyInfo.getKeyVersion() + ", new key vsn #: " +
					newKeyInfo.getKeyVersion());
		}
		
		// The new key must fall within its ttl window only for the vendor phrases.
		if(thePass.equals("wyzawik") || thePass.equals("boohawak")){
			newKeyInfo.verifyInstalledOnTime();
		}

		//a company name change is tolerated when the old key is an expiring eval key
		String oldEndCust = oldKeyInfo.getEndCustomerCompanyName();

		// && binds tighter than ||, so only a company change is excused, and only when the old key
		// is "eval" with an expiry. Every other test rejects alone. The new key must be newer: a
		// later creation date, or the same date with a strictly larger timestamp. Both keys must
		// be model 1 type 1 with quota bit 2 set.
		if((!newKeyInfo.getEndCustomerCompanyName().equals(oldEndCust))
				&& (!(oldKeyInfo.getUserHostNetName().equals("eval") &&
					oldKeyInfo.getExpirationDate() != null)
				)
				|| (!newKeyInfo.getProductName().substring(0,4).equals(
					oldKeyInfo.getProductName().substring(0,4)))
			|| newKeyInfo.getKeyVersion() < oldKeyInfo.getKeyVersion()
			|| newKeyInfo.getAppPwd() == null
			|| (oldKeyInfo.getAppPwd() != null &&
				(!oldKeyInfo.getAppPwd().equals(newKeyInfo.getAppPwd()))
				)
			|| newKeyInfo.getCreationDate().getTime() <
				oldKeyInfo.getCreationDate().getTime() ||
          (newKeyInfo.getCreationDate().getTime() == 
              oldKeyInfo.getCreationDate().getTime() &&
           newKeyInfo.getCreationTimestamp() <= oldKeyInfo.getCreationTimestamp())
			|| oldKeyInfo.getLicenseModelCode() != 1
			|| newKeyInfo.getLicenseModelCode() != 1
			|| oldKeyInfo.getLicenseTypeCode() != 1
			|| newKeyInfo.getLicenseTypeCode() != 1
			|| (oldKeyInfo.getLicenseModeBitmap() & 2) == 0
			|| (newKeyInfo.getLicenseModeBitmap() & 2) == 0
		){
			// Reasons are appended with ": " separators, for example "Reason(s): Company name
			// mismatch: License type mismatch".
			String errMesg = "Reason(s)";
			
			if(!newKeyInfo.getEndCustomerCompanyName().equals(oldEndCust)){
				errMesg += ": Company name mismatch";
			}
			if(!newKeyInfo.getProductName().substring(0,4).equals(
				oldKeyInfo.getProductName().substring(0,4))){
				errMesg += ": Product name mismatch";
			}
			if(newKeyInfo.getCreationDate().getTime() <
					oldKeyInfo.getCreationDate().getTime() ||
		          (newKeyInfo.getCreationDate().getTime() == 
		              oldKeyInfo.getCreationDate().getTime() &&
		           newKeyInfo.getCreationTimestamp() <= oldKeyInfo.getCreationTimestamp())){
				errMesg += ": Creation date mismatch (new "
					+ newKeyInfo.getCreationTimestamp()
					+ " vs old " +  oldKeyInfo.getCreationTimestamp()
					+ ")";
			}
			if(oldKeyInfo.getLicenseModelCode() != 1 ||
				newKeyInfo.getLicenseModelCode() != 1){
				errMesg += ": License model mismatch";
			}
			if(oldKeyInfo.getLicenseTypeCode() != 1 ||
				newKeyInfo.getLicenseTypeCode() != 1){
				errMesg += ": License type mismatch";
			}
			if((oldKeyInfo.getLicenseModeBitmap() & 2) == 0
				|| (newKeyInfo.getLicenseModeBitmap() & 2) == 0){
				errMesg += ": Metering mode mismatch";
			}
			if(oldKeyInfo.getUsageValue() > newKeyInfo.getUsageValue()){
				errMesg += ": Usage value mismatch; old value="
						+ oldKeyInfo.getUsageValue() + ", new value="
						+ newKeyInfo.getUsageValue();
			}
			if(oldKeyInfo.getKeyVersion() > newKeyInfo.getKeyVersion()){
				errMesg += ": Key version incompatibility;"
					+ " old value=" + oldKeyInfo.getKeyVersion()
					+ ", new value=" + newKeyInfo.getKeyVersion();
			}
			
			if(EzLicenseInfo.checkDebug(1)){
				System.err.println("Regen failed.  " + errMesg);
			}
			
			EzLicExceptionBase.throwLicenseException(7, errMesg);
		}
		
		// Saved before balance carry-over, so quotaLast and quotaToDate use the key's own quota
		// while the balance includes the carry-over. For example, new quota 100 and old balance 40
		// give a key quota of 140, quotaLast 100 and balance 140.
		long newKeyQuota = newKeyInfo.getQuotaValue();
		
		// For one vendor phrase with both keys non-expiring, edition, e-commerce and floatUserToLu
		// must match. The one allowed change is floatUserToLu going from 1 to 0 or less.
		if(thePass.equals("boohawak") &&
			oldKeyInfo.getExpirationDate() == null &&
			newKeyInfo.getExpirationDate() == null
		){
			//vendor policies of both keys must match
			String oldCookie = oldKeyInfo.getCustomCookie();
			EzLicenseVendorInfo oldVPol = new EzLicenseVendorInfo();
			oldVPol.parseVendorCookie(oldCookie);
			String newCookie = newKeyInfo.getCustomCookie();
			EzLicenseVendorInfo newVPol = new EzLicenseVendorInfo();
			newVPol.parseVendorCookie(newCookie);
			
			if(oldVPol.getEdition() != newVPol.getEdition()
				|| oldVPol.getECommerce() != newVPol.getECommerce()
    			|| ((!(oldVPol.getLuPolicy().getFloatUserToLu() ==
    					newVPol.getLuPolicy().getFloatUserToLu())) &&
    					(!(oldVPol.getLuPolicy().getFloatUserToLu() == 1 &&
    					newVPol.getLuPolicy().getFloatUserToLu() <= 0)))
			){
    			//a float-user-to-lu change from 1 to 0 or less is allowed
				EzLicExceptionBase.throwLicenseException(7,
					"Upgrade key options do not match original options");
			}
		}
		
		// The old balance carries over only into a positive new quota from a non-expiring old key.
		// A negative balance adds 0.
		if(newKeyInfo.getQuotaValue() > 0 && oldKeyInfo.getExpirationDate() == null){
			newKeyInfo.setQuotaValue(newKeyInfo.getQuotaValue() +
					(oldQuotaBalance > 0 ? oldQuotaBalance : 0));
		}
		
		//merge old options into differing new ones for non-expiring old keys
		String mergedOptions = null;
		
		// Non-blank new options that differ from the old ones are merged only for a non-expiring
		// old key. Otherwise mergedOptions stays null, and the configuration's options are later
		// set to null.
		if(newKeyInfo.getOptions() != null && (!newKeyInfo.getOptions().equals(""))){
			if(oldKeyInfo.getOptions() == null || (!newKeyInfo.getOptions().equals(oldKeyInfo.getOptions()))){
				if(oldKeyInfo.getExpirationDate() == null){
					mergedOptions = mergeOptions(oldKeyInfo.getOptions(),newKeyInfo.getOptions());
					newKeyInfo.setOptions(mergedOptions);
				}
			}
		}
		
		String saveCookie = newKeyInfo.getCustomCookie();
		
		// With a null user name the metered path always throws error 11, so the key is only
		// re-encoded under the vendor phrases. The new key's cookie is passed as licenseInfo and
		// kept because a cookie is already set.
		newKeyInfo.generateKey(null,phrase,saveCookie,false,newKeyInfo.getAppPwd());
		
		if(thePass.equals("boohawak") || thePass.equals("wyzawik")){
			EzLicenseVendorInfo viNew = new EzLicenseVendorInfo();
			viNew.parseVendorCookie(saveCookie);
				
			EzLicenseConfig elc = EzLicenseConfig.loadConfig();
			elc.setUpgradeDate(new Date());
			elc.setExpireDate(newKeyInfo.getExpirationDate());
			elc.setLicenseMode(newKeyInfo.getLicenseModeBitmap());
			// The eval flag is only ever cleared here, never set. E-commerce is set when the new
			// key grants it, and cleared only when the old key had an expiry.
			if(!viNew.getEval()){
				elc.setEval(false);
			}
			if(viNew.getECommerce()){
				elc.setECommerce(true);
			} else if(oldKeyInfo.getExpirationDate() != null){
                elc.setECommerce(false);
			}
			elc.setOptions(mergedOptions);
			elc.setEdition(viNew.getEdition());
			elc.setVendorDomain(viNew.getDomain());
			elc.setVendorPhone(viNew.getPhone());
			elc.setQuotaLast(newKeyQuota);
			// An expiring old key restarts the to-date total at the new quota, while a
			// non-expiring one adds the new quota to it.
			if(oldKeyInfo.getExpirationDate() != null){
				elc.setQuotaToDate(newKeyQuota);
			} else {
				elc.setQuotaToDate(elc.getQuotaToDate() +
						newKeyQuota);
			}
			elc.setQuotaBalance(newKeyInfo.getQuotaValue());
			elc.setUpgradeDate(new Date());
			elc.setVendorLuPolicy(viNew.getLuPolicy());
			elc.setLicenseKey(newKeyInfo.getLicenseKey());
			elc.setUserName(newKeyInfo.getUserHostNetName());
			elc.setCompanyName(newKeyInfo.getEndCustomerCompanyName());
			// Upgrading from an expiring "eval" key clears the recorded install directory and host
			// name.
			if(oldKeyInfo.getUserHostNetName().equals("eval") &&
				oldKeyInfo.getExpirationDate() != null){
				elc.setInstallDir(null);
				elc.setHostName(null);
			}
			elc.saveConfig();
		}
		
		return newKeyInfo;
	}
	
	
	public void parseLicenseKey(String key, String myUsername)
	throws EzLicExceptionBase {
		parseLicenseKey(key,myUsername,null,null);
	}
	
	/**
	 * Unless myUsername passes either fixed encoded comparison, a separate instance loads the key
	 * first to require that the caller is its creator, or that the creator is "eval" (error 4).
	 * Using a separate instance keeps this one's identity fields null for the final loadKey, which
	 * rejects repeats.
	 */
	public void parseLicenseKey(String key, String myUsername,
		String verifyProduct, String verifyPassPhrase)
	throws EzLicExceptionBase {
		if((!Crypt.decode("dyAuYCM/bV==", myUsername,"foohfah").equals(
			"zapowakah")) && !(Crypt.encode("dyAuYCM/bV==", myUsername,
			"fuwar").equals("C/MxCuUtEOw8F5=="))){
			
			EzLicenseFullInfo verifInfo = new EzLicenseFullInfo();
			verifInfo.loadKey(key,verifyProduct,verifyPassPhrase);

			if(!(myUsername.equals(verifInfo.getCreatorUsername()) ||
				verifInfo.getCreatorUsername().equals("eval"))){
				
				if(EzLicenseInfo.checkDebug(1)){
					System.err.println("parseLicenseKey auth check failed."
						+ "\nuser: " + myUsername + ", creator: " +
						verifInfo.getCreatorUsername());
				}
				
				EzLicExceptionBase.throwLicenseException(4,
					"You are not authorized to check this key");
			}
		}
		
		loadKey(key, verifyProduct, verifyPassPhrase);
	}
	
	
	private void loadKey(String key) throws EzLicExceptionBase {
		loadKey(key, null, null);
	}
	
	/**
	 * Validates the key through the inherited checkLicenseKey, then decodes it with "thekey" and
	 * splits it on ":" into name=value tokens. Only the five identity fields are assigned here. A
	 * name that lookupKey does not recognise throws error 1, and creator and creation date must
	 * both be present at the end.
	 */
	private void loadKey(String key, String verifyProduct,
		String verifyPassPhrase) throws EzLicExceptionBase {

		checkLicenseKey(key, null, null, 0, 0L, 1000000L,
			10000000, 0L,
			Crypt.decode("dyAuYCM/bV==", "QtejQ8G/WciuXr==", decodeSeed), 0L,
			verifyProduct, verifyPassPhrase);
		
		String licenseKeyStr = Crypt.decode("dyAuYCM/bV==", key,"thekey");
		
		String fieldValue = null,
		fieldName = null;
		StringTokenizer keyTok;
		int field = 0;
		
		keyTok = new StringTokenizer(licenseKeyStr,":");
		
		while(keyTok.hasMoreTokens()){
			fieldName = null;
			fieldValue = null;
			
			String fieldStr = keyTok.nextToken();
			StringTokenizer nvpTok = new StringTokenizer(fieldStr,"=");
			if(nvpTok.hasMoreTokens() && (fieldName = nvpTok.nextToken()) == null
				|| nvpTok.hasMoreTokens() && (fieldValue = nvpTok.nextToken()) == null){
				EzLicExceptionBase.throwLicenseException(1, null);
			}
			
			// The value is everything after the first "=", so "opt=a=b" yields "a=b".
			fieldValue = fieldStr.substring(fieldStr.indexOf("=")+1);
			
			field = lookupKey(fieldName);
			
			if(field == 0){
				EzLicExceptionBase.throwLicenseException(1, null);
			}
			
			//load the readable fieldValue's into their various var's
			switch(field){
				case 19:
					if(getCreatorUsername() != null){
						EzLicExceptionBase.throwLicenseException(1, null);
					}
					
					setCreatorUsername(fieldValue);
					break;
				case 20:
					// Parsed only if not already set. A parse failure or a null result throws
					// error 1.
					if(getCreationDate() == null){
						try {
							setCreationDate(makeDate(fieldValue, 0));
						} catch(Exception ex){
							EzLicExceptionBase.throwLicenseException(1, null); 
						}
					}

					if(getCreationDate() == null){
						EzLicExceptionBase.throwLicenseException(1, null); 
					}
					break;
				case 21:
					if(getCreationTimestamp() == 0){
						try {
							setCreationTimestamp(Long.parseLong(fieldValue));
				        } catch(Exception ex){
				        	EzLicExceptionBase.throwLicenseException(1, null);
				        }
					}
					break;
				case 22:
					// A second cust or prod token throws error 1, because the field is no longer
					// null.
					if(endCustomerCompanyName != null){
						EzLicExceptionBase.throwLicenseException(1, null);
					}
					endCustomerCompanyName = fieldValue;
					break;
				case 23:
					if(productName != null){
						EzLicExceptionBase.throwLicenseException(1, null);
					}
					productName = fieldValue;
					break;
			}
		}
		
		if(getCreatorUsername() == null || getCreationDate() == null){
			EzLicExceptionBase.throwLicenseException(1,
				(getCreatorUsername() == null
					? "No creator" : "Invalid/no creation date"));
		}
	}
	
	/**
	 * Units a key consumes. Model 1 types 1 and 2 cost 1 unit, and type 3 costs usage ×
	 * floatUserToLu. Model 2 type 1 costs usage / concUserToLu, type 2 usage × luToCpu, type 3
	 * usage / cpuMhzToLu, and type 4 usage × luToNamedUser. Any result of 0 or less becomes 1. For
	 * example, 2000 MHz at ratio 500 costs 4 units, while 300 MHz truncates to 0 and costs 1.
	 */
	public long getLuConsumption(EzLicenseVendorLuPolicy luPolicy)
	throws EzLicExceptionBase {
		long luConsumption = 0;
		
		switch(getLicenseModelCode()){
			case 1:
				switch(getLicenseTypeCode()){
					case 1:
					case 2:
						luConsumption = 1;
						break;
					case 3:
						if(checkDebug(10)){
							System.err.println("getLuConsumption: floatusertolu = "
									+ luPolicy.getFloatUserToLu() + ", usage"
									+ " value = " + getUsageValue());
						}
						
						luConsumption = getUsageValue() *
							luPolicy.getFloatUserToLu();
						break;
					default:
						EzLicExceptionBase.throwLicenseException(9, null);
						break;
				}
				
				break;
			case 2:
				switch(getLicenseTypeCode()){
					case 1:
						luConsumption = getUsageValue() / luPolicy.getConcUserToLu();
						break;
					case 2:
						luConsumption = getUsageValue() * luPolicy.getLuToCpu();
						break;
					case 3:
						luConsumption = getUsageValue() / luPolicy.getCpuMhzToLu();
						break;
					case 4:
						luConsumption = getUsageValue() * luPolicy.getLuToNamedUser();
						break;
					default:
						EzLicExceptionBase.throwLicenseException(9, null);
						break;
				}
				break;
			default:
				EzLicExceptionBase.throwLicenseException(9, null);
				break;
		}
		
		if(luConsumption <= 0){
			luConsumption = 1;
		}
		
		return luConsumption;
	}
	
	/**
	 * Returns -1 when no installation key is saved. Otherwise it returns the validated key's
	 * version, using the configured user name as the seed argument.
	 */
	public static int getEzlmKeyVersion() throws EzLicExceptionBase {
		EzLicenseConfig elc = EzLicenseConfig.loadConfig();
		String ezlmKey = elc.getLicenseKey();
		if(ezlmKey == null){
			return -1;
		}
		EzLicenseFullInfo ezlmInfo = new EzLicenseFullInfo();
		ezlmInfo.checkLicenseKey(ezlmKey,null,null,5,0L,50L,0,0L,
			elc.getUserName(),0L,"EasyLicenser",
			"YcpdSdJOR7ZCTscnbuxNSsRmZftGE8dk");
		return ezlmInfo.getKeyVersion();
	}
	
	/**
	 * True when the installation's vendor policy has floatUserToLu above 1, the same rule
	 * generateKey enforces for floating keys.
	 */
	public static boolean getFloatingEnabled() throws EzLicExceptionBase {
		EzLicenseConfig elc = EzLicenseConfig.loadConfig();
		String ezlmKey = elc.getLicenseKey();
		if(ezlmKey == null){
			return false;
		}
		EzLicenseFullInfo ezlmInfo = new EzLicenseFullInfo();
		ezlmInfo.checkLicenseKey(ezlmKey,null,null,5,0L,50L,0,0L,
			elc.getUserName(),0L,"EasyLicenser",
			"YcpdSdJOR7ZCTscnbuxNSsRmZftGE8dk");
		
		String cc = ezlmInfo.getCustomCookie();
		
		EzLicenseVendorInfo vi = new EzLicenseVendorInfo();
		vi.parseVendorCookie(cc);
		
		return vi.getLuPolicy().getFloatUserToLu() > 1;
	}
	
	/**
	 * The deadline is the creation time plus the "ttl" option in hours, defaulting to 96 when the
	 * option is missing, unparsable or not positive. With ttl=24 and creation at T, the check
	 * fails after T + 86,400,000 ms with error 2.
	 */
	private void verifyInstalledOnTime() throws EzLicExceptionBase {
		Date theDate = (getCreationTimestamp() > 0 ?
			new Date(getCreationTimestamp()) : getCreationDate());

		HashMap opts = (getOptions() == null ? null :
			EzLicenseCustomUtil.parseString(getOptions()));

		String ttlStr = (opts == null ? null : (String) opts.get("ttl"));

		long ttlLong = -1;

		if(ttlStr != null){
			try {
				ttlLong = Long.parseLong(ttlStr);
			} catch(Throwable ignore){}
		}

		if(ttlLong <= 0){
			ttlLong = 96; //hours
		}

		Date lastInstallDate = new Date(theDate.getTime()
				+(ttlLong * 3600000L));//msec/hour
		
		if((new Date()).after(lastInstallDate)){
			if(EzLicenseInfo.checkDebug(1)){
				System.err.println("Vendor license key not installed on time.");
				System.err.println("createDate: " + theDate);
				System.err.println("lastInstallDate: " + lastInstallDate);
				System.err.println("today: " + (new Date()));
			}
			
			EzLicExceptionBase.throwLicenseException(2,
				"Vendor license key was not installed on time.");
		}
	}
	
	/**
	 * Old entries minus "trialexpcap" are overwritten by the new entries. For example, old {a:1,
	 * trialexpcap:30} and new {a:2, b:3} give {a:2, b:3}.
	 */
	private static String mergeOptions(String ooptions, String noptions)
		throws EzLicExceptionBase {

		HashMap oldMap = EzLicenseCustomUtil.parseString(ooptions);
		oldMap.remove("trialexpcap");
		HashMap newMap = EzLicenseCustomUtil.parseString(noptions);
		Set entries = newMap.entrySet();
		Iterator iter = entries.iterator();
		while(iter.hasNext()){
			Map.Entry entry = (Map.Entry) iter.next();
			Object key = entry.getKey();
			Object val = entry.getValue();
			oldMap.put(key,val);
		}
		return EzLicenseCustomUtil.makeString(oldMap);
	}
	
	//rotates the field order by a time-based offset
	private int[] shuffle(int[] keyFields, int fieldCount){
		// The offset is the current time in ms modulo 367. With 5 fields and offset 7, fields 0 to
		// 4 land in slots 2, 3, 4, 0 and 1, and because the rotation is one-to-one no field is
		// lost.
		int initOffset = (int) (new Date().getTime() % 367);
		int[] saveFields = new int[fieldCount];
		for(int fldNum = 0;fldNum < fieldCount;fldNum++){
			saveFields[(fldNum + initOffset) % fieldCount] =
				keyFields[fldNum];
		}
		
		return saveFields;
	}
	
	/**
	 * Joins the tokens with ":" and appends "cksm=" followed by a checksum of the joined text
	 * only. Returns null for zero fields.
	 */
	private String composeKey(int[] orderedKey, int fieldCount){
		
		if(fieldCount == 0){
			return null;
		}
		
		String key = fieldToken(orderedKey[0]);
		for(int i=1;i<fieldCount;i++){
			key = key + ":" + fieldToken(orderedKey[i]);
		}
		
		//append a checksum over the composed fields
		long csum = makeChecksum(key);
		
		if(checkDebug(5)){
			System.err.println("Checksum: " + csum);
		}
		
		key = key + ":cksm=" + csum;
		
		return key;
	}
	
	/**
	 * ":" in free text is replaced by "|" so that loadKey's split on ":" stays aligned. Numbers
	 * and dates contain no ":", and "=" needs no escaping because loadKey splits on the first one
	 * only. "vsn" falls back to 20 when the key version is not positive.
	 */
	private String fieldToken(int field){
		
		String proposedVal = null;
		
		switch(field){
			
			case 19:
				proposedVal = "who=" + getCreatorUsername().replace(':','|');
				break;
			case 20:
				proposedVal = "when=" +
						(new SimpleDateFormat("yyyy-MM-dd")).format(getCreationDate());
				break;
			case 21:
				proposedVal = "ts=" + (getCreationTimestamp() != 0 ?
						getCreationTimestamp() : getCreationDate().getTime());
				break;
			case 7:
				proposedVal = "usr=" + getUserHostNetName().replace(':','|');
				break;
			case 8:
				proposedVal = "hst=" + getUserHostNetName().replace(':','|');
				break;
			case 9:
				proposedVal = "net=" + getUserHostNetName().replace(':','|');
				break;
			case 22:
				proposedVal = "cust=" + getEndCustomerCompanyName().replace(':','|');
				break;
			case 23:
				proposedVal = "prod=" + getProductName().replace(':','|');
				break;
			case 1:
				proposedVal = "exp=" + (new SimpleDateFormat("yyyy-MM-dd"))
						.format(getExpirationDate());
				break;
			case 17:
				proposedVal = "expts=" + getExpirationTs();
				break;
			case 10:
				proposedVal = "qta=" + String.valueOf(getQuotaValue());
				break;
			case 11:
				proposedVal = "flt=" + String.valueOf(getUsageValue());
				break;
			case 2:
				proposedVal = "cpu=" + String.valueOf(getUsageValue());
				break;
			case 3:
				proposedVal = "mhz=" + String.valueOf(getUsageValue());
				break;
			case 4:
				proposedVal = "cnc=" + String.valueOf(getUsageValue());
				break;
			case 5:
				proposedVal = "nmu=" + String.valueOf(getUsageValue());
				break;
			case 6:
				proposedVal = "opt=" + getOptions().replace(':','|');
				break;
			case 12:
				proposedVal = "cst=" + getCustomKey().replace(':','|');
				break;
			case 13:
				proposedVal = "cooky=" + getCustomCookie().replace(':','|');
				break;
			case 24:
				proposedVal = "enf=Y";
				break;
			case 15:
				proposedVal = "vsn=" + (getKeyVersion() <= 0 ?
					20 : getKeyVersion());
				break;
			case 16:
				proposedVal = "pwd=" + appPwd;
				break;
			case 18:
				proposedVal = "chkid=" + getChainedKeyId();
				break;
		}
		
		return proposedVal;
	}
	
	/**
	 * Resets the identity fields, configuration and password, and re-derives decodeSeed. The
	 * constructor depends on this for the empty state that loadKey requires.
	 */
	private void clearFields(){
		creatorUsername = null;
		endCustomerCompanyName = null;
		productName = null;
		creationDate = null;
		creationTimestamp = 0;
		licenseConfig = null;
		
		appPwd = null;

		decodeSeed = Crypt.decode("dyAuYCM/bV==",
			"axHtYW==", "ipsic");
	}
	
	/**
	 * Collects every incompatibility with newKeyInfo and throws error 7 listing them. When
	 * checkBasics is true and the new key is "eval" with an expiry, company, user/host and
	 * enforcement differences are excused. Enforcement differences count only when this key does
	 * not enforce. Products are compared on their first 12 characters. Options, cookie and custom
	 * key are compared only when checkProductKeyVersion is true and checkBasics is false.
	 */
	private void checkCompatibility(EzLicenseFullInfo newKeyInfo,
			boolean checkProductKeyVersion, boolean checkBasics)
	throws EzLicExceptionBase {
		
		String result = "";
		if((!getEndCustomerCompanyName().equals(newKeyInfo.getEndCustomerCompanyName()))
				&& (!(checkBasics && newKeyInfo.getUserHostNetName().equals("eval")
						&& newKeyInfo.getExpirationDate() != null))){
			result += ":Customer name mismatch";
		}
		if((!EzLicenseInfo.compareOsd(getUserHostNetName(),newKeyInfo.getUserHostNetName()))
				&& (!(checkBasics && newKeyInfo.getUserHostNetName().equals("eval")
						&& newKeyInfo.getExpirationDate() != null))){
			result += ":User/host mismatch";
		}
		if(getEnforce() != newKeyInfo.getEnforce()
				&& (!(checkBasics && newKeyInfo.getUserHostNetName().equals("eval")
						&& newKeyInfo.getExpirationDate() != null))){
			//only a mismatch when this key does not enforce
			if(!getEnforce()){
				result += ":OS enforcement mismatch";
			}
		}
		if(!getProductName().substring(0,12).equals(newKeyInfo.getProductName()
				.substring(0,12))){
			result += ":Product name mismatch";
		}
		if(getKeyVersion() < newKeyInfo.getKeyVersion()){
			result += ":Key version incompatibility";
		}
		if(!equalNullable(getAppPwd(),newKeyInfo.getAppPwd())){
			result += ":Application password mismatch";
		}
		if(checkProductKeyVersion){
			if(!checkBasics && !equalNullable(getOptions(),newKeyInfo.getOptions())){
				result += ":Options mismatch";
			}
		}
		if(getLicenseModelCode() != newKeyInfo.getLicenseModelCode()
				|| getLicenseTypeCode() != newKeyInfo.getLicenseTypeCode()
				|| getLicenseModeBitmap() != newKeyInfo.getLicenseModeBitmap()){
			result += ":License type mismatch";
		}
		if(checkProductKeyVersion && !checkBasics && !equalNullable(getCustomCookie(),newKeyInfo.getCustomCookie())){
			result += ":Custom cookie mismatch";
		}
		if(checkProductKeyVersion && !checkBasics && !equalNullable(getCustomKey(),newKeyInfo.getCustomKey())){
			result += ":Custom key mismatch";
		}
		
		if(!result.equals("")){
			result = "New key is incompatible with old key.  Reasons" + result;
			if(checkDebug(1)){
				System.err.println("The key being composed is incompatible"
						+ " with the key being chained to.  " + result);
			}
			EzLicExceptionBase.throwLicenseException(7, result);
		}
	}
	
	
	/**
	 * Links this key to oldKeyInfo via its id. Usage is added for model 2 and floating keys, and
	 * quota is added when mode bit 2 is set. For example, 10 old users plus 5 new gives 15.
	 */
	private void chainFrom(EzLicenseFullInfo oldKeyInfo)
	throws EzLicExceptionBase {
		
		setChainedKeyId(oldKeyInfo.getId());
		if(getLicenseModelCode() == 2 || (getLicenseModelCode() == 1 &&
				getLicenseTypeCode() == 3)){
			setUsageValue(oldKeyInfo.getUsageValue() + getUsageValue());
		}
		if((getLicenseModeBitmap() & 2) != 0){
			setQuotaValue(oldKeyInfo.getQuotaValue() + getQuotaValue());
		}
	}
	
	private long luConsumption(EzLicenseVendorLuPolicy vpol)
	throws EzLicExceptionBase {
		long flow_1_consumption = getLuConsumption(vpol);
		return flow_1_consumption;
	}
	
	/**
	 * True when both are null or both are equal. The Date overload compares millisecond values.
	 */
	private static boolean equalNullable(String s1, String s2){
		if((! (s1 == null)) != (! (s2 == null))){
			return false;
		} else if(s1 == null){
			//s2 == null as well - this is here for clarity of code only
			return true;
		} else if((! s1.equals(s2)))
		{
			return false;
		}
		
		return true;
	}
	
	private static boolean equalNullable(Date s1, Date s2){
		if((! (s1 == null)) != (! (s2 == null))){
			return false;
		} else if(s1 == null){
			//s2 == null as well - this is here for clarity of code only
			return true;
		} else if((! (s1.getTime() == s2.getTime())))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Joins the entries with ";", so ["a=1", "b=2"] gives "a=1;b=2". A null array or an empty
	 * array both return null, because opArg stays null.
	 */
	private static String joinOptions(String[] opts){
		if(opts == null){
			return null;
		}
		else {
			String opArg = null;
			for(int i = 0;i < opts.length;i++){
				opArg = (opArg == null ? "" : opArg + ";") 
					+ opts[i];
			}
			
			return opArg;
		}
	}
}
