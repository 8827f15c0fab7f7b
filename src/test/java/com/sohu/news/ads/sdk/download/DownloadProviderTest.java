/*
 * Works DownloadProvider through a ContentResolver: the form of contentUri, insert returning a row
 * URI, default column values, newest start first in queries, and update or delete by selection on
 * the table URI and on a row URI.
 */
package com.sohu.news.ads.sdk.download;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {

    @Test
    public void insertQueryUpdateDeleteThroughContentUri() {
        DownloadProvider.DownloadContract.authority = ".ad.download";
        Robolectric.setupContentProvider(DownloadProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".ad.download");
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = DownloadProvider.DownloadContract.contentUri;
        // The authority is the package name plus ".ad.download", and the path is download_apk.
        assertEquals("content://com.sohu.news.advertisement.ad.download/download_apk", uri.toString());

        ContentValues a = new ContentValues();
        a.put("url_path", "http://h/a.apk");
        a.put("start", 1L);
        Uri row = cr.insert(uri, a);
        // The first row gets id 1, appended to the table URI.
        assertEquals(uri + "/1", row.toString());
        ContentValues b = new ContentValues();
        b.put("url_path", "http://h/b.apk");
        b.put("start", 2L);
        Uri rowB = cr.insert(uri, b);

        // defaults filled in, newest start first
        Cursor c = cr.query(uri, DownloadProvider.DownloadColumns.projection, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // b comes first because its start, 2, is larger than a's.
        assertEquals("http://h/b.apk", c.getString(c.getColumnIndex("url_path")));
        // Columns not given on insert come back as state 0 and an empty name.
        assertEquals(0, c.getInt(c.getColumnIndex("state")));
        assertEquals("", c.getString(c.getColumnIndex("name")));
        c.close();

        ContentValues done = new ContentValues();
        done.put("state", 6);
        assertEquals(1, cr.update(uri, done, "url_path=?", new String[] {"http://h/a.apk"}));
        c = cr.query(uri, null, "state=?", new String[] {"6"}, null);
        assertEquals(1, c.getCount());
        c.close();

        // Only a is in state 6 with start below 5, so one row goes.
        assertEquals(1, cr.delete(uri, "state=? and start<?", new String[] {"6", "5"}));
        c = cr.query(uri, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();

        // the row uri insert returned addresses that row
        c = cr.query(rowB, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        // Both calls hit the one row at rowB; the delete matches because the update just set state
        // to 6.
        assertEquals(1, cr.update(rowB, done, null, null));
        assertEquals(1, cr.delete(rowB, "state=?", new String[] {"6"}));
    }
}
