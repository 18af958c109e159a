/*
 * Hosts a WXSDKInstance the way the runtime does and records every event the page sends as a
 * (type, detail) pair. Static helpers turn a plugin callback into a CompletableFuture and pump the
 * main looper until it completes. Tests in the package reach the page through the package-private
 * field to get modules and create components.
 */
package com.example.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The app's Activity as the uni-app runtime runs it: it opens a page and hands its result, resume, pause
 * and destroy on to it. The events that the page receives stand for what the JS page is sent.
 */
public class HostActivity extends Activity {
    /**
     * Created in onCreate, so it is null until the controller's setup has run.
     */
    WXSDKInstance page;
    /**
     * Holds every event in arrival order and is never cleared, so readers see all earlier events
     * too.
     */
    final List<Map.Entry<String, Object>> events = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new WXSDKInstance(this, (type, params) -> events.add(Map.entry(type, params.get("detail"))));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handed straight to the page, without calling super, so plugins get the picker results.
        page.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super, so the Activity is already resumed when plugins reopen their work.
        page.onActivityResume();
    }

    @Override
    protected void onPause() {
        // Runs before super, as does destroy below, so plugins stop while the Activity is still in
        // its earlier state.
        page.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        page.onActivityDestroy();
        super.onDestroy();
    }

    /** The details of the events of one type, in the order they came. */
    List<JSONObject> details(String type) {
        List<JSONObject> details = new ArrayList<>();
        for (Map.Entry<String, Object> event : events) {
            if (event.getKey().equals(type)) {
                // The cast assumes every detail of this type is a JSONObject. A different detail
                // would throw ClassCastException.
                details.add((JSONObject) event.getValue());
            }
        }
        return details;
    }

    /** Runs the main looper, where plugins answer and send events, until done (at most five seconds). */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms. On timeout it returns without failing and leaves the check to
        // the caller's assertions.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A plugin call that is given the page's callback. */
    interface Call {
        void call(Consumer<Object> callback);
    }

    /** Makes the call and waits for what the plugin answers the page's callback. */
    static Map<String, Object> answer(Call call) throws InterruptedException {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        // Only the first answer completes the future. Later calls to the callback are ignored.
        call.call(answer::complete);
        return await(answer);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> await(CompletableFuture<Object> answer) throws InterruptedException {
        runUntil(answer::isDone);
        // Returns null if nothing answered in time, so a caller's get() would then throw
        // NullPointerException.
        return (Map<String, Object>) answer.getNow(null);
    }
}
