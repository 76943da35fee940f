package recording;

import co.gallavik.vexoanalytics.SessionReplayWorker;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;

/**
 * Hands finished recordings to the upload job. apiKey, deviceId and config are set by configure.
 */
public final class SessionUploader {
    public Context context;
    public File recordingsDir;
    public String apiKey;
    public String deviceId;
    public RecordingConfig config;

    public SessionUploader(Context context, File recordingsDir) {
        this.context = context;
        this.recordingsDir = recordingsDir;
    }

    public void upload(Context context, File videoFile, File metadataFile) {
        Data.Builder inputData = new Data.Builder()
                .putString("session_replay_api_key", apiKey)
                .putString("session_replay_device_id", deviceId)
                .putString("session_replay_recording_uri", videoFile.getPath());
        if (metadataFile != null) {
            inputData.putString("session_replay_metadata_uri", metadataFile.getPath());
        }
        if (config.maxDuration != null) {
            inputData.putDouble("session_replay_max_duration", config.maxDuration);
        }
        if (config.minDuration != null) {
            inputData.putDouble("session_replay_min_duration", config.minDuration);
        }
        WorkManager.getInstance(context).enqueue(
                new OneTimeWorkRequest.Builder(SessionReplayWorker.class).setInputData(inputData.build()).build());
    }

    /** Uploads each finished recording: a directory that holds both its .mp4 and its .dat. */
    public void uploadPending(Context context) {
        File[] directories = recordingsDir.listFiles();
        if (directories == null) {
            return;
        }
        for (File directory : directories) {
            File videoFile = new File(directory, directory.getName() + ".mp4");
            File metadataFile = new File(directory, directory.getName() + ".dat");
            if (videoFile.isFile() && metadataFile.isFile()) {
                upload(context, videoFile, metadataFile);
            }
        }
    }
}
