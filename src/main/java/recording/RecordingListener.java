package recording;

import java.io.File;

/**
 * Receives each recording that the screen recorder has finished writing.
 */
public interface RecordingListener {
    void onRecordingComplete(File videoFile);
}
