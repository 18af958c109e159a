/*
 * Shows a camera preview in a TextureView and records MP4 video with MediaRecorder into the app's
 * external Movies/Camera directory, exposed to Weex JavaScript as a component that can also delete
 * or check files. The constructor picks a camera and a preview size. When the texture surface
 * becomes available, setupCamera, openCamera and createPreviewSession run in turn. startRecording
 * builds a recorder and swaps to a session that feeds both the preview and recorder surfaces.
 * stopRecording finalizes the file and restores the preview-only session after a short delay.
 * Camera callbacks and file work run on a background HandlerThread, while JS callbacks and events
 * are routed to the main looper through safeInvokeCallback and fireCustomEvent. Fields such as
 * isRecording, captureSession and the surfaces are therefore read and written from both threads.
 */
package com.example.mylibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXLogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相机视频录制组件
 * 
 * - 预览通过TextureView显示，并对预览画面应用270度旋转变换
 * - 录制使用MediaRecorder，未设置Orientation Hint
 */
public class TestComponent extends WXComponent {
    /**
     * Shared tag for all logcat and WXLogUtils output. logInfo also sends the function name
     * separately inside each logInfo event.
     */
    private static final String TAG = "TestComponent";

    // 相机和权限相关
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    // 核心组件
    private CameraManager cameraManager;
    /**
     * Set in onOpened on the background thread and cleared by closeCamera, onDisconnected and
     * onError. Both session builders return early while it is null.
     */
    private CameraDevice cameraDevice;
    /**
     * Holds at most one session. Both session builders close the previous session before creating
     * a new one, and a session is stored only from its onConfigured callback.
     */
    private CameraCaptureSession captureSession;
    /**
     * A new recorder is created for each recording. After a stop it is only reset and kept, until
     * the next setupMediaRecorder or closeCamera releases it.
     */
    private MediaRecorder mediaRecorder;

    // 主线程Handler - 用于确保所有回调都在主线程执行
    private Handler mainHandler;
    
    // UI组件
    private FrameLayout container;
    /**
     * Created in the constructor but attached to the container only in initComponentHostView. Its
     * SurfaceTexture listener drives camera opening and teardown.
     */
    private TextureView textureView;
    
    // Surface和状态管理
    private Surface previewSurface;
    /**
     * Obtained from the recorder after prepare(). It is released and nulled when a recording
     * stops, in closeCamera, and in the camera-disconnect handler.
     */
    private Surface recorderSurface;
    /**
     * True only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed. setupCamera,
     * createPreviewSession and startRecording refuse to run while it is false.
     */
    private boolean isTextureReady = false;
    /**
     * Becomes true only after mediaRecorder.start() succeeds inside the recording session's
     * onConfigured, which runs on the background thread. stopRecording and the disconnect handler
     * clear it before stopping the recorder, so a second stop gets the "no recording" failure.
     */
    private boolean isRecording = false;
    /**
     * Assigned at every startRecording and kept after the stop so the stop callback and the saved
     * event can report it. It is null when generateVideoPath fails.
     */
    private String currentVideoPath;
    /**
     * Chosen once by preInitializeCamera and never changed afterwards. Null means no usable camera
     * was found, and setupCamera then refuses to open anything.
     */
    private String cameraId;
    /**
     * Characteristics of the chosen camera. They are read only to obtain the stream configuration
     * map for the preview size.
     */
    private CameraCharacteristics cameraCharacteristics;

    // 相机旋转角度
    private static final int CAMERA_ROTATION = 270;

    // 预览旋转角度
    private static final int PREVIEW_ROTATION = 270;

    /**
     * Null when the camera reports no stream configuration map; setupCamera then refuses to run.
     * The recording size is fixed separately in setupMediaRecorder and does not follow this value.
     */
    private Size previewSize;

    // 后台线程和Handler
    private HandlerThread backgroundThread;
    /**
     * Null while the background thread is stopped. In that state deleteVideoFile and
     * checkFileExists answer with a failure, and the disconnect handler does nothing.
     */
    private Handler backgroundHandler;

    /**
     * 组件构造函数
     * 
     * 1. 预初始化所有必要组件
     * 2. 创建HandlerThread避免阻塞主线程
     * 3. 预初始化相机
     * 
     * @param instance WXSDKInstance实例
     * @param parent 父容器
     * @param basicComponentData 组件数据
     */
    public TestComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        // The super constructor must run first, because getContext below is resolved through the
        // base component.
        super(instance, parent, basicComponentData);

        // Every setup step sits in one try block, so a failure stops the remaining steps and
        // leaves their fields null. The exception is only logged and never rethrown. The order is:
        // system camera manager, main Handler, container and TextureView, background thread, then
        // camera selection.
        try {
            // 使用Android原生Log确保在任何情况下都能看到
            Log.d(TAG, "=== TestComponent 构造函数开始 ===");


            // 验证关键系统组件可用性
            Context context = getContext();
            logDebug(TAG, "获取Context: " + (context != null ? "成功" : "失败"));

            // Used both by camera selection in preInitializeCamera and by openCamera. If the
            // context is null, this line throws and the catch below handles it.
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            logDebug(TAG, "获取CameraManager: " + (cameraManager != null ? "成功" : "失败"));

            // Every JS callback and custom event raised off the main thread is posted through this
            // Handler, and so are the delayed transform and preview-restore tasks.
            mainHandler = new Handler(Looper.getMainLooper());
            logDebug(TAG, "创建主线程Handler");

            // 预创建容器视图
            container = new FrameLayout(context);
            logDebug(TAG, "创建FrameLayout容器");

            // Only created here. initComponentHostView adds it to the container and installs the
            // listener that reacts to surface creation.
            textureView = new TextureView(context);
            logDebug(TAG, "创建TextureView");

            // 启动后台线程用于相机操作
            startBackgroundThread();
            logDebug(TAG, "启动后台线程");

            // 预初始化相机

            preInitializeCamera();
            // By this point cameraId and previewSize are known, or still null if no camera
            // qualified. setupCamera later checks both before opening anything.
            logDebug(TAG, "预初始化相机");

            // 记录组件初始化完成
            logInfo(TAG, "组件构造函数调用完成", "0");

            Log.d(TAG, "=== TestComponent 构造函数结束 ===");

        } catch (Exception e) {
            // A failure is reported twice: as a stack trace in logcat, and as an error-level
            // logInfo that also tries to fire a logInfo event.
            logError(TAG, "初始化失败", e);
            logInfo(TAG, "初始化失败: " + e.getMessage(), "1");
        }
    }

    /**
     * Weex calls this method to obtain the host view. It returns the prebuilt container holding
     * the TextureView and registers the surface listener that starts, resizes and tears down the
     * camera pipeline.
     */
    @Override
    protected FrameLayout initComponentHostView(Context context) {
        try {
            // 添加TextureView到容器
            container.addView(textureView);

            // 设置TextureView监听器
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                	// 记录SurfaceTexture可用事件
                    logInfo("SurfaceTextureListener", "Surface可用: " + width + "x" + height, "0");
                    
                    // 标记Surface就绪并创建预览Surface
                    if (previewSurface != null) {
                        // Frees the Surface that wrapped an earlier texture, so that only one
                        // wrapper exists for the current SurfaceTexture.
                        previewSurface.release();
                    }
                    // This wrapper is the preview target for both the preview-only session and the
                    // two-surface recording session.
                    previewSurface = new Surface(surface);
                    isTextureReady = true;
                    
                    if (mainHandler != null) {
                        // setupCamera is queued on the main looper so it runs after this callback
                        // returns. When either permission is missing, nothing opens until a resume
                        // or a later surface event calls it again.
                        mainHandler.post(() -> {
                            // 检查权限并设置相机
                            if (checkPermissions()) {
                                setupCamera();
                            }
                        });
                    }
                }

                // When no session exists yet, nothing is done here, because createPreviewSession
                // applies the transform itself after it configures. Otherwise the new width and
                // height are applied after a 30 ms delay.
                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    // 记录Surface尺寸变化事件
                    logInfo("SurfaceTextureListener", "Surface尺寸改变: " + width + "x" + height, "0");
                    // 仅在已有捕获会话时应用变换
                    if (captureSession != null && mainHandler != null) {
                        // 延迟应用变换
                        mainHandler.postDelayed(() -> {
                            applyRotationTransform(width, height);
                        }, 30);
                    }
                }

                // Returning true tells TextureView to release the SurfaceTexture itself once this
                // method returns.
                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // 记录Surface销毁事件
                    logInfo("SurfaceTextureListener", "Surface销毁", "0");
                    // 标记Surface不可用并清理资源
                    isTextureReady = false;
                    // The recording is stopped and the camera closed so that no session renders
                    // into the surface. onSurfaceTextureAvailable reopens the camera.
                    if (isRecording) {
                        stopRecording(null);
                    }
                    closeCamera();
                    
                    // The wrapper is released after closeCamera and then nulled. setupCamera and
                    // startRecording check for null and refuse until a new texture arrives.
                    if (previewSurface != null) {
                        previewSurface.release();
                        previewSurface = null;
                    }
                    return true;
                }

                // Per-frame updates need no work, because the camera writes frames straight into
                // the texture.
                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    // Surface内容更新，无需处理
                }
            });

        } catch (Exception e) {
            // 记录初始化视图失败
            logInfo("initComponentHostView", "初始化视图失败: " + e.getMessage(), "1");
        }

        return container;
    }

    /**
     * If the texture survived the pause, its availability callback will not fire again, so the
     * camera is reopened here instead. The background thread is restarted first because
     * onActivityPause stopped it and camera callbacks are delivered on it.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // 重启后台线程
        if (backgroundThread == null) {
            startBackgroundThread();
        }

        // 记录组件恢复事件
        logInfo("onActivityResume", "组件恢复", "0");

        if (textureView != null && textureView.isAvailable()) {
            if (checkPermissions()) {
                setupCamera();
            }
        }
    }


    @Override
    public void onActivityPause() {
        // A recording is stopped first so that its file is finalized before closeCamera releases
        // the recorder. The camera is closed before the background thread stops, because camera
        // and session callbacks are delivered on backgroundHandler.
        if (isRecording) {
            stopRecording(null);
        }
        closeCamera();
        stopBackgroundThread();
        // 记录组件暂停事件
        logInfo("onActivityPause", "组件暂停", "0");
        super.onActivityPause();
    }

    /**
     * Performs the same teardown as onActivityPause and also releases both Surfaces. Exceptions
     * are caught so that super.destroy() always runs.
     */
    @Override
    public void destroy() {
        // 记录组件销毁开始事件
        logInfo("destroy", "开始销毁组件", "0");
        
        try {
            // 停止录制并清理资源
            if (isRecording) {
                stopRecording(null);
            }
            closeCamera();
            stopBackgroundThread();
            
            // 释放Surface资源
            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }
            if (recorderSurface != null) {
                recorderSurface.release();
                recorderSurface = null;
            }
            
            // 记录组件销毁完成事件
            logInfo("destroy", "组件销毁完成", "0");
        } catch (Exception e) {
            // 记录销毁异常
            logInfo("destroy", "销毁过程中出现异常: " + e.getMessage(), "1");
        }
        super.destroy();
    }

    /**
     * 初始化视频录制组件
     * 
     * @param options 配置选项
     * @param callback 初始化完成回调
     */
    @JSMethod
    public void setupVideoRecording(JSONObject options, JSCallback callback) {
        // Only permissions are checked here; the camera itself is opened by the surface listener.
        // When a permission is missing, the system request is started and failure is returned at
        // once, without waiting for the user's answer, so the caller has to invoke this again
        // after granting.
        logInfo("setupVideoRecording", "初始化视频录制组件", "0");

        // 验证权限并初始化组件
        if (!checkPermissions()) {
            requestPermissions();
            if (callback != null) {
                safeInvokeCallback(callback, 
                    createErrorResultMap(-1, "需要相机和录音权限"));
            }
            return;
        }

        // 记录组件初始化完成
        if (callback != null) {
            safeInvokeCallback(callback, 
                createSuccessResultMap("组件初始化完成", null));
        }
    }


    /**
     * 开始视频录制
     * 
     * @param callback 录制开始回调实例
     * @param customFileName 自定义文件名（不含扩展名，可选，为空时使用时间戳）
     */
    @JSMethod
    public void startRecording(JSCallback callback,String customFileName) {
        // 记录开始视频录制尝试
        if (isRecording) {
            // Starting while already recording fails immediately and leaves the running recording
            // untouched.
            logInfo("startRecording", "视频已经在录制中", "1");
            if (callback != null) {
                safeInvokeCallback(callback, 
                    createErrorResultMap(-1, "视频已经在录制中"));
            }
            return;
        }

        // 验证预览Surface是否可用
        if (!isTextureReady || previewSurface == null) {
            // The preview Surface is required because the recording session targets the preview
            // and the recorder at the same time.
            logInfo("startRecording", "预览Surface未准备好", "1");
            if (callback != null) {
                safeInvokeCallback(callback, 
                    createErrorResultMap(-1, "相机预览未准备好"));
            }
            return;
        }

        // A successful start is not answered here. createRecordingSession answers later from its
        // session callback on the background thread. Only exceptions thrown while building the
        // recorder, such as an IOException from prepare(), reach this catch, which fires an error
        // event and answers the callback.
        try {
            // 准备录制参数
            currentVideoPath = generateVideoPath(customFileName);
            // Must run before createRecordingSession, which needs the recorderSurface that
            // prepare() produces.
            setupMediaRecorder();
            createRecordingSession(callback);

        } catch (Exception e) {
            // 记录录制启动失败信息
            logInfo("startRecording", "开始录制失败: " + e.getMessage(), "1");
            // 通知主项目录制启动失败
            notifyRecordingError("录制失败: " + e.getMessage());
            if (callback != null) {
                safeInvokeCallback(callback, 
                    createErrorResultMap(-1, "录制失败: " + e.getMessage()));
            }
        }
    }

    /**
     * 停止视频录制
     * 
     * @param callback 录制停止回调实例
     */
    @JSMethod
    public void stopRecording(JSCallback callback) {
        // Calling stop without a recording is an error result, not a no-op. Internal callers
        // always check isRecording first and pass a null callback.
        if (!isRecording) {
            // 记录没有正在录制的视频
            logInfo("stopRecording", "没有正在录制的视频", "1");
            if (callback != null) {
                safeInvokeCallback(callback, 
                    createErrorResultMap(-1, "没有正在录制的视频"));
            }
            return;
        }

        // The flag is cleared before anything else. That lets the createPreviewSession queued
        // below pass its isRecording guard, and makes any repeated stop report "no recording".
        try {
            // 立即标记停止录制状态
            isRecording = false;
            
            // 停止并重置MediaRecorder
            if (mediaRecorder != null) {
                try {
                    // MediaRecorder.stop() can throw a RuntimeException, for example when no data
                    // reached the recorder. It is caught separately so that reset and the Surface
                    // release below still run.
                    mediaRecorder.stop();
                    logInfo("stopRecording", "MediaRecorder停止成功", "0");
                } catch (RuntimeException e) {
                    logInfo("stopRecording", "MediaRecorder停止时出现异常(可能相机已断开): " + e.getMessage(), "1");
                }
                try {
                    // reset() returns the recorder to its idle state. The instance itself is
                    // released only by the next setupMediaRecorder or by closeCamera.
                    mediaRecorder.reset();
                } catch (Exception e) {
                    logInfo("stopRecording", "MediaRecorder重置时出现异常: " + e.getMessage(), "1");
                }
            }
            
            // 释放录制Surface资源
            if (recorderSurface != null) {
                try {
                    recorderSurface.release();
                    recorderSurface = null;
                } catch (Exception e) {
                    logInfo("stopRecording", "释放录制Surface时出现异常: " + e.getMessage(), "1");
                }
            }

            // 通知录制结果
            if (callback != null) {
                        // The callback receives the path right away, while the saved event with
                        // file details is posted separately below.
                        safeInvokeCallback(callback, 
            createSuccessResultMap("停止录制成功", currentVideoPath));
            }

            // 在主线程发送保存完成事件
            if (currentVideoPath != null && mainHandler != null) {
                // Copies the path into a local when the task is posted, so a new recording started
                // before the task runs cannot change the path that gets reported.
                final String finalVideoPath = currentVideoPath;
                mainHandler.post(() -> {
                    notifyVideoSaved(finalVideoPath);
                    logInfo("stopRecording", "视频已保存到应用私有目录: " + finalVideoPath, "0");
                });
            }

            // 重新创建预览会话
            if (mainHandler != null) {
                // After 200 ms the preview-only session replaces the recording session that
                // captureSession still holds. If a new recording has started by then,
                // createPreviewSession returns without doing anything.
                mainHandler.postDelayed(() -> {
                    createPreviewSession();
                }, 200);
            }

        } catch (Exception e) {
            // 记录停止录制失败信息
            logInfo("stopRecording", "停止录制失败: " + e.getMessage(), "1");
            // 通知主项目停止录制失败
            notifyRecordingError("停止录制失败: " + e.getMessage());
            if (callback != null) {
                safeInvokeCallback(callback, 
                    createErrorResultMap(-1, "停止录制失败: " + e.getMessage()));
            }
        }
        
        // 记录stopRecording方法执行完成
        logInfo("stopRecording", "stopRecording方法执行完成", "0");
    }

    /**
     * 删除视频文件
     * 
     * @param options 包含文件路径的参数
     * @param callback 删除结果回调
     */
    @JSMethod
    public void deleteVideoFile(JSONObject options, JSCallback callback) {
        // The arguments are validated on the calling thread. All file work runs on the background
        // thread, and every result is posted back to the main looper.
        logInfo("deleteVideoFile", "开始删除视频文件", "0");
        
        if (options == null) {
            logInfo("deleteVideoFile", "参数为空", "1");
            if (callback != null) {
                safeInvokeCallback(callback, 
                    createErrorResultMap(-1, "参数不能为空"));
            }
            return;
        }
        
        // Reads the filePath key. Surrounding whitespace is trimmed when the File is built, and a
        // blank value is rejected here.
        String filePath = options.getString("filePath");
        if (filePath == null || filePath.trim().isEmpty()) {
            logInfo("deleteVideoFile", "文件路径为空", "1");
            if (callback != null) {
                safeInvokeCallback(callback, 
                    createErrorResultMap(-1, "文件路径不能为空"));
            }
            return;
        }
        
        // 在后台线程中执行文件删除操作
        if (backgroundHandler != null) {
            // Checks run in this order: inside the video directory, the file exists, then a video
            // extension. A path outside the directory, such as one under another app folder, is
            // therefore rejected before its existence is even checked.
            backgroundHandler.post(() -> {
                try {
                    File file = new File(filePath.trim());
                    
                    // Canonicalization can throw an IOException. The generic catch below reports
                    // that as "删除文件失败".
                    if (!isInsideVideoDirectory(file)) {
                        logInfo("deleteVideoFile", "文件不在视频目录中: " + filePath, "1");
                        if (callback != null && mainHandler != null) {
                            mainHandler.post(() -> {
                                safeInvokeCallback(callback, 
                                    createErrorResultMap(-1, "文件不在视频目录中"));
                            });
                        }
                        return;
                    }
                    
                    if (!file.exists()) {
                        logInfo("deleteVideoFile", "文件不存在: " + filePath, "1");
                        if (callback != null && mainHandler != null) {
                            mainHandler.post(() -> {
                                safeInvokeCallback(callback, 
                                    createErrorResultMap(-1, "文件不存在"));
                            });
                        }
                        return;
                    }
                    
                    // 检查是否是视频文件
                    String fileName = file.getName().toLowerCase();
                    // The comparison runs on the lower-cased name, so "CLIP.MP4" passes. Only
                    // these five extensions are accepted.
                    if (!fileName.endsWith(".mp4") && !fileName.endsWith(".avi") && 
                        !fileName.endsWith(".mov") && !fileName.endsWith(".mkv") &&
                        !fileName.endsWith(".3gp")) {
                        logInfo("deleteVideoFile", "不是支持的视频文件格式: " + fileName, "1");
                        if (callback != null && mainHandler != null) {
                            mainHandler.post(() -> {
                                safeInvokeCallback(callback, 
                                    createErrorResultMap(-1, "不是支持的视频文件格式"));
                            });
                        }
                        return;
                    }
                    
                    // 获取文件信息
                    long fileSize = file.length();
                    logInfo("deleteVideoFile", "准备删除文件: " + filePath + ", 大小: " + fileSize + " bytes", "0");
                    
                    // 执行删除操作
                    boolean deleted = file.delete();
                    
                    if (deleted) {
                        logInfo("deleteVideoFile", "文件删除成功: " + filePath, "0");
                        
                        // 通知删除成功
                        if (callback != null && mainHandler != null) {
                            mainHandler.post(() -> {
                                // Extends the standard success map, with status, message and
                                // filePath, by adding the size and name of the deleted file.
                                Map<String, Object> result = createSuccessResultMap("文件删除成功", filePath);
                                result.put("fileSize", fileSize);
                                result.put("fileName", file.getName());
                                safeInvokeCallback(callback, result);
                            });
                        }
                        
                        // 发送文件删除完成事件
                        if (mainHandler != null) {
                            // The event is posted after the callback, so on the main looper the
                            // callback runs first.
                            mainHandler.post(() -> {
                                notifyFileDeleted(filePath, fileSize);
                            });
                        }
                    } else {
                        logInfo("deleteVideoFile", "文件删除失败: " + filePath, "1");
                        if (callback != null && mainHandler != null) {
                            mainHandler.post(() -> {
                                safeInvokeCallback(callback, 
                                    createErrorResultMap(-1, "文件删除失败，可能没有权限或文件被占用"));
                            });
                        }
                        
                        // 发送删除失败事件
                        if (mainHandler != null) {
                            mainHandler.post(() -> {
                                notifyRecordingError("文件删除失败: " + filePath);
                            });
                        }
                    }
                    
                } catch (SecurityException e) {
                    // SecurityException is caught before the general Exception so that a
                    // permission problem gets its own message. Java requires the subtype to be
                    // caught first.
                    logError("deleteVideoFile", "删除文件权限不足", e);
                    if (callback != null && mainHandler != null) {
                        mainHandler.post(() -> {
                            safeInvokeCallback(callback, 
                                createErrorResultMap(-1, "删除文件权限不足: " + e.getMessage()));
                        });
                    }
                    
                    // 发送权限不足事件
                    if (mainHandler != null) {
                        mainHandler.post(() -> {
                            notifyRecordingError("删除文件权限不足: " + e.getMessage());
                        });
                    }
                } catch (Exception e) {
                    logError("deleteVideoFile", "删除文件时发生异常", e);
                    if (callback != null && mainHandler != null) {
                        mainHandler.post(() -> {
                            safeInvokeCallback(callback, 
                                createErrorResultMap(-1, "删除文件失败: " + e.getMessage()));
                        });
                    }
                    
                    // 发送异常事件
                    if (mainHandler != null) {
                        mainHandler.post(() -> {
                            notifyRecordingError("删除文件异常: " + e.getMessage());
                        });
                    }
                }
            });
        } else {
            // The background thread is stopped between onActivityPause and the next resume, and
            // deletion is refused during that time.
            logInfo("deleteVideoFile", "后台线程未初始化", "1");
            if (callback != null) {
                safeInvokeCallback(callback, 
                    createErrorResultMap(-1, "后台线程未初始化"));
            }
        }
    }

    /**
     * 检查文件是否存在
     *
     * @param options 包含文件路径的参数
     * @param callback 检查结果回调
     */
    @JSMethod
    public void checkFileExists(JSONObject options, JSCallback callback) {
        // Unlike deleteVideoFile, this method does not restrict paths to the video directory: any
        // path is probed.
        logInfo("checkFileExists", "检查文件是否存在", "0");

        if (options == null) {
            logInfo("checkFileExists", "参数为空", "1");
            if (callback != null) {
                safeInvokeCallback(callback,
                    createErrorResultMap(-1, "参数不能为空"));
            }
            return;
        }

        String filePath = options.getString("filePath");
        if (filePath == null || filePath.trim().isEmpty()) {
            logInfo("checkFileExists", "文件路径为空", "1");
            if (callback != null) {
                safeInvokeCallback(callback,
                    createErrorResultMap(-1, "文件路径不能为空"));
            }
            return;
        }

        // 在后台线程中执行文件检查操作
        if (backgroundHandler != null) {
            backgroundHandler.post(() -> {
                try {
                    File file = new File(filePath.trim());
                    boolean exists = file.exists();
                    // The size is 0 for a missing file and is measured on the background thread.
                    // For example, an existing 2048-byte file gives exists=true and fileSize=2048.
                    long fileSize = exists ? file.length() : 0;

                    logInfo("checkFileExists", "文件检查结果: " + filePath + ", 存在: " + exists + ", 大小: " + fileSize, "0");

                    if (callback != null && mainHandler != null) {
                        mainHandler.post(() -> {
                            // The map is built on the main thread. canRead and canWrite are
                            // therefore evaluated when the posted task runs, not when existence
                            // was checked.
                            Map<String, Object> result = new HashMap<>();
                            result.put("status", "success");
                            result.put("exists", exists);
                            result.put("filePath", filePath);
                            
                            if (exists) {
                                result.put("fileSize", fileSize);
                                result.put("fileName", file.getName());
                                result.put("canRead", file.canRead());
                                result.put("canWrite", file.canWrite());
                            }
                            
                            safeInvokeCallback(callback, result);
                        });
                    }
                    
                } catch (Exception e) {
                    logError("checkFileExists", "检查文件存在性时发生异常", e);
                    if (callback != null && mainHandler != null) {
                        mainHandler.post(() -> {
                            safeInvokeCallback(callback, 
                                createErrorResultMap(-1, "检查文件失败: " + e.getMessage()));
                        });
                    }
                }
            });
        } else {
            logInfo("checkFileExists", "后台线程未初始化", "1");
            if (callback != null) {
                safeInvokeCallback(callback,
                    createErrorResultMap(-1, "后台线程未初始化"));
            }
        }
    }

    /**
     * 预初始化相机，选择相机并确定预览尺寸
     */
    private void preInitializeCamera() {
        // Runs once, from the constructor. An exception from getCameraIdList leaves cameraId null,
        // and setupCamera then refuses permanently.
        try {
        	// 获取相机ID列表
            String[] cameraIds = cameraManager.getCameraIdList();
            // An empty id list is only logged. cameraId stays null.
            if (cameraIds.length > 0) {
                // 选择后置摄像头（优先）或第一个可用摄像头
                for (String id : cameraIds) {
                    try {
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        // The first back-facing camera wins and ends the loop. Otherwise the first
                        // camera whose characteristics could be read is kept. For example, with
                        // ids "0" (front) and "1" (back), "0" is taken as the fallback, then "1"
                        // replaces it and the loop breaks. A null facing value counts as not
                        // back-facing.
                        if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                            // 优先选择后置摄像头
                            cameraId = id;
                            cameraCharacteristics = characteristics;
                            break;
                        } else if (cameraId == null) {
                            // 如果没有后置摄像头，选择第一个可用的
                            cameraId = id;
                            cameraCharacteristics = characteristics;
                        }
                    } catch (CameraAccessException e) {
                        // 忽略无法访问的相机
                        logInfo("preInitializeCamera", "检查相机ID " + id + " 失败: " + e.getMessage(), "1");
                    }
                }

                // cameraId and cameraCharacteristics are always set together, so both are either
                // present or absent.
                if (cameraId != null && cameraCharacteristics != null) {
                    // 预获取预览尺寸
                    StreamConfigurationMap map = cameraCharacteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    // Without a stream configuration map, previewSize stays null even though a
                    // camera was chosen.
                    if (map != null) {
                        // 选择不小于1920x1080的最小尺寸
                        previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), 1920, 1080);
                    }
                    
                    logInfo("preInitializeCamera", "相机预初始化完成，使用相机ID: " + cameraId, "0");
                } else {
                    logInfo("preInitializeCamera", "没有找到可用的相机", "1");
                }
            } else {
                logInfo("preInitializeCamera", "设备没有相机", "1");
            }
        } catch (CameraAccessException e) {
            // 记录相机预初始化失败
            logInfo("preInitializeCamera", "相机预初始化失败: " + e.getMessage(), "1");
        }
    }

    /**
     * 设置相机预览
     * 
     * 1. 使用预初始化的相机信息
     * 2. 设置Surface缓冲区尺寸
     * 3. 打开相机设备
     */
    private void setupCamera() {
        // Called from the surface-available callback and from onActivityResume. Both guards below
        // return silently after logging.
        if (!isTextureReady || previewSurface == null) {
            // 记录TextureView未准备好
            logInfo("setupCamera", "TextureView未准备好", "1");
            return;
        }

        if (cameraId == null || previewSize == null) {
            // 记录相机未预初始化
            logInfo("setupCamera", "相机未预初始化", "1");
            return;
        }

        try {
            // 设置Surface默认缓冲区大小
            if (textureView.getSurfaceTexture() != null) {
                // Sizes the texture's buffers to previewSize. Camera2 takes the output size of a
                // SurfaceTexture target from this default buffer size.
                textureView.getSurfaceTexture().setDefaultBufferSize(
                    previewSize.getWidth(), previewSize.getHeight());
            }
            
            openCamera();
            
        } catch (Exception e) {
            // 记录设置相机失败
            logInfo("setupCamera", "设置相机失败: " + e.getMessage(), "1");
        }
    }

    /**
     * 选择最适合的预览尺寸
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height) {
        // Keeps the sizes that meet both minimums and returns the one with the smallest area. For
        // example, from 1280x720, 1920x1080 and 3840x2160 the candidates are the last two, and
        // 1920x1080 wins with an area of 2,073,600 against 8,294,400.
        List<Size> bigEnough = new ArrayList<>();
        for (Size option : choices) {
            if (option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }
        
        if (bigEnough.size() > 0) {
            // Areas are computed as long and compared with Long.signum, so the comparator returns
            // -1, 0 or 1 without int overflow in the subtraction.
            return Collections.min(bigEnough, (lhs, rhs) ->
                Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                           (long) rhs.getWidth() * rhs.getHeight()));
        } else {
            // When no size is large enough, the first reported size is used, whatever its
            // dimensions. The array must not be empty.
            return choices[0];
        }
    }

    /**
     * 打开相机设备
     */
    private void openCamera() {
        // 获取Context对象
        Context context = getContext();
        // Both early returns are silent: a missing context or a denied CAMERA permission leaves
        // the camera closed without any log or event.
        if (context == null) {
            return;
        }
        // 检查相机权限
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) 
                != PackageManager.PERMISSION_GRANTED) {
            // Only CAMERA is checked here, because RECORD_AUDIO matters only once the recorder
            // starts; checkPermissions already required both.
            return;
        }

        try {
            // 打开相机设备
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                // Runs on backgroundHandler. It stores the device, then builds the preview session
                // on the same thread.
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // 记录相机打开成功并创建预览会话
                    cameraDevice = camera;
                    logInfo("openCamera", "相机打开成功", "0");
                    createPreviewSession();
                }

                // The device is closed and forgotten. If a recording is running, it is finished
                // asynchronously by handleRecordingStopOnCameraDisconnected.
                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // 记录相机断开连接并清理资源
                    camera.close();
                    cameraDevice = null;
                    logInfo("openCamera", "相机断开连接", "1");
                    
                    // 检查是否正在录制，如果是则安全停止录制
                    if (isRecording) {
                        logInfo("onDisconnected", "相机断开时正在录制，尝试安全停止录制", "1");
                        handleRecordingStopOnCameraDisconnected();
                    }
                }

                // Can also arrive during opening. The numeric code is translated by
                // getErrorMessage for the log, and the same recording cleanup as on disconnect
                // follows.
                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    // 记录相机错误并清理资源
                    camera.close();
                    cameraDevice = null;
                    String errorMsg = getErrorMessage(error);
                    logInfo("openCamera", "打开相机失败，错误代码: " + error + " - " + errorMsg, "1");
                    
                    // 检查是否正在录制，如果是则安全停止录制
                    if (isRecording) {
                        logInfo("onError", "相机错误时正在录制，尝试安全停止录制", "1");
                        handleRecordingStopOnCameraDisconnected();
                    }
                }
            }, backgroundHandler);

        } catch (CameraAccessException e) {
            // 记录打开相机失败
            logInfo("openCamera", "打开相机失败: " + e.getMessage(), "1");
        }
    }

    /**
     * 创建预览会话
     */
    private void createPreviewSession() {
        // The isRecording guard stops the delayed call from stopRecording, and camera reopen
        // paths, from replacing a recording session that has just started.
        if (cameraDevice == null || previewSurface == null || !isTextureReady || isRecording) {
            return;
        }

        try {
            // 关闭之前的会话
            if (captureSession != null) {
                // Closes whatever session exists, including a recording session left running after
                // stopRecording, before the preview-only session is requested.
                captureSession.close();
                captureSession = null;
            }

            // 创建预览会话
            List<Surface> surfaces = Collections.singletonList(previewSurface);
            // The session callbacks run on backgroundHandler, the same thread that delivers the
            // camera device callbacks.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        // The state is checked again because the camera may have closed, or a
                        // recording may have started, between the request and this callback. In
                        // that case the new session is not stored.
                        if (cameraDevice == null || isRecording) {
                            return;
                        }

                        captureSession = session;

                        // 创建预览请求
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(
                            CameraDevice.TEMPLATE_PREVIEW);
                        // The builder is given the same preview Surface that the session was
                        // created with. Camera2 accepts only targets that belong to the session.
                        builder.addTarget(previewSurface);
                        
                        // 设置自动对焦
                        builder.set(CaptureRequest.CONTROL_AF_MODE, 
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

                        // 开始预览
                        captureSession.setRepeatingRequest(builder.build(), null, backgroundHandler);
                        
                        // 记录预览会话创建成功
                        logInfo("createPreviewSession", "预览会话创建成功", "0");
                        
                        // 应用旋转变换，延迟确保TextureView尺寸已稳定
                        if (mainHandler != null && textureView != null) {
                            // The transform is applied on the main thread after 100 ms. The
                            // measured size is preferred, with the layout size as fallback. If
                            // both are zero, no transform is applied here;
                            // onSurfaceTextureSizeChanged applies one later once a session exists.
                            mainHandler.postDelayed(() -> {
                                // 优先使用测量尺寸
                                int measuredWidth = textureView.getMeasuredWidth();
                                int measuredHeight = textureView.getMeasuredHeight();
                                
                                if (measuredWidth > 0 && measuredHeight > 0) {
                                    logInfo("applyRotationTransform", "使用测量尺寸: " + measuredWidth + "x" + measuredHeight, "0");
                                    applyRotationTransform(measuredWidth, measuredHeight);
                                } else {
                                    // 备用方案：使用布局尺寸
                                    int viewWidth = textureView.getWidth();
                                    int viewHeight = textureView.getHeight();
                                    if (viewWidth > 0 && viewHeight > 0) {
                                        logInfo("applyRotationTransform", "使用布局尺寸: " + viewWidth + "x" + viewHeight, "0");
                                        applyRotationTransform(viewWidth, viewHeight);
                                    }
                                }
                            }, 100); // 给TextureView一些时间来稳定尺寸
                        }
                        
                    } catch (CameraAccessException e) {
                        // 记录配置预览会话失败
                        logInfo("createPreviewSession", "配置预览会话失败: " + e.getMessage(), "1");
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // 记录配置预览会话失败
                    logInfo("createPreviewSession", "配置预览会话失败", "1");
                }
            }, backgroundHandler);

        } catch (CameraAccessException e) {
            // 记录创建预览会话失败
            logInfo("createPreviewSession", "创建预览会话失败: " + e.getMessage(), "1");
        }
    }

    /**
     * 设置MediaRecorder
     * 
     * 注意：未设置Orientation Hint
     */
    private void setupMediaRecorder() throws IOException {
        // A new recorder is built for every recording. The setter order follows MediaRecorder's
        // state machine. Audio and video sources come before the output format. The format comes
        // before the output file, bit rate, frame rate, size and encoders. prepare() must follow
        // all of them, and getSurface() is only valid after prepare(). The previous recorder, only
        // reset after its recording, is released first.
        if (mediaRecorder != null) {
            // Releases the recorder kept from the previous recording, which stopRecording only
            // reset.
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();

        // 音频源设置为麦克风
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        
        // 视频源设置为Surface
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        
        // 输出格式设置为MP4
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        
        // 设置输出文件路径
        mediaRecorder.setOutputFile(currentVideoPath);
        
        // 视频编码比特率
        mediaRecorder.setVideoEncodingBitRate(10_000_000);
        
        // 视频帧率
        mediaRecorder.setVideoFrameRate(30);
        
        // 视频尺寸
        mediaRecorder.setVideoSize(1920, 1080);
        
        // 视频编码器
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        
        // 音频编码器
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // The values set above are fixed: 1920x1080 at 30 fps and 10,000,000 bit/s, whatever
        // previewSize is. At that rate the video alone takes about 1,250,000 bytes per second,
        // roughly 75,000,000 bytes per minute.
        logInfo("setupMediaRecorder", "MediaRecorder配置完成，当前未设置OrientationHint", "0");
        
        // 准备录制
        mediaRecorder.prepare();
        
        // 获取录制Surface
        recorderSurface = mediaRecorder.getSurface();
    }

    /**
     * 创建录制会话
     */
    private void createRecordingSession(JSCallback callback) {
        // If this guard fails, the recorder stays prepared and currentVideoPath stays set. The
        // next startRecording or closeCamera disposes of them.
        if (cameraDevice == null || previewSurface == null || recorderSurface == null) {
            if (callback != null) {
                safeInvokeCallback(callback, 
                    createErrorResultMap(-1, "相机设备或Surface未准备好"));
            }
            return;
        }

        try {
            // 关闭之前的会话
            if (captureSession != null) {
                // The preview session is closed here. If this attempt fails, nothing restores the
                // preview until the next call to createPreviewSession.
                captureSession.close();
                captureSession = null;
            }

            // 创建录制会话
            List<Surface> surfaces = new ArrayList<>();
            // The list must contain both Surfaces, because every target later added to the request
            // has to be one of the session's outputs.
            surfaces.add(previewSurface);
            surfaces.add(recorderSurface);

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        // Checks only the device, not isTextureReady, because the Surfaces were
                        // already handed to the session.
                        if (cameraDevice == null) {
                            return;
                        }

                        captureSession = session;

                        // 创建录制请求
                        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(
                            CameraDevice.TEMPLATE_RECORD);
                        builder.addTarget(previewSurface);
                        builder.addTarget(recorderSurface);
                        
                        // 设置自动对焦
                        builder.set(CaptureRequest.CONTROL_AF_MODE, 
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

                        // 开始录制
                        captureSession.setRepeatingRequest(builder.build(), null, backgroundHandler);
                        // Frames are requested before the recorder starts so that its input
                        // Surface is fed. The recording flag is set only after start() returns, so
                        // a throwing start leaves isRecording false and produces the failure
                        // callback, while captureSession keeps this session.
                        mediaRecorder.start();
                        isRecording = true;

                        // 记录录制开始成功
                        logInfo("createRecordingSession", "录制开始成功", "0");
                        
                        // This runs on the background thread, so safeInvokeCallback posts the
                        // invocation to the main looper.
                        if (callback != null) {
                            Map<String, Object> result = 
                                createSuccessResultMap("录制开始成功", currentVideoPath);
                            safeInvokeCallback(callback, result);
                        }

                    } catch (Exception e) {
                        // 记录录制启动失败
                        logInfo("createRecordingSession", "录制启动失败: " + e.getMessage(), "1");
                        if (callback != null) {
                            safeInvokeCallback(callback, createErrorResultMap(-1, "录制启动失败"));
                        }
                    }
                }

                // No session is stored, and captureSession was already nulled above, so neither
                // preview nor recording runs until a later createPreviewSession call.
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // 记录配置录制会话失败
                    logInfo("createRecordingSession", "配置录制会话失败", "1");
                    if (callback != null) {
                        safeInvokeCallback(callback, createErrorResultMap(-1, "配置录制会话失败"));
                    }
                }
            }, backgroundHandler);

        } catch (CameraAccessException e) {
            // 记录创建录制会话失败
            logInfo("createRecordingSession", "创建录制会话失败: " + e.getMessage(), "1");
            if (callback != null) {
                safeInvokeCallback(callback, createErrorResultMap(-1, "创建录制会话失败"));
            }
        }
    }

    /**
     * 生成视频文件路径
     * 
     * @param customFileName 自定义文件名（不含扩展名，可选）
     * @return 视频文件路径
     */
    private String generateVideoPath(String customFileName) {
        // 使用应用专属外部存储目录，无需额外权限
        File videoDir = getVideoDirectory();
        // Creates the directory on demand. A mkdirs failure yields a null path, which
        // setupMediaRecorder receives as its output file.
        if (!videoDir.exists()) {
            if (!videoDir.mkdirs()) {
                // 记录创建应用私有视频存储目录失败
                logInfo("generateVideoPath", "创建应用私有视频存储目录失败", "1");
                return null;
            }
        }

        // 生成文件名
        String fileName;
        // The name is always "VID_" plus the trimmed custom name or the current epoch
        // milliseconds, plus ".mp4". For example, "trip" becomes VID_trip.mp4.
        if (customFileName != null && !customFileName.trim().isEmpty()) {
            // 使用自定义文件名
            fileName = "VID_" + customFileName.trim() + ".mp4";
        } else {
            // 使用时间戳
            fileName = "VID_" + System.currentTimeMillis() + ".mp4";
        }
        
        File videoFile = new File(videoDir.getPath() + File.separator + fileName);
        try {
            // Custom names can contain separators. For example, "/../../x" gives VID_/../../x.mp4,
            // which canonicalizes to a file beside the Camera directory, fails this check and
            // yields null.
            if (!isInsideVideoDirectory(videoFile)) {
                logInfo("generateVideoPath", "文件名无效: " + fileName, "1");
                return null;
            }
        } catch (IOException e) {
            logInfo("generateVideoPath", "解析视频路径失败: " + e.getMessage(), "1");
            return null;
        }
        // The absolute path, not the canonical one, is what the recorder writes to and what
        // callers receive.
        String videoPath = videoFile.getAbsolutePath();
        
        // 记录生成的应用私有视频路径
        logInfo("generateVideoPath", "生成应用私有视频路径: " + videoPath, "0");
        
        return videoPath;
    }

    /**
     * 获取视频存储目录
     */
    private File getVideoDirectory() {
        // Recomputed on every call from the app-specific external Movies directory. Recording and
        // deletion both use this same root.
        return new File(
            getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Camera");
    }

    /**
     * 判断文件是否位于视频存储目录内
     */
    private boolean isInsideVideoDirectory(File file) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before the prefix test.
        String basePath = getVideoDirectory().getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        // The base path gets a trailing separator, so neither the directory itself nor a sibling
        // matches. With base /m/Camera, the path /m/Camera/a.mp4 passes, while /m/Camera2/a.mp4
        // and /m/Camera do not.
        return targetPath.startsWith(basePath + File.separator);
    }

    /**
     * 检查权限
     */
    private boolean checkPermissions() {
        // Both CAMERA and RECORD_AUDIO must be granted. The camera is not opened if either one is
        // missing.
        Context context = getContext();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) 
                == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) 
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求权限
     */
    private void requestPermissions() {
        // 获取Activity实例
        Context context = getContext();
        // Permissions can only be requested from an Activity context; any other context makes this
        // a no-op. The request code identifies this request in the Activity's result callback.
        if (context instanceof Activity) {
            // 请求相机和麦克风权限
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            }, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * 启动后台线程
     */
    private void startBackgroundThread() {
        // Does nothing while a thread exists, so the calls from the constructor and from
        // onActivityResume cannot start two threads.
        if (backgroundThread == null) {
            // 创建后台线程
            backgroundThread = new HandlerThread("CameraBackground");
            // The thread must be started before getLooper() can return its looper for the Handler.
            backgroundThread.start();
            // 创建后台线程Handler
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * 停止后台线程
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // 停止后台线程
            backgroundThread.quitSafely();
            // quitSafely() lets messages already queued run, and join() waits for them. Both
            // fields are nulled only after the join. If the join is interrupted they keep their
            // values, and startBackgroundThread then creates no new thread.
            try {
                // 等待后台线程结束
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                // 记录停止后台线程失败信息
                logInfo("stopBackgroundThread", "停止后台线程失败: " + e.getMessage(), "1");
            }
        }
    }

    /**
     * 关闭相机
     */
    private void closeCamera() {
        // 关闭相机会话
        if (captureSession != null) {
            // Teardown order is session, device, recorder, recorder Surface. isRecording is not
            // touched, so callers stop any recording first.
            captureSession.close();
            captureSession = null;
        }
        // 关闭相机设备
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        // 释放MediaRecorder资源
        if (mediaRecorder != null) {
            // Unlike stopRecording, which only resets the recorder, this releases it. The next
            // recording therefore always gets a fresh instance.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // 释放录制Surface资源
        if (recorderSurface != null) {
            recorderSurface.release();
            recorderSurface = null;
        }
    }

    /**
     * 应用旋转变换到TextureView，确保预览正常显示
     * 采用逆时针90度旋转，解决Android相机传感器与显示方向的差异
     */
    private void applyRotationTransform(int width, int height) {
        // The Matrix maps texture content into the view, with width and height being the view size
        // in pixels.
        if (textureView == null) return;
        
        try {
            // 创建变换矩阵
            Matrix matrix = new Matrix();
            // Rotation and scaling both pivot on the view centre, so the picture stays centred.
            float centerX = width / 2f;
            float centerY = height / 2f;
            
            // 旋转PREVIEW_ROTATION度（即逆时针90度）
            matrix.postRotate(PREVIEW_ROTATION, centerX, centerY);
            logDebug("applyRotationTransform", "应用预览旋转: " + PREVIEW_ROTATION + "度");
            
            // 如果宽高不同，需要进行缩放以适应旋转后的画面
            if (width != height) {
                // For a 1080x1920 view, the 270° turn makes the content's box 1920 wide and 1080
                // tall. scaleX = 1080/1920 = 0.5625 and scaleY = 1920/1080 ≈ 1.778 bring it back
                // to 1080x1920, so the rotated frame fills the view. A square view needs no
                // scaling.
                float scaleX = (float) width / height;
                float scaleY = (float) height / width;
                matrix.postScale(scaleX, scaleY, centerX, centerY);
            }
            
            textureView.setTransform(matrix);
            logInfo("applyRotationTransform", "应用逆时针90度旋转变换: " + width + "x" + height, "0");
            
        } catch (Exception e) {
            // 记录应用旋转变换失败信息
            logInfo("applyRotationTransform", "应用旋转变换失败: " + e.getMessage(), "1");
        }
    }

    /**
     * 获取相机错误详细信息
     */
    private String getErrorMessage(int errorCode) {
        // Maps the five StateCallback error constants to readable text. Any other code falls to
        // the default message.
        switch (errorCode) {
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                return "相机设备遇到致命错误";
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                return "相机被禁用（可能被设备策略或系统设置禁用）";
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                return "相机正在被其他应用使用";
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                return "相机服务遇到致命错误";
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                return "设备正在使用过多的相机资源";
            default:
                return "未知错误";
        }
    }

    /**
     * 处理相机断开连接时的录制停止
     * 在相机断开或出错时安全停止MediaRecorder
     */
    private void handleRecordingStopOnCameraDisconnected() {
        // 记录处理相机断开时的录制停止逻辑
        logInfo("handleRecordingStopOnCameraDisconnected", "相机断开时处理录制停止", "0");
        
        // Called from onDisconnected and onError on the background thread. It repeats the
        // isRecording check so that a finished recording is ignored.
        if (!isRecording) {
            // 记录当前没有在录制，无需处理
            logInfo("handleRecordingStopOnCameraDisconnected", "当前没有在录制，无需处理", "0");
            return;
        }
        
        // 在后台线程中安全停止录制
        if (backgroundHandler != null) {
            // The cleanup is posted, so it runs after the current camera callback returns. With no
            // backgroundHandler nothing happens, and isRecording stays true.
            backgroundHandler.post(() -> {
                try {
                    // 标记停止录制状态
                    isRecording = false;
                    
                    // 尝试停止MediaRecorder
                    if (mediaRecorder != null) {
                        try {
                            mediaRecorder.stop();
                            logInfo("handleRecordingStopOnCameraDisconnected", "MediaRecorder停止成功", "0");
                        } catch (Exception e) {
                            logInfo("handleRecordingStopOnCameraDisconnected", "MediaRecorder停止失败，相机可能已断开: " + e.getMessage(), "1");
                        }
                        
                        // 重置MediaRecorder
                        try {
                            mediaRecorder.reset();
                        } catch (Exception e) {
                            logInfo("handleRecordingStopOnCameraDisconnected", "MediaRecorder重置失败: " + e.getMessage(), "1");
                        }
                    }
                    
                    // 清理录制Surface
                    if (recorderSurface != null) {
                        try {
                            recorderSurface.release();
                            recorderSurface = null;
                        } catch (Exception e) {
                            logInfo("handleRecordingStopOnCameraDisconnected", "清理录制Surface失败: " + e.getMessage(), "1");
                        }
                    }
                    
                    // 验证视频文件是否正确保存（如果有视频路径）
                    if (currentVideoPath != null) {
                        try {
                            File videoFile = new File(currentVideoPath);
                            // A file that exists but is empty counts as not saved, the same as a
                            // missing file.
                            if (videoFile.exists() && videoFile.length() > 0) {
                                logInfo("handleRecordingStopOnCameraDisconnected", "视频文件保存成功: " + currentVideoPath, "0");
                                // 在主线程中通知用户
                                if (mainHandler != null) {
                                    final String finalVideoPath = currentVideoPath;
                                    mainHandler.post(() -> {
                                        // Even a successfully saved file is reported through
                                        // notifyRecordingError, so listeners receive status
                                        // "error" with the path inside the message.
                                        notifyRecordingError("相机断开连接，录制已停止，视频已保存: " + finalVideoPath);
                                    });
                                }
                            } else {
                                logInfo("handleRecordingStopOnCameraDisconnected", "视频文件未正确保存", "1");
                                if (mainHandler != null) {
                                    mainHandler.post(() -> {
                                        notifyRecordingError("相机断开连接，录制停止，视频保存失败");
                                    });
                                }
                            }
                        } catch (Exception e) {
                            logInfo("handleRecordingStopOnCameraDisconnected", "检查视频文件失败: " + e.getMessage(), "1");
                            if (mainHandler != null) {
                                mainHandler.post(() -> {
                                    notifyRecordingError("相机断开连接，录制停止，无法验证视频保存状态");
                                });
                            }
                        }
                    } else {
                        // currentVideoPath is null only when generateVideoPath failed for this
                        // recording.
                        if (mainHandler != null) {
                            mainHandler.post(() -> {
                                notifyRecordingError("相机断开连接，录制停止，没有视频文件路径");
                            });
                        }
                    }
                    
                } catch (Exception e) {
                    logError("handleRecordingStopOnCameraDisconnected", "处理录制停止时发生异常", e);
                    if (mainHandler != null) {
                        mainHandler.post(() -> {
                            notifyRecordingError("相机断开连接，处理录制停止时发生异常: " + e.getMessage());
                        });
                    }
                }
            });
        }
    }

    // ==================== 统一的线程安全回调机制 ====================

    /**
     * 通知主项目视频保存完成
     */
    private void notifyVideoSaved(String videoPath) {
        // Fires a pathStatus event whose detail has status "saved". notifyRecordingError and
        // notifyFileDeleted use the same event name, told apart by status "error" and "deleted".
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("status", "saved");
            eventData.put("filePath", videoPath);
            eventData.put("timestamp", System.currentTimeMillis());
            
            // The file is checked when the event is built. A missing file is reported with an
            // "error" field instead of its size and name.
            if (videoPath != null) {
                File videoFile = new File(videoPath);
                if (videoFile.exists()) {
                    eventData.put("fileSize", videoFile.length());
                    eventData.put("fileName", videoFile.getName());
                } else {
                    eventData.put("error", "文件不存在");
                }
            }
            
            // 通过fireCustomEvent发送事件，确保在主线程执行
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("detail", eventData);
            // Weex listeners read the JSON object from the "detail" key of the event parameters.
            fireCustomEvent("pathStatus", eventMap);
            
            logInfo("notifyVideoSaved", "发送视频保存完成事件: " + videoPath, "0");
        } catch (Exception e) {
            logInfo("notifyVideoSaved", "发送视频保存完成事件失败: " + e.getMessage(), "1");
        }
    }

    /**
     * 通知主项目录制错误
     */
    private void notifyRecordingError(String errorMessage) {
        // Errors of every kind, from recording, deletion, permissions and camera disconnects,
        // share this pathStatus event with status "error".
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("status", "error");
            eventData.put("error", errorMessage);
            eventData.put("timestamp", System.currentTimeMillis());
            
            // 通过fireCustomEvent发送事件，确保在主线程执行
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("detail", eventData);
            fireCustomEvent("pathStatus", eventMap);

            logInfo("notifyRecordingError", "发送录制错误事件: " + errorMessage, "0");
        } catch (Exception e) {
            logInfo("notifyRecordingError", "发送录制错误事件失败: " + e.getMessage(), "1");
        }
    }

    /**
     * 通知主项目文件删除成功
     */
    private void notifyFileDeleted(String deletedFilePath, long fileSize) {
        try {
            JSONObject eventData = new JSONObject();
            eventData.put("status", "deleted");
            eventData.put("filePath", deletedFilePath);
            eventData.put("timestamp", System.currentTimeMillis());
            
            if (deletedFilePath != null) {
                // The file is already gone here: its size was read before the deletion.
                File deletedFile = new File(deletedFilePath);
                eventData.put("fileSize", fileSize);
                // The size comes from the caller, which measured the file before deleting it.
                eventData.put("fileName", deletedFile.getName());
            }
            
            // 通过fireCustomEvent发送事件，确保在主线程执行
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("detail", eventData);
            fireCustomEvent("pathStatus", eventMap);

            logInfo("notifyFileDeleted", "发送文件删除成功事件: " + deletedFilePath, "0");
        } catch (Exception e) {
            logInfo("notifyFileDeleted", "发送文件删除成功事件失败: " + e.getMessage(), "1");
        }
    }

    /**
     * 线程安全的回调执行方法（核心方法）
     * 确保所有JSCallback回调都在主线程执行，避免线程断言错误
     *
     * @param callback 要执行的回调
     * @param result 回调结果数据
     */
    private void safeInvokeCallback(JSCallback callback, Map<String, Object> result) {
        // null检查
        if (callback == null) {
            // A null callback is skipped with only a debug log.
            logDebug("safeInvokeCallback", "callback is null - 跳过回调");
            return;
        }
        
        // A null result is replaced with an error map, so the JS side always receives a status
        // field.
        if (result == null) {
            logWarning("safeInvokeCallback", "result is null - 创建空结果");
            result = new HashMap<>();
            result.put("status", "error");
            result.put("message", "内部错误：result为null");
        }
        
        try {
            logDebug("safeInvokeCallback", "准备执行回调，result = " + result);
            
            // 检查当前线程，确保在主线程执行
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // 已经在主线程，直接执行
                logDebug("safeInvokeCallback", "在主线程直接调用回调");
                // On the main thread the callback is invoked directly. If invoking fails, the
                // fallback formats in trySimplifiedCallback are tried.
                try {
                    callback.invoke(result);
                    logDebug("safeInvokeCallback", "主线程回调执行成功");
                } catch (Exception e) {
                    logError("safeInvokeCallback", "主线程直接回调失败", e);
                    // 尝试简化的回调格式
                    trySimplifiedCallback(callback, e.getMessage());
                }
            } else {
                // 不在主线程，切换到主线程执行
                logDebug("safeInvokeCallback", "切换到主线程执行回调");
                // Off the main thread, the invocation is posted to mainHandler. The result is
                // copied into a final local for the lambda because the parameter is reassigned
                // above.
                if (mainHandler != null) {
                    final Map<String, Object> finalResult = result;
                    mainHandler.post(() -> {
                        try {
                            logDebug("safeInvokeCallback", "通过Handler在主线程调用回调");
                            callback.invoke(finalResult);
                            logDebug("safeInvokeCallback", "Handler回调执行成功");
                        } catch (Exception e) {
                            logError("safeInvokeCallback", "Handler主线程回调失败", e);
                            // 尝试简化的回调格式
                            trySimplifiedCallback(callback, e.getMessage());
                        }
                    });
                } else {
                    // Without mainHandler the callback is dropped and only an error is logged.
                    logError("safeInvokeCallback", "mainHandler为null，无法切换到主线程", null);
                }
            }
        } catch (Exception e) {
            // This outer catch only logs, so a failure here never triggers another invocation
            // attempt.
            logError("safeInvokeCallback", "回调执行过程中发生异常", e);
            // 不再尝试立即回调，避免递归异常
        }
    }
    
    /**
     * 尝试简化格式的回调
     */
    private void trySimplifiedCallback(JSCallback callback, String errorMessage) {
        // First fallback: a map holding only the error text.
        try {
            logDebug("trySimplifiedCallback", "尝试简化回调格式");
            Map<String, Object> simpleResult = new HashMap<>();
            simpleResult.put("error", errorMessage);
            callback.invoke(simpleResult);
            logDebug("trySimplifiedCallback", "简化回调成功");
        } catch (Exception e) {
            logError("trySimplifiedCallback", "简化回调也失败", e);
            // 最后的尝试：直接传递字符串
            try {
                // Last fallback: the bare error string. Further failures are only logged.
                callback.invoke(errorMessage);
                logDebug("trySimplifiedCallback", "字符串回调成功");
            } catch (Exception finalE) {
                logError("trySimplifiedCallback", "所有回调格式都失败", finalE);
            }
        }
    }

    // ==================== 统一的线程安全日志系统 ====================

    /**
     * 统一的线程安全日志方法
     */
    private void logInfo(String funcName, String errInfo, String showErr) {
        // Unlike logDebug, logWarning and logError, this method also fires a logInfo event.
        // Callers pass "1" for error level; any other value logs at debug level.
        String message = "[" + funcName + "] " + errInfo;
        
        // 本地日志输出
        if ("1".equals(showErr)) {
            WXLogUtils.e(TAG, message);
            Log.e(TAG, message);
        } else {
            WXLogUtils.d(TAG, message);
            Log.d(TAG, message);
        }
        
        // 通过fireCustomEvent发送日志事件到主项目，确保在主线程执行
        Map<String, Object> eventMap = new HashMap<>();
        // The event detail duplicates the logged fields with a timestamp. fireCustomEvent logs
        // only through methods that fire no events, so this cannot recurse.
        eventMap.put("detail", createLogDetail(funcName, errInfo, showErr));
        fireCustomEvent("logInfo", eventMap);
    }

    /**
     * 简化的调试日志方法
     */
    private void logDebug(String funcName, String errInfo) {
        // Writes only to the local logs and sends no event.
        String message = "[DEBUG][" + funcName + "] " + errInfo;
        WXLogUtils.d(TAG, message);
        Log.d(TAG, message);
    }

    /**
     * 错误日志方法
     */
    private void logError(String funcName, String errInfo, Exception e) {
        String message = "[ERROR][" + funcName + "] " + errInfo;
        // Appends the exception message when there is one. A second line carries the full stack
        // trace to logcat.
        if (e != null) {
            message += " - Exception: " + e.getMessage();
        }
        WXLogUtils.e(TAG, message);
        Log.e(TAG, message);
        
        if (e != null) {
            Log.e(TAG, "Exception details: ", e);
        }
    }

    /**
     * 警告日志方法
     */
    private void logWarning(String funcName, String errInfo) {
        // Writes only to the local logs; used when an event cannot be sent or a result was null.
        String message = "[WARNING][" + funcName + "] " + errInfo;
        WXLogUtils.w(TAG, message);
        Log.w(TAG, message);
    }

    /**
     * 线程安全的自定义事件发送方法
     */
    private void fireCustomEvent(String eventName, Map<String, Object> params) {
        try {
            // Without a host view, before initComponentHostView or after teardown, the event is
            // dropped and only a warning is logged.
            if (getHostView() != null) {
                logDebug("fireCustomEvent", "发送事件: " + eventName + ", 参数: " + params);
                
                // 检查当前线程，确保在主线程执行
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    // 已经在主线程，直接执行
                    fireEvent(eventName, params);
                    logDebug("fireCustomEvent", "事件已在主线程发送: " + eventName);
                } else {
                    // 不在主线程，切换到主线程执行
                    logDebug("fireCustomEvent", "切换到主线程发送事件: " + eventName);
                    // Posted events are dispatched later on the main thread. Without mainHandler
                    // they are dropped silently.
                    if (mainHandler != null) {
                        mainHandler.post(() -> {
                            try {
                                fireEvent(eventName, params);
                                logDebug("fireCustomEvent", "事件已通过Handler发送: " + eventName);
                            } catch (Exception e) {
                                logError("fireCustomEvent", "主线程发送自定义事件失败: " + eventName, e);
                            }
                        });
                    }
                }
            } else {
                logWarning("fireCustomEvent", "HostView为null，无法发送事件: " + eventName);
            }
        } catch (Exception e) {
            logError("fireCustomEvent", "发送自定义事件失败: " + eventName, e);
        }
    }

    /**
     * 创建日志详细信息的JSONObject
     */
    private JSONObject createLogDetail(String funcName, String errInfo, String showErr) {
        // The timestamp is the time the log entry was created, in epoch milliseconds.
        JSONObject detail = new JSONObject();
        detail.put("funcName", funcName);
        detail.put("errInfo", errInfo);
        detail.put("showErr", showErr);
        detail.put("timestamp", System.currentTimeMillis());
        return detail;
    }

    /**
     * 创建错误结果Map
     */
    private Map<String, Object> createErrorResultMap(int code, String msg) {
        // Every failure map has status "failure", a code and a message. All callers here pass -1
        // as the code.
        Map<String, Object> result = new HashMap<>();
        result.put("status", "failure");
        result.put("code", code);
        result.put("message", msg);
        return result;
    }

    /**
     * 创建成功结果Map
     */
    private Map<String, Object> createSuccessResultMap(String message, String filePath) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", "success");
        result.put("message", message);
        // The filePath key is present only when a path exists, so callers such as
        // setupVideoRecording get status and message alone.
        if (filePath != null) {
            result.put("filePath", filePath);
        }
        return result;
    }
}
