/*
 * Stand-in for the uni-app (weex) runtime, the host program that loads this plug-in: the base of a
 * native component. The page creates it, makes its host view through initComponentHostView, hands the
 * Activity's resume, pause and destroy on to it, and delivers its events to the page's listener.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private T mHost;

    /**
     * The parent and component data are dropped here, whereas the weex WXComponent keeps its
     * parent for getParent.
     */
    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        mHost = initComponentHostView(getContext());
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(type, params);
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void destroy() {
    }
}
