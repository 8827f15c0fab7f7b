/*
 * Its name goes into the adboby column when a tracking is saved.
 */
package com.sohu.adsdk.tracking.expose;

/**
 * 监测所属的广告类型
 */
public enum Plugin_ExposeAdBoby {
	DISPLAY, OPEN, PAD, DOWNLOAD
}
