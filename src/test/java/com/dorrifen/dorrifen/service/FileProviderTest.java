/*
 * Robolectric tests of FileProvider deleting a generator code's files under the app's files dir,
 * and everything there. Each test builds its own tree with make, runs one delete and checks what
 * remains: without meta only .bin entries go, at any depth; with meta every entry of the code's
 * directory goes; another code's directory stays in both cases.
 */
package com.dorrifen.dorrifen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deleting local files under the app's files dir. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

  private final File files = RuntimeEnvironment.getApplication().getFilesDir();

  private File make(String path) throws IOException {
    File f = new File(files, path);
    f.getParentFile().mkdirs();
    // createNewFile returns false when the file already exists, so a tree left over from elsewhere
    // fails here.
    assertTrue(f.createNewFile());
    return f;
  }

  @Test
  public void withoutMetaDeletesOnlyBinEntriesThroughSubfolders() throws IOException {
    File bin = make("G1/G1.bin"), nested = make("G1/sub/x.bin");
    // G1.DAT and thumb.png have other extensions, and G2/G2.bin has the right extension in another
    // code's directory, so each checks a different limit of the delete.
    File dat = make("G1/G1.DAT"), png = make("G1/sub/thumb.png"), other = make("G2/G2.bin");

    FileProvider.deleteLocalFiles("G1", false);

    assertFalse(bin.exists());
    assertFalse(nested.exists());
    assertTrue(dat.exists() && png.exists() && other.exists());
  }

  @Test
  public void withMetaDeletesEveryEntry() throws IOException {
    make("G1/G1.bin");
    make("G1/G1.DAT");
    make("G1/G1_thumb.png");
    File other = make("G2/G2.DAT");

    FileProvider.deleteLocalFiles("G1", true);

    // list() still returns an array, so the G1 directory itself remains and only its entries are
    // gone; a deleted directory would give null here.
    assertEquals(0, new File(files, "G1").list().length);
    assertTrue(other.exists());
  }

  @Test
  public void deleteAllDeletesEverythingUnderFilesDir() throws IOException {
    make("catalog.csv");
    make("G1/G1.bin");
    make("G1/sub/thumb.png");

    FileProvider.deleteAll();

    assertEquals(0, files.list().length);
  }
}
