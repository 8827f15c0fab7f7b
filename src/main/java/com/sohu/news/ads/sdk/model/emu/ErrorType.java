/*
 * Two error categories that AdsError carries to the host.
 */
package com.sohu.news.ads.sdk.model.emu;

/**
 * 广告请求错误类型
 */
public enum ErrorType {
    NetError, REQUESTADDS_ERROR
}
