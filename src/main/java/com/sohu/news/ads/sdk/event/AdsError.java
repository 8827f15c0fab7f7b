/*
 * Pairs an ErrorType with a message for a failed ad request. Both are set once in the constructor
 * and have no setters.
 */
package com.sohu.news.ads.sdk.event;

import com.sohu.news.ads.sdk.model.emu.ErrorType;

/**
 * 广告请求错误，经IAdErrorEventListener交给宿主
 */
public class AdsError {
	private ErrorType errorType;
	private String errorMessage;

	public AdsError(ErrorType errorType, String errorMessage) {
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
