/*
 * Checks under Robolectric that the explorer activity opens its frame on the data URI of the
 * launching VIEW intent. It also checks that saving a picture and starting a page download both
 * become DownloadManager requests and start no activity. setUp sets the JVM HTTP proxy system
 * properties before each test, and tearDown clears them so they do not carry into later tests.
 */
package com.baidu.browser.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.browser.explorer.frame.BdFrameWindow;
import com.baidu.browser.explorer.frame.BdFrameWindowControllerTest;
import com.baidu.browser.explorer.webview.BdExploreView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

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
        // setup() drives the activity through create, start and resume, so the frame is already in
        // the content view when get() returns.
        BdExplorerActivity activity = Robolectric.buildActivity(BdExplorerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof BdFrameWindow);
        BdFrameWindow frame = (BdFrameWindow) content.getChildAt(0);
        // The WebView is the first child of the last BdExploreView among the frame's direct
        // children, so a deeper nesting would leave it null.
        WebView webView = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof BdExploreView) {
                webView = (WebView) ((BdExploreView) frame.getChildAt(i)).getChildAt(0);
            }
        }
        // The shadow records the URL of the most recent loadUrl, so equality means the intent's
        // URI reached the WebView unchanged.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void savedPictureAndPageDownloadGoToDownloadManager() {
        // No intent data here, because only the two download paths are checked.
        BdExplorerActivity activity = Robolectric.buildActivity(BdExplorerActivity.class).setup()
                .get();
        WebView webView = BdFrameWindowControllerTest.find(
                activity.findViewById(android.R.id.content), WebView.class);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(
                Context.DOWNLOAD_SERVICE));

        String picture = "http://www.example.com/a.png";
        String file = "http://www.example.com/a.pdf";
        activity.onSavePic(picture);
        // Calls the listener that the activity registered on the WebView, as a page download
        // would; 100 is the content length.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", null,
                "application/pdf", 100);
        // The requests keep enqueue order, so index 0 is the picture and index 1 is the page file.
        assertEquals(2, downloads.getRequestCount());
        assertEquals(picture, shadowOf(downloads.getRequest(0)).getUri().toString());
        assertEquals(file, shadowOf(downloads.getRequest(1)).getUri().toString());
        assertEquals("application/pdf", shadowOf(downloads.getRequest(1)).getMimeType());
        // A null next activity shows that neither download handed off to another app.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
