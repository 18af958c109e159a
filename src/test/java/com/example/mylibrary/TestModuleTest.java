package com.example.mylibrary;

import static com.example.mylibrary.HostActivity.answer;
import static com.example.mylibrary.HostActivity.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;

/** TestModule as a uni-app page uses it: got by its registered name, answering the page's callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestModuleTest.DeviceExtractor.class, TestModuleTest.DeviceRetriever.class})
public class TestModuleTest {
    // The authority under which DocumentProvider is registered, and the host of every document URI
    // used here.
    private static final String DOCUMENTS = "com.bribelix.art.documents";
    // Twelve bytes. The picked copy must equal them byte for byte.
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    /**
     * MediaExtractor as a device reads a video: a sample a byte, one every half second, a key frame every
     * second. Its path form opens files, not content:// URIs.
     */
    @Implements(MediaExtractor.class)
    public static class DeviceExtractor {
        /**
         * Static, so registrations would leak from one run into the next; openPage clears it. The
         * key is the exact path or URI string.
         */
        private static final Map<String, List<Map.Entry<MediaFormat, byte[]>>> SOURCES = new HashMap<>();
        /**
         * An unknown source gives an empty list, so getTrackCount is 0 rather than failing.
         */
        private List<Map.Entry<MediaFormat, byte[]>> tracks;
        private byte[] samples;
        /**
         * Index into the selected track. Sample i is at i × 0.5 s, and even indices are key
         * frames.
         */
        private int sample;

        static void addTrack(String source, MediaFormat format, byte[] samples) {
            SOURCES.computeIfAbsent(source, key -> new ArrayList<>()).add(Map.entry(format, samples));
        }

        @Implementation
        protected void setDataSource(String path) throws IOException {
            // Only the path form refuses content: strings. The Uri form below accepts them.
            if (path.startsWith("content:")) {
                throw new IOException("Failed to instantiate extractor.");
            }
            tracks = SOURCES.getOrDefault(path, List.of());
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
            // Looks up by uri.toString(), so documents must be registered under the same string
            // the module was given.
            tracks = SOURCES.getOrDefault(uri.toString(), List.of());
        }

        @Implementation
        protected int getTrackCount() {
            return tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return tracks.get(index).getKey();
        }

        @Implementation
        protected void selectTrack(int index) {
            // Selecting a track replaces the previous selection and restarts at sample 0.
            samples = tracks.get(index).getValue();
            sample = 0;
        }

        @Implementation
        protected void unselectTrack(int index) {
            // After unselect, samples is null, so reads fail until another track is selected.
            samples = null;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // The index is whole seconds × 2, which is the key frame at or before timeUs. Only
            // SEEK_TO_CLOSEST_SYNC moves on to the next key frame, when the fraction is at least
            // 0.5 s. For example, 1_400_000 gives 2 (1.0 s), and 1_600_000 with closest-sync gives
            // 4 (2.0 s).
            boolean nextIsCloser = timeUs % 1_000_000 >= 500_000;
            sample = (int) (timeUs / 1_000_000) * 2
                    + (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && nextIsCloser ? 2 : 0);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // -1 means the end of the track.
            if (sample >= samples.length) {
                return -1;
            }
            // An absolute put leaves the buffer's position unchanged. The return value is the
            // size, always one byte.
            buffer.put(offset, samples[sample]);
            return 1;
        }

        @Implementation
        protected long getSampleTime() {
            // Past the end the time is -1.
            return sample < samples.length ? sample * 500_000L : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            // Even indices are sync samples, which gives a key frame every second.
            return sample % 2 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected boolean advance() {
            // Increments first, so this returns false once the index is past the last sample.
            return ++sample < samples.length;
        }
    }

    /** MediaMetadataRetriever as a device's: its path form opens files, not content:// URIs. */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceRetriever extends ShadowMediaMetadataRetriever {
        @Override
        @Implementation
        protected void setDataSource(String path) {
            // A content: string fails as it would on a device. Any other path goes to the base
            // shadow's registrations.
            if (path.startsWith("content:")) {
                throw new IllegalArgumentException("setDataSource failed");
            }
            super.setDataSource(path);
        }
    }

    /** Serves the files of the app's cache folder as content:// documents, as a document app does. */
    public static class DocumentProvider extends ContentProvider {
        private File file(Uri uri) {
            // Only the last segment is used: ".../42" maps to cache/42, which does not exist, and
            // ".../clip.mp4" maps to the clip written in openPage.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The display name is the last segment, so document "42" has a name with no extension.
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always opened read-only, whatever mode the caller asks for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns 0 when the file is missing or not deleted. The "gone.mp4" delete case relies
            // on that.
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every document reports video/mp4, whatever its name.
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<HostActivity> controller;
    private HostActivity activity;
    private TestModule module;
    private File video;
    private String missing;
    private String document;

    @Before
    public void openPage() throws Exception {
        // Clears the static track registrations from earlier runs.
        DeviceExtractor.SOURCES.clear();
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        module = (TestModule) activity.page.getModule("TestModule");
        video = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), VIDEO);
        missing = new File(activity.getCacheDir(), "gone.mp4").getPath();
        Robolectric.setupContentProvider(DocumentProvider.class, DOCUMENTS);
        // No cache file stands behind "42". Only shadow registrations keyed by this string give it
        // media.
        document = "content://" + DOCUMENTS + "/42";
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        // Reads keys and values in pairs. An odd count would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static int code(HostActivity.Call call) throws InterruptedException {
        // Unboxes "code"; an answer without it would throw NullPointerException.
        return (Integer) answer(call).get("code");
    }

    @Test
    public void extractsTheFrameAtTheTimeAsJpegUnderVideoFrames() throws Exception {
        // Registered at 1_500_000 µs, which is the 1.5 s passed below.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1_500_000L,
                Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));

        Map<String, Object> result = answer(a -> module.extractVideoFrame(video.getPath(), 1.5, a::accept));

        assertEquals(0, result.get("code"));
        File image = new File((String) result.get("imagePath"));
        assertEquals("video_frames", image.getParentFile().getName());
        assertTrue(image.getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(image.toPath());
        // Only the first two bytes are checked, not the image's size or pixels.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // Registered through the Context/Uri form, since the path form refuses content: strings.
        ShadowMediaMetadataRetriever.addFrame(activity, Uri.parse(document), 1_500_000L,
                Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        assertEquals(0, code(a -> module.extractVideoFrame(document, 1.5, a::accept)));
    }

    @Test
    public void frameErrors() throws Exception {
        // No time given: -1.
        assertEquals(-1, code(a -> module.extractVideoFrameJSON(json("videoSrc", video.getPath()), a::accept)));
        // Missing file: -2.
        assertEquals(-2, code(a -> module.extractVideoFrame(missing, 1, a::accept)));
        // The file exists, but no frame is registered at 9 s: -3.
        assertEquals(-3, code(a -> module.extractVideoFrameJSON(
                json("videoSrc", video.getPath(), "time", 9), a::accept)));
    }

    @Test
    public void readsTheDurationInMilliseconds() throws Exception {
        // Text "4200" is answered below as the long 4200.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");

        Map<String, Object> result = answer(a -> module.getVideoLongJSON(json("videoSrc", video.getPath()), a::accept));

        assertEquals(0, result.get("code"));
        assertEquals(4200L, result.get("duration"));

        // The document's duration is registered under its URI string.
        ShadowMediaMetadataRetriever.addMetadata(document, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        assertEquals(4200L, answer(a -> module.getVideoLong(document, a::accept)).get("duration"));
    }

    @Test
    public void durationErrors() throws Exception {
        // No videoSrc key: -1. A blank path on the next line gives -1 too.
        assertEquals(-1, code(a -> module.getVideoLongJSON(json(), a::accept)));
        assertEquals(-1, code(a -> module.getVideoLong(" ", a::accept)));
        assertEquals(-2, code(a -> module.getVideoLong("file://" + missing, a::accept)));
        // The clip exists, but no duration is registered for it: -3.
        assertEquals(-3, code(a -> module.getVideoLong(video.getPath(), a::accept)));
    }

    @Test
    public void trimsThroughTheMuxerIntoTrimmedVideos() throws Exception {
        // Four video samples at 0–1.5 s and two audio samples at 0–0.5 s, all within 0–2 s. The
        // file holds every video byte, then every audio byte.
        byte[] frames = {1, 2, 3, 4};
        byte[] sound = {5, 6};
        DeviceExtractor.addTrack(video.getPath(), MediaFormat.createVideoFormat("video/avc", 320, 240), frames);
        DeviceExtractor.addTrack(video.getPath(), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), sound);

        Map<String, Object> result = answer(a -> module.getVideoFrame(video.getPath(), 0, 2, a::accept));

        assertEquals(0, result.get("code"));
        File trimmed = new File((String) result.get("filePath"));
        assertEquals("trimmed_videos", trimmed.getParentFile().getName());
        assertTrue(trimmed.getName().startsWith("clip_trimmed_"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, Files.readAllBytes(trimmed.toPath()));
    }

    @Test
    public void trimStartsAtTheKeyFrameBeforeTheStartTime() throws Exception {
        byte[] frames = {10, 11, 12, 13, 14, 15};
        byte[] sound = {20, 21, 22, 23, 24, 25};
        DeviceExtractor.addTrack(video.getPath(), MediaFormat.createVideoFormat("video/avc", 320, 240), frames);
        DeviceExtractor.addTrack(video.getPath(), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), sound);

        // Start 1.4 s seeks back to the key frame at 1.0 s, which is index 2, in both tracks. End
        // 2.6 s takes up to index 5 at 2.5 s, so 12–15 and 22–25 are kept.
        Map<String, Object> result = answer(a -> module.getVideoFrame(video.getPath(), 1.4, 2.6, a::accept));

        assertArrayEquals(new byte[] {12, 13, 14, 15, 22, 23, 24, 25},
                Files.readAllBytes(new File((String) result.get("filePath")).toPath()));
    }

    @Test
    public void trimsAContentUriWhoseNameHasNoExtension() throws Exception {
        // A single video track registered under the document string, read through the extractor's
        // Uri form.
        DeviceExtractor.addTrack(document, MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[] {1, 2});

        Map<String, Object> result = answer(a -> module.getVideoFrame(document, 0, 1, a::accept));

        assertEquals(0, result.get("code"));
        File trimmed = new File((String) result.get("filePath"));
        // The display name "42" has no extension, so the output takes ".mp4".
        assertTrue(trimmed.getName().startsWith("42_trimmed_") && trimmed.getName().endsWith(".mp4"));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(trimmed.toPath()));
    }

    @Test
    public void trimErrors() throws Exception {
        // The source has only an audio track, which gives the -4 case below.
        DeviceExtractor.addTrack(video.getPath(), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1),
                new byte[] {5});

        // No endTime: -1.
        assertEquals(-1, code(a -> module.getVideoFrameJSON(
                json("videoSrc", video.getPath(), "startTime", 0), a::accept)));
        // Missing file: -2. An empty range gives -3 on the next line, and so does a negative
        // start.
        assertEquals(-2, code(a -> module.getVideoFrame(missing, 0, 1, a::accept)));
        assertEquals(-3, code(a -> module.getVideoFrame(video.getPath(), 2, 2, a::accept)));
        assertEquals(-3, code(a -> module.getVideoFrame(video.getPath(), -1, 2, a::accept)));
        // No video track: -4.
        assertEquals(-4, code(a -> module.getVideoFrame(video.getPath(), 0, 1, a::accept)));
    }

    /** Opens the picker from the page and answers it through the Activity, as the document app does. */
    private Map<String, Object> pick(JSONObject options, int resultCode, Uri picked) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        // The picker is started from the Activity for a result. The shadow then delivers the
        // result through HostActivity.onActivityResult to the page.
        module.openFilePicker(options, answer::complete);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // The result intent carries the picked URI as its data and answers the request the module
        // started.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().setData(picked));
        return await(answer);
    }

    @Test
    public void picksADocumentAndCopiesItUnderPicked() throws Exception {
        Uri picked = Uri.parse("content://" + DOCUMENTS + "/clip.mp4");

        // The mimeTypes option is given as a String array.
        Map<String, Object> result = pick(json("mimeTypes", new String[] {"video/mp4"}), Activity.RESULT_OK, picked);

        assertEquals(0, result.get("code"));
        File copy = new File((String) result.get("absolutePath"));
        assertEquals("file://" + copy, result.get("path"));
        assertEquals(new File(activity.getExternalFilesDir("Movies"), "picked/clip.mp4"), copy);
        assertArrayEquals(VIDEO, Files.readAllBytes(copy.toPath()));
        assertEquals(picked.toString(), result.get("uri"));
    }

    @Test
    public void picksADocumentWithoutCopyingIt() throws Exception {
        Uri picked = Uri.parse("content://" + DOCUMENTS + "/clip.mp4");

        // With copyToApp false, the answer's path is the content URI itself and no picked folder
        // is made.
        Map<String, Object> result = pick(json("copyToApp", false), Activity.RESULT_OK, picked);

        assertEquals(0, result.get("code"));
        assertEquals(picked.toString(), result.get("path"));
        assertFalse(new File(activity.getExternalFilesDir("Movies"), "picked").exists());
    }

    @Test
    public void pickerErrors() throws Exception {
        // Cancel, with no data: -2.
        assertEquals(-2, pick(null, Activity.RESULT_CANCELED, null).get("code"));

        // This picker gets no result, so the next open finds one still pending and answers -2.
        module.openFilePicker(null, answer -> { });
        assertEquals(-2, code(a -> module.openFilePicker(null, a::accept)));

        // An instance built on the Application has no Activity to start the picker from: -1.
        WXSDKInstance noActivity = new WXSDKInstance(RuntimeEnvironment.getApplication(), (type, params) -> { });
        TestModule detached = (TestModule) noActivity.getModule("TestModule");
        assertEquals(-1, code(a -> detached.openFilePicker(null, a::accept)));
    }

    @Test
    public void deletesPlainFileAndContentPaths() throws Exception {
        File plain = new File(activity.getCacheDir(), "a.mp4");
        File prefixed = new File(activity.getCacheDir(), "b.mp4");
        File document = new File(activity.getCacheDir(), "c.mp4");
        for (File file : new File[] {plain, prefixed, document}) {
            Files.write(file.toPath(), VIDEO);
        }

        assertEquals(0, code(a -> module.deleteFileByPath(plain.getPath(), a::accept)));
        assertEquals(0, code(a -> module.deleteFileJSON(json("path", "file://" + prefixed), a::accept)));
        Map<String, Object> result = answer(a -> module.deleteFileByPath(
                "content://" + DOCUMENTS + "/c.mp4", a::accept));

        assertEquals(true, result.get("deleted"));
        assertFalse(plain.exists() || prefixed.exists() || document.exists());
    }

    @Test
    public void deleteErrors() throws Exception {
        // A missing plain file still answers 0.
        assertEquals(0, code(a -> module.deleteFileByPath(missing, a::accept)));
        assertEquals(-1, code(a -> module.deleteFileJSON(json(), a::accept)));
        // An empty path and an options object without "path" both give -1.
        assertEquals(-1, code(a -> module.deleteFileByPath("", a::accept)));
        // The provider deletes nothing for gone.mp4, so the answer is -4.
        assertEquals(-4, code(a -> module.deleteFileByPath("content://" + DOCUMENTS + "/gone.mp4", a::accept)));
    }

    @Test
    public void destroyingTheActivityShutsTheModulesThreads() {
        // The controller passes through pause and stop before destroy, the same path a real
        // Activity takes.
        controller.pause().stop().destroy();

        // The rejection is thrown by the call itself rather than sent to the callback.
        assertThrows(RejectedExecutionException.class, () -> module.getVideoLong(video.getPath(), answer -> { }));
    }
}
