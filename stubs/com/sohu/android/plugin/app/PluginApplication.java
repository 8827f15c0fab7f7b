/*
 * Stand-in for the host app's plug-in framework (not part of this SDK): the base Application the
 * host expects a plug-in's application class to extend. Here the plug-in runs as an ordinary app.
 */
package com.sohu.android.plugin.app;

import android.app.Application;

public class PluginApplication extends Application {
}
