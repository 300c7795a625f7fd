/*
 * Builds and cleans up per-generator folders inside the app's files directory. provideDirectory
 * maps a code to a subfolder and creates it when absent. deleteLocalFiles and deleteAll hand a
 * folder to walkDirectory, which deletes either only .bin entries or everything.
 */
package com.dorrifen.dorrifen.service;

import android.content.ContextWrapper;
import android.util.Log;

import com.dorrifen.dorrifen.util.ContextWrapperProvider;

import java.io.File;

public class FileProvider {
  private static final String TAG = "MN.FP";

  public static File provideFile(File dir, String name) {
    return new File(dir, name);
  }

  public static File provideDirectory(ContextWrapper context, String code) {
    File directory = context.getFilesDir();
    // The folder is created if absent, so calling deleteLocalFiles for a code that has no files
    // leaves an empty folder behind.
    File codeDirectory = new File(directory.getAbsolutePath() + "/" + code);

    if (!codeDirectory.exists()) {
      codeDirectory.mkdir();
    }

    return codeDirectory;
  }

  public static File provideRootDirectory(ContextWrapper contextWrapper) {
    return contextWrapper.getFilesDir();
  }

  public static void deleteLocalFiles(String code, boolean meta) {
    ContextWrapper contextWrapper = ContextWrapperProvider.produceContextWrapper();

    File currentGeneratorDirectory = provideDirectory(contextWrapper, code);

    walkDirectory(currentGeneratorDirectory, meta);
  }

  private static void walkDirectory(File root, boolean deleteMeta) {
    File[] files = root.listFiles();
    for (File f : files) {
      // With deleteMeta false only names containing .bin are removed; for a folder holding ABC.bin
      // and thumb.jpg only ABC.bin goes, and subfolders are searched by the same rule.
      if (deleteMeta || f.getName().contains(".bin")) {
        Log.d(TAG, "Deleting " + f.getAbsoluteFile());
        if (f.isDirectory()) {
          // A folder is deleted only once it is empty.
          walkDirectory(f, true);
        }
        f.delete();
      } else if (f.isDirectory()) {
        Log.d(TAG, "Found Directory" + f.getAbsoluteFile());
        walkDirectory(f, deleteMeta);
      } else {
        Log.d(TAG, "File: " + f.getAbsoluteFile());
      }
    }
  }

  /**
   * With deleteMeta true, every entry under the files directory is deleted, folders with their
   * contents.
   */
  public static void deleteAll() {
    ContextWrapper cw = ContextWrapperProvider.produceContextWrapper();

    walkDirectory(cw.getFilesDir(), true);
  }
}
