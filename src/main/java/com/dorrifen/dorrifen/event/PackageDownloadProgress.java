/*
 * Event telling listeners how far one download has gone, with the generator code and DownloadKind
 * that say which file it is; RepositoryTest expects the last one for a kind to come before that
 * kind's FileDownloadCompletionEvent.
 */
package com.dorrifen.dorrifen.event;

import com.dorrifen.dorrifen.service.DownloadKind;

/** Progress of a download: total bytes so far out of len. */
public class PackageDownloadProgress {

  private final double total;
  private final double len;
  private final String code;
  private final DownloadKind kind;

  public PackageDownloadProgress(double total, double len, String code, DownloadKind kind) {
    this.total = total;
    this.len = len;
    this.code = code;
    this.kind = kind;
  }

  public double getTotal() {
    return total;
  }

  public double getLen() {
    return len;
  }

  public String getCode() {
    return code;
  }

  public DownloadKind getKind() {
    return kind;
  }
}
