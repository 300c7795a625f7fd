/*
 * Tags each download so progress and completion events can say which kind of file they concern.
 */
package com.dorrifen.dorrifen.service;

public enum DownloadKind {
  Background,
  BigThumb,
  Thumb,
  Meta,
  Package
}
