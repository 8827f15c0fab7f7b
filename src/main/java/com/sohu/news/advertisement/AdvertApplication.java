/*
 * Plugin application entry point that runs the plugin framework's startup, then logs a creation
 * message.
 */
package com.sohu.news.advertisement;

import android.util.Log;

import com.sohu.android.plugin.app.PluginApplication;

public class AdvertApplication extends PluginApplication {
    private static final String TAG = "AdvertApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
	}

}
