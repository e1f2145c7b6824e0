package com.baidu.browser.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.browser.explorer.frame.BdFrameWindow;
import com.baidu.browser.explorer.webview.BdExploreView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BdExplorerActivityTest {

    @Before
    public void setUp() {
        // A closed local port: nothing that the start sends leaves this machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void startsTheFrameOnTheIntentsUrl() {
        String url = "http://www.example.com/page";
        BdExplorerActivity activity = Robolectric.buildActivity(BdExplorerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof BdFrameWindow);
        BdFrameWindow frame = (BdFrameWindow) content.getChildAt(0);
        WebView webView = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof BdExploreView) {
                webView = (WebView) ((BdExploreView) frame.getChildAt(i)).getChildAt(0);
            }
        }
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }
}
