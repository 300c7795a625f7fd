/*
 * Static factory that opens a FileOutputStream on the given file, letting FileNotFoundException
 * reach the caller.
 */
package com.dorrifen.dorrifen.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileOutputStreamProvider {

  public static FileOutputStream provideFileOutputStream(File dest) throws FileNotFoundException {
    return new FileOutputStream(dest);
  }
}
