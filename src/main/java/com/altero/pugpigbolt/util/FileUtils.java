/*
 * Small file helpers: joining path strings, reading a stream or a file fully into a UTF-8 string,
 * and deleting a directory tree. The File form of readString hands its stream to the stream form,
 * which closes it.
 */
package com.altero.pugpigbolt.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    /**
     * Joins two path parts with exactly one '/' between them.
     */
    public static String appendPath(String path, String relPath) {
        // Only one slash is trimmed from each side. So "a/" and "/b" give "a/b", but "a//" and "b"
        // give "a//b".
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (relPath.startsWith("/")) relPath = relPath.substring(1);
        return path + "/" + relPath;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readString(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream. All bytes are gathered before decoding, so
            // a multi-byte character split across two 4096-byte chunks still decodes whole.
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when reading fails.
            input.close();
        }
    }

    /**
     * Returns null when the file is missing or unreadable.
     */
    public static String readString(File file) {
        try {
            // A missing file makes the FileInputStream constructor throw FileNotFoundException,
            // which is an IOException, so it also ends in null.
            return readString(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children go first
        // because a directory that is not empty cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
