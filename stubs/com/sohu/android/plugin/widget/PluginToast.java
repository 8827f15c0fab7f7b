/*
 * Stand-in for the host app's plug-in framework (not part of this SDK): a toast shown through the
 * host. Here it is Android's Toast.
 */
package com.sohu.android.plugin.widget;

import android.content.Context;
import android.widget.Toast;

public class PluginToast {
    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
