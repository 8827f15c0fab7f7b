package com.sohu.adsdk.webview.bean;

/**
 * sv:// 协议解析出的事件：action 为事件类型，url 为要打开的地址
 */
public class ActionInfo {
    public int action;
    public String url;
}
