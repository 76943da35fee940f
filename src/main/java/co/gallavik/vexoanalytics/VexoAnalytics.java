/*
 * Drives screen recording for an activity. configure must run first: it creates a private
 * recordings directory, an uploader and a ScreenRecorder on the activity's root view, and it
 * registers this object as the recorder's listener. startRecording prunes stored replays against a
 * 50 MiB cap, makes a subdirectory named after the recording ID and starts the recorder with the
 * configured quality. When the recorder reports completion, onRecordingComplete writes a metadata
 * file next to the video and passes both files to the uploader. blurImage is a separate helper
 * that blurs a base64-encoded image.
 */
package co.gallavik.vexoanalytics;

import recording.DirectoryUsage;
import recording.EncoderSettings;
import recording.FileUtils;
import recording.RecordingConfig;
import recording.RecordingListener;
import recording.RecordingMetadata;
import recording.ScreenRecorder;
import recording.SessionUploader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.android.renderscript.Toolkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

public final class VexoAnalytics implements RecordingListener {
    public ScreenRecorder recorder;
    public WeakReference<Activity> activityRef;
    public SessionUploader uploader;
    public RecordingConfig config;
    public File recordingsDir;

    /**
     * Only the first call, when activityRef is null, builds the directory, uploader and recorder,
     * and later calls reuse them even if a different activity is passed. Credentials and config
     * are applied only when apiKey, deviceId and configMap are all non-null.
     */
    public void configure(String apiKey, String deviceId, Map<String, Object> configMap, Activity activity) throws VexoAnalyticsException {
        if (activity == null) {
            throw new VexoAnalyticsException("Main activity cannot be null");
        }

        if (activityRef == null) {
            activityRef = new WeakReference<>(activity);
            File mediaStorageDir = activityRef.get().getApplicationContext()
                    .getDir(activityRef.get().getApplicationContext().getFilesDir().getName(), Context.MODE_PRIVATE);
            recordingsDir = new File(mediaStorageDir, "co.gallavik.vexoanalytics");
            if (!recordingsDir.exists()) {
                if (!recordingsDir.mkdir()) {
                    throw new VexoAnalyticsException("Could not create session replays directory");
                }
            }

            uploader = new SessionUploader(
                    activityRef.get().getApplicationContext(),
                    recordingsDir
            );

            config = new RecordingConfig(configMap);

            View decorView = activityRef.get().getWindow().getDecorView();
            View content = decorView.getRootView();
            recorder = new ScreenRecorder(content);
            recorder.listener = this;
        }

        if (apiKey == null || deviceId == null || configMap == null) {
            return;
        }

        config = new RecordingConfig(configMap);

        if (recorder != null) {
            // Turning recording off stops any running recording, and onRecordingComplete discards
            // any recording it later receives while enabled is false.
            if (!config.enabled) {
                recorder.stop();
            }
        }

        uploader.apiKey = apiKey;
        uploader.deviceId = deviceId;
        uploader.config = config;
        // Sends recordings already waiting in the recordings directory now that credentials are
        // present.
        uploader.uploadPending(uploader.context);
    }

    public void startRecording(String recordingID) throws VexoAnalyticsException {
        if (activityRef == null) {
            throw new VexoAnalyticsException("Module is not configured");
        }

        // Starting while already recording or while disabled is a silent no-op.
        if (recorder.recording || !config.enabled) {
            Log.d("VexoAnalytics", "Recording not allowed");
            return;
        }

        if (!recordingsDir.isDirectory()) {
            throw new IllegalArgumentException("The provided file is not a directory.");
        }

        // Delete the oldest stored replay once all stored replays reach 50 MiB
        long maxStorageSize = 50;
        DirectoryUsage directoryUsage = null;
        File[] files = recordingsDir.listFiles();
        // listFiles returns null when the directory cannot be listed, and then nothing is pruned.
        if (files != null) {
            File oldestDirectory = null;
            long totalSize = 0;
            for (File child : files) {
                if (child.isDirectory()) {
                    if (oldestDirectory == null || child.lastModified() < oldestDirectory.lastModified()) {
                        oldestDirectory = child;
                    }
                    totalSize += FileUtils.getDirectorySize(child);
                }
            }
            directoryUsage = new DirectoryUsage(oldestDirectory, totalSize / 1048576);
        }
        if (directoryUsage != null && directoryUsage.sizeInMegabytes >= maxStorageSize && directoryUsage.oldestDirectory != null) {
            FileUtils.deleteDirectory(directoryUsage.oldestDirectory);
        }

        File directory = new File(recordingsDir, recordingID);

        // mkdir fails if the directory already exists, so reusing a recording ID starts no
        // recording.
        if (!directory.mkdir()) {
            Log.d("VexoAnalytics", "Could not create session replay directory");
            return;
        }

        File file = new File(directory, String.format("%s.mp4", recordingID));

        recorder.captureMode = config.captureMode;
        String quality = config.quality;
        // A null quality falls back to "low", while an unknown string matches no case and leaves
        // the recorder's previous encoderSettings in place.
        if (quality == null) {
            quality = "low";
        }
        // Bitrate, frames per second and resolution for each quality level
        EncoderSettings encoderSettings = null;
        switch (quality) {
            case "very-low":
                encoderSettings = new EncoderSettings(325440, 2, 360);
                break;
            case "medium":
                encoderSettings = new EncoderSettings(579840, 5, 640);
                break;
            case "low":
                encoderSettings = new EncoderSettings(325440, 3, 480);
                break;
            case "high":
                encoderSettings = new EncoderSettings(579840, 15, 720);
                break;
            default:
                break;
        }
        if (encoderSettings != null) {
            // The chosen settings are fitted to the root view's current width and height before
            // they are handed to the recorder.
            encoderSettings.fitTo(recorder.rootView.getWidth(), recorder.rootView.getHeight());
            recorder.encoderSettings = encoderSettings;
        }
        recorder.captureLimit = config.captureLimit;

        recorder.start(file);
    }

    public void stopRecording() throws VexoAnalyticsException {
        if (activityRef == null) {
            throw new VexoAnalyticsException("Module is not configured");
        }

        // Stopping when nothing is recording does nothing.
        if (!recorder.recording) {
            return;
        }

        recorder.stop();
    }

    /**
     * Decodes base64 to a bitmap, blurs it with the given radius and returns it as base64 PNG; PNG
     * is lossless, so the quality value 100 has no effect. An undecodable input throws.
     */
    public String blurImage(String base64Image, int radius) throws VexoAnalyticsException {
        byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if (decodedBitmap != null) {
            Bitmap blurredBitmap = Toolkit.INSTANCE.blur(decodedBitmap, radius);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            blurredBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        } else {
            throw new VexoAnalyticsException("Could not decode image to bitmap");
        }
    }

    @Override
    public void onRecordingComplete(File videoFile) {
        // While recording is disabled the finished video is deleted with its directory and not
        // uploaded.
        if (!config.enabled) {
            FileUtils.deleteDirectory(videoFile.getParentFile());
            return;
        }

        String id = FileUtils.getBaseName(videoFile.getName());
        File directory = videoFile.getParentFile();
        // The completion time becomes the metadata timestamp that the worker sends as a header.
        long endTime = System.currentTimeMillis();
        File metadataFile = null;

        View decorView = activityRef.get().getWindow().getDecorView();
        View content = decorView.getRootView();
        // The root view's size at completion is stored and later sent as the source width and
        // height.
        int width = content.getWidth();
        int height = content.getHeight();

        // The version stays empty if the package lookup fails.
        String appVersion = "";
        if (activityRef.get() != null) {
            try {
                Context context = activityRef.get().getApplicationContext();
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("VexoAnalytics", "Failed to get app version." + e.getMessage());
            }
        }
        RecordingMetadata recordingMetadata = new RecordingMetadata(
                appVersion,
                width,
                height,
                endTime
        );

        try {
            // The file is named id.dat and sits beside the video, where the worker expects it.
            metadataFile = new File(directory, String.format("%s.dat", id));
            try (FileOutputStream metadataStream = new FileOutputStream(metadataFile);
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(metadataStream)) {
                objectOutputStream.writeObject(recordingMetadata);
            }
        } catch (IOException e) {
            // On a write failure a null metadata file is passed on to the uploader.
            metadataFile = null;
            Log.d("VexoAnalytics", String.format("Could not create session replay metadata file: %s", e.getMessage()));
        }

        // Without credentials from configure, the files stay in the recordings directory and
        // nothing is uploaded.
        if (uploader.apiKey != null && uploader.deviceId != null && uploader.config != null) {
            uploader.upload(uploader.context, videoFile, metadataFile);
        } else {
            Log.d("VexoAnalytics", "Session replay uploader not configured");
        }
    }
}
