/*
 * Stand-in for the uni-app runtime (the host program that loads this plug-in): the JS callback that a
 * module method answers through. The page that calls the method gives it.
 */
package io.dcloud.feature.uniapp.bridge;

/**
 * This stub lacks the uni-app invokeAndKeepAlive method.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
