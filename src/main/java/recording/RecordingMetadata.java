package recording;

import java.io.Serializable;

/**
 * What the upload job needs beside the video: written with Java serialization when a recording
 * finishes and read back by the job, possibly after an app update, so its serialVersionUID is fixed.
 */
public final class RecordingMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    public String appVersion;
    public int width;
    public int height;
    public long timestamp;

    public RecordingMetadata(String appVersion, int width, int height, long timestamp) {
        this.appVersion = appVersion;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }
}
