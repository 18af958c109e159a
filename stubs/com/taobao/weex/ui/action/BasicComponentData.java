/*
 * Stand-in for the uni-app (weex) runtime, the host program that loads this plug-in: the data that the
 * page hands to a component it creates. This plug-in only passes it on.
 */
package com.taobao.weex.ui.action;

/**
 * Unlike the weex class, this stub holds no fields.
 */
public class BasicComponentData {
}
