/*
 * Carries an app store code; unlike the download variant, the code can be replaced after
 * construction through its setter.
 */
package com.dorrifen.dorrifen.event;

public class StartPurchaseEvent {

  private String appStoreCode;

  public StartPurchaseEvent(String appStoreCode) {
    this.appStoreCode = appStoreCode;
  }

  public String getAppStoreCode() {
    return appStoreCode;
  }

  public void setAppStoreCode(String appStoreCode) {
    this.appStoreCode = appStoreCode;
  }
}
