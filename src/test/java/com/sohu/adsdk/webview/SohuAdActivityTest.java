package com.sohu.adsdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sohu.news.ads.sdk.core.OpenAdLoaderTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // false leaves the link to the WebView's own loading.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://page.example/b"));
        // true means the client handled the link itself, here by loading the url parameter.
        assertTrue(client.shouldOverrideUrlLoading(web, "sv://x?action=2&url=http://page.example/c"));
        assertEquals("http://page.example/c", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        // The tel: link is handed off as an intent rather than loaded in the page.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:10086", view.getDataString());

        assertFalse(activity.isFinishing());
        // The ImageButton found in the content acts as the close button.
        find(content, ImageButton.class).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesGetTheLocationOnlyWhenTheUserAllows() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SohuAdActivity.class)
                .putExtra("url", "http://page.example/a");
        SohuAdActivity activity = Robolectric.buildActivity(SohuAdActivity.class, intent).setup().get();
        WebView web = find(activity.findViewById(android.R.id.content), WebView.class);
        List<Object> answers = new ArrayList<>();
        // The callback records origin, allow and retain in that order, so each answer adds three
        // entries.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.addAll(Arrays.asList(origin, allow, retain));
        // The prompt is raised once per button, first to deny and then to allow.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://page.example", callback);
            // Nothing is answered before the user chooses.
            assertTrue(answers.isEmpty());
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // Idling the main looper lets anything the click posted run before the answer is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            // allow is true only for the positive button, and retain is false for both buttons.
            assertEquals(Arrays.asList("http://page.example", button == DialogInterface.BUTTON_POSITIVE, false), answers);
            answers.clear();
        }
    }
}
