/*
 * MediaDao... DownloadDao saves these by name(), so renaming a constant breaks valueOf on rows
 * already stored.
 */
package com.sohu.news.ads.sdk.model.emu;

/**
 * 下载状态
 */
public enum DownloadEmue {
    UNSTART, DOWNLOADING, SUCESS, FAILED
}
