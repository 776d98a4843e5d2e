package com.vs.ezlicgen.example;

import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicgen.EzLicenseVendorInfo;
import com.vs.ezlicgen.EzLicenseVendorLuPolicy;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.PkCrypt;

/**
 * Uses the library as a vendor would, in the current working directory:
 * <pre>
 * EzLicenseExample vendorDomain floatingUsers [key user [product [appPassword]]]
 * </pre>
 */
public class EzLicenseExample {

	public static void main(String[] args) throws EzLicExceptionBase {
		if(args.length < 2){
			System.err.println("usage: EzLicenseExample vendorDomain floatingUsers"
				+ " [key user [product [appPassword]]]");
			System.exit(2);
		}
		
		//vendor cookie: made from vendor info and a policy, then parsed back
		EzLicenseVendorLuPolicy policy = new EzLicenseVendorLuPolicy();
		policy.setFloatUserToLu(2);
		EzLicenseVendorInfo vendor = new EzLicenseVendorInfo();
		vendor.setDomain(args[0]);
		vendor.setCreationTimestamp(System.currentTimeMillis());
		vendor.setLuPolicy(policy);
		String cookie = vendor.makeVendorCookie();
		EzLicenseVendorInfo parsed = new EzLicenseVendorInfo();
		parsed.parseVendorCookie(cookie);
		System.out.println("vendor cookie: " + cookie);
		System.out.println("parsed back: domain=" + parsed.getDomain() + ", created="
			+ parsed.getCreationTimestamp() + ", license units per float user="
			+ parsed.getLuPolicy().getFloatUserToLu());
		
		//license units that a floating key for N users consumes under that policy
		EzLicenseFullInfo floating = new EzLicenseFullInfo();
		floating.setLicenseModelCode(1);
		floating.setLicenseTypeCode(3);
		floating.setUsageValue(Long.parseLong(args[1]));
		System.out.println("floating key for " + args[1] + " users consumes "
			+ floating.getLuConsumption(parsed.getLuPolicy()) + " license units");
		
		//key generation runs into the generator's own license check
		try {
			EzLicenseFullInfo.generateSingleUserKey(null, System.getProperty("user.name"),
				"Example Customer", "Example Product", null, "alice", false, null, 0,
				null, null, null, false);
		} catch(EzLicExceptionBase licErr){
			System.out.println("generateSingleUserKey refused: " + licErr.getMessage());
		}
		
		//check a license key
		if(args.length >= 4){
			EzLicenseFullInfo info = new EzLicenseFullInfo();
			try {
				info.parseLicenseKey(args[2], args[3], args.length > 4 ? args[4] : null,
					args.length > 5 ? PkCrypt.makePublicKey(args[5]) : null);
				System.out.println("key for " + info.getUserHostNetName() + ": creator="
					+ info.getCreatorUsername() + ", created=" + info.getCreationDate()
					+ ", customer=" + info.getEndCustomerCompanyName()
					+ ", product=" + info.getProductName()
					+ ", model/type=" + info.getLicenseModelCode() + "/"
					+ info.getLicenseTypeCode() + ", expires=" + info.getExpirationDate()
					+ ", quota=" + info.getQuotaValue() + ", usage=" + info.getUsageValue()
					+ ", options=" + info.getOptions() + ", custom key="
					+ info.getCustomKey() + ", custom cookie=" + info.getCustomCookie()
					+ ", version=" + info.getKeyVersion());
			} catch(EzLicExceptionBase licErr){
				System.out.println("key refused: " + licErr.getMessage());
			}
		}
	}
}
