/*
 * Stand-in for the uni-app (weex) runtime, the host program that loads this plug-in: a page opened on an
 * Activity. It does the host's part and no more: it creates plugins by the names that the app's
 * assets/dcloud_uniplugins.json registers, hands the Activity's result, resume, pause and destroy on to
 * them, and delivers component events to the listener that the caller gives, which stands for the JS page.
 */
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class WXSDKInstance {
    private static final String PLUGINS_FILE = "dcloud_uniplugins.json";

    private final Context mContext;
    private final BiConsumer<String, Map<String, Object>> mEventListener;
    private final Map<String, JSONObject> mPlugins = new HashMap<>();
    private final Map<String, UniModule> mModules = new HashMap<>();
    private final List<WXComponent> mComponents = new ArrayList<>();

    /**
     * Unlike weex, whose constructors take no event listener and read no asset, this one takes the
     * listener and fails with IllegalStateException when the plugin list is missing or malformed.
     */
    public WXSDKInstance(Context context, BiConsumer<String, Map<String, Object>> eventListener) {
        mContext = context;
        mEventListener = eventListener;
        try (InputStream in = context.getAssets().open(PLUGINS_FILE)) {
            JSONObject file = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : file.getJSONArray("nativePlugins")) {
                JSONArray plugins = ((JSONObject) group).getJSONArray("plugins");
                for (Object plugin : plugins) {
                    mPlugins.put(((JSONObject) plugin).getString("name"), (JSONObject) plugin);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read assets/" + PLUGINS_FILE, e);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /** The page's one instance of the module registered under name. */
    public UniModule getModule(String name) throws ReflectiveOperationException {
        UniModule module = mModules.get(name);
        if (module == null) {
            module = (UniModule) pluginClass(name, "module").getConstructor().newInstance();
            module.mWXSDKInstance = this;
            mModules.put(name, module);
        }
        return module;
    }

    /** A new component of the type registered under name, with its host view made. */
    public WXComponent createComponent(String name) throws ReflectiveOperationException {
        WXComponent component = (WXComponent) pluginClass(name, "component")
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(this, null, new BasicComponentData());
        component.createView();
        mComponents.add(component);
        return component;
    }

    private Class<?> pluginClass(String name, String type) throws ClassNotFoundException {
        JSONObject plugin = mPlugins.get(name);
        if (plugin == null || !type.equals(plugin.getString("type"))) {
            throw new ClassNotFoundException("no " + type + " registered as " + name);
        }
        return Class.forName(plugin.getString("class"));
    }

    /**
     * The weex fireEvent also takes the element's ref first, but here the type and params go
     * straight to the listener.
     */
    public void fireEvent(String type, Map<String, Object> params) {
        mEventListener.accept(type, params);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (UniModule module : mModules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onActivityResume() {
        for (WXComponent component : mComponents) {
            component.onActivityResume();
        }
    }

    public void onActivityPause() {
        for (WXComponent component : mComponents) {
            component.onActivityPause();
        }
    }

    public void onActivityDestroy() {
        for (WXComponent component : mComponents) {
            component.destroy();
        }
        for (UniModule module : mModules.values()) {
            module.onActivityDestroy();
        }
    }
}
