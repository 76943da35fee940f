package recording;

/**
 * One recording as the upload job sends it: the gzipped video and the values sent as headers.
 */
public final class RecordingData {
    public String id;
    public String appVersion;
    public byte[] videoData;
    public long durationInSeconds;
    public long framesProcessed;
    public long timestamp;
    public int width;
    public int height;
    public int sourceWidth;
    public int sourceHeight;

    public RecordingData(String id, String appVersion, byte[] videoData, long durationInSeconds, long framesProcessed,
                         long timestamp, int width, int height, int sourceWidth, int sourceHeight) {
        this.id = id;
        this.appVersion = appVersion;
        this.videoData = videoData;
        this.durationInSeconds = durationInSeconds;
        this.framesProcessed = framesProcessed;
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }
}
