/*
 * A random-access file with a helper that writes a byte-array prefix at the current file pointer.
 */
package com.lorronex.download2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class RandomWriteFile extends RandomAccessFile {
    public RandomWriteFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }

    /**
     * Writes bytes[0..size); size must not exceed bytes.length, or the write throws.
     */
    public final void writeBytes(byte[] bytes, int size) throws IOException {
        super.write(bytes, 0, size);
    }
}
