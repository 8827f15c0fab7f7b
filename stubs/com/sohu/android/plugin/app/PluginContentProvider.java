/*
 * Stand-in for the host app's plug-in framework (not part of this SDK): the base ContentProvider
 * of a plug-in's providers. Here it is an ordinary ContentProvider.
 */
package com.sohu.android.plugin.app;

import android.content.ContentProvider;

public abstract class PluginContentProvider extends ContentProvider {
}
