/*
 * Uploads one recorded screen video and its serialized metadata as a background job whose file
 * paths and credentials arrive in the input data. doWork validates the input, then reads and gzips
 * the whole video in memory. It takes duration and encoded size from the first track, checks the
 * duration against a configured range and posts the result through uploadSessionReplay. Any
 * outcome that will not be retried deletes the recording's whole parent directory, and a response
 * that is neither a success nor 401 keeps the files for another run.
 */
package co.gallavik.vexoanalytics;

import recording.FileUtils;
import recording.RecordingData;
import recording.RecordingMetadata;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SessionReplayWorker extends Worker {
    /** The server that recordings are posted to; a test or a run may point it elsewhere. */
    public static String apiUrl = "https://api.analytics.example";

    public SessionReplayWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Sends a multipart POST whose single "file" part is the already gzipped video, with all other
     * recording fields carried as headers; e.g. deviceId "d1" and id "abc" give apiUrl +
     * "/devices/d1/recordings/abc". A new OkHttpClient is built per call, and the caller must
     * close the returned Response.
     */
    public static Response uploadSessionReplay(String apiKey, String deviceId, RecordingData recordingData) throws IOException {
        MediaType mediaType = MediaType.parse("application/gzip");
        // videoData must already be compressed; doWork gzips it before building RecordingData.
        RequestBody compressedBody = RequestBody.create(recordingData.videoData, mediaType);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "video.gz", compressedBody)
                .build();

        Request request = new Request.Builder()
                .url(String.format("%s/devices/%s/recordings/%s", apiUrl, deviceId, recordingData.id))
                .header("x-vexo-recordings-duration-in-seconds", String.valueOf(recordingData.durationInSeconds))
                .header("x-vexo-recordings-frames-processed", String.valueOf(recordingData.framesProcessed))
                .header("x-vexo-recordings-timestamp", String.valueOf(recordingData.timestamp))
                .header("x-vexo-recordings-width", String.valueOf(recordingData.width))
                .header("x-vexo-recordings-height", String.valueOf(recordingData.height))
                .header("x-vexo-recordings-source-width", String.valueOf(recordingData.sourceWidth))
                .header("x-vexo-recordings-source-height", String.valueOf(recordingData.sourceHeight))
                .header("x-vexo-recordings-app-version", recordingData.appVersion)
                .header("X-Api-Key", apiKey)
                .header("Content-Encoding", "gzip")
                .post(requestBody)
                .build();

        OkHttpClient client = new OkHttpClient();

        return client.newCall(request).execute();
    }

    @NonNull
    @Override
    public Result doWork() {
        // Missing credentials fail without deleting anything, because there is nowhere to send the
        // recording.
        String apiKey = getInputData().getString("session_replay_api_key");
        String deviceId = getInputData().getString("session_replay_device_id");
        if (apiKey == null || deviceId == null) {
            return Result.failure();
        }

        String recordingPath = getInputData().getString("session_replay_recording_uri");
        if (recordingPath == null || recordingPath.isEmpty()) {
            return Result.failure();
        }

        String metadataPath = getInputData().getString("session_replay_metadata_uri");
        if (metadataPath == null || metadataPath.isEmpty()) {
            return Result.failure();
        }

        File recordingFile = new File(recordingPath);
        // Try to send the session replay up to 3 times. Discard it if it fails the first 3 times
        if (getRunAttemptCount() >= 3) {
            FileUtils.deleteDirectory(recordingFile.getParentFile());
            return Result.failure();
        }

        File metadataFile = new File(metadataPath);
        // Both files must exist; if either is gone the pair is unusable and the directory is
        // removed.
        if (!recordingFile.exists() || !metadataFile.exists()) {
            FileUtils.deleteDirectory(recordingFile.getParentFile());
            return Result.failure();
        }

        RecordingData recordingData;
        MediaExtractor extractor = null;
        try {
            FileInputStream inputStream = new FileInputStream(recordingFile.getAbsolutePath());
            byte[] buffer = new byte[(int) inputStream.getChannel().size()];
            inputStream.read(buffer);
            inputStream.close();

            RecordingMetadata metadata;
            // The metadata must deserialize as RecordingMetadata, the object that
            // onRecordingComplete writes into the .dat file.
            try (FileInputStream metadataStream = new FileInputStream(metadataFile.getAbsolutePath());
                 ObjectInputStream objectInputStream = new ObjectInputStream(metadataStream)) {
                metadata = (RecordingMetadata) objectInputStream.readObject();
            }

            // The whole video is compressed in memory, with the output buffer presized to the raw
            // length.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(buffer.length);
            GZIPOutputStream gzos = new GZIPOutputStream(baos);
            gzos.write(buffer);
            gzos.close();
            byte[] compressedBuffer = baos.toByteArray();
            baos.close();

            extractor = new MediaExtractor();
            // The extractor reads the same file again, only to get the container's track format.
            extractor.setDataSource(recordingFile.getPath());
            // A file with no tracks sets recordingData to null, which is handled as a discard
            // below.
            if (extractor.getTrackCount() == 0) {
                Log.w("VexoAnalytics", "Could not get metadata from session replay");
                recordingData = null;
            } else {
                MediaFormat format = extractor.getTrackFormat(0);
                // KEY_DURATION is in microseconds, and integer division truncates, so 59,900,000
                // µs becomes 59 s.
                long duration = format.getLong(MediaFormat.KEY_DURATION) / 1000000;

                long framesProcessed = 0;
                if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    // Frames per second times whole seconds, an estimated frame count: 3 fps over
                    // 60 s gives 180. It stays 0 when the track has no frame rate.
                    framesProcessed = format.getInteger(MediaFormat.KEY_FRAME_RATE) * duration;
                }
                // The id is the file name without extension. Encoded width and height come from
                // the track, while source width and height come from the metadata.
                recordingData = new RecordingData(
                        FileUtils.getBaseName(recordingFile.getName()),
                        metadata.appVersion,
                        compressedBuffer,
                        duration,
                        framesProcessed,
                        metadata.timestamp,
                        format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT),
                        metadata.width,
                        metadata.height
                );
            }
        } catch (Exception e) {
            // Any failure here, such as an IO error, a class mismatch or a missing format key,
            // leads to a discard rather than a retry.
            recordingData = null;
        } finally {
            // Releasing in finally frees the extractor on success and on every exception path.
            if (extractor != null) {
                extractor.release();
            }
        }

        if (recordingData == null) {
            Log.e("VexoAnalytics", "Failed to read session replay. Discarding it.");
            FileUtils.deleteDirectory(recordingFile.getParentFile());
            return Result.failure();
        }

        // Defaults are 5 to 300 seconds. With the default minimum, a 4 s recording is dropped, and
        // 300 s is still accepted because the test is strictly greater.
        double sessionReplayMaxDuration = getInputData().getDouble("session_replay_max_duration", 300);
        double sessionReplayMinDuration = getInputData().getDouble("session_replay_min_duration", 5);
        if (recordingData.durationInSeconds > sessionReplayMaxDuration || recordingData.durationInSeconds < sessionReplayMinDuration) {
            Log.i("VexoAnalytics", "Session replay duration outside of range. Discarding it.");
            // If duration is outside of the allowed range, delete the files
            FileUtils.deleteDirectory(recordingFile.getParentFile());
            return Result.failure();
        }

        // try-with-resources closes the response on every branch.
        try (Response response = uploadSessionReplay(apiKey, deviceId, recordingData)) {
            if (response.isSuccessful()) {
                // delete files from storage
                FileUtils.deleteDirectory(recordingFile.getParentFile());
                return Result.success();
            } else if (response.code() == 401) {
                FileUtils.deleteDirectory(recordingFile.getParentFile());
                return Result.failure();
            }
        } catch (IOException e) {
            Log.w("VexoAnalytics", String.format("Unable to send session replay: %s", e.getMessage()));
            // Network failures ask WorkManager to run the job again, which raises the run attempt
            // count checked above.
            return Result.retry();
        }

        // Other non-success codes, such as 500, keep the files and retry.
        return Result.retry();
    }
}
