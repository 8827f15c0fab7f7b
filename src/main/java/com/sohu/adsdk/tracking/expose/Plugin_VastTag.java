/*
 * Saved by name into the vasttag column of each stored tracking row.
 */
package com.sohu.adsdk.tracking.expose;

/**
 * 监测地址的来源
 */
public enum Plugin_VastTag {
	DISPLAY, ADMASTER, MIAOZHEN, SOHUSDK, VAST_IMPRESSION
}
