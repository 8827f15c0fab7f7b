/*
 * A GET request that retries on a fixed timeout and backoff, always reports NORMAL priority, and
 * hands results to its listener only until Volley finishes it.
 */
package com.sohu.adsdk.coreservice.networkservice;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

public class SohuADQueryDataRequest<T> extends Request<T> {
    /**
     * Under DefaultRetryPolicy each retry grows the timeout by itself times ADSDK_BACKOFF_MULT, so
     * the attempts wait 4000, 12000 and 36000 ms: one try plus ADSDK_MAX_RETRIES retries.
     */
    protected static final int ADSDK_TIMEOUT_MS = 4000;

    protected static final int ADSDK_MAX_RETRIES = 2;

    protected static final float ADSDK_BACKOFF_MULT = 2.0f;
    private Response.Listener<T> mListener;

    /***
     * 构造函数
     * @param url：url完整路径
     * @param listener：请求监听
     * @param errorListener：请求监听
     */
    public SohuADQueryDataRequest(String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, errorListener);
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(ADSDK_TIMEOUT_MS,
                ADSDK_MAX_RETRIES, ADSDK_BACKOFF_MULT));
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // Dropping the listener after finish means a late delivery is skipped and the request no
        // longer holds the caller's listener.
        mListener = null;
    }

    @Override
    protected void deliverResponse(T response) {
        // The null check is needed because onFinish may already have cleared the listener.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public Request.Priority getPriority() {
        return Priority.NORMAL;
    }

    /**
     * With priority fixed at NORMAL, Volley's ordering falls back to sequence number, so these
     * requests run in the order they were added.
     */
    @Override
    public int compareTo(Request<T> another) {
        return super.compareTo(another);
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        return null;
    }

}
