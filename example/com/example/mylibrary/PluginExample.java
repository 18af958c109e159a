/*
 * Drives TestModule and TestComponent in one Robolectric run and prints each answer and event. It
 * waits on the running count of printed lines before each next step, so progress depends on how
 * many lines arrived and not on what they say. The media shadows and the camera, permission and
 * surface setup must all be in place before the module or component is used. The surface must
 * become available before recording starts.
 */
package com.example.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: a uni-app page on an Activity uses TestModule and TestComponent by their registered names,
 * while this class plays the host and the devices (a back camera, both permissions, the preview surface,
 * a video whose duration and frame it gives to Robolectric's media shadows). Run it with
 * {@code mvn -q test -Dtest=PluginExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    /**
     * Filled by the page's callbacks and listener, and read only for its size by awaitPrinted.
     */
    private final List<String> printed = new ArrayList<>();

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    /** Runs the main looper until the page has printed count lines. */
    private void awaitPrinted(int count) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. It returns quietly on timeout, so a
        // missing answer shows only as fewer printed lines.
        for (int i = 0; i < 500 && printed.size() < count; i++) {
            // Runs the work queued on the main looper, so answers posted there reach the print
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener prints every "pathStatus" event. Of all other events, it prints only those
        // whose detail contains the preview-success log text.
        WXSDKInstance page = new WXSDKInstance(activity, (type, params) -> {
            if (type.equals("pathStatus")) {
                print("pathStatus event: " + params.get("detail"));
            } else if (String.valueOf(params.get("detail")).contains("预览会话创建成功")) {
                print("preview running");
            }
        });

        File video = new File(activity.getCacheDir(), "clip.mp4");
        // A small real file, so the path exists on disk. The duration and frame come from the
        // shadows, keyed by this path.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Metadata is registered as text: "4200" is read as 4200 ms.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        // Frame at 1_000_000 µs, which is 1.0 s. This matches the 1.0 passed to extractVideoFrame.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1_000_000L,
                Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));

        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The back camera offers a single output size, 1920x1080.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        TestModule module = (TestModule) page.getModule("TestModule");
        module.getVideoLong(video.getPath(), result -> print("getVideoLong: " + result));
        // Counts are cumulative: 1 after the duration answer, 2 after the frame answer.
        awaitPrinted(1);
        module.extractVideoFrame(video.getPath(), 1.0, result -> print("extractVideoFrame: " + result));
        awaitPrinted(2);

        TestComponent component = (TestComponent) page.createComponent("TestComponent");
        TextureView preview = (TextureView) ((FrameLayout) component.getHostView()).getChildAt(0);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        awaitPrinted(3);
        component.setupVideoRecording(new JSONObject(), result -> print("setupVideoRecording: " + result));
        component.startRecording(result -> print("startRecording: " + result), "demo");
        // Five means the setup and start answers have both arrived.
        awaitPrinted(5);
        component.stopRecording(result -> print("stopRecording: " + result));
        // Seven adds the stop answer and the "pathStatus" event sent when recording is saved.
        awaitPrinted(7);
        // Ends the page so its plugins release the camera and their work.
        page.onActivityDestroy();
    }
}
