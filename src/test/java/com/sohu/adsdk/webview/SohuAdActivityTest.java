package com.sohu.adsdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sohu.news.ads.sdk.core.OpenAdLoaderTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SohuAdActivityTest {

    @Test
    public void showsPageFollowsLinksAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SohuAdActivity.class)
                .putExtra("url", "http://page.example/a");
        SohuAdActivity activity = Robolectric.buildActivity(SohuAdActivity.class, intent).setup().get();
        View content = activity.findViewById(android.R.id.content);
        WebView web = find(content, WebView.class);
        assertEquals("http://page.example/a", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "http://page.example/b"));
        assertTrue(client.shouldOverrideUrlLoading(web, "sv://x?action=2&url=http://page.example/c"));
        assertEquals("http://page.example/c", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:10086", view.getDataString());

        assertFalse(activity.isFinishing());
        find(content, ImageButton.class).performClick();
        assertTrue(activity.isFinishing());
    }
}
