/*
 * Runs DownloadDao against the Robolectric application's database: rows keyed by URL, filtered by
 * status alone or by status and cache folder, updated, queued again and deleted. Results are
 * compared as sets of URLs, so row order plays no part.
 */
package com.sohu.news.ads.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sohu.news.ads.sdk.model.UrlEntity;
import com.sohu.news.ads.sdk.model.emu.DownloadEmue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DownloadDaoTest {

    /**
     * Collects the URLs of a result so comparisons ignore order and duplicates.
     */
    private static Set<String> urls(ArrayList<UrlEntity> list) {
        Set<String> set = new HashSet<>();
        for (UrlEntity e : list) {
            set.add(e.getUrl());
        }
        return set;
    }

    private static Set<String> set(String... urls) {
        return new HashSet<>(java.util.Arrays.asList(urls));
    }

    @Test
    public void queriesSelectByUrlStatusAndFolderOneRowPerUrl() {
        DownloadDao dao = new DownloadDao(RuntimeEnvironment.getApplication());
        // An apostrophe in the URL makes sure lookups and deletes by URL still match values that
        // contain quotes.
        String quoted = "http://h/it's.png";
        dao.insert(new UrlEntity("http://h/a.mp4", DownloadEmue.UNSTART, -1, "/open"));
        dao.insert(new UrlEntity(quoted, DownloadEmue.UNSTART, -1, "/other"));
        dao.insert(new UrlEntity("http://h/c.zip", DownloadEmue.FAILED, -1, "/open"));

        // Only a.mp4 matches: the quoted URL sits in /other and c.zip is FAILED.
        assertEquals(set("http://h/a.mp4"), urls(dao.queryByStatusInDir(DownloadEmue.UNSTART, "/open")));
        assertEquals(set("http://h/a.mp4", quoted), urls(dao.queryByStatus(DownloadEmue.UNSTART)));

        dao.update(new UrlEntity(quoted, DownloadEmue.SUCESS, 10, "/open"));
        UrlEntity row = dao.queryByUrl(quoted);
        assertEquals(DownloadEmue.SUCESS, row.getDownloadEmue());
        assertEquals(10, row.getLength());
        assertEquals("/open", row.getCacheDir());

        // a url queued again goes back to UNSTART in its one row
        dao.insert(new UrlEntity(quoted, DownloadEmue.UNSTART, -1, "/open"));
        assertEquals(3, dao.queryAll().size());
        // The quoted URL now matches the /open query, so queuing it again also replaced its cache
        // folder.
        assertEquals(set("http://h/a.mp4", quoted), urls(dao.queryByStatusInDir(DownloadEmue.UNSTART, "/open")));

        dao.deleteByUrl(quoted);
        assertNull(dao.queryByUrl(quoted));
        assertEquals(set("http://h/a.mp4", "http://h/c.zip"), urls(dao.queryAll()));
    }
}
