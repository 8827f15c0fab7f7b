/*
 * Five ad kinds as constants, with no fields or methods.
 */
package com.sohu.news.ads.sdk.res;

/**
 * 广告类型：前贴片、暂停、启动图、Banner、开屏预下载
 */
public enum AdType {
    OAD, PAD, STARTIMG, MP, OPEN_PREDOWNLOAD
}
