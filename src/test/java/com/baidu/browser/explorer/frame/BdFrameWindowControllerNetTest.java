/*
 * Drives BdFrameWindowController's static onInit and its statistics calls against a StubServer
 * whose files sit in a per-test temporary folder. The JVM proxy is pointed at that server, so
 * every request line is logged there. Tests seed or read the "explorer_sp" preferences and write
 * the update reply. Before asserting, they wait for the single request thread with sync. stats and
 * object reduce the logged statistics requests to short strings by decoding the base64 JSON in
 * each request's object parameter.
 */
package com.baidu.browser.explorer.frame;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.baidu.browser.explorer.bbm.BdBBMPVStatistics;
import com.baidu.browser.explorer.download.BdDownloadToastView;
import com.baidu.browser.explorer.net.BdNetManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import server.StubServer;

/**
 * The browser frame's network jobs: onInit's search URL and update, and the statistics requests,
 * against StubServer reached through the JVM proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BdFrameWindowControllerNetTest {
    /**
     * The trailing "?" keeps only statistics requests with a query; line.substring(4) later strips
     * the "GET " at the front.
     */
    private static final String STAT = "GET " + BdExplorerConfig.DEFAULT_STATICS_URL + "?";
    private static final String UPDATE = "GET " + BdExplorerConfig.UPDATE_SERVER_URl;
    /**
     * The stats form of the marker request that sync sends through pvDownLoadBrowser("sync").
     */
    private static final String SYNC = "02/08 sync";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StubServer mServer;
    private Activity mActivity;
    private BdFrameWindowController mController;

    @Before
    public void setUp() throws Exception {
        // The server serves from mTmp's root, which is where writeUpdate puts update.json.
        mServer = StubServer.start(0, mTmp.getRoot());
        useProxy(mServer.getPort());
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The controller is built after the proxy is set, so its requests reach the server.
        mController = new BdFrameWindowController(mActivity);
        // statics outlive a test: back to a statistics URL that sends nothing
        BdBBMPVStatistics.init(null);
    }

    @After
    public void tearDown() {
        // tearDown undoes setUp in reverse: the controller first, then the server, then the proxy
        // properties.
        mController.onDesrory();
        mServer.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void onInitBuildsSearchUrlFromStoredParamsAndAsksUpdateWithStoredFingerprint() throws Exception {
        // commit writes synchronously, so onInit reads these values.
        prefs().edit().putString("fingerprint", "dataver=7")
                .putString("sea_u", "http://s.example/s|||tn=abc|||sz@1_2|||osname@x|||bd_page_type=1|||ctv@1")
                .commit();

        BdFrameWindowController.onInit(mActivity);

        String searchUrl = BdFrameWindowController.getSearchUrl(mActivity);
        // Worked example: sea_u splits on "|||", the first piece becomes the base and "tn=abc" the
        // first parameter. The "@" pieces go URL-encoded into pu, so "sz@1_2" appears as sz%401_2,
        // joined by %2C, the encoded comma.
        assertTrue(searchUrl, searchUrl.startsWith("http://s.example/s?tn=abc&pu=cuid%40"));
        assertTrue(searchUrl, searchUrl.contains("%2Csz%401_2%2Cosname%40x%2Ccua%40"));
        assertTrue(searchUrl, searchUrl.contains("%2Cctv%401%2Ccfrom%40"));
        assertTrue(searchUrl, searchUrl.endsWith("%2Ccsrc%40app_box_txt&from=1002264t&word="));
        // Waits until everything queued before the marker, including the update request, has been
        // sent.
        sync(mServer::getRequestLines);
        // The stored fingerprint "dataver=7" goes out URL-encoded as sys_sdk_api=dataver%3D7, and
        // exactly once.
        assertEquals(Arrays.asList(UPDATE + "?sys_sdk_api=dataver%3D7"), lines(mServer.getRequestLines(), UPDATE));
    }

    @Test
    public void newerReplyIsSavedAndReturned() throws Exception {
        // Going by the asserts below, ids 1 to 5 and 7 fill sea_u, sug_u, sta_u, no_pattern,
        // fi_vi_js and bd_sea_pa; id 6 has no api.
        writeUpdate("{'data':{'sys_sdk_api':{'fingerprint':'dataver=4','data':["
                + "{'id':1,'api':'http://s.example/s|||tn=new|||sz@1_2|||osname@x|||bd_page_type=1|||ctv@1'},"
                + "{'id':2,'api':'http://sug.example/?wd='},{'id':3,'api':'http://stat.example/rec.php'},"
                + "{'id':4,'api':'^http://novel.example/.*$'},{'id':5,'api':'javascript:find()'},"
                + "{'id':6},{'id':7,'api':'^http://s.example/.*$'}]}}}");

        BdFrameWindowController.onInit(mActivity);
        // The reply is handled off the main thread, so the test polls until the new fingerprint is
        // stored.
        waitFor(() -> "dataver=4".equals(prefs().getString("fingerprint", null)));

        SharedPreferences sp = prefs();
        assertEquals("http://s.example/s|||tn=new|||sz@1_2|||osname@x|||bd_page_type=1|||ctv@1",
                sp.getString("sea_u", null));
        assertEquals("http://sug.example/?wd=", sp.getString("sug_u", null));
        assertEquals("http://stat.example/rec.php", sp.getString("sta_u", null));
        assertEquals("^http://novel.example/.*$", sp.getString("no_pattern", null));
        assertEquals("javascript:find()", sp.getString("fi_vi_js", null));
        assertEquals("^http://s.example/.*$", sp.getString("bd_sea_pa", null));
        // an entry without an api keeps its value rather than taking the one before it
        assertEquals(BdExplorerConfig.CLICK_WISE_VIDEO_JS, sp.getString("cl_vi_js", null));
        String searchUrl = BdFrameWindowController.getSearchUrl(mActivity);
        assertTrue(searchUrl, searchUrl.startsWith("http://s.example/s?tn=new&pu=") && searchUrl.endsWith("&word="));
        assertEquals("http://sug.example/?wd=", BdFrameWindowController.getSuggestUrl());
        // The controller needs its activity before it can check URLs; the id 4 pattern matches
        // this novel URL, so the controller takes the load.
        mController.setActivity(mActivity);
        assertTrue(mController.shouldOverrideUrlLoading(null, "http://novel.example/book"));
    }

    @Test
    public void equalFingerprintOrEmptyReplyChangesNothing() throws Exception {
        // A reply whose fingerprint equals the built-in one must change nothing, even though it
        // carries data.
        String equal = "{'data':{'sys_sdk_api':{'fingerprint':'" + BdExplorerConfig.FINGERPRINT
                + "','data':[{'id':2,'api':'" + BdExplorerConfig.DEFAULT_SUGGEST_URL + "'}]}}}";
        for (String reply : new String[] {equal, ""}) {
            writeUpdate(reply);
            BdFrameWindowController.onInit(mActivity);
            sync(mServer::getRequestLines);

            // Not even the fingerprint is stored, so the preferences stay empty.
            assertEquals(Collections.emptyMap(), prefs().getAll());
            assertEquals(BdExplorerConfig.DEFAULT_SUGGEST_URL, BdFrameWindowController.getSuggestUrl());
            // Each round gets a fresh controller, and tearDown destroys the last one.
            mController.onDesrory();
            mController = new BdFrameWindowController(mActivity);
        }
    }

    @Test
    public void failedRequestLeavesDefaults() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        // Binds to loopback on a free port and answers every path with 500 and no body, since -1
        // means no response body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        useProxy(failing.getAddress().getPort());
        try {
            BdFrameWindowController.onInit(mActivity);
            // The marker goes to the failing server too and is logged in seen even though it gets
            // a 500.
            sync(() -> new ArrayList<String>(seen));
        } finally {
            // stop(0) stops at once, and the finally releases the port even if sync times out.
            failing.stop(0);
        }

        // Exactly one update request shows the failure is not retried.
        assertEquals(1, lines(new ArrayList<String>(seen), UPDATE).size());
        assertEquals(Collections.emptyMap(), prefs().getAll());
        assertEquals(BdExplorerConfig.DEFAULT_SUGGEST_URL, BdFrameWindowController.getSuggestUrl());
        assertTrue(BdFrameWindowController.getSearchUrl(mActivity).startsWith("http://m.baidu.com/s?tn=bmbadr&pu="));
    }

    @Test
    public void eachStatisticsEventSendsOneRequestOnceInitialised() throws Exception {
        mActivity.setContentView(mController.getFrameWindow());
        // The network manager needs the activity before any statistics request can go out.
        BdNetManager.getInstance().onInit(mActivity);
        // The expected list below has no before.example entry, so loads before onInit send no
        // statistics.
        mController.loadUrl("http://before.example/");

        BdFrameWindowController.onInit(mActivity);
        mController.loadUrl("http://page.example/a");
        mController.onSendWebPage("title", "http://page.example/b");
        mController.onOpenInBrowser("http://page.example/c");
        mController.onFoundVedio();
        // Runs what onFoundVedio posted, which shows the download toast clicked next.
        shadowOf(getMainLooper()).idle();
        toastView().getOkButton().performClick();
        sync(mServer::getRequestLines);

        // The entries follow the call order because the requests run in order on one thread; the
        // OK click gives the banner_video_dl entry.
        assertEquals(Arrays.asList("0322 http://page.example/a", "0123 http://page.example/b",
                "0124 http://page.example/c", "02/08 banner_video_dl", SYNC), stats(mServer.getRequestLines()));
        // Index 2 among the statistics lines is the onOpenInBrowser request, whose object carries
        // the package, version and channel.
        JSONObject open = object(lines(mServer.getRequestLines(), STAT).get(2));
        assertEquals(mActivity.getPackageName() + " 4.5.0.0 1002264t",
                open.getString("src") + " " + open.getString("dst") + " " + open.getString("from"));
    }

    @Test
    public void onDesroryStopsTheRequests() throws Exception {
        BdFrameWindowController.onInit(mActivity);
        mController.onDesrory();
        // Sent after onDesrory, so its absence below shows the request is dropped rather than
        // queued for later.
        new BdBBMPVStatistics().pvSDKSendWebPage("sdk", "4.5.0.0", "http://after.example/");

        mController = new BdFrameWindowController(mActivity);
        BdFrameWindowController.onInit(mActivity);
        sync(mServer::getRequestLines);

        // Only the marker appears, so onInit itself sends no statistics request.
        assertEquals(Arrays.asList(SYNC), stats(mServer.getRequestLines()));
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences("explorer_sp", Context.MODE_PRIVATE);
    }

    /**
     * Swapping every single quote for a double quote lets the tests write JSON unescaped, so a
     * reply value cannot contain an apostrophe.
     */
    private void writeUpdate(String aJson) throws Exception {
        Files.write(new File(mTmp.getRoot(), "update.json").toPath(),
                aJson.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only the frame window's direct children are searched; the first toast view found wins.
     */
    private BdDownloadToastView toastView() {
        for (int i = 0; i < mController.getFrameWindow().getChildCount(); i++) {
            View child = mController.getFrameWindow().getChildAt(i);
            if (child instanceof BdDownloadToastView) {
                return (BdDownloadToastView) child;
            }
        }
        throw new AssertionError("no toast view");
    }

    /**
     * BdNetManager runs the requests in order on one thread, so once this marker is sent every
     * request queued before it has ended.
     */
    private void sync(Supplier<List<String>> aLines) throws Exception {
        // Counts the markers already logged, since one test may call sync more than once; waiting
        // for the count to rise means this marker arrived.
        final int before = Collections.frequency(stats(aLines.get()), SYNC);
        new BdBBMPVStatistics().pvDownLoadBrowser("sync");
        waitFor(() -> Collections.frequency(stats(aLines.get()), SYNC) > before);
    }

    /** The statistics requests as "action uri" or "a/m view"; each carries cen=object. */
    private static List<String> stats(List<String> aLines) {
        // Every statistics line must carry cen=object, and a line with an action parameter becomes
        // "action uri"; any other becomes "a/m view".
        List<String> stats = new ArrayList<String>();
        for (String line : lines(aLines, STAT)) {
            Uri uri = Uri.parse(line.substring(4));
            assertEquals("object", uri.getQueryParameter("cen"));
            JSONObject object = object(line);
            stats.add(uri.getQueryParameter("action") != null
                    ? uri.getQueryParameter("action") + " " + object.optString("uri")
                    : uri.getQueryParameter("a") + "/" + uri.getQueryParameter("m") + " " + object.optString("view"));
        }
        return stats;
    }

    private static JSONObject object(String aLine) {
        try {
            // A missing parameter or bad base64 or JSON becomes an AssertionError naming the line.
            String base64 = Uri.parse(aLine.substring(4)).getQueryParameter("object");
            return new JSONObject(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(aLine, e);
        }
    }

    /**
     * Keeps the lines that start with the prefix, in their logged order.
     */
    private static List<String> lines(List<String> aLines, String aPrefix) {
        List<String> lines = new ArrayList<String>();
        for (String line : aLines) {
            if (line.startsWith(aPrefix)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Only plain HTTP is routed, since only the http.proxy properties are set.
     */
    private static void useProxy(int aPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(aPort));
    }

    /**
     * Polls every 20 ms for at most 20 seconds, idling the main looper each pass so main-thread
     * callbacks can run before the condition is checked again.
     */
    private static void waitFor(BooleanSupplier aCondition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!aCondition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
