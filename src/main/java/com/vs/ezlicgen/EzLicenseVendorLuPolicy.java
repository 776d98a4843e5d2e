package com.vs.ezlicgen;

import java.io.Serializable;

/**
 * Class containing vendor specification of policy for license unit allocation.
 */
public class EzLicenseVendorLuPolicy implements Serializable {
  // All values are defaulted and may be changed by relevant sets.
  //
  // The "pct" prefix indicates that this is a percentage value, to be
  // expressed as e.g. 5 for five percent, etc.
  
  private int pctRegistrationLuIncentive = 5,
              demoExpirationDays = 5,
              demoQuotaLimit     = 5,
              
              // To-LU policy
              concUserToLu       = 1,
              luToCpu            = 20,
              cpuMhzToLu         = 20,
              luToNamedUser      = 20,
              floatUserToLu      = 1;
                   
  public int getPctRegistrationLuIncentive() {
    return pctRegistrationLuIncentive;
  }
  public int getDemoExpirationDays() {
    return demoExpirationDays;
  }
  public int getDemoQuotaLimit() {
    return demoQuotaLimit;
  }
  public int getConcUserToLu() {
    return concUserToLu;
  }
  public int getLuToCpu() {
    return luToCpu;
  }
  public int getCpuMhzToLu() {
    return cpuMhzToLu;
  }
  public int getFloatUserToLu() {
    return floatUserToLu;
  }
  public int getLuToNamedUser() {
    return luToNamedUser;
  }
  
  public void setPctRegistrationLuIncentive(int v) {
    pctRegistrationLuIncentive = v;
  }
  public void setDemoExpirationDays(int v) {
    demoExpirationDays = v;
  }
  public void setDemoQuotaLimit(int v) {
    demoQuotaLimit = v;
  }
  public void setConcUserToLu(int v) {
    concUserToLu = v;
  }
  public void setLuToCpu(int v) {
    luToCpu = v;
  }
  public void setCpuMhzToLu(int v) {
    cpuMhzToLu = v;
  }
  public void setFloatUserToLu(int v) {
    floatUserToLu = v;
  }
  public void setLuToNamedUser(int v) {
    luToNamedUser = v;
  }
}
