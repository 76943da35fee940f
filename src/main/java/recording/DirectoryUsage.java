package recording;

import java.io.File;

/**
 * The oldest recording directory and the size of all recording directories.
 */
public final class DirectoryUsage {
    public File oldestDirectory;
    public long sizeInMegabytes;

    public DirectoryUsage(File oldestDirectory, long sizeInMegabytes) {
        this.oldestDirectory = oldestDirectory;
        this.sizeInMegabytes = sizeInMegabytes;
    }
}
