/*
 * Each run gets a fresh HostActivity with a front camera "0", a back camera "1" with two output
 * sizes and both permissions granted. It then creates TestComponent and takes its TextureView as
 * the host view's first child. Progress shows up only through page events. "logInfo" details are
 * counted by exact funcName and errInfo text, and "pathStatus" details report saved, deleted or
 * error files. Recording needs surfaceAvailable to have run and the preview to be logged. The
 * recorder shadow makes prepare fail unless an output file was set.
 */
package com.example.mylibrary;

import static com.example.mylibrary.HostActivity.answer;
import static com.example.mylibrary.HostActivity.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.util.Size;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

/** TestComponent as a uni-app page uses it: created by its registered name, with the devices played. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestComponentTest.RecorderWithOutputFile.class)
public class TestComponentTest {
    /**
     * The order matters: assertArrayEquals at the permission-request check compares element by
     * element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /** The recorder as a device prepares it: it opens its output file, and refuses without one. */
    @Implements(MediaRecorder.class)
    public static class RecorderWithOutputFile extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void prepare() {
            try {
                // Without an output path the IOException is wrapped below, so prepare throws
                // IllegalStateException.
                if (getOutputPath() == null) {
                    throw new IOException("No valid output file");
                }
                // Mode "rw" creates the file if it is missing, so the output file exists from
                // prepare on.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                // prepare declares no checked exception here, so the failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            // The base shadow's prepare runs only after the file check passed.
            super.prepare();
        }
    }

    private ActivityController<HostActivity> controller;
    private HostActivity activity;
    private CameraManager cameras;
    private TestComponent component;
    private TextureView preview;
    private File videos;

    @Before
    public void openPage() throws Exception {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // The front camera is registered first, under "0", so the back camera is not simply the
        // first id.
        shadowOf(cameras).addCamera("0", front);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Two sizes, 1280x720 and 1920x1080, give the component a choice of output size.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1920, 1080)).build());
        shadowOf(cameras).addCamera("1", back);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);

        component = (TestComponent) activity.page.createComponent("TestComponent");
        preview = (TextureView) ((FrameLayout) component.getHostView()).getChildAt(0);
        // Movies/Camera under the external files folder. Expected video paths are built from it.
        videos = new File(activity.getExternalFilesDir("Movies"), "Camera");
    }

    /**
     * Counts "logInfo" details whose funcName and errInfo both match exactly.
     */
    private long logged(String funcName, String errInfo) {
        return activity.details("logInfo").stream().filter(detail ->
                detail.getString("funcName").equals(funcName) && detail.getString("errInfo").equals(errInfo)).count();
    }

    /** Plays the renderer: the TextureView's surface becomes available; then waits for the preview. */
    private void surfaceAvailable() throws InterruptedException {
        SurfaceTexture texture = new SurfaceTexture(0);
        // Also set on the view, so the view returns this texture as its own.
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
        // Waits until exactly one preview success is logged. A second success would never satisfy
        // this check.
        runUntil(() -> previews() == 1);
    }

    private long previews() {
        return logged("createPreviewSession", "预览会话创建成功");
    }

    private Map<String, Object> record(String name) throws InterruptedException {
        // c::accept adapts the future's Consumer to the component's callback type.
        return answer(c -> component.startRecording(c::accept, name));
    }

    private JSONObject pathStatus() throws InterruptedException {
        // Always returns the first "pathStatus" event, so later calls see that same event again.
        runUntil(() -> !activity.details("pathStatus").isEmpty());
        return activity.details("pathStatus").get(0);
    }

    private static JSONObject filePath(Object path) {
        // String.valueOf accepts a File or a String; a File becomes its path and a blank string
        // stays blank.
        return new JSONObject(Map.of("filePath", String.valueOf(path)));
    }

    private File video(String name) throws IOException {
        File video = new File(videos, name);
        // The Camera folder may not exist yet when no recording has run.
        video.getParentFile().mkdirs();
        // Twelve bytes, which is the fileSize expected by checkFileExistsReportsTheFile.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        return video;
    }

    @Test
    public void previewRunsOnTheBackCameraOnceTheSurfaceIsThere() throws Exception {
        surfaceAvailable();

        assertEquals(1, logged("openCamera", "相机打开成功"));
        assertEquals(1, previews());
    }

    @Test
    public void setupVideoRecordingSucceedsWithBothPermissions() throws Exception {
        // Both permissions are granted in openPage, so setup answers "success".
        assertEquals("success", answer(c -> component.setupVideoRecording(new JSONObject(), c::accept)).get("status"));
    }

    @Test
    public void setupVideoRecordingAsksForBothPermissionsWithoutThem() throws Exception {
        // Denying only audio is enough for the -1 answer, yet the request still lists both
        // permissions.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);

        Map<String, Object> result = answer(c -> component.setupVideoRecording(new JSONObject(), c::accept));

        assertEquals(-1, result.get("code"));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    @Test
    public void startRecordingRecordsToTheNamedVideo() throws Exception {
        surfaceAvailable();

        // " clip1 " is trimmed and framed as VID_clip1.mp4 under the videos folder.
        Map<String, Object> result = record(" clip1 ");

        assertEquals("success", result.get("status"));
        assertEquals(new File(videos, "VID_clip1.mp4").getPath(), result.get("filePath"));
    }

    @Test
    public void stopRecordingAnswersThePathAndSendsSaved() throws Exception {
        surfaceAvailable();
        String path = (String) record("clip2").get("filePath");

        Map<String, Object> result = answer(c -> component.stopRecording(c::accept));

        assertEquals("success", result.get("status"));
        assertEquals(path, result.get("filePath"));
        // The saved event carries the same path that stopRecording answered.
        assertEquals("saved", pathStatus().getString("status"));
        assertEquals(path, pathStatus().getString("filePath"));
    }

    @Test
    public void recordingRefusals() throws Exception {
        // Refused before any surface exists.
        assertEquals(-1, record("early").get("code"));
        surfaceAvailable();
        // The framed path VID_a/../../escaped.mp4 under videos would resolve to
        // Movies/escaped.mp4. It is refused, and the next line proves nothing was written there.
        assertEquals(-1, record("a/../../escaped").get("code"));
        assertFalse(new File(videos.getParentFile(), "escaped.mp4").exists());
        assertEquals("success", record("first").get("status"));
        // A second start during a recording is refused, and the first recording keeps going.
        assertEquals(-1, record("second").get("code"));
        assertEquals("success", answer(c -> component.stopRecording(c::accept)).get("status"));
        // After the one successful stop, another stop has nothing to stop.
        assertEquals(-1, answer(c -> component.stopRecording(c::accept)).get("code"));
    }

    @Test
    public void deleteVideoFileDeletesAVideoAndSendsDeleted() throws Exception {
        File video = video("VID_old.mp4");

        Map<String, Object> result = answer(c -> component.deleteVideoFile(filePath(video), c::accept));

        assertEquals("success", result.get("status"));
        assertFalse(video.exists());
        assertEquals("deleted", pathStatus().getString("status"));
        assertEquals(video.getPath(), pathStatus().getString("filePath"));
    }

    @Test
    public void deleteVideoFileRefusals() throws Exception {
        // Camera2 is a sibling folder whose path starts with the same text as the videos path.
        File outside = new File(videos.getPath() + "2", "VID_kept.mp4");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), new byte[] {1});
        // Movies/VID_kept.mp4, reached below through "/../" from the videos folder.
        File upward = new File(videos.getParentFile(), "VID_kept.mp4");
        Files.write(upward.toPath(), new byte[] {1});
        File notVideo = video("notes.txt");

        // A blank path is refused.
        assertEquals(-1, answer(c -> component.deleteVideoFile(filePath(" "), c::accept)).get("code"));
        assertEquals(-1, answer(c -> component.deleteVideoFile(filePath(outside), c::accept)).get("code"));
        assertEquals(-1, answer(c -> component.deleteVideoFile(
                filePath(videos + "/../VID_kept.mp4"), c::accept)).get("code"));
        // A missing file inside the folder answers with this message rather than only a code.
        assertEquals("文件不存在", answer(c -> component.deleteVideoFile(
                filePath(new File(videos, "VID_none.mp4")), c::accept)).get("message"));
        // A name without the VID_ prefix or video extension is refused, even inside the folder.
        assertEquals(-1, answer(c -> component.deleteVideoFile(filePath(notVideo), c::accept)).get("code"));
        // None of the refused files was deleted.
        assertTrue(outside.exists() && upward.exists() && notVideo.exists());
    }

    @Test
    public void checkFileExistsReportsTheFile() throws Exception {
        File video = video("VID_a.mp4");

        Map<String, Object> found = answer(c -> component.checkFileExists(filePath(video), c::accept));
        Map<String, Object> missing = answer(c -> component.checkFileExists(
                filePath(new File(videos, "VID_none.mp4")), c::accept));

        assertEquals(true, found.get("exists"));
        // The size is a long: twelve bytes from video().
        assertEquals(12L, found.get("fileSize"));
        assertEquals("VID_a.mp4", found.get("fileName"));
        assertEquals(true, found.get("canRead"));
        assertEquals(false, missing.get("exists"));
        // A missing file's answer carries no size at all, not a zero.
        assertFalse(missing.containsKey("fileSize"));
    }

    @Test
    public void pauseStopsTheRecordingClosesTheCameraAndItsThreadAndResumeReopensThem() throws Exception {
        surfaceAvailable();
        String path = (String) record("before").get("filePath");

        // Pausing the Activity stops the recording and logs the stop once.
        controller.pause();
        assertEquals(1, logged("stopRecording", "MediaRecorder停止成功"));
        assertEquals(path, pathStatus().getString("filePath"));
        assertEquals(-1, record("paused").get("code"));
        // While paused, even a check on the existing videos folder is refused.
        assertEquals(-1, answer(c -> component.checkFileExists(filePath(videos), c::accept)).get("code"));

        controller.resume();
        // Resume reopens the camera and logs a second preview success, so the count must reach 2.
        runUntil(() -> previews() == 2);
        assertEquals(2, previews());
        assertEquals("success", record("resumed").get("status"));
    }

    @Test
    public void destroyWhileRecordingStopsTheRecordingFirst() throws Exception {
        surfaceAvailable();
        String path = (String) record("last").get("filePath");

        // The controller moves through pause and stop before destroy. The recording is already
        // stopped and saved by then.
        controller.pause().stop().destroy();

        assertEquals("saved", pathStatus().getString("status"));
        assertEquals(path, pathStatus().getString("filePath"));
    }

    @Test
    public void disconnectWhileRecordingStopsTheRecorderAndSendsAnError() throws Exception {
        surfaceAvailable();
        record("cut");

        // Fires the camera's disconnected callback while the recorder is running.
        shadowOf(cameras).triggerDisconnect();

        assertEquals("error", pathStatus().getString("status"));
        assertEquals(1, logged("handleRecordingStopOnCameraDisconnected", "MediaRecorder停止成功"));
        // The recording already ended on disconnect, so a later stop is refused.
        assertEquals(-1, answer(c -> component.stopRecording(c::accept)).get("code"));
    }
}
