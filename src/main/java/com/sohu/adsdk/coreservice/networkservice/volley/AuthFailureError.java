package com.sohu.adsdk.coreservice.networkservice.volley;

import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Error indicating that there was an authentication failure when performing a Request.
 */
@SuppressWarnings("serial")
public class AuthFailureError extends VolleyError {

    public AuthFailureError() { }

    public AuthFailureError(String message) {
        super(message);
    }

    public AuthFailureError(String message, Exception reason) {
        super(message, reason);
    }

    @SuppressWarnings("unused") public AuthFailureError(NetworkResponse response) {
        super(response);
    }

    /**
     * Use to specify a user resolution intent to change the credentials for the
     * request.
     */
    private Intent mResolutionIntent;

    /**
     * This constructor sets no message. getMessage supplies fixed text instead.
     */
    @SuppressWarnings("unused") public AuthFailureError(Intent intent) {
        mResolutionIntent = intent;
    }

    public Intent getResolutionIntent() {
        return mResolutionIntent;
    }

    @Override
    public String getMessage() {
        // A resolution intent takes precedence over any message passed to another constructor.
        if (mResolutionIntent != null) {
            return "User needs to (re)enter credentials.";
        }
        return super.getMessage();
    }
}
