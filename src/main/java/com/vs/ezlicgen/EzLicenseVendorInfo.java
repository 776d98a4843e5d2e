/*
 * Holds a vendor's licensing settings (edition, evaluation and e-commerce flags, domain, phone,
 * creation time) together with a license-unit policy, and converts them to and from one encoded
 * string. makeVendorCookie joins the values as name=value pairs separated by semicolons and passes
 * the text through Crypt.encode. parseVendorCookie reverses this with Crypt.decode and feeds each
 * pair to the matching setter, so the two methods must agree on key names and key. The policy
 * object is read by the encoder and replaced by the decoder.
 */
package com.vs.ezlicgen;

import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;

import java.util.StringTokenizer;

/**
 * <p>
 * An object to encapsulate the licensing behavior as specified by the vendor.
 * </p>
 * @see EzLicense
 * <p>
 * This class is generally only used internally by EasyLicenser.  However you may choose
 * to use this class if you want to access certain EasyLicenser features not otherwise
 * available via the EzLicense API.
 * </p>
 */
public class EzLicenseVendorInfo {
  /**
   * Edition codes; the "ed" pair in the cookie carries one of these as a decimal number, e.g.
   * "ed=2" for EZLIC_EDITION_PRO.
   */
  public static final int EZLIC_EDITION_STANDARD = 1,
                          EZLIC_EDITION_PRO      = 2;
                          
  private int 
    edition = EZLIC_EDITION_STANDARD;
    
  /**
   * A new instance counts as an evaluation until setEval(false) or a parsed "eval=N" clears it.
   */
  private boolean eval = true, eCommerce;
  
  private String 
    domain, phone;
  
  /**
   * Written to the cookie in decimal under the "ts" key and read back with Long.parseLong.
   */
  private long
    creationTimestamp;
  
  /**
   * Must be set before makeVendorCookie is called, since that method reads every policy value from
   * it.
   */
  private EzLicenseVendorLuPolicy
    luPolicy;
    
  public EzLicenseVendorInfo() {
  }
  
  public int getEdition() {
    return edition;
  }
  public boolean getEval() {
    return eval;
  }
  public boolean getECommerce() {
    return eCommerce;
  }
  public String getDomain() {
    return domain;
  }
  public String getPhone() {
    return phone;
  }
  public long getCreationTimestamp() {
    return creationTimestamp;
  }
  public EzLicenseVendorLuPolicy getLuPolicy() {
    return luPolicy;
  }
  
  public void setEdition(int x) {
    edition = x;
  }
  public void setEval(boolean x) {
    eval = x;
  }
  public void setECommerce(boolean x) {
    eCommerce = x;
  }
  public void setDomain(String x) {
    domain = x;
  }
  public void setPhone(String x) {
    phone = x;
  }
  public void setCreationTimestamp(long x) {
    creationTimestamp = x;
  }
  public void setLuPolicy(EzLicenseVendorLuPolicy x) {
    luPolicy = x;
  }

  /**
   * Create the encoded string representation of vendor-related info and policy information.
   */
  public String makeVendorCookie() {
    // Produces fourteen pairs with no trailing semicolon; booleans become Y or N, and a null
    // domain or phone is written as the text null.
    return Crypt.encode("dyAuYCM/bV==",
                        new StringBuffer()
                          .append("dom=").append(getDomain()).append(";")
                          .append("ph=").append(getPhone()).append(";")
                          .append("ts=").append(String.valueOf(getCreationTimestamp())).append(";")
                          .append("eval=").append((getEval() ? "Y" : "N")).append(";")
                          .append("ecom=").append((getECommerce() ? "Y" : "N")).append(";")
                          .append("ed=").append(String.valueOf(getEdition())).append(";")
                          
                          .append("inc=").append(getLuPolicy().getPctRegistrationLuIncentive()).append(";")
                          .append("dexp=").append(getLuPolicy().getDemoExpirationDays()).append(";")
                          .append("dquot=").append(getLuPolicy().getDemoQuotaLimit()).append(";")
                          .append("cncl=").append(getLuPolicy().getConcUserToLu()).append(";")
                          .append("cpul=").append(getLuPolicy().getLuToCpu()).append(";")
                          .append("mhzl=").append(getLuPolicy().getCpuMhzToLu()).append(";")
                          .append("fltl=").append(getLuPolicy().getFloatUserToLu()).append(";")
                          .append("nmul=").append(getLuPolicy().getLuToNamedUser())
                          .toString(),
                        "cooky");
  }
  
  /**
   * Parse the encoded string representation of vendor-related info and policy information, 
   * assimilating the given data.
   * @exception EzLicExceptionBase Thrown if the passed ID string is bad in any way
   *            (e.g. corrupted, etc.).
   */
  public void parseVendorCookie(String cook)
    throws EzLicExceptionBase
  {
    // Uses the same key and tag as makeVendorCookie, so only strings built by that method decode
    // to the expected pairs.
    String cookieStr = Crypt.decode("dyAuYCM/bV==", cook, "cooky");
    // A fresh policy means policy values missing from the string keep their defaults, while vendor
    // fields missing from it keep whatever this object already held.
    setLuPolicy(new EzLicenseVendorLuPolicy());

    String tok, name, data;
    // StringTokenizer skips empty segments, so adjacent semicolons cause no error.
    StringTokenizer st = new StringTokenizer(cookieStr, ";");
    while (st.hasMoreTokens() == true) {
      name = data = null;
      tok = st.nextToken();
      
      StringTokenizer st2 = new StringTokenizer(tok, "=");
      // Rejects with code 1 a segment that has no '=' or no name; a segment such as "dom=" passes
      // with data left null. Only the first two '='-separated parts are used, so "ph=1=2" sets the
      // phone to "1".
      if ( ( !st2.hasMoreTokens() || ( name = st2.nextToken() ) == null ) || 
           ( tok.indexOf('=') < 0 || st2.hasMoreTokens() && ( data = st2.nextToken() ) == null ) )
        EzLicExceptionBase.throwLicenseException(1, null);
      
      // Vendor keys match ignoring case, while the policy keys further down must match exactly;
      // unknown names are ignored. For "ts", "ed" and the policy keys the data must parse as a
      // number.
      if ( name.equalsIgnoreCase("dom") )
        setDomain(data);
      else if ( name.equalsIgnoreCase("ph") )
        setPhone(data);
      else if ( name.equalsIgnoreCase("ts") )
        setCreationTimestamp(Long.parseLong(data));
      else if ( name.equalsIgnoreCase("eval") )
        setEval(data.equalsIgnoreCase("Y") ? true : false);
      else if ( name.equalsIgnoreCase("ecom") )
        setECommerce(data.equalsIgnoreCase("Y") ? true : false);
      else if ( name.equalsIgnoreCase("ed") )
        setEdition(new Integer(data).intValue());
      else if (name.equals("inc"))
        getLuPolicy().setPctRegistrationLuIncentive(Integer.valueOf(data).intValue());
      else if (name.equals("dexp"))
        getLuPolicy().setDemoExpirationDays(Integer.valueOf(data).intValue());
      else if (name.equals("dquot"))
        getLuPolicy().setDemoQuotaLimit(Integer.valueOf(data).intValue());
      else if (name.equals("cncl"))
        getLuPolicy().setConcUserToLu(Integer.valueOf(data).intValue());
      else if (name.equals("cpul"))
        getLuPolicy().setLuToCpu(Integer.valueOf(data).intValue());
      else if (name.equals("mhzl"))
        getLuPolicy().setCpuMhzToLu(Integer.valueOf(data).intValue());
      else if (name.equals("fltl"))
        getLuPolicy().setFloatUserToLu(Integer.valueOf(data).intValue());
      else if (name.equals("nmul"))
        getLuPolicy().setLuToNamedUser(Integer.valueOf(data).intValue());
    }
  }
}
