/*
 * Reads and writes the whole contents of one file as UTF-8 text. Both methods are synchronized on
 * the store, so through one instance a read never overlaps a write.
 */
package com.altero.pugpigbolt.io;

import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One text file on disk. Writes go to a temporary file that then replaces the old one, so a
 * reader never sees half a write.
 */
public class TextStore {
    private final File file;

    public TextStore(File file) {
        this.file = file;
    }

    /**
     * Returns null when nothing has been written yet.
     */
    public synchronized String read() {
        return FileUtils.readString(file);
    }

    public synchronized void write(String text) {
        // Parent directories are created on every write, because the file's folder may not exist
        // yet.
        file.getParentFile().mkdirs();
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // On a failed write the old file is left in place and no exception reaches the caller.
            return;
        }
        temp.renameTo(file);
    }
}
