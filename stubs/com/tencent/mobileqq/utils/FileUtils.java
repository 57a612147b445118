/* Stand-in for the host's file helper: existence, copying and renaming (not part of the plug-in). */
package com.tencent.mobileqq.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean b(String path) {
        return fileExists(path);
    }

    /**
     * Copies the file over any earlier one; false when it cannot be copied.
     */
    public static boolean copyFile(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Renames the file, copying and deleting it when a plain rename is refused.
     */
    public static boolean renameFile(File from, File to) {
        if (from.renameTo(to)) {
            return true;
        }
        return copyFile(from, to) && from.delete();
    }
}
