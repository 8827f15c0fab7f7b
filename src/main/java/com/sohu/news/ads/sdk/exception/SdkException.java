/*
 * Checked exception that carries only a message, with serialVersionUID fixed at 1.
 */
package com.sohu.news.ads.sdk.exception;

/**
 * SDK调用参数异常
 */
public class SdkException extends Exception {
    private static final long serialVersionUID = 1L;

    public SdkException(String message) {
        super(message);
    }
}
