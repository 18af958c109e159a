/*
 * Stand-in for the uni-app (weex) runtime, the host program that loads this plug-in: the JS callback that
 * a component method answers through. The page that calls the method gives it.
 */
package com.taobao.weex.bridge;

/**
 * This stub lacks the weex invokeAndKeepAlive method.
 */
public interface JSCallback {
    void invoke(Object data);
}
