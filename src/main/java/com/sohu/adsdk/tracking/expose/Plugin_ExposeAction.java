/*
 * Stored by name in the action column of each tracking row.
 */
package com.sohu.adsdk.tracking.expose;

/**
 * 监测的行为：曝光或点击
 */
public enum Plugin_ExposeAction {
	EXPOSE_SHOW, EXPOSE_CLICK
}
