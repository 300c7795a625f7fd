/*
 * Checks the chunk positions and lengths a BinAudioContainer reads from a package file that
 * writePackage builds with a known header and 150 zero data bytes.
 */
package com.dorrifen.dorrifen.service.audio.superpowered;

import static com.dorrifen.dorrifen.service.audio.AudioTestSupport.writePackage;
import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The chunk offsets and lengths that the engine is given to check against the package file. */
public class BinAudioContainerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void chunksFollowTheHeaderBackToBack() throws Exception {
        // Two lines name a chunk and its length, the space before 50 included; the third line has
        // no length, and the expected arrays show it yields no chunk.
        String header = "Rain,100\nwind, 50\nno chunk here\n";
        File bin = writePackage(folder.getRoot(), "abc", header, 150);

        BinAudioContainer container = new BinAudioContainer(bin.getPath());

        // Data starts after the 4-byte length int and the header text, which is ASCII so chars
        // equal bytes: 4 + 32 = 36, so chunks are expected at 36 and 136.
        int first = 4 + header.length();
        assertArrayEquals(new int[] {first, first + 100}, container.getPositions());
        assertArrayEquals(new int[] {100, 50}, container.getLengths());
    }
}
