package com.vs.ezlicgen;

import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;

/**
 * <p>
 * An object to encapsulate the information stored in an EasyLicenser 
 * configuration file &quot;ezconfig&quot;.
 * </p>
 * @see EzLicense
 * <p>
 * This class is generally only used internally by EasyLicenser.  However you may choose
 * to use this class if you want to access certain EasyLicenser features not otherwise
 * available via the EzLicense API.
 * </p>
 */
public class EzLicenseConfig implements Serializable {

  /** EasyLicenser configuration identifier */
  public static final int EZCONFIG_VSNID    = 1100;
  
  /** EasyLicenser configuration version string */
  public static final String EZCONFIG_VSNIDSTR = "1.1.00";

  /** EasyLicenser configuration file name */
  public static final String EZCONFIG_FILENAME = "ezconfig";

  static final String EZCONFIG_HFILENAME = " .unwise ";

  
  // Config data (all persistent)
  private String installDir  = null;
  private int    vsnId       = EZCONFIG_VSNID;
  private String hostName    = null;
  private long   timestamp   = 0;
  
  private String licenseKey, vendorDomain, vendorPhone,
                 options;
  private int licenseMode = 0,
              edition     = EzLicenseVendorInfo.EZLIC_EDITION_STANDARD;
  private boolean eval        = false,
                  eCommerce   = false,
                  noRegReminder = false;
  private String userName = null, companyName = null;
  private Date   installDate = null, upgradeDate = null, expireDate = null,
                 registerDate = null, lastUseDate = null, licenseAcceptDate = null;

  private long quotaToDate    = 0,
               quotaLast      = 0,
               quotaBalance   = 0;

  private EzLicenseVendorLuPolicy
    vendorLuPolicy = null;

  private boolean
    dirty = false;
  
  public EzLicenseConfig() {
  }
    
  public int getVsnId() {
    return vsnId;
  }
  public String getLicenseKey() {
    return licenseKey;
  }
  public String getInstallDir() {
    return installDir;
  }
  public String getHostName() {
    return hostName;
  }
  public int getLicenseMode() {
    return licenseMode;
  }
  public String getOptions()  {
    return options;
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
  public String getUserName() {
    return userName;
  }
  public String getCompanyName() {
    return companyName;
  }
  public String getVendorDomain() {
    return vendorDomain;
  }
  public String getVendorPhone() {
    return vendorPhone;
  }
  public Date getInstallDate() {
    return installDate;
  }
  public Date getUpgradeDate() {
    return upgradeDate;
  }
  public Date getExpireDate() {
    return expireDate;
  }
  public Date getRegisterDate() {
    return registerDate;
  }
  public Date getLastUseDate() {
    return lastUseDate;
  }
  public boolean getNoRegReminder() {
    return noRegReminder;
  }
  public Date getLicenseAcceptDate() {
    return licenseAcceptDate;
  }
  public long getQuotaToDate() {
    return quotaToDate;
  }
  public long getQuotaLast() {
    return quotaLast;
  }
  public long getQuotaBalance() {
    return quotaBalance;
  }
  public EzLicenseVendorLuPolicy getVendorLuPolicy() {
    return vendorLuPolicy;
  }

  boolean checkDirty() {
    return dirty;
  }
  
  public void setLicenseKey(String x) {
    licenseKey = x;
    dirty = true;
  }
  public void setVsnId(int x) {
    vsnId = x;
    dirty = true;
  }
  public void setInstallDir(String x) {
    installDir = x;
    dirty = true;
  }
  public void setHostName(String x) {
    hostName = x;
    dirty = true;
  }
  public void setLicenseMode(int x) {
    licenseMode = x;
    dirty = true;
  }
  public void setOptions(String x) {
    options = x;
    dirty = true;
  }
  public void setEdition(int x) {
    edition = x;
    dirty = true;
  }
  public void setEval(boolean x) {
    eval = x;
    dirty = true;
  }
  public void setECommerce(boolean x) {
    eCommerce = x;
    dirty = true;
  }
  public void setUserName(String x) {
    userName = x;
    dirty = true;
  }
  public void setCompanyName(String x) {
    companyName = x;
    dirty = true;
  }
  public void setVendorDomain(String x) {
    vendorDomain = x;
    dirty = true;
  }
  public void setVendorPhone(String x) {
    vendorPhone = x;
    dirty = true;
  }
  public void setInstallDate(Date x) {
    installDate = x;
    dirty = true;
  }
  public void setUpgradeDate(Date x) {
    upgradeDate = x;
    dirty = true;
  }
  public void setExpireDate(Date x) {
    expireDate = x;
    dirty = true;
  }
  public void setRegisterDate(Date x) {
    registerDate = x;
    dirty = true;
  }
  public void setLastUseDate(Date x) {
    lastUseDate = x;
    dirty = true;
  }
  public void setNoRegReminder(boolean x) {
    noRegReminder = x;
    dirty = true;
  }
  public void setLicenseAcceptDate(Date x) {
    licenseAcceptDate = x;
    dirty = true;
  }
  public void setQuotaToDate(long x) {
    quotaToDate = x;
    dirty = true;
  }
  public void setQuotaLast(long x) {
    quotaLast = x;
    dirty = true;
  }
  public void setQuotaBalance(long x) {
    quotaBalance = x;
    dirty = true;
  }
  public void setVendorLuPolicy(EzLicenseVendorLuPolicy x) {
    vendorLuPolicy = x;
    dirty = true;
  }

  /** 
   * Core register method.
   * <p>
   * Records the registration date and credits the vendor's registration incentive
   * (a percentage of the current quota balance, at least one unit) to the quota.
   * </p>
   */
  synchronized static void register() throws EzLicExceptionBase {
    EzLicenseConfig cfg = loadConfig();
    cfg.setRegisterDate(new Date());
    long quotinc = cfg.getQuotaBalance() *
                   cfg.getVendorLuPolicy().getPctRegistrationLuIncentive() / 100;
    if (quotinc == 0)
      quotinc = 1;
    cfg.setQuotaToDate(cfg.getQuotaToDate() + quotinc);
    cfg.setQuotaLast(cfg.getQuotaLast() + quotinc);
    cfg.setQuotaBalance(cfg.getQuotaBalance() + quotinc);
    cfg.saveConfig();
  }

  synchronized static void acceptLicense() throws EzLicExceptionBase {
    EzLicenseConfig cfg = loadConfig();
    cfg.setLicenseAcceptDate(new Date());
    cfg.saveConfig();
  }
  
  /** 
   * Load EasyLicenser configuration information from the file <code>ezconfig</code>
   * in the current Java working directory.
   *
   * @exception EzLicExceptionBase Thrown on any number of failures, all having to
   *            do with the ezconfig file being missing, corrupted, etc.
   */
  public static synchronized EzLicenseConfig loadConfig() 
      throws EzLicExceptionBase
  {
        
    EzLicenseConfig cfg = new EzLicenseConfig();
    
    String filename = System.getProperty("user.dir") +
      System.getProperty("file.separator") +
      EzLicenseConfig.EZCONFIG_FILENAME;

    try {
      FileInputStream fis = new FileInputStream(filename);
      ObjectInputStream ois = new ObjectInputStream(fis) {
        protected Class resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException
        {
          Class c = super.resolveClass(desc);
          if (!isConfigClass(c))
            throw new InvalidClassException(desc.getName(), "Unexpected class in ezconfig");
          return c;
        }
      };
      cfg = (EzLicenseConfig)ois.readObject();
      ois.close();

      // Evaluation configs are not tied to an install location
      if (!cfg.getEval() || !cfg.getUserName().equals("eval")) {
      
        if ( cfg.getInstallDir() != null && ! cfg.getInstallDir().equals(System.getProperty("user.dir")) ) {
          System.err.println("Invalid ezconfig file");
          EzLicExceptionBase.throwLicenseException("Invalid ezconfig file", 11);
        }
      
        if ( cfg.getHostName() != null && ! cfg.getHostName().equals(InetAddress.getLocalHost().getHostName()) ) {
          System.err.println("Invalid ezconfig file");
          EzLicExceptionBase.throwLicenseException("Invalid ezconfig file", 11);
        }
      
        if ( cfg.timestamp < readTimestampFile() ) {
          System.err.println("Invalid ezconfig file");
          EzLicExceptionBase.throwLicenseException("Invalid ezconfig file", 11);
        }
      }
    }
    
    catch (IOException ioe) {
      System.err.println("IOException: " + ioe.getMessage());
      EzLicExceptionBase.throwLicenseException("Unable to read from ezconfig", 10);
    }
    
    catch (java.lang.ClassNotFoundException cnfe) {
      System.err.println("Class not found: " + cnfe.getMessage());
      EzLicExceptionBase.throwLicenseException("Invalid ezconfig file", 11);
    }
    
    catch (RuntimeException ge) {
      System.err.println("Exception: " + ge.getMessage());
      EzLicExceptionBase.throwLicenseException("Unable to read from ezconfig", 10);
    }
    
    cfg.dirty = false;

    return cfg;
  }
  
  /** 
   * Save EasyLicenser configuration information to the file <code>ezconfig</code>
   * in the current Java working directory.
   *
   * @exception EzLicExceptionBase Thrown on any number of failures, including a failure
   *            to create the new configuration.
   */
  synchronized void saveConfig() 
    throws EzLicExceptionBase
  {
    
    if (! dirty)
      return;

    // Attach working directory and hostname information.
    if (getInstallDir() == null)
      setInstallDir(System.getProperty("user.dir"));
    
    try {
      if (getHostName() == null)
        setHostName(InetAddress.getLocalHost().getHostName());
    }
    
    catch (Exception e) {
    }
    
    timestamp = new Date().getTime();
    
    String filename = System.getProperty("user.dir") +
                      System.getProperty("file.separator") +
                      EZCONFIG_FILENAME,

           newFilename = filename + ".new";
   
    File   cfgFile = new File(filename),
           newCfgFile = new File(newFilename);
    
    try {
      // Write config out to a new file
      FileOutputStream fos = new FileOutputStream(newFilename);
      ObjectOutput oos = new ObjectOutputStream(fos);
      dirty = false;
      oos.writeObject(this);
      oos.flush();
      oos.close();
      
      // Delete old file, call it the new one
      cfgFile.delete();
      if ( newCfgFile.renameTo(cfgFile) == false )
        throw new Exception("*** Cannot rename new config file ***");
        
      if (cfgFile.exists() == false)
        throw new Exception("*** Internal error: newly-renamed-to config file thinks it doesn't exist! ***");
      
      writeTimestampFile();
    }
    
    catch (IOException ioe) {
      dirty = true;
      System.err.println("IOException: " + ioe.getMessage());
      EzLicExceptionBase.throwLicenseException("Unable to write to ezconfig", 10);
    }
    

    catch (Exception e) {
      EzLicExceptionBase.throwLicenseException("Unable to commit ezconfig changes.  Message: " + e.getMessage(), 9);
    }
  }
  
  /** 
   * Save EasyLicenser configuration information to the file <code>ezconfig</code>
   * in the current Java working directory.  This version of the saveConfig()
   * method is used internally by EasyLicenser and only commits the changes
   * when the given authorization data is valid.
   *
   * @exception EzLicExceptionBase Thrown on any number of failures, including a failure
   *            to create the new configuration or invalid authorization data.
   */
  public synchronized void saveConfig(String cryptData) 
    throws EzLicExceptionBase
  {
    
    if (! dirty)
      return;
    
    String clear = Crypt.decode("dyAuYCM/bV==", cryptData, "opensesame");
    if ( !clear.equals("wyzawik") && !clear.equals("boohawak") )
      EzLicExceptionBase.throwLicenseException(9, null);
    
    saveConfig();
  }
  
  /** 
   * Remove EasyLicenser configuration information by deleting the file 
   * <code>ezconfig</code>, its pending replacement and the timestamp file
   * from the current Java working directory.
   *
   * @exception EzLicExceptionBase Thrown if the authorization data is invalid or
   *            any of the files cannot be removed.
   */
  public static synchronized void removeConfig(String cryptData) 
    throws EzLicExceptionBase
  {
    String clear = Crypt.decode("dyAuYCM/bV==", cryptData, "opensesame");
    if ( !clear.equals("wyzawik") && !clear.equals("boohawak") )
      EzLicExceptionBase.throwLicenseException(9, null);

    String filename = System.getProperty("user.dir") +
                      System.getProperty("file.separator") +
                      EzLicenseConfig.EZCONFIG_FILENAME,
                      
           filename2 = System.getProperty("user.dir") +
                       System.getProperty("file.separator") +
                       EzLicenseConfig.EZCONFIG_HFILENAME,
           newFilename = filename + ".new";

    File f1 = new File(filename),
         newF1 = new File(newFilename),
         f2 = new File(filename2);

    if ( f2.exists() && ! f2.delete() ||
         newF1.exists() && ! newF1.delete() ||
         f1.exists() && ! f1.delete() )
      EzLicExceptionBase.throwLicenseException("Unable to clean up EasyLicenser configuration", 10);
  }

  /** 
   * Method to determine whether there is an EasyLicenser config file in the
   * current Java working directory.
   *
   * @exception EzLicExceptionBase If <code>ezconfig</code> doesn't exist but the
   *            timestamp file records a previous save.
   */
  public static boolean checkFileExists() throws EzLicExceptionBase {
    String  filename = System.getProperty("user.dir") +
                       System.getProperty("file.separator") +
                       EzLicenseConfig.EZCONFIG_FILENAME;
    File f1 = new File(filename);
    if ( !f1.exists() && readTimestampFile() != 0 ) {
      System.err.println("Dirty config");
      EzLicExceptionBase.throwLicenseException("Invalid EasyLicenser installation", 11);
    }
    return f1.exists();
  }
  private static boolean isConfigClass(Class c)
  {
    return EzLicenseConfig.class.isAssignableFrom(c) ||
           EzLicenseVendorLuPolicy.class.isAssignableFrom(c) ||
           Date.class.isAssignableFrom(c);
  }

  private void writeTimestampFile()
    throws Exception
  {
    String filename2 = System.getProperty("user.dir") +
                       System.getProperty("file.separator") +
                       EzLicenseConfig.EZCONFIG_HFILENAME;
    File f2 = new File(filename2);
    FileOutputStream tFos = new FileOutputStream(f2);
    PrintStream tPs = new PrintStream(tFos);
    tPs.println(String.valueOf(timestamp));
    tPs.flush();
    tPs.close();
  }

  private static long readTimestampFile()
  {
    long time = 0;
    String filename2 = System.getProperty("user.dir") +
                       System.getProperty("file.separator") +
                       EzLicenseConfig.EZCONFIG_HFILENAME;
    File f2 = new File(filename2);
    if (f2.exists() ) {
      BufferedReader br = null;
      try {
        br = new BufferedReader(new InputStreamReader(new FileInputStream(f2)));
        String timeStr = br.readLine();
        br.close();
        if (timeStr != null)
          time = Long.parseLong(timeStr.trim());
      }
      catch (Exception e) {
      }
    }
    return time;
  }
}
