package com.dorrifen.dorrifen.event;

import com.dorrifen.dorrifen.service.DownloadKind;

/** A download has ended; success tells whether the file arrived. */
public class FileDownloadCompletionEvent {

  private final String file;
  private final String code;
  private final DownloadKind kind;
  private final boolean success;

  /**
   * file is the local name, without the code's directory.
   */
  public FileDownloadCompletionEvent(String file, String code, DownloadKind kind, boolean success) {
    this.file = file;
    this.code = code;
    this.kind = kind;
    this.success = success;
  }

  public String getFile() {
    return file;
  }

  public String getCode() {
    return code;
  }

  public DownloadKind getKind() {
    return kind;
  }

  public boolean isSuccess() {
    return success;
  }
}
