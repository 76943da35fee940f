package co.gallavik.vexoanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import recording.RecordingMetadata;

@RunWith(RobolectricTestRunner.class)
public class VexoAnalyticsTest {
    private final MockWebServer server = new MockWebServer();
    private Activity activity;
    private TextView text;
    private VexoAnalytics analytics;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        text = new TextView(activity);
        text.setText("Checkout");
        activity.setContentView(text);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.1.0";
        // The app's part: WorkManager with executors that run enqueued work at once.
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(activity.getApplicationContext(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // An encoder that turns each frame into 4 bytes, so the file's size counts the frames.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(320 * 470 * 3 / 2, 16,
                (input, output) -> output.put(new byte[input.remaining() > 0 ? 4 : 0])));
        server.start();
        SessionReplayWorker.apiUrl = server.url("/api").toString();
        analytics = new VexoAnalytics();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static Map<String, Object> config(Object... entries) {
        Map<String, Object> map = new HashMap<>();
        map.put("enabled", true);
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }

    /** Runs what is due on the main looper, where WorkManager starts enqueued work. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void record(String id, int seconds) throws Exception {
        analytics.startRecording(id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private File video(String id) {
        return new File(analytics.recordingsDir, id + "/" + id + ".mp4");
    }

    /** Makes the mp4 readable by the upload job: Robolectric's extractor knows only given tracks. */
    private void track(File video, long durationUs) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 470);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 3);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getPath()), format, new byte[0]);
    }

    /** A finished recording of the given length, handed to onRecordingComplete as the recorder does. */
    private File finished(String id, long durationUs) throws Exception {
        File video = video(id);
        video.getParentFile().mkdir();
        Files.write(video.toPath(), "frames".getBytes());
        track(video, durationUs);
        analytics.onRecordingComplete(video);
        idle();
        return video;
    }

    private ListenableWorker.Result runUploadJob(File video, int runAttemptCount) {
        Data input = new Data.Builder()
                .putString("session_replay_api_key", "key")
                .putString("session_replay_device_id", "device")
                .putString("session_replay_recording_uri", video.getPath())
                .putString("session_replay_metadata_uri", new File(video.getParentFile(), "a.dat").getPath())
                .build();
        return new SessionReplayWorker(activity, new WorkerParameters(UUID.randomUUID(), input, java.util.List.of(), null,
                runAttemptCount, Runnable::run, null, null, null, null)).doWork();
    }

    @Test
    public void recordsTheRootViewAndUploadsTheFinishedRecording() throws Exception {
        analytics.configure("key", "device", config("quality", "low", "minDuration", 2), activity);
        long before = System.currentTimeMillis();
        record("session", 4);
        track(video("session"), 4_000_000);
        server.enqueue(new MockResponse().setResponseCode(500));
        analytics.stopRecording();
        idle();

        // A 500 keeps the files for a retry, so what was written can be read.
        assertEquals(4 * 13, video("session").length());
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/api/devices/device/recordings/session", request.getPath());
        assertEquals("2.1.0", request.getHeader("x-vexo-recordings-app-version"));
        assertEquals("12", request.getHeader("x-vexo-recordings-frames-processed"));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(video("session").getParentFile(), "session.dat")))) {
            RecordingMetadata metadata = (RecordingMetadata) in.readObject();
            assertEquals("2.1.0", metadata.appVersion);
            assertEquals(320, metadata.width);
            assertEquals(470, metadata.height);
            assertTrue(metadata.timestamp >= before && metadata.timestamp <= System.currentTimeMillis());
        }
    }

    @Test
    public void captureLimitAndChangesModeBoundTheFramesEncoded() throws Exception {
        analytics.configure(null, null, config("captureLimit", 5), activity);
        record("limited", 10);
        assertFalse(analytics.recorder.recording);
        assertEquals(4 * 5, video("limited").length());

        analytics = new VexoAnalytics();
        analytics.configure(null, null, config("captureMode", "changes"), activity);
        record("still", 3);
        text.setText("Paid");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        analytics.stopRecording();
        assertEquals(4 * 2, video("still").length());
    }

    @Test
    public void startKeepsStorageUnder50MiBAndSkipsReusedIds() throws Exception {
        analytics.configure(null, null, config(), activity);
        File oldest = new File(analytics.recordingsDir, "oldest");
        File newer = new File(analytics.recordingsDir, "newer");
        oldest.mkdir();
        newer.mkdir();
        new RandomAccessFile(new File(oldest, "oldest.mp4"), "rw").setLength(30L << 20);
        RandomAccessFile newerVideo = new RandomAccessFile(new File(newer, "newer.mp4"), "rw");
        newerVideo.setLength((20L << 20) - 1);
        oldest.setLastModified(1000);
        newer.setLastModified(2000);

        // Reused IDs record nothing.
        analytics.startRecording("newer");
        assertFalse(analytics.recorder.recording);

        record("a", 1);
        analytics.stopRecording();
        assertTrue(oldest.exists());

        newerVideo.setLength(20L << 20);
        newerVideo.close();
        record("b", 1);
        analytics.stopRecording();
        assertFalse(oldest.exists());
        assertTrue(newer.exists());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1080dp-h2400dp")
    public void qualityPicksEncoderSettingsFittedToTheRootView() throws Exception {
        analytics.configure(null, null, config("quality", "medium"), activity);
        analytics.startRecording("a");
        assertEquals(579840, analytics.recorder.encoderSettings.bitrate);
        assertEquals(5, analytics.recorder.encoderSettings.frameRate);
        assertEquals(640, analytics.recorder.encoderSettings.width);
        assertEquals(1422, analytics.recorder.encoderSettings.height);
    }

    @Test
    public void disablingDeletesTheRunningRecording() throws Exception {
        analytics.configure("key", "device", config(), activity);
        record("a", 1);
        analytics.configure("key", "device", config("enabled", false), activity);
        idle();
        assertFalse(analytics.recorder.recording);
        assertFalse(video("a").getParentFile().exists());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void fullConfigureUploadsPendingRecordingsAndDeletesThem() throws Exception {
        analytics.configure(null, null, config(), activity);
        File video = finished("old", 6_000_000);
        server.enqueue(new MockResponse());
        analytics.configure("key", "device", config(), activity);
        idle();

        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("/api/devices/device/recordings/old", request.getPath());
        assertEquals("key", request.getHeader("X-Api-Key"));
        assertEquals("6", request.getHeader("x-vexo-recordings-duration-in-seconds"));
        assertEquals("18", request.getHeader("x-vexo-recordings-frames-processed"));
        assertEquals("320", request.getHeader("x-vexo-recordings-source-width"));
        assertEquals("470", request.getHeader("x-vexo-recordings-height"));
        Buffer body = request.getBody();
        body.skip(body.indexOf(ByteString.of((byte) 0x1f, (byte) 0x8b)));
        assertEquals("frames", new String(new GZIPInputStream(body.inputStream()).readAllBytes()));
        assertFalse(video.getParentFile().exists());
    }

    @Test
    public void uploadJobDeletesOn401AndOnEveryDiscard() throws Exception {
        analytics.configure("key", "device", config("maxDuration", 10.0), activity);
        server.enqueue(new MockResponse().setResponseCode(401));
        assertFalse(finished("rejected", 6_000_000).getParentFile().exists());
        assertFalse(finished("long", 11_000_000).getParentFile().exists());

        File video = video("a");
        video.getParentFile().mkdir();
        video.createNewFile();
        analytics.uploader.upload(activity, video, new File(video.getParentFile(), "a.dat"));
        idle();
        assertFalse(video.getParentFile().exists());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void uploadJobRetriesKeepingTheFilesUntilItsFourthRun() throws Exception {
        analytics.configure("key", "device", config(), activity);
        server.enqueue(new MockResponse().setResponseCode(500));
        File video = finished("a", 6_000_000);
        assertTrue(video.exists());

        server.shutdown();
        assertEquals(ListenableWorker.Result.retry(), runUploadJob(video, 1));
        assertTrue(video.exists());
        assertEquals(ListenableWorker.Result.failure(), runUploadJob(video, 3));
        assertFalse(video.getParentFile().exists());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void unconfiguredOrWithoutActivityThrows() {
        assertThrows(VexoAnalyticsException.class, () -> analytics.startRecording("a"));
        assertThrows(VexoAnalyticsException.class, () -> analytics.stopRecording());
        assertThrows(VexoAnalyticsException.class, () -> analytics.configure("key", "device", config(), null));
    }

    @Test
    public void blurImageSoftensAnEdgeAndRejectsWhatIsNoImage() throws Exception {
        Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        image.setPixel(10, 5, Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        byte[] result = Base64.decode(analytics.blurImage(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), 2), Base64.DEFAULT);
        Bitmap blurred = BitmapFactory.decodeByteArray(result, 0, result.length);
        assertEquals(20, blurred.getWidth());
        assertEquals(10, blurred.getHeight());
        assertEquals(Color.rgb(10, 10, 10), blurred.getPixel(9, 4));
        assertEquals(Color.rgb(10, 10, 10), blurred.getPixel(10, 5));
        assertEquals(Color.BLACK, blurred.getPixel(13, 5));

        assertThrows(VexoAnalyticsException.class, () -> analytics.blurImage("bm90IGFuIGltYWdl", 2));
    }
}
