/*
 * Keeps one process-wide Volley request queue behind a lazily created singleton. intNetWorkService
 * must run before getNetWorkService, which throws until then. add forwards requests to the queue
 * that SohuADQueryVolley.newRequestQueue builds with its default stack and no cache size limit.
 */
package com.sohu.adsdk.coreservice.networkservice;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class SohuADNetWorkService {

    /**
     * volatile, so the double-checked locking in intNetWorkService never lets another thread see a
     * half-built instance.
     */
    private static volatile SohuADNetWorkService singleton = null;

    protected RequestQueue requestQueue;

    /**
     * Only the first call's context builds the queue; later calls return the existing instance and
     * ignore their argument.
     */
    public static SohuADNetWorkService intNetWorkService(Context context) {
        if (singleton == null) {
            synchronized (SohuADNetWorkService.class) {
                if (singleton == null) {
                    singleton = new SohuADNetWorkService(context);
                }
            }
        }
        return singleton;
    }

    public static SohuADNetWorkService getNetWorkService() {
        synchronized (SohuADNetWorkService.class) {
            if (singleton == null) {
                throw new RuntimeException("SohuADNetWorkService hasn't been intiated");
            }
        }
        return singleton;
    }

    private SohuADNetWorkService(Context context) {
        requestQueue = SohuADQueryVolley.newRequestQueue(context, null, -1);
    }

    public <T> Request<T> add(Request<T> request){
        // newRequestQueue returns null below API 9, so add throws on those devices instead of
        // queueing.
        if (requestQueue == null) {
            throw new RuntimeException("requestQueue == null");
        }
        return requestQueue.add(request);
    }
}
