package recording;

import java.io.File;

/**
 * File helpers for the recordings directory.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** The bytes of all files below the directory. */
    public static long getDirectorySize(File directory) {
        long size = 0;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? getDirectorySize(child) : child.length();
            }
        }
        return size;
    }

    /** Deletes the directory and all below it. */
    public static void deleteDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        directory.delete();
    }

    /** The file name without its extension: "abc.mp4" gives "abc". */
    public static String getBaseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }
}
