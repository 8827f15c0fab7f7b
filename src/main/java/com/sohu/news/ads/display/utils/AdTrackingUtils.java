/*
 * Static pass-throughs that expose device and network identifiers from AdUtils, such as IMEI,
 * IMSI, MAC address, Android ID, network type and SIM operator name; each returns exactly what
 * AdUtils gives.
 */
package com.sohu.news.ads.display.utils;

import com.sohu.news.ads.sdk.helper.AdUtils;

public class AdTrackingUtils {
	public static String getDeviceIMEI() {
		return AdUtils.getImei();
	}

	/**
	 * 设备当前使用的运营商标识
	 */
	public static String getDeviceIMSI() {
		return AdUtils.getImsi();
	}

	/**
	 * 设备MAC地址
	 */
	public static String getDeviceMacAddress() {
		return AdUtils.getMacAddress();
	}

	/**
	 * Android Id
	 */
	public static String getAndroidId() {
		return AdUtils.getAndroidId();
	}

	public static String getNetworkType() {
		return AdUtils.getNetworkType();
	}

	/**
	 * 获取运营商
	 */
	public static String getOperatorName() {
		return AdUtils.getSimOperatorName();
	}
}
