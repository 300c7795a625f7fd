package com.dorrifen.dorrifen.service;

/**
 * Provider for {@link Repository}
 */
public class BackendServiceProvider {

  public static Repository provideBackendService() {
    return new Repository();
  }
}
