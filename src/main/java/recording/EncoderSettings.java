package recording;

/**
 * Bitrate, frames per second and the resolution of the shorter side for one quality level, and the
 * encoded size fitted to a view.
 */
public final class EncoderSettings {
    public int bitrate;
    public int frameRate;
    public int resolution;
    public int width;
    public int height;

    public EncoderSettings(int bitrate, int frameRate, int resolution) {
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.resolution = resolution;
    }

    /**
     * Scales the view's size so that its shorter side becomes the resolution, never larger than the
     * view, aspect kept, each side rounded down to an even number as H.264 needs.
     */
    public void fitTo(int viewWidth, int viewHeight) {
        int shorter = Math.min(viewWidth, viewHeight);
        if (shorter > resolution) {
            viewWidth = viewWidth * resolution / shorter;
            viewHeight = viewHeight * resolution / shorter;
        }
        width = viewWidth & ~1;
        height = viewHeight & ~1;
    }
}
