/*
 * Reads the index of a single-file audio bundle and exposes each chunk's byte offset and size as
 * parallel arrays. The file starts with a 4-byte big-endian length, followed by that many bytes of
 * text with one "name,size" line per chunk. Chunk data is taken to follow the text, laid end to
 * end in line order. SuperPoweredAudioManager builds one per generator, and the player passes
 * getPositions and getLengths to the native engine.
 */
package com.dorrifen.dorrifen.service.audio.superpowered;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class BinAudioContainer {
    ArrayList<ContainerChunkDesc> _chunks;

    public BinAudioContainer(final String binPath) throws IOException {
        _chunks = new ArrayList<ContainerChunkDesc>();
        final File file = new File(binPath);
        FileInputStream fis = new FileInputStream(file);
        try {
            int len = readLen(fis);
            // Offsets count from the start of the file, so the first chunk begins after the 4
            // length bytes and the text: with len 40, the first chunk is at 44, and if it has size
            // 100 the next is at 144.
            int offset = 4;
            offset += len;
            final byte[] contents = new byte[len];
            fis.read(contents);
            parse(offset, new String(contents));
        } finally {
            fis.close();
        }
    }

    private void parse(int offset, String contents) {
        String[] ss = contents.split("\\n");
        for (String s : ss) {
            String[] keyVal = s.split(",");
            // Lines that do not split into exactly two fields are skipped and do not advance the
            // offset; a size that is not an integer throws NumberFormatException out of the
            // constructor.
            if (keyVal.length == 2) {
                int size = Integer.parseInt(keyVal[1].trim());
                ContainerChunkDesc chunk = new ContainerChunkDesc(keyVal[0].trim().toLowerCase(), offset, size);
                _chunks.add(chunk);
                offset += size;
            }
        }
    }

    public int[] getLengths() {
        int[] ar = new int[_chunks.size()];
        for (int i = 0; i < ar.length; i++) {
            ar[i] = _chunks.get(i).getSize();
        }
        return ar;
    }

    public int[] getPositions() {
        int[] ar = new int[_chunks.size()];
        for (int i = 0; i < ar.length; i++) {
            ar[i] = _chunks.get(i).getOffset();
        }
        return ar;
    }

    private int readLen(FileInputStream fis) throws IOException {
        byte[] sizeBuf = new byte[4];
        int read = fis.read(sizeBuf);
        if (read != 4) {
            throw new IOException("Read < 4 bytes");
        }
        return ByteBuffer.wrap(sizeBuf).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    class ContainerChunkDesc {
        private String _name;
        private int _offset;
        private int _size;

        public ContainerChunkDesc(String name, int offset, int size) {
            this._name = name;
            this._offset = offset;
            this._size = size;
        }

        public String getName() {
            return _name;
        }

        public int getOffset() {
            return _offset;
        }

        public int getSize() {
            return _size;
        }
    }
}
