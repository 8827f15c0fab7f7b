/*
 * Stand-in for the host app's plug-in framework (not part of this SDK): the base Service of a
 * plug-in's services. Here it is an ordinary Service.
 */
package com.sohu.android.plugin.app;

import android.app.Service;

public abstract class PluginService extends Service {
}
