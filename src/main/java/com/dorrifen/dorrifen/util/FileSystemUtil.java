package com.dorrifen.dorrifen.util;

import com.dorrifen.dorrifen.service.FileProvider;

import java.io.File;

/**
 * For example, code ABC and name ABC.bin give files/ABC/ABC.bin, the place the audio engine reads.
 */
public class FileSystemUtil {

    /**
     * The code's directory is created when missing; the file itself is not.
     */
    public static File getLocalPath(String code, String fileName) {
        File directory = FileProvider.provideDirectory(ContextWrapperProvider.produceContextWrapper(), code);
        return FileProvider.provideFile(directory, fileName);
    }

}
