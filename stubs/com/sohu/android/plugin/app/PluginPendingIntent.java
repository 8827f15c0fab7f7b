/*
 * Stand-in for the host app's plug-in framework (not part of this SDK): builds a PendingIntent for
 * a plug-in's service. Here the service is the app's own, so it is Android's PendingIntent.
 */
package com.sohu.android.plugin.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class PluginPendingIntent {
    public static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent, flags);
    }
}
