/*
 * Stand-in for the host app's plug-in framework (not part of this SDK): the host routes a
 * plug-in's provider uri through its own proxy provider. Here the provider is registered by the
 * app itself, so the uri is used as it is.
 */
package com.sohu.android.plugin.helper;

import android.net.Uri;

public class PluginHelper {
    public static Uri createPluginProviderUri(Uri uri) {
        return uri;
    }
}
