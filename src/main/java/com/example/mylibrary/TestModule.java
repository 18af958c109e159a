/*
 * Exposes video helpers to the JavaScript side of a uni-app host: saving a JPEG frame at a given
 * time, reading a video's duration, cutting a time range into a new MPEG-4 file, picking a
 * document through the system picker, and deleting a file or content URI. Each JS entry point
 * comes in a string-argument and a JSON-argument form. The string form packs its arguments into a
 * JSON object, and both forms reach one private worker that runs on a shared three-thread pool.
 * Every worker answers with one object holding a numeric code (0 for success, negative for
 * failure) and a message, delivered on the main thread through runOnUiThread or invokeError. File
 * picking is split between openFilePicker and onActivityResult, which share the pending callback,
 * MIME type and copy flag fields, so only one pick can be open at a time.
 */
package com.example.mylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UniApp原生插件 - TestModule
 * 
 * 功能：提取视频关键帧、获取视频时长、裁剪视频、打开系统文件选择器、删除文件
 * 
 * 实现方式：
 * 1. 模块类继承UniModule
 * 2. 使用@UniJSMethod注解标记JS可调用的方法
 */
public class TestModule extends UniModule {
    private static final String TAG = "TestModule";
    
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores any result that
     * carries a different code.
     */
    private static final int REQUEST_CODE_PICK_FILE = 10086;
    /**
     * Callback of the pick that is currently open. Non-null means a picker is showing, which
     * openFilePicker uses to reject a second call; onActivityResult clears it after answering.
     */
    private UniJSCallback pendingFilePickerCallback;
    /**
     * Whether onActivityResult copies the picked document into app storage; captured from the
     * options when the picker opens.
     */
    private boolean pendingCopyToApp = true;
    /**
     * MIME type captured when the picker opens and handed to copyUriToAppFiles; when a mimeTypes
     * list was given it holds the first entry of that list.
     */
    private String pendingMimeType = "video/*";
    
    // 线程池，用于处理耗时操作，避免阻塞UI线程
    private ExecutorService executorService = Executors.newFixedThreadPool(3);
    
    // 主线程Handler，用于在UI线程执行回调
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * 提取视频关键帧（字符串参数）
     *
     * @param videoSrc 视频文件路径（支持本地路径或content://协议）
     * @param time 指定时间，单位：秒（小数支持）
     * @param callback 回调函数，用于返回结果给JS层
     */
    @UniJSMethod(uiThread = false)
    public void extractVideoFrame(String videoSrc, double time, final UniJSCallback callback) {
        // Wraps the two positional arguments in the same JSON shape the JSON entry point accepts,
        // so both go through one validation path; time stays a double in seconds.
        Log.d(TAG, "=== extractVideoFrame调用（字符串参数） ===");
        Log.d(TAG, "接收到的videoSrc: " + videoSrc + ", time: " + time);
        // 将字符串参数转换为JSON对象
        com.alibaba.fastjson.JSONObject paramsJson = new com.alibaba.fastjson.JSONObject();
        paramsJson.put("videoSrc", videoSrc);
        paramsJson.put("time", time);
        extractVideoFrameInternal(paramsJson, callback);
    }
    
    /**
     * 提取视频关键帧（JSON参数）
     *
     * @param params 参数对象（JSON格式），包含：
     *               - videoSrc: 视频文件路径（必填，支持本地路径或content://协议）
     *               - time: 指定时间，单位：秒（必填，小数支持）
     * @param callback 回调函数，用于返回结果给JS层
     */
    @UniJSMethod(uiThread = false)
    public void extractVideoFrameJSON(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        Log.d(TAG, "=== extractVideoFrame调用（JSON参数） ===");
        Log.d(TAG, "接收到的params: " + (params != null ? params.toString() : "null"));
        // The JS object is passed on unchanged; a null params is accepted here and rejected later
        // in the worker with code -1.
        extractVideoFrameInternal(params, callback);
    }
    
    /**
     * 提取视频关键帧的内部实现
     */
    private void extractVideoFrameInternal(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        // All work happens on a pool thread, so the JS call returns at once and the result arrives
        // later through the callback. The retriever is declared outside the try so that finally
        // can release it on every exit path.
        executorService.execute(() -> {
            MediaMetadataRetriever retriever = null;
            try {
                Log.d(TAG, "开始提取视频关键帧，参数: " + params);

                // 1. 参数校验
                if (params == null || !params.containsKey("videoSrc") || !params.containsKey("time")) {
                    invokeError(callback, -1, "参数错误：缺少videoSrc或time参数");
                    return;
                }

                String videoSrc = params.getString("videoSrc");
                double timeInSeconds = params.getDoubleValue("time");
                // Seconds are scaled to the microseconds that getFrameAtTime expects and truncated
                // toward zero; for example 2.5 s becomes 2500000 µs, and 0.0000005 s becomes 0.
                long timeInMicroseconds = (long) (timeInSeconds * 1000000);
                
                Log.d(TAG, "视频源路径: " + videoSrc);

                // 2. 处理文件路径（支持 file:// 协议）
                // 注意：content:// 协议不需要转换，SDK本身就能处理
                String actualPath = videoSrc;
                // The stripped path is used only for the existence check below; the retriever
                // still receives the original string.
                if (videoSrc.startsWith("file://")) {
                    actualPath = videoSrc.substring(7); // 移除 "file://" 前缀
                    Log.d(TAG, "转换后的实际路径: " + actualPath);
                } else if (videoSrc.startsWith("content://")) {
                    // content:// 协议直接使用原路径，不需要检查
                    Log.w(TAG, "检测到content://协议，跳过文件存在性检查");
                }
                
                // 3. 检查文件是否存在（仅对文件路径，content://协议跳过）
                if (!videoSrc.startsWith("content://")) {
                    // A path that names no existing file stops here with code -2, before any
                    // retriever is created.
                    File videoFile = new File(actualPath);
                    if (!videoFile.exists()) {
                        Log.e(TAG, "视频文件不存在: " + actualPath);
                        invokeError(callback, -2, "视频文件不存在: " + actualPath);
                        return;
                    }
                    Log.d(TAG, "视频文件存在，大小: " + videoFile.length() + " bytes");
                }

                // 4. 使用MediaMetadataRetriever提取视频帧
                retriever = new MediaMetadataRetriever();
                // content:// 协议通过Uri交给SDK打开，其余路径直接使用原始路径（SDK会处理 file:// 协议）
                Log.d(TAG, "使用路径进行视频帧提取: " + videoSrc);
                if (videoSrc.startsWith("content://")) {
                    retriever.setDataSource(getContext(), Uri.parse(videoSrc));
                } else {
                    retriever.setDataSource(videoSrc);
                }

                // OPTION_CLOSEST_SYNC returns the sync frame nearest the requested time, so the
                // image may come from slightly before or after it. A null result is reported as
                // -3.
                Bitmap bitmap = retriever.getFrameAtTime(timeInMicroseconds, 
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                if (bitmap == null) {
                    invokeError(callback, -3, "无法获取视频帧");
                    return;
                }

                // 5. 保存图片到本地
                String savedPath = saveFrameToFile(bitmap);

                if (savedPath != null) {
                    // 返回成功结果
                    com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                    result.put("code", 0);
                    result.put("imagePath", savedPath);
                    result.put("message", "关键帧提取成功");
                    
                    // The success object is delivered on the main thread, the same thread
                    // invokeError uses for failures.
                    runOnUiThread(() -> callback.invoke(result));
                    Log.d(TAG, "关键帧提取成功: " + savedPath);
                } else {
                    invokeError(callback, -4, "保存图片失败");
                }

            } catch (Exception e) {
                Log.e(TAG, "提取视频关键帧失败", e);
                // Any other failure, such as an unreadable source, is reported as -999 together
                // with the exception message.
                invokeError(callback, -999, "提取关键帧失败: " + e.getMessage());
            } finally {
                // Release runs on every path, including the early return for a null bitmap.
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        Log.e(TAG, "释放MediaMetadataRetriever失败", e);
                    }
                }
            }
        });
    }
    
    /**
     * 获取视频时长（字符串参数）
     *
     * @param videoSrc 视频文件路径（支持本地路径或content://协议）
     * @param callback 回调函数，用于返回结果给JS层
     */
    @UniJSMethod(uiThread = false)
    public void getVideoLong(String videoSrc, final UniJSCallback callback) {
        Log.d(TAG, "=== getVideoLong调用（字符串参数） ===");
        Log.d(TAG, "接收到的videoSrc: " + videoSrc);
        // 将字符串参数转换为JSON对象
        com.alibaba.fastjson.JSONObject paramsJson = new com.alibaba.fastjson.JSONObject();
        paramsJson.put("videoSrc", videoSrc);
        // Same wrapping as the frame method, with only videoSrc in the JSON object.
        getVideoLongInternal(paramsJson, callback);
    }
    
    /**
     * 获取视频时长（JSON参数）
     *
     * @param params 参数对象（JSON格式），包含：
     *               - videoSrc: 视频文件路径（必填，支持本地路径或content://协议）
     * @param callback 回调函数，用于返回结果给JS层
     */
    @UniJSMethod(uiThread = false)
    public void getVideoLongJSON(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        Log.d(TAG, "=== getVideoLong调用（JSON参数） ===");
        Log.d(TAG, "接收到的params: " + (params != null ? params.toString() : "null"));
        getVideoLongInternal(params, callback);
    }

    /**
     * 根据视频路径获取视频时长
     *
     * @param params 参数对象（JSON格式），包含：
     *               - videoSrc: 视频文件路径（必填，支持本地路径或content://协议）
     * @param callback 回调函数，用于返回结果给JS层
     */
    private void getVideoLongInternal(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        // Runs on a pool thread; the retriever is declared outside the try so finally can release
        // it.
        executorService.execute(() -> {
            MediaMetadataRetriever retriever = null;
            try {
                // 1. 参数校验
                if (!params.containsKey("videoSrc")) {
                    Log.e(TAG, "缺少videoSrc参数，当前参数: " + params.keySet());
                    invokeError(callback, -1, "参数错误：缺少videoSrc参数");
                    return;
                }

                // videoSrc is read inside its own try, so an exception while reading it becomes a
                // -1 parameter error instead of the generic -999. Null and blank strings are also
                // rejected with -1.
                String videoSrc;
                try {
                    videoSrc = params.getString("videoSrc");
                    if (videoSrc == null || videoSrc.trim().isEmpty()) {
                        Log.e(TAG, "videoSrc参数为空");
                        invokeError(callback, -1, "参数错误：videoSrc不能为空");
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "获取videoSrc参数失败", e);
                    invokeError(callback, -1, "参数错误：videoSrc参数格式错误 - " + e.getMessage());
                    return;
                }
                
                Log.d(TAG, "视频源路径: " + videoSrc);

                // 2. 处理文件路径（支持 file:// 协议）
                // 注意：content:// 协议不需要转换，SDK本身就能处理
                String actualPath = videoSrc;
                if (videoSrc.startsWith("file://")) {
                    actualPath = videoSrc.substring(7); // 移除 "file://" 前缀
                    Log.d(TAG, "转换后的实际路径: " + actualPath);
                } else if (videoSrc.startsWith("content://")) {
                    // content:// 协议直接使用原路径，不需要检查
                    Log.w(TAG, "检测到content://协议，跳过文件存在性检查");
                }
                
                // 3. 检查文件是否存在（仅对文件路径，content://协议跳过）
                if (!videoSrc.startsWith("content://")) {
                    File videoFile = new File(actualPath);
                    if (!videoFile.exists()) {
                        Log.e(TAG, "视频文件不存在: " + actualPath);
                        invokeError(callback, -2, "视频文件不存在: " + actualPath);
                        return;
                    }
                    Log.d(TAG, "视频文件存在，大小: " + videoFile.length() + " bytes");
                }

                // 4. 使用MediaMetadataRetriever解析视频，获取时长
                retriever = new MediaMetadataRetriever();
                // content:// 协议通过Uri交给SDK打开，其余路径直接使用原始路径（SDK会处理 file:// 协议）
                Log.d(TAG, "使用路径进行视频解析: " + videoSrc);
                if (videoSrc.startsWith("content://")) {
                    retriever.setDataSource(getContext(), Uri.parse(videoSrc));
                } else {
                    retriever.setDataSource(videoSrc);
                }

                // METADATA_KEY_DURATION holds a decimal string of milliseconds, or null when the
                // container does not report it; for example "12345" is returned as duration 12345,
                // about 12.3 s.
                String duration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);

                if (duration != null) {
                    // A non-numeric string would throw NumberFormatException here, which reaches
                    // the -999 handler.
                    long durationMs = Long.parseLong(duration);
                    
                    // 返回成功结果：code、duration（毫秒）和message
                    com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                    result.put("code", 0);  // 成功时code为0
                    result.put("duration", durationMs);
                    result.put("message", "获取视频时长成功");
                    
                    runOnUiThread(() -> callback.invoke(result));
                    Log.d(TAG, "获取视频时长成功: " + durationMs + "ms");
                } else {
                    invokeError(callback, -3, "无法获取视频时长");
                }

            } catch (Exception e) {
                Log.e(TAG, "获取视频时长失败", e);
                invokeError(callback, -999, "获取视频时长失败: " + e.getMessage());
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        Log.e(TAG, "释放MediaMetadataRetriever失败", e);
                    }
                }
            }
        });
    }
    
    /**
     * 裁剪视频（字符串参数）
     *
     * @param videoSrc 视频文件路径（支持本地路径或content://协议）
     * @param startTime 开始时间，单位：秒
     * @param endTime 结束时间，单位：秒
     * @param callback 回调函数，用于返回结果给JS层
     */
    @UniJSMethod(uiThread = false)
    public void getVideoFrame(String videoSrc, double startTime, double endTime, final UniJSCallback callback) {
        Log.d(TAG, "=== getVideoFrame调用（字符串参数） ===");
        Log.d(TAG, "接收到的videoSrc: " + videoSrc + ", startTime: " + startTime + ", endTime: " + endTime);
        // 将字符串参数转换为JSON对象
        com.alibaba.fastjson.JSONObject paramsJson = new com.alibaba.fastjson.JSONObject();
        // Packs the source path and the start and end seconds into the JSON shape that
        // trimVideoInternal reads.
        paramsJson.put("videoSrc", videoSrc);
        paramsJson.put("startTime", startTime);
        paramsJson.put("endTime", endTime);
        trimVideoInternal(paramsJson, callback);
    }
    
    /**
     * 裁剪视频（JSON参数）
     *
     * @param params 参数对象（JSON格式），包含：
     *               - videoSrc: 视频文件路径（必填，支持本地路径或content://协议）
     *               - startTime: 开始时间，单位：秒（必填）
     *               - endTime: 结束时间，单位：秒（必填）
     * @param callback 回调函数，用于返回结果给JS层
     */
    @UniJSMethod(uiThread = false)
    public void getVideoFrameJSON(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        Log.d(TAG, "=== getVideoFrame调用（JSON参数） ===");
        Log.d(TAG, "接收到的params: " + (params != null ? params.toString() : "null"));
        trimVideoInternal(params, callback);
    }
    
    /**
     * 裁剪视频的内部实现
     */
    private void trimVideoInternal(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        // Validation, output naming and remuxing all run on the pool thread. trimVideo creates and
        // releases its own extractor and muxer, so nothing is held open here.
        executorService.execute(() -> {
            try {
                Log.d(TAG, "开始裁剪视频，参数: " + params);
                
                // 1. 参数校验
                if (params == null || !params.containsKey("videoSrc") || !params.containsKey("startTime") || !params.containsKey("endTime")) {
                    invokeError(callback, -1, "参数错误：缺少必要参数");
                    return;
                }
                
                String videoSrc = params.getString("videoSrc");
                double startTimeInSeconds = params.getDoubleValue("startTime");
                double endTimeInSeconds = params.getDoubleValue("endTime");
                
                Log.d(TAG, "视频源路径: " + videoSrc);
                
                // 2. 处理文件路径（支持 file:// 协议）
                // 注意：content:// 协议不需要转换，SDK本身就能处理
                String actualPath = videoSrc;
                if (videoSrc.startsWith("file://")) {
                    actualPath = videoSrc.substring(7); // 移除 "file://" 前缀
                    Log.d(TAG, "转换后的实际路径: " + actualPath);
                } else if (videoSrc.startsWith("content://")) {
                    // content:// 协议直接使用原路径，不需要检查
                    Log.w(TAG, "检测到content://协议，跳过文件存在性检查");
                }
                
                // 3. 检查文件是否存在（仅对文件路径，content://协议跳过）
                if (!videoSrc.startsWith("content://")) {
                    File videoFile = new File(actualPath);
                    if (!videoFile.exists()) {
                        Log.e(TAG, "视频文件不存在: " + actualPath);
                        invokeError(callback, -2, "视频文件不存在: " + actualPath);
                        return;
                    }
                    Log.d(TAG, "视频文件存在，大小: " + videoFile.length() + " bytes");
                }
                
                // 4. 验证时间参数
                if (startTimeInSeconds >= endTimeInSeconds || startTimeInSeconds < 0) {
                    invokeError(callback, -3, "时间参数错误");
                    return;
                }
                
                // 5. 生成输出文件路径
                String outputPath = generateOutputPath(videoSrc);
                Log.d(TAG, "开始裁剪视频，输入路径: " + videoSrc + "，输出路径: " + outputPath);
                
                // 6. 使用Android原生API裁剪视频（直接使用原始路径）
                boolean success = trimVideo(videoSrc, outputPath, startTimeInSeconds, endTimeInSeconds);
                
                if (success) {
                    com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                    result.put("code", 0);
                    // filePath and path carry the same absolute output path.
                    result.put("filePath", outputPath);
                    result.put("path", outputPath);
                    result.put("message", "视频裁剪成功");
                    
                    runOnUiThread(() -> callback.invoke(result));
                    Log.d(TAG, "视频裁剪成功: " + outputPath);
                } else {
                    invokeError(callback, -4, "视频裁剪失败");
                }
                
            } catch (Exception e) {
                Log.e(TAG, "裁剪视频失败", e);
                invokeError(callback, -999, "裁剪视频失败: " + e.getMessage());
            }
        });
    }
    
    /**
     * 保存视频帧到本地文件
     */
    private String saveFrameToFile(Bitmap bitmap) {
        try {
            // Without a Context no app directory can be resolved, so null is returned and the
            // caller reports -4.
            Context context = getContext();
            if (context == null) {
                Log.e(TAG, "Context为空，无法保存文件");
                return null;
            }
            
            // 创建保存目录：应用外部私有目录 files/Pictures/video_frames/
            File outputDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), 
                "video_frames");
            if (!outputDir.exists()) {
                // If the directory cannot be created, FileOutputStream throws below, and the
                // IOException handler returns null.
                outputDir.mkdirs();
            }
            
            // 生成唯一文件名
            String fileName = "frame_" + System.currentTimeMillis() + ".jpg";
            // File names differ only by the millisecond clock value at the time of saving.
            File outputFile = new File(outputDir, fileName);
            
            // 保存图片
            FileOutputStream out = new FileOutputStream(outputFile);
            // JPEG quality 90 on Bitmap's 0 to 100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            
            // This absolute path is what the JS caller receives as imagePath.
            return outputFile.getAbsolutePath();
            
        } catch (IOException e) {
            Log.e(TAG, "保存图片失败", e);
            return null;
        }
    }
    
    /**
     * 生成输出文件路径
     */
    private String generateOutputPath(String videoSrc) {
        Context context = getContext();
        // Without a Context no output directory can be resolved, so null is returned.
        if (context == null) {
            Log.e(TAG, "Context为空，无法生成输出路径");
            return null;
        }
        
        // 处理 file:// 协议
        String actualPath = videoSrc;
        if (videoSrc.startsWith("file://")) {
            actualPath = videoSrc.substring(7); // 移除 "file://" 前缀
            Log.d(TAG, "生成输出路径时转换路径: " + actualPath);
        }
        
        // 使用原始文件名
        // 没有扩展名时（如content://的id）使用完整文件名和.mp4
        String fileName = new File(actualPath).getName();
        int dot = fileName.lastIndexOf('.');
        // The name is split at its last dot. For example, /sdcard/a.b/clip.mov gives clip and
        // .mov, while a content URI ending in an id such as .../video/42 gives 42 and the default
        // .mp4. A name like .hidden gives an empty base and the extension .hidden.
        String nameWithoutExt = dot >= 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot >= 0 ? fileName.substring(dot) : ".mp4";
        
        // 创建输出目录
        File outputDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), 
            "trimmed_videos");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        
        // 生成唯一文件名
        String outputFileName = nameWithoutExt + "_trimmed_" + System.currentTimeMillis() + ext;
        // For example, clip.mov becomes clip_trimmed_<millis>.mov under trimmed_videos in the
        // app's external Movies directory. The container written by trimVideo is always MPEG-4,
        // whatever extension is kept.
        File outputFile = new File(outputDir, outputFileName);
        
        return outputFile.getAbsolutePath();
    }
    
    /**
     * 使用Android原生API裁剪视频
     * 返回true表示成功，false表示失败
     * 
     * 音视频轨道依次写入同一个MediaMuxer
     */
    private boolean trimVideo(String inputPath, String outputPath, double startTime, double endTime) {
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        // Records whether start() succeeded, because finally may call stop() only on a muxer that
        // was started.
        boolean muxerStarted = false;
        
        try {
            extractor = new MediaExtractor();
            if (inputPath.startsWith("content://")) {
                // content URIs go through the Context overload; the trailing null means no extra
                // request headers.
                extractor.setDataSource(getContext(), Uri.parse(inputPath), null);
            } else {
                extractor.setDataSource(inputPath);
            }
            
            // 创建MediaMuxer
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            
            // 找到视频轨道和音频轨道
            int videoTrackIndex = -1;
            int audioTrackIndex = -1;
            // Extractor indices address tracks in the source. Muxer indices are the values
            // returned by addTrack, and these are the ones writeSampleData needs.
            int muxerVideoTrackIndex = -1;
            int muxerAudioTrackIndex = -1;
            
            // 遍历所有轨道，找到视频和音频轨道
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                
                // Only the first video track and the first audio track are kept; further tracks,
                // and tracks of other types, are skipped. addTrack has to be called before
                // muxer.start(), which is why tracks are registered during this scan.
                if (mime.startsWith("video/") && videoTrackIndex == -1) {
                    // 找到视频轨道
                    videoTrackIndex = i;
                    muxerVideoTrackIndex = muxer.addTrack(format);
                    Log.d(TAG, "找到视频轨道: " + mime);
                } else if (mime.startsWith("audio/") && audioTrackIndex == -1) {
                    // 找到音频轨道
                    audioTrackIndex = i;
                    muxerAudioTrackIndex = muxer.addTrack(format);
                    Log.d(TAG, "找到音频轨道: " + mime);
                }
            }
            
            // Without a video track nothing is written. The muxer was never started, so finally
            // only releases it.
            if (videoTrackIndex == -1) {
                Log.e(TAG, "找不到视频轨道");
                return false;
            }
            
            // 计算开始和结束时间（微秒）
            long startTimeUs = (long) (startTime * 1000000);
            // Seconds become microseconds, for example 1.5 s becomes 1500000.
            long endTimeUs = (long) (endTime * 1000000);
            
            // 从开始时间之前最近的视频关键帧开始，避免丢弃关键帧
            extractor.selectTrack(videoTrackIndex);
            // Seeking to the previous sync sample moves the cut start back to a key frame. For
            // example, a request for 5.2 s with key frames at 4.0 s and 6.0 s starts the output at
            // 4.0 s, so the first video sample written can be decoded. The track is unselected
            // right after, so processTrack can select one track at a time.
            extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long keyFrameTimeUs = extractor.getSampleTime();
            // getSampleTime returns -1 when no sample is available, and in that case the requested
            // start is kept.
            if (keyFrameTimeUs >= 0) {
                startTimeUs = keyFrameTimeUs;
            }
            extractor.unselectTrack(videoTrackIndex);
            
            // 开始混合
            muxer.start();
            // start() comes only after every addTrack call made during the scan.
            muxerStarted = true;
            
            // 先写入视频轨道，再写入音频轨道
            // 视频和音频都使用相同的开始时间，确保同步
            boolean videoSuccess = processTrack(extractor, muxer, videoTrackIndex, muxerVideoTrackIndex, 
                startTimeUs, endTimeUs, "视频");
            
            // A source without audio counts as a successful audio pass.
            boolean audioSuccess = true;
            if (audioTrackIndex != -1) {
                // 音频使用相同的开始时间，确保与视频同步
                audioSuccess = processTrack(extractor, muxer, audioTrackIndex, muxerAudioTrackIndex, 
                    startTimeUs, endTimeUs, "音频");
            }
            
            // 停止混合和释放资源在finally中进行
            return videoSuccess && audioSuccess;
            
        } catch (Exception e) {
            Log.e(TAG, "视频裁剪过程中出错", e);
            return false;
        } finally {
            try {
                if (muxer != null) {
                    if (muxerStarted) {
                        // stop() finalizes the MPEG-4 file and is only valid after start();
                        // release() follows in both cases.
                        muxer.stop();
                    }
                    muxer.release();
                }
                if (extractor != null) {
                    extractor.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "释放资源失败", e);
            }
        }
    }
    
    /**
     * 处理单个轨道（视频或音频）
     * 
     * @param extractor 多媒体提取器
     * @param muxer 多媒体混合器
     * @param extractorTrackIndex 提取器中的轨道索引
     * @param muxerTrackIndex 混合器中的轨道索引
     * @param startTimeUs 开始时间（微秒）
     * @param endTimeUs 结束时间（微秒）
     * @param trackName 轨道名称（用于日志）
     * @return 处理是否成功
     */
    private boolean processTrack(MediaExtractor extractor, MediaMuxer muxer, 
                                int extractorTrackIndex, int muxerTrackIndex,
                                long startTimeUs, long endTimeUs, String trackName) {
        try {
            // 直接在原 extractor 上选择轨道
            // 注意：由于使用单个 extractor，需要确保在处理完一个轨道后取消选择
            extractor.selectTrack(extractorTrackIndex);
            // This seek uses SEEK_TO_CLOSEST_SYNC, and the loop skips samples before startTimeUs.
            // Because trimVideo already moved startTimeUs back to a video key frame, the video
            // track normally begins at that frame.
            extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            
            // 使用1MB缓冲区
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            
            Log.d(TAG, "开始处理" + trackName + "轨道数据");
            
            while (true) {
                int sampleSize = extractor.readSampleData(buffer, 0);
                // readSampleData returns -1 once the selected track has no more samples.
                if (sampleSize < 0) {
                    // 数据读取完毕
                    Log.d(TAG, trackName + "轨道数据读取完毕");
                    break;
                }
                
                long sampleTime = extractor.getSampleTime();
                
                // 过滤时间范围
                if (sampleTime < startTimeUs) {
                    // Samples before the start are skipped without being written.
                    extractor.advance();
                    continue;
                }
                // The first sample past endTimeUs ends the track; a sample exactly at endTimeUs is
                // still written.
                if (sampleTime > endTimeUs) {
                    Log.d(TAG, trackName + "轨道达到结束时间");
                    break;
                }
                
                // 复用循环外的 BufferInfo 对象
                bufferInfo.offset = 0;
                bufferInfo.size = sampleSize;
                // Timestamps are shifted so the output starts at zero; for example, with
                // startTimeUs 4000000 a sample at 4033000 is written at 33000.
                bufferInfo.presentationTimeUs = sampleTime - startTimeUs; // 调整时间戳
                
                // 尝试获取标志位，获取失败时使用默认值
                try {
                    // The extractor's sample flags are copied as the muxer flags, so key-frame
                    // marks carry over to the output.
                    bufferInfo.flags = extractor.getSampleFlags();
                } catch (Exception e) {
                    // 获取不到标志位时默认为0
                    Log.w(TAG, "获取" + trackName + "样本标志位失败", e);
                    bufferInfo.flags = 0;
                    // 如果是视频，且时间接近开始时间，假设是关键帧
                    if ("视频".equals(trackName) && sampleTime <= startTimeUs + 100000) {
                        bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                    }
                }
                
                muxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo);
                // advance moves to the next sample of the selected track only.
                extractor.advance();
            }
            
            // 取消选择轨道，为下一个轨道做准备
            extractor.unselectTrack(extractorTrackIndex);
            
            Log.d(TAG, trackName + "轨道处理完成");
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "处理" + trackName + "轨道失败", e);
            return false;
        }
    }

    /**
     * 打开系统文件选择器（文档 OpenDocument）
     */
    @UniJSMethod(uiThread = true)
    public void openFilePicker(com.alibaba.fastjson.JSONObject options, final UniJSCallback callback) {
        // Runs on the UI thread, as the annotation requests. A host Activity is required because
        // the picker result comes back through startActivityForResult.
        Activity hostActivity = null;
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            hostActivity = (Activity) mWXSDKInstance.getContext();
        }
        if (hostActivity == null) {
            invokeError(callback, -1, "当前无可用Activity");
            return;
        }

        // Only one pick at a time: while a callback is pending, a second call is rejected with -2
        // and the first pick stays open.
        if (pendingFilePickerCallback != null) {
            invokeError(callback, -2, "已有选择操作进行中");
            return;
        }

        // 解析参数
        String mimeType = "video/*"; // 默认只选择视频
        String[] mimeTypes = null;
        boolean copyToApp = true; // 默认复制到App私有目录
        if (options != null) {
            try {
                com.alibaba.fastjson.JSONArray arr = options.getJSONArray("mimeTypes");
                if (arr != null && !arr.isEmpty()) {
                    int size = arr.size();
                    java.util.ArrayList<String> list = new java.util.ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        Object v = arr.get(i);
                        if (v instanceof String) {
                            String s = ((String) v).trim();
                            if (!s.isEmpty()) list.add(s);
                        }
                    }
                    if (!list.isEmpty()) {
                        mimeTypes = list.toArray(new String[0]);
                        mimeType = "*/*"; // OpenDocument 需要通用，再通过 EXTRA_MIME_TYPES 约束
                    }
                }
            } catch (Exception ignored) {}
            if (mimeTypes == null) {
                try {
                    String single = options.getString("mimeType");
                    if (single != null && !single.trim().isEmpty()) {
                        mimeType = single;
                    }
                } catch (Exception ignored) {}
            }
            // A parse error in any option is swallowed, and that option keeps its default.
            try {
                if (options.containsKey("copyToApp")) {
                    copyToApp = options.getBoolean("copyToApp");
                }
            } catch (Exception ignored) {}
        }

        // These fields are set before launching because the answer arrives later, in
        // onActivityResult.
        pendingFilePickerCallback = callback;
        pendingMimeType = (mimeTypes != null && mimeTypes.length > 0) ? mimeTypes[0] : mimeType;
        pendingCopyToApp = copyToApp;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        if (mimeTypes != null && mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // Persistable read permission is requested so onActivityResult can take it and the URI
        // stays readable afterwards.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // If launching ACTION_OPEN_DOCUMENT throws, the same request is retried with
        // ACTION_GET_CONTENT and without the persistable flag. If that also fails, the pending
        // callback is cleared so a new pick can start.
        try {
            hostActivity.startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
        } catch (Exception e) {
            // 兜底：改用 ACTION_GET_CONTENT
            Intent fallbackIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fallbackIntent.setType(mimeType);
            if (mimeTypes != null && mimeTypes.length > 0) {
                fallbackIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            fallbackIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                hostActivity.startActivityForResult(fallbackIntent, REQUEST_CODE_PICK_FILE);
            } catch (Exception e2) {
                pendingFilePickerCallback = null;
                invokeError(callback, -10, "未找到可处理文件选择的应用");
            }
        }
    }

    /**
     * 处理文件选择结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with another request code, or results that arrive while no pick is pending, are
        // left to the superclass.
        if (requestCode != REQUEST_CODE_PICK_FILE) return;
        if (pendingFilePickerCallback == null) return;
        // Anything other than RESULT_OK with data, including the user backing out, is answered
        // with -2.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            Context context = getContext();
            if (context == null || uri == null) {
                invokeError(pendingFilePickerCallback, -1, "无法获取选择结果");
                pendingFilePickerCallback = null;
                return;
            }

            try {
                // Only the read and write grants actually present on the returned intent are kept.
                // takePersistableUriPermission throws when the grant cannot be persisted, and that
                // failure is ignored.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            } catch (Exception ignored) {}

            if (pendingCopyToApp) {
                // The copy runs on the thread that delivers the activity result, so the answer
                // waits until the whole file has been copied.
                String copiedPath = copyUriToAppFiles(context, uri, pendingMimeType);
                if (copiedPath == null) {
                    invokeError(pendingFilePickerCallback, -4, "保存所选文件失败");
                    pendingFilePickerCallback = null;
                    return;
                }
                com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                result.put("code", 0);
                String fileUri = "file://" + copiedPath;
                result.put("path", fileUri);
                result.put("filePath", fileUri);
                result.put("absolutePath", copiedPath);
                result.put("uri", uri.toString());
                result.put("message", "选择成功");
                // The lambda reads pendingFilePickerCallback when it runs. Activity.runOnUiThread
                // runs the action at once when called on the UI thread, so this happens before the
                // field is cleared at the end of the method.
                runOnUiThread(() -> pendingFilePickerCallback.invoke(result));
            } else {
                // Without copying, path and uri both carry the content URI string, and no
                // absolutePath is returned.
                com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                String uriStr = uri.toString();
                result.put("code", 0);
                result.put("path", uriStr);
                result.put("uri", uriStr);
                result.put("message", "选择成功");
                runOnUiThread(() -> pendingFilePickerCallback.invoke(result));
            }
        } else {
            invokeError(pendingFilePickerCallback, -2, "已取消选择");
        }
        // Clearing the field ends the pick and lets openFilePicker accept the next one.
        pendingFilePickerCallback = null;
    }

    /**
     * 将 Uri 复制到 App 私有目录，返回绝对路径
     */
    private String copyUriToAppFiles(Context context, Uri uri, String mimeType) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            String fileName = queryDisplayName(context, uri);
            if (fileName != null) {
                // 只保留文件名部分，防止路径穿越
                fileName = new File(fileName).getName();
            }
            // A missing or blank display name falls back to picked_<millis>.mp4, whatever the real
            // type of the document.
            if (fileName == null || fileName.trim().isEmpty()) {
                // 无法获取文件名时使用默认扩展名
                fileName = "picked_" + System.currentTimeMillis() + ".mp4";
            }
            File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "picked");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // A document with the same display name as an earlier pick maps to the same file,
            // which FileOutputStream truncates and rewrites.
            File outFile = new File(dir, fileName);
            in = context.getContentResolver().openInputStream(uri);
            // A null stream makes the copy count as failed, and onActivityResult answers -4.
            if (in == null) return null;
            out = new FileOutputStream(outFile);
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "复制Uri到本地失败", e);
            return null;
        } finally {
            // Both streams are closed on every path, and errors while closing are ignored.
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * 查询 Uri 对应的显示名称
     */
    private String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // A null projection requests all columns. Only the first row's DISPLAY_NAME is used,
            // and null is returned when the query, the row or the column is missing.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx != -1) {
                    return cursor.getString(idx);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "查询文件名失败", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    
    /**
     * 获取当前Android上下文
     */
    private Context getContext() {
        // Returns null when the module has no SDK instance.
        if (mWXSDKInstance != null) {
            return mWXSDKInstance.getContext();
        }
        return null;
    }
    
    /**
     * 在UI线程执行
     */
    private void runOnUiThread(Runnable runnable) {
        // Prefers the host Activity's runOnUiThread, which runs the action immediately when
        // already on the UI thread; otherwise the action is posted to the main Looper.
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            ((Activity) mWXSDKInstance.getContext()).runOnUiThread(runnable);
        } else {
            mainHandler.post(runnable);
        }
    }
    
    /**
     * 返回错误回调
     */
    private void invokeError(UniJSCallback callback, int code, String message) {
        // Every failure has the shape {code, message}. The log line below runs on the calling
        // thread and may come before the callback does.
        com.alibaba.fastjson.JSONObject error = new com.alibaba.fastjson.JSONObject();
        error.put("code", code);
        error.put("message", message);
        
        runOnUiThread(() -> callback.invoke(error));
        Log.e(TAG, "错误回调: " + message);
    }

    /**
     * 删除文件（字符串参数）
     */
    @UniJSMethod(uiThread = false)
    public void deleteFileByPath(String path, final UniJSCallback callback) {
        // Wraps the path in the JSON shape that deleteFileInternal reads.
        com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
        params.put("path", path);
        deleteFileInternal(params, callback);
    }

    /**
     * 删除文件（JSON参数）
     */
    @UniJSMethod(uiThread = false)
    public void deleteFileJSON(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        deleteFileInternal(params, callback);
    }

    private void deleteFileInternal(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        // Runs on the pool thread like the other workers; every outcome is reported through the
        // callback.
        executorService.execute(() -> {
            try {
                if (params == null || !params.containsKey("path")) {
                    invokeError(callback, -1, "参数错误：缺少path");
                    return;
                }

                String originPath = params.getString("path");
                if (originPath == null || originPath.trim().isEmpty()) {
                    invokeError(callback, -1, "参数错误：path为空");
                    return;
                }

                Context ctx = getContext();
                if (ctx == null) {
                    invokeError(callback, -1, "Context为空");
                    return;
                }

                boolean success = false;

                // content:// 协议
                if (originPath.startsWith("content://")) {
                    try {
                        Uri uri = Uri.parse(originPath);
                        int rows = ctx.getContentResolver().delete(uri, null, null);
                        success = rows > 0;
                    } catch (Exception e) {
                        Log.e(TAG, "删除content://失败", e);
                        success = false;
                    }
                } else {
                    // 处理 file:// 或绝对路径
                    String actualPath = originPath.startsWith("file://") ? originPath.substring(7) : originPath;
                    File f = new File(actualPath);
                    if (f.exists()) {
                        try {
                            success = f.delete();
                            // 删除失败且文件仍存在时再尝试一次
                            if (!success && f.exists()) {
                                success = f.delete();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "删除文件失败", e);
                            success = false;
                        }
                    } else {
                        // 文件已不存在，视为成功
                        success = true;
                    }
                }

                com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                if (success) {
                    result.put("code", 0);
                    result.put("path", originPath);
                    // absolutePath is added only for file paths. deleted is true both when the
                    // file was removed and when it was already gone, so the result does not tell
                    // these two cases apart.
                    if (!originPath.startsWith("content://")) {
                        String actualPath = originPath.startsWith("file://") ? originPath.substring(7) : originPath;
                        result.put("absolutePath", actualPath);
                    }
                    result.put("deleted", true);
                    result.put("message", "删除成功或文件不存在");
                    runOnUiThread(() -> callback.invoke(result));
                } else {
                    // -4 covers both a false from File.delete and zero deleted rows from a
                    // provider.
                    invokeError(callback, -4, "删除失败或无权限");
                }

            } catch (Exception e) {
                Log.e(TAG, "删除文件异常", e);
                invokeError(callback, -999, "删除文件异常: " + e.getMessage());
            }
        });
    }
    
    /**
     * 销毁时清理资源
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // shutdown lets queued tasks finish but accepts no new ones. The pool is not recreated, so
        // a later execute call throws RejectedExecutionException in the calling JS method.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
