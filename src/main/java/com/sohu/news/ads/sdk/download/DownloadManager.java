/*
 * Process-wide singleton that starts APK downloads. Each download is a row in the plugin content
 * provider, and per-URL listeners are kept in an in-memory map. startDownload loads the stored
 * URLs into that map once, then does one of three things: it relaunches the installer for a
 * finished file, resets an existing row and restarts DownloadService, or inserts a new row and
 * starts the service. The constructor replaces the static downloadDir with the AdUtils directory,
 * and local paths built afterwards use it.
 */
package com.sohu.news.ads.sdk.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.sohu.adsdk.tracking.TrackingManager;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAction;
import com.sohu.adsdk.tracking.expose.Plugin_ExposeAdBoby;
import com.sohu.adsdk.tracking.expose.Plugin_VastTag;
import com.sohu.android.plugin.helper.PluginHelper;
import com.sohu.news.ads.sdk.helper.AdUtils;
import com.sohu.news.ads.sdk.res.Const;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

    /**
     * This is the default under external storage; the first constructor call overwrites it with
     * the AdUtils download directory plus a trailing slash.
     */
    public static String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/appdownlaod/";
    private static DownloadManager instance = null;

    Context context = null;
    String userAgent;

    private DownloadManager(Context context, String userAgent){
        this.context = context;
        this.userAgent = userAgent;
        if(userAgent == null || userAgent.isEmpty())
            this.userAgent = "sohu_ad";
        AdUtils.init(context);
        downloadDir = AdUtils.getDownloadDirectory().getPath() + "/";
    }

    /**
     * Not synchronized, and the context and userAgent of the first call win; later arguments are
     * ignored.
     */
    public static DownloadManager getInstance(Context context, String userAgent){
        if(instance == null){
            Logger.debug("getInstance create userAgent = "+userAgent);
            instance = new DownloadManager(context, userAgent);
        }

        return instance;
    }

    /**
     * Keyed by download URL and null until loadDownloadList runs. Entries loaded from the provider
     * map to null, and only a newly inserted download stores its listener.
     */
    HashMap<String, DownloadListener> listeners = null;

    public DownloadListener getListener(String urlPath) {
        if(listeners != null) {
            return listeners.get(urlPath);
        }
        return null;
    }

    public String getUserAgent(){
        return this.userAgent;
    }

    public void startDownload(String urlPath, Map<String, String> metadata, DownloadListener listener){
        Logger.debug("startDownload url = "+urlPath);
        String expose = AdUtils.buildDownloadUrl(metadata);
        // Must run before the containsKey check below, because it creates the map on the first
        // call.
        loadDownloadList(urlPath);
        if(listeners.containsKey(urlPath)) {
            Logger.debug("already in downloadlist!");

            // Looks for a row for this URL in state 6; only such a row, with its file on disk,
            // leads to the installer instead of a restart.
            Cursor c = context.getContentResolver().query(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), DownloadProvider.DownloadColumns.projection, "state=? and url_path=?", new String[]{"6", urlPath}, null);
            if(c != null && c.getCount() > 0){
                c.close();
                // The file name is the URL's last path segment; a URL without a slash gives
                // lastIndexOf -1, so the whole URL is used.
                String localPath = downloadDir + urlPath.substring(urlPath.lastIndexOf("/") + 1);
                File file = new File(localPath);
                if(file != null && file.exists()){
                    Logger.debug("already download, just installed!");

                    // Opens the package installer on the existing file with NEW_TASK, which a
                    // non-activity context requires, then records a tracking event with the expose
                    // string and returns.
                    Intent intent= new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DownloadManager.this.context.startActivity(intent);

                    TrackingManager.getInstance().saveTracking2Db(Plugin_ExposeAdBoby.DOWNLOAD, expose, Plugin_VastTag.VAST_IMPRESSION , Plugin_ExposeAction.EXPOSE_SHOW);
                    return;
                }
            }

            if(c != null) c.close();

            // Otherwise the row is set to state 2 and the service is restarted for this URL; the
            // service starts even when the update matched no row.
            ContentValues values = new ContentValues();
            values.put("state", 2);
            int n = context.getContentResolver().update(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), values, "url_path=?", new String[]{urlPath});
            if(n == 0) Logger.debug("start download resume already item failure!");
                Logger.debug("start download resume already item success!");
                Intent intent = new Intent(context, DownloadService.class);
                intent.putExtra("url_path", urlPath);
                context.startService(intent);

        } else {
            ContentValues values = new ContentValues();
            values.put("url_path", urlPath);
            // Example: a URL ending in /files/app.apk stores downloadDir + "app.apk" as
            // local_path.
            String lastToken = urlPath.substring(urlPath.lastIndexOf("/") + 1);
            values.put("name", metadata.get(Const.DOWNLOAD_TITLE));
            values.put("local_path", downloadDir + lastToken);
            values.put("start", System.currentTimeMillis());
            values.put("state", 0);
            values.put("expose", expose);
            values.put("icon_path",  AdUtils.getDownloadDirectory().getPath()+"/"+ AdUtils.getHashedFileName(metadata.get(Const.DOWNLOAD_ICON)));
            Uri uri = context.getContentResolver().insert(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri), values);
            Logger.debug ("insert uri = " + uri);
            // A non-empty last segment of the returned row URI counts as success; only then is the
            // listener stored and the service started.
            String id = uri.getLastPathSegment();
            if(TextUtils.isEmpty(id)){
                Logger.debug("insert failure!");
            } else {
                Logger.debug("insert success! the id is "+id);
                listeners.put(urlPath, listener);

                Intent intent = new Intent(context, DownloadService.class);
                intent.putExtra("url_path", urlPath);
                context.startService(intent);
            }
        }
    }

    /**
     * The provider query runs only while the map is null; afterwards new URLs reach the map only
     * through startDownload.
     */
    private void loadDownloadList(String urlPath) {
        if(listeners == null) {
            listeners = new HashMap<String, DownloadListener>();

            ContentResolver resolver = context.getContentResolver();

            Cursor c = resolver.query(PluginHelper.createPluginProviderUri(DownloadProvider.DownloadContract.contentUri) , null, null, null, null);

            if(c != null) {
                Logger.debug("query ok count = "+c.getCount());
                if(c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        final String url = c.getString(c.getColumnIndex("url_path"));
                        // only the known urls are loaded; listeners are set by startDownload()
                        listeners.put(url, null);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
    }
}
