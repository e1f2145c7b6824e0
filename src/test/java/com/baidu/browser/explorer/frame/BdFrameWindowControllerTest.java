/*
 * Tests the browser frame end to end by driving its controller inside a Robolectric activity and
 * feeding the web view's clients the events an engine would send. setUp starts a local HTTP server
 * and makes it the JVM's HTTP proxy, so every plain-http request the code makes, to any host,
 * lands in serve. It builds the controller and mounts its frame window. It also installs a proxy
 * listener that logs each menu callback into mCalls. Tests reach views with find, deliver posted
 * work with idle, and poll with waitFor when background threads are involved. The apk handler
 * holds its transfer open on mRelease until tearDown releases it, so a download stays running for
 * as long as a test needs it.
 */
package com.baidu.browser.explorer.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.android.appswitchsdk.app.AppSwitchActivity;
import com.baidu.android.appswitchsdk.utils.BdDownloadHelper;
import com.baidu.android.appswitchsdk.utils.BdResConstants;
import com.baidu.browser.download.BdDLManager;
import com.baidu.browser.download.task.BdDLinfo;

import com.baidu.browser.explorer.download.BdDownloadToastView;
import com.baidu.browser.explorer.frame.menu.BdFrameMenu;
import com.baidu.browser.explorer.frame.menu.BdFrameMenuLayout;
import com.baidu.browser.explorer.frame.menu.BdFrameMenuLayout.IFrameMenuItemClickLisener;
import com.baidu.browser.explorer.frame.popmenu.BdPopMenu;
import com.baidu.browser.explorer.frame.popmenu.BdPopMenuLayout;
import com.baidu.browser.explorer.frame.popmenu.BdPopMenuLayout.IPopMenuItemClickLisener;
import com.baidu.browser.explorer.frame.toolbar.BdToolBar;
import com.baidu.browser.explorer.frame.widget.BdPopDialog;
import com.baidu.browser.explorer.webview.BdExploreView;
import com.baidu.browser.explorer.webview.BdFullscreenHolder;
import com.baidu.browser.explorer.webview.BdWebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The browser frame's jobs, through a controller joined to an Activity as its host joins it. */
@RunWith(RobolectricTestRunner.class)
public class BdFrameWindowControllerTest {

    /**
     * Every test starts on this page, and the recorded menu callbacks are expected to carry it
     * back as their url argument.
     */
    private static final String URL = "http://example.com/page";

    /**
     * 1 << 20 = 1048576 bytes is the size the apk response claims, while serve writes only 8192 of
     * them before it waits.
     */
    private static final int APK_LENGTH = 1 << 20;

    /**
     * A cached pool gives each exchange its own thread, so an apk transfer held on mRelease does
     * not stop the other requests from being answered.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Has a count of one; apk exchanges block on it, and tearDown counts it down so that those
     * threads return before the server stops.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private HttpServer mServer;
    private Activity mActivity;
    private BdFrameWindowController mController;
    private BdWebView mWebView;
    /**
     * Each entry is a listener method name followed by its arguments, and tests compare the whole
     * list, so both order and count matter.
     */
    private final List<String> mCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The code's fixed hosts (statistics, update, config, the apk) reach this local server.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::serve);
        mServer.setExecutor(mExecutor);
        mServer.start();
        // Because the server is the proxy, serve sees the request path whatever host was asked
        // for, and it never checks the host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
        // setup() takes the activity through create, start and resume, so it is live before the
        // controller is attached.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The static onInit is called with the activity before any controller is constructed, in
        // the same order the host uses.
        BdFrameWindowController.onInit(mActivity);
        mController = new BdFrameWindowController(mActivity);
        mController.setActivity(mActivity);
        mController.setHandler(new Handler(Looper.getMainLooper()));
        // Making the frame window the content view attaches the whole tree to the activity's
        // window, so clicks, layout and decor lookups work on real attached views.
        mActivity.setContentView(mController.getFrameWindow());
        // A single dynamic proxy implements both listener interfaces; its handler always returns
        // null, which is what void callbacks expect.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IFrameMenuItemClickLisener.class, IPopMenuItemClickLisener.class},
                (proxy, method, args) -> {
                    // A method with no parameters gets null args, so it is logged as "onExit[]";
                    // otherwise Arrays.toString gives the "[a, b]" form the assertions spell out.
                    mCalls.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    return null;
                });
        mController.setFrameMenuItemClickLisener((IFrameMenuItemClickLisener) host);
        mController.setPopMenuItemClickLisener((IPopMenuItemClickLisener) host);
        // Loading before the lookup and the idle lets the page load's posted work run before any
        // test begins.
        mController.loadUrl(URL);
        mWebView = find(mController.getFrameWindow(), BdWebView.class);
        idle();
    }

    @After
    public void tearDown() {
        // The order matters: the controller is torn down first, then held apk responses are
        // released, then the server stops with no delay, and finally shutdownNow interrupts any
        // threads still left.
        mController.onDesrory();
        mRelease.countDown();
        mServer.stop(0);
        mExecutor.shutdownNow();
        // The proxy setting stays: a late request (the engine's network probe) meets a closed port.
    }

    /** Answers 200 with no body; the apk's transfer sends its first bytes and then waits. */
    private void serve(HttpExchange aExchange) throws IOException {
        // Paths ending in .apk get a partial, open-ended body; every other request gets an empty
        // 200.
        if (aExchange.getRequestURI().getPath().endsWith(".apk")) {
            String range = aExchange.getRequestHeaders().getFirst("Range");
            // A Range header of the form "bytes=N-" yields N from the text between the 6-character
            // unit prefix and the dash, e.g. "bytes=8192-" gives 8192; a resumed download is
            // expected to send this.
            long from = range == null ? 0 : Long.parseLong(range.substring(6, range.indexOf('-')));
            if (range != null) {
                // For from = 8192 this reads "bytes 8192-1048575/1048576".
                aExchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (APK_LENGTH - 1) + "/" + APK_LENGTH);
            }
            // The declared length is whatever remains, e.g. 1048576 - 8192 = 1040384 for a resume
            // at 8192, or the full 1048576 with status 200 when no range was sent.
            aExchange.sendResponseHeaders(range == null ? 200 : 206, APK_LENGTH - from);
            // 8192 zero bytes are flushed so the client sees data arrive, then the thread blocks
            // and the transfer never reaches its declared end.
            aExchange.getResponseBody().write(new byte[8192]);
            aExchange.getResponseBody().flush();
            try {
                // The wait ends after at most 60 seconds or at tearDown's countDown, and close
                // then cuts the response short.
                mRelease.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            // A length of -1 tells HttpServer that the response has no body.
            aExchange.sendResponseHeaders(200, -1);
        }
        aExchange.close();
    }

    @Test
    public void windowHoldsWebViewAndToolbarWhichFollowPageEvents() {
        BdFrameWindow window = mController.getFrameWindow();
        BdToolBar toolBar = find(window, BdToolBar.class);
        // The toolbar has four buttons, those reached by ID_BACK, ID_GO, ID_REFRESH and ID_MENU.
        assertEquals(4, toolBar.getChildCount());
        assertEquals(View.GONE, find(window, BdDownloadToastView.class).getVisibility());
        assertEquals(View.GONE, find(window, BdFrameMenuLayout.class).getVisibility());
        assertEquals(View.GONE, find(window, BdPopMenuLayout.class).getVisibility());
        ShadowWebView web = shadowOf(mWebView);
        assertEquals(URL, web.getLastLoadedUrl());

        // URL is pushed last, so the shadow history can go back but not forward once the page
        // finishes.
        web.pushEntryToHistory("http://example.com/1");
        web.pushEntryToHistory("http://example.com/2");
        web.pushEntryToHistory(URL);
        client().onPageStarted(mWebView, URL, null);
        idle();
        toolBar.getButtonById(BdToolBar.ID_REFRESH).performClick(); // stop, not reload
        assertEquals(0, web.getReloadInvocations());
        client().onPageFinished(mWebView, URL);
        idle();
        // The toolbar takes its enabled states from history when the page finishes: back is on,
        // and go is off because URL is the newest entry.
        assertTrue(toolBar.getButtonById(BdToolBar.ID_BACK).isEnabled());
        assertFalse(toolBar.getButtonById(BdToolBar.ID_GO).isEnabled());
        toolBar.getButtonById(BdToolBar.ID_REFRESH).performClick();
        // Once loading has finished, the same refresh button reloads instead of stopping.
        assertEquals(1, web.getReloadInvocations());

        toolBar.getButtonById(BdToolBar.ID_BACK).performClick();
        assertEquals(1, web.getGoBackInvocations());
        // After going back to /2 and finishing there, a forward entry exists, so go becomes
        // enabled.
        client().onPageFinished(mWebView, "http://example.com/2");
        idle();
        assertTrue(toolBar.getButtonById(BdToolBar.ID_GO).isEnabled());

        // A value below 100 shows the bar with that value, and 100 hides it again.
        chrome().onProgressChanged(mWebView, 40);
        idle();
        assertEquals(40, progress().getProgress());
        assertEquals(View.VISIBLE, progress().getVisibility());
        chrome().onProgressChanged(mWebView, 100);
        idle();
        assertEquals(View.GONE, progress().getVisibility());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The shadow history has moved back once already, so this press consumes the key and goes
        // back to the first entry (two goBack calls in all); with nothing left behind, the next
        // press returns false so the activity can handle it.
        assertTrue(mController.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(mController.onKeyUp(KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void frameMenuItemsReachHostAndTouchOutsideClosesIt() {
        BdToolBar toolBar = find(mController.getFrameWindow(), BdToolBar.class);
        BdFrameMenuLayout layout = find(mController.getFrameWindow(), BdFrameMenuLayout.class);
        // Children 0 to 3 of the menu map, in order, to send page, copy url, open in browser and
        // exit, as the expected list shows; every click also hides the overlay.
        for (int i = 0; i < 4; i++) {
            toolBar.getButtonById(BdToolBar.ID_MENU).performClick();
            assertEquals(View.VISIBLE, layout.getVisibility());
            assertTrue(layout.isMenuOpen());
            find(layout, BdFrameMenu.class).getChildAt(i).performClick();
            assertEquals(View.GONE, layout.getVisibility());
        }
        assertEquals(Arrays.asList("onSendWebPage[" + mWebView.getTitle() + ", " + URL + "]",
                "onCopyUrl[" + URL + "]", "onOpenInBrowser[" + URL + "]", "onExit[]"), mCalls);

        toolBar.getButtonById(BdToolBar.ID_MENU).performClick();
        // A down event at (1, 1) on the overlay closes the open menu.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, layout.getVisibility());
        assertFalse(layout.isMenuOpen());

        // With the frame menu switched off, the menu button does not open it.
        mController.setIsShowFrameMenu(false);
        toolBar.getButtonById(BdToolBar.ID_MENU).performClick();
        assertFalse(layout.isMenuOpen());

        // turned on again, the overlay is already visible when the menu first opens
        mController.setIsShowFrameMenu(true);
        toolBar.getButtonById(BdToolBar.ID_MENU).performClick();
        assertTrue(layout.isMenuOpen());
        // A second click on the menu button while it is open closes it.
        toolBar.getButtonById(BdToolBar.ID_MENU).performClick();
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void openInBrowserShowsChooserWhichOpensTheBrowserOnceInstalled() {
        find(mController.getFrameWindow(), BdToolBar.class).getButtonById(BdToolBar.ID_MENU)
                .performClick();
        // Child 2 is the open-in-browser item, and it starts the AppSwitchActivity chooser rather
        // than calling the host directly.
        find(mController.getFrameWindow(), BdFrameMenu.class).getChildAt(2).performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AppSwitchActivity.class.getName(), chooser.getComponent().getClassName());

        // Once a package with this name and version is installed, the chooser activity opens that
        // package itself, passing the page url as the data.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.baidu.browser.apps";
        browser.versionName = "1.0.0.0";
        shadowOf(mActivity.getPackageManager()).installPackage(browser);
        Activity shown = Robolectric.buildActivity(AppSwitchActivity.class, chooser).create().get();
        Intent opened = shadowOf(shown).getNextStartedActivity();
        assertEquals("com.baidu.browser.apps", opened.getPackage());
        assertEquals(URL, opened.getDataString());
    }

    @Test
    public void longPressOpensMenuForLinksAndImagesAndHandsOtherHitsToHost() {
        BdPopMenuLayout pop = find(mController.getFrameWindow(), BdPopMenuLayout.class);
        String link = "http://example.com/link";
        String img = "http://example.com/a.png";

        // A long press on a link shows a two-item menu, where index 1 opens the link; a long press
        // on an image shows three items, where 0 copies and 2 saves.
        longPress(HitTestResult.SRC_ANCHOR_TYPE, link);
        longPress(HitTestResult.SRC_ANCHOR_TYPE, link); // the second menu takes the first one's place
        // The pop layout only ever holds one menu, since a new long press replaces the one before
        // it.
        assertEquals(1, pop.getChildCount());
        assertEquals(View.VISIBLE, pop.getVisibility());
        assertEquals(2, find(pop, BdPopMenu.class).getChildCount());
        find(pop, BdPopMenu.class).getChildAt(1).performClick(); // open
        assertEquals(View.GONE, pop.getVisibility());

        longPress(HitTestResult.IMAGE_TYPE, img);
        assertEquals(3, find(pop, BdPopMenu.class).getChildCount());
        // icons stay drawable though the last menu's were recycled when it closed
        find(pop, BdPopMenu.class).getChildAt(0).draw(
                new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        find(pop, BdPopMenu.class).getChildAt(2).performClick(); // save picture
        longPress(HitTestResult.IMAGE_TYPE, img);
        find(pop, BdPopMenu.class).getChildAt(0).performClick(); // copy

        // Phone, geo and email hits show no menu and go straight to the host callbacks with the
        // hit's extra.
        longPress(HitTestResult.PHONE_TYPE, "10086");
        longPress(HitTestResult.GEO_TYPE, "1 Main St");
        longPress(HitTestResult.EMAIL_TYPE, "a@example.com");
        assertEquals(View.GONE, pop.getVisibility());
        // For an image, the copy callback receives true along with the image url.
        assertEquals(Arrays.asList("onOpenUrl[" + link + "]", "onSavePic[" + img + "]",
                "onCopyLink[true, " + img + "]", "onLongPressNumber[10086]",
                "onLongPressGEO[1 Main St]", "onLongPressEmail[a@example.com]"), mCalls);
    }

    @Test
    public void urlSchemesStartTheirIntentsOrLoadOrAsk() {
        assertTrue(client().shouldOverrideUrlLoading(mWebView, "tel:10086"));
        assertIntent(Intent.ACTION_DIAL, "tel:10086");
        assertTrue(client().shouldOverrideUrlLoading(mWebView, "sms:10086?body=hello"));
        assertEquals("hello", assertIntent(Intent.ACTION_VIEW, "sms:10086").getStringExtra("sms_body"));
        assertTrue(client().shouldOverrideUrlLoading(mWebView, "mailto:a@example.com?subject=hi"));
        Intent mail = assertIntent(Intent.ACTION_SEND, null);
        assertArrayEquals(new String[] {"a@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(client().shouldOverrideUrlLoading(mWebView, "wtai://wp/wc;10010"));
        assertIntent(Intent.ACTION_DIAL, "tel:10010");
        assertTrue(client().shouldOverrideUrlLoading(mWebView, "rtsp://example.com/v.sdp"));
        assertIntent(Intent.ACTION_VIEW, "rtsp://example.com/v.sdp");

        // The url parameter is percent-decoded and loaded through a posted task, which is why idle
        // runs before the check.
        assertTrue(client().shouldOverrideUrlLoading(mWebView,
                "bds://openurl?url=http%3A%2F%2Fexample.com%2Fnews"));
        idle();
        assertEquals("http://example.com/news", shadowOf(mWebView).getLastLoadedUrl());

        // bdread:// asks first (default novel pattern); "read" loads the http form.
        assertTrue(client().shouldOverrideUrlLoading(mWebView, "bdread://example.com/book"));
        BdPopDialog dialog = (BdPopDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The cancel button is the choice that loads the http form of the bdread address, with the
        // same host and path.
        dialog.getCancelButton().performClick();
        idle();
        assertEquals("http://example.com/book", shadowOf(mWebView).getLastLoadedUrl());

        // An http address carrying appui=alaxs also asks first and opens a new dialog; any other
        // http address returns false, so the WebView loads it normally.
        assertTrue(client().shouldOverrideUrlLoading(mWebView, "http://m.baidu.com/book?appui=alaxs"));
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(client().shouldOverrideUrlLoading(mWebView, "http://example.com/other"));
    }

    @Test
    public void bannerStartsQuietDownloadWhoseNotificationPausesAndResumes() throws Exception {
        BdDownloadToastView banner = find(mController.getFrameWindow(), BdDownloadToastView.class);
        // loadUrl with a second argument, a package name, shows the download banner; closing it
        // hides it without starting anything.
        mController.loadUrl(URL, "com.android.chrome");
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.getCloseButton().performClick();
        idle();
        assertEquals(View.GONE, banner.getVisibility());

        mController.loadUrl(URL, "com.android.chrome");
        idle();
        ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // The download path needs a connected wifi network; the broadcast delivers that state to
        // receivers the same way the system would.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // as the system does
        // Storage is reported as mounted with space registered, and no file exists at
        // DOWNLOAD_PATH_FILE when OK is pressed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        new File(BdResConstants.DOWNLOAD_PATH_FILE).delete();
        banner.getOkButton().performClick();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        Intent quiet = null;
        // OK hides the banner and broadcasts ACTION_CHECK_UPDATE; the loop keeps the last such
        // intent that has a target_url, which must be quiet and carry the page url.
        for (Intent sent : shadowOf(mActivity.getApplication()).getBroadcastIntents()) {
            if (BdResConstants.ACTION_CHECK_UPDATE.equals(sent.getAction()) && sent.hasExtra("target_url")) {
                quiet = sent;
            }
        }
        assertTrue(quiet.getBooleanExtra("quiet", false));
        assertEquals(URL, quiet.getStringExtra("target_url"));

        // the engine's status events post the progress notification; a tap pauses, the next resumes
        BdDownloadHelper helper = BdDownloadHelper.getInstance(mActivity);
        String receiving = string("explorer_downlaoding");
        // The server keeps the apk transfer open, so the task stays RUNNING while its notification
        // gets the downloading title; both are polled because they change on background threads.
        waitFor(() -> status(helper) == BdDLinfo.Status.RUNNING && receiving.equals(notificationTitle()));
        // Sending the notification's content intent pauses a running task and resumes a paused
        // one, and the title follows that state.
        notification().contentIntent.send();
        String paused = string("explorer_downlaod_pause");
        waitFor(() -> status(helper) == BdDLinfo.Status.PAUSED && paused.equals(notificationTitle()));
        notification().contentIntent.send();
        waitFor(() -> status(helper) == BdDLinfo.Status.RUNNING);
        // a cancel takes the notification away
        BdDLManager.getInstance().cancel(helper.getDownloadId());
        waitFor(() -> notification() == null);
    }

    @Test
    public void titleBarAndToolbarButtonsGetTheirOwnSpace() {
        BdFrameWindow window = mController.getFrameWindow();
        BdToolBar toolBar = find(window, BdToolBar.class);
        toolBar.removeView(toolBar.getButtonById(BdToolBar.ID_REFRESH)); // First, Second and Last
        View title = new View(mActivity);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        window.setTitleBar(title);
        window.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 400, 800);
        // In a 400 by 800 window, a 50 px title bar keeps its height, the explore view starts
        // below it at 50, and with three buttons left the menu button ends at the right edge, 400.
        assertEquals(50, title.getHeight());
        assertEquals(50, find(window, BdExploreView.class).getTop());
        assertEquals(400, toolBar.getButtonById(BdToolBar.ID_MENU).getRight());
    }

    @Test
    public void videoScriptsShowBannerAndDialog() {
        BdDownloadToastView banner = find(mController.getFrameWindow(), BdDownloadToastView.class);
        client().onPageFinished(mWebView, URL);
        idle();
        // A finished page runs the isFoundVideo script through a javascript: load; the banner only
        // appears once the console reports true.
        assertTrue(shadowOf(mWebView).getLastLoadedUrl().startsWith("javascript:isFoundVideo()"));
        assertEquals(View.GONE, banner.getVisibility());
        chrome().onConsoleMessage(new ConsoleMessage("Explorer_JSI-isFoundVideo:true", URL, 1,
                ConsoleMessage.MessageLevel.DEBUG));
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        String search = "http://wap.baidu.com/s?word=video";
        client().onPageFinished(mWebView, search);
        idle();
        // On this search address the onClickWiseVideoButton script runs instead. Links pass
        // through until the page prompts that name; after that, the first link is consumed and
        // shows a dialog, and the next link passes while that same dialog stays the latest.
        assertTrue(shadowOf(mWebView).getLastLoadedUrl().startsWith("javascript:onClickWiseVideoButton()"));
        assertFalse(client().shouldOverrideUrlLoading(mWebView, "http://example.com/v1"));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(chrome().onJsPrompt(mWebView, search, "Explorer_JSI-onClickWiseVideoButton", "",
                new JsPromptResult(result -> { })));
        assertTrue(client().shouldOverrideUrlLoading(mWebView, "http://example.com/v1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(client().shouldOverrideUrlLoading(mWebView, "http://example.com/v2"));
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void customViewGoesFullScreenAndBackKeyTakesItAway() {
        View video = new View(mActivity);
        int[] hidden = new int[1];
        // The custom view is placed in a BdFullscreenHolder added to the decor view. A back key
        // then removes the holder and calls the hide callback exactly once.
        chrome().onShowCustomView(video, () -> hidden[0]++);
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        BdFullscreenHolder holder = find(decor, BdFullscreenHolder.class);
        assertSame(holder, video.getParent());

        assertTrue(mController.onKeyUp(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertNull(find(decor, BdFullscreenHolder.class));
        assertEquals(1, hidden[0]);
    }

    @Test
    public void fileChooserStartsPickerAndHandsResultToPage() {
        List<Uri[]> results = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // The chooser starts a GET_CONTENT picker under FILE_SELECTED, typed from the accept
        // types. An OK result hands the page a one-element array holding the picked Uri, and a
        // cancel with null data hands it null.
        assertTrue(chrome().onShowFileChooser(mWebView, results::add, params));
        IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(BdFrameWindowController.FILE_SELECTED, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/1");
        mController.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, results.get(0));

        assertTrue(chrome().onShowFileChooser(mWebView, results::add, params));
        mController.onActivityResult(BdFrameWindowController.FILE_SELECTED, Activity.RESULT_CANCELED, null);
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }

    /**
     * Sets the hit the web view will report and then invokes its long-click listener as the engine
     * would; the listener must consume the press.
     */
    private void longPress(int aType, String aExtra) {
        shadowOf(mWebView).setHitTestResult(ShadowWebView.createHitTestResult(aType, aExtra));
        // the engine hands a long press to the view's listener
        assertTrue(shadowOf(mWebView).getOnLongClickListener().onLongClick(mWebView));
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call checks a different
     * intent, and returns it for extra assertions.
     */
    private Intent assertIntent(String aAction, String aData) {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(aAction, intent.getAction());
        assertEquals(aData, intent.getDataString());
        return intent;
    }

    private ProgressBar progress() {
        return find(mController.getFrameWindow(), ProgressBar.class);
    }

    private WebViewClient client() {
        return shadowOf(mWebView).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(mWebView).getWebChromeClient();
    }

    /**
     * Returns null while the helper has no task info, so waitFor can poll before a task exists.
     */
    private static BdDLinfo.Status status(BdDownloadHelper aHelper) {
        BdDLinfo info = aHelper.getTaskInfo();
        return info == null ? null : info.mStatus;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(
                Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Only the first posted notification is checked; null means none is showing.
        return all.isEmpty() ? null : all.get(0);
    }

    private String string(String aName) {
        return mActivity.getString(mActivity.getResources().getIdentifier(aName, "string",
                mActivity.getPackageName()));
    }

    private String notificationTitle() {
        if (notification() == null) {
            return null;
        }
        // Inflates the notification's RemoteViews and reads the text of the view whose id is named
        // "title" in this package.
        View view = notification().contentView.apply(mActivity, null);
        TextView title = view.findViewById(mActivity.getResources().getIdentifier("title", "id",
                mActivity.getPackageName()));
        return title.getText().toString();
    }

    /** Runs the main looper until aCondition holds, for at most 20 seconds. */
    private static void waitFor(BooleanSupplier aCondition) throws InterruptedException {
        // Fails with "timed out" once 20 seconds pass. Between polls it runs posted main-looper
        // work and sleeps 20 ms so the server and download threads can make progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!aCondition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Runs every task that is currently queued on the main looper, which is how posted UI work
     * becomes visible to assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that class in the tree, depth first, or null. */
    public static <T> T find(View aView, Class<T> aClass) {
        // The view itself is tested before its children, and the first match found in child order
        // wins.
        if (aClass.isInstance(aView)) {
            return aClass.cast(aView);
        }
        if (aView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) aView;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), aClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
