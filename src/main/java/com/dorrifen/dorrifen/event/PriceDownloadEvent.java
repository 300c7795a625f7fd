/*
 * Wraps a String-to-String map given to the constructor; the getter returns that same map object.
 */
package com.dorrifen.dorrifen.event;

import java.util.HashMap;

public class PriceDownloadEvent {

  private HashMap<String, String> priceMap = null;

  public PriceDownloadEvent(HashMap<String, String> map) {
    priceMap = map;
  }

  public HashMap<String, String> getPriceMap() {
    return priceMap;
  }
}
