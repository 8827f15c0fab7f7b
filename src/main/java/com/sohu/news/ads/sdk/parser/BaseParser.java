/*
 * Generic contract for converting an input of type T into a result of type S.
 */
package com.sohu.news.ads.sdk.parser;

/**
 * 首层父BEAN，提供多种类型转换
 */
public abstract class BaseParser<T, S> {
    public abstract S parse(T entity);
}
