/*
 * Carries one app store code string, fixed at construction and read through its getter.
 */
package com.dorrifen.dorrifen.event;

public class StartPurchaseDownloadEvent {

  private String appStoreCode;

  public StartPurchaseDownloadEvent(String appStoreCode) {
    this.appStoreCode = appStoreCode;
  }

  public String getAppStoreCode() {
    return appStoreCode;
  }
}
