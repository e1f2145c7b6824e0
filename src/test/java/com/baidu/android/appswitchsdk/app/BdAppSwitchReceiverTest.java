/*
 * Checks the config fetch, the stored header-app fields, the chooser's always-package rule and the
 * quiet apk download. Each test starts BdAppSwitchManager or sends the ACTION_CHECK_UPDATE
 * broadcast, then watches shared preferences, files and the stub server's request log. setUp
 * resets the process-wide singletons and fakes mounted storage, Wi-Fi and free space. It also
 * copies the stub data into a temp folder and points the JVM HTTP proxy at a StubServer serving
 * it, which logs each request with its absolute URL. The work runs on background threads, so every
 * check polls through waitFor, which also drains the main looper. tearDown quits the manager
 * before it clears the proxy and stops the server.
 */
package com.baidu.android.appswitchsdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.baidu.android.appswitchsdk.BdAppSwitchManager;
import com.baidu.android.appswitchsdk.utils.BdDownloadHelper;
import com.baidu.android.appswitchsdk.utils.BdResConstants;
import com.baidu.browser.download.BdDLManagerTest;
import com.baidu.browser.download.database.BdDLDatabaseManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/**
 * The config fetch and the quiet download, driven through BdAppSwitchManager and the
 * ACTION_CHECK_UPDATE broadcast, against the stub server reached through the JVM proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class BdAppSwitchReceiverTest {
    /**
     * The hosts need not exist: requests go to the proxy, and the stub server logs them with the
     * full URL, which is what the assertions match.
     */
    private static final String LOGO_URL = "http://downloads.example/res/marketing/logo/browser_logo.png";
    /**
     * Expected both as the stored key_header_package_link and as the GET of the quiet download;
     * the query string is part of the match.
     */
    private static final String APK_URL = "http://downloads.example/res/marketing/apk/Browser_Android.apk?t=2048";
    /**
     * First request line of a config fetch. The fingerprint stored from an earlier reply is
     * appended after fp=, so on a first run the line ends with fp= alone.
     */
    private static final String CONFIG_POST = "POST http://config.example/sdata/BrowserPriority?"
            + " package=com.baidu.android.appswitchsdk&type=web&fp=";

    /**
     * Holds the copied server data, so the config.json that a test rewrites never changes the
     * checked-in stubs.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Application mApp;
    /**
     * The stub server's data root: files under files/ are served by URL path, and config.json
     * answers the config POST.
     */
    private File mDataDir;
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        // Runs before anything touches the SDK, so its singletons are built on this test's
        // application and database rather than the previous test's.
        BdDLManagerTest.resetSingletons();

        mApp = RuntimeEnvironment.getApplication();
        // The download code needs mounted external storage, an active Wi-Fi network and free
        // space; StatFs gets 100000 blocks, with 50000 free and 50000 available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BdDLManagerTest.setNetwork(ConnectivityManager.TYPE_WIFI, null);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // The apk and its md5 side file are written into this folder, which the fake storage does
        // not create by itself.
        new File(BdResConstants.DOWNLOAD_PATH_FOLDER).mkdirs();

        mDataDir = mTemp.newFolder("server");
        // Copies every data file beside the server's sources, skipping .java files and the root
        // itself. Files.walk lists a directory before its children, so each folder exists before
        // its files are copied into it.
        Path from = Paths.get("stubs/server");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                if (!p.toString().endsWith(".java") && !p.equals(from)) {
                    Files.copy(p, mDataDir.toPath().resolve(from.relativize(p).toString()));
                }
            }
        }
        // Port 0 picks a free port, which is read back for the proxy properties.
        mServer = StubServer.start(0, mDataDir);
        // The proxy properties are JVM-wide, so tearDown must clear them or they leak into later
        // tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
    }

    @After
    public void tearDown() {
        // Quits the manager while the proxy still points at the stub and before the server stops.
        BdAppSwitchManager.getInstance().quit(mApp);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop();
    }

    @Test
    public void initOnFirstRunStoresConfigAndFetchesLogo() throws Exception {
        // A first run with type web. The logo is fetched only after the config reply is stored, so
        // the logo file path appearing marks the end of the whole run.
        BdAppSwitchManager.getInstance().init(mApp, false, "web");
        final SharedPreferences pref = prefs();
        waitFor(() -> !pref.getString("key_header_package_logo_file", "").isEmpty());

        // The config POST comes first, with an empty fp because no fingerprint is stored yet.
        assertEquals(CONFIG_POST, mServer.getRequestLines().get(0));
        assertTrue(mServer.getRequestLines().contains("GET " + LOGO_URL));
        // The reply's fingerprint is kept under KEY_CONFIG_JSON_DATAVER and its data array under
        // KEY_CONFIG_JSON_BROWSER_PRIORITY; the stub config lists two packages, with the browser
        // first.
        assertEquals("dataver=1", pref.getString(BdAppSwitchReceiver.KEY_CONFIG_JSON_DATAVER, ""));
        JSONArray config = new JSONArray(pref.getString(BdAppSwitchReceiver.KEY_CONFIG_JSON_BROWSER_PRIORITY, ""));
        assertEquals(2, config.length());
        assertEquals("com.baidu.browser.apps", config.getJSONObject(0).getString("package"));
        // The header fields are taken from the browser entry of that config.
        assertEquals("Browser", pref.getString("key_header_package_name", ""));
        assertEquals("A fast browser for the web", pref.getString("key_header_package_desc", ""));
        assertEquals("1.0.0.0", pref.getString("key_header_package_ver", ""));
        assertEquals(APK_URL, pref.getString("key_header_package_link", ""));
        File logo = new File(pref.getString("key_header_package_logo_file", ""));
        assertTrue(logo.isFile() && logo.getName().equals("browser_logo.png"));
        // The first stub config sets no always package.
        assertFalse(BdAppSwitchManager.getInstance().hasAlwaysSetting(mApp));

        // With the browser kept as always, the chooser opens it only at the stored version or later.
        BdAppSwitchManager.getInstance().setAlwaysPackageName(mApp, "com.baidu.browser.apps");
        // A null result means the chooser started no activity for the older installed version.
        assertNull(openedByChooser("0.9.9.9"));
        assertEquals("com.baidu.browser.apps", openedByChooser("1.0.0.0").getPackage());
    }

    /**
     * Installs the browser package at the given version, creates the chooser for a web VIEW intent
     * and returns the first activity it started, or null.
     */
    private Intent openedByChooser(String aBrowserVersion) {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.baidu.browser.apps";
        browser.versionName = aBrowserVersion;
        shadowOf(mApp.getPackageManager()).installPackage(browser);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/page"))
                .setClassName(mApp, AppSwitchActivity.class.getName());
        // Only create() is run, and the started intent is read from the activity's shadow right
        // after it.
        return shadowOf(Robolectric.buildActivity(AppSwitchActivity.class, view).create().get())
                .getNextStartedActivity();
    }

    @Test
    public void onlyNewerFingerprintIsTakenAndItsAutoCallBecomesAlways() throws Exception {
        // Equal fingerprint: the reply is dropped. The stored logo URL is fetched after it, so
        // the logo file marks the end of that run.
        final SharedPreferences pref = mApp.getSharedPreferences(
                "com.baidu.android.appswitchsdk:web", Context.MODE_PRIVATE);
        // Stands for an earlier run that stored the stub's own fingerprint and a logo URL without
        // a logo file; commit writes at once, before init reads it.
        pref.edit().putString("FINGERPRINT", "dataver=1")
                .putString("key_header_package_logo", LOGO_URL).commit();
        BdAppSwitchManager.getInstance().init(mApp, false, "web");
        waitFor(() -> !pref.getString("key_header_package_logo_file", "").isEmpty());
        // The stored fingerprint is sent after fp=.
        assertEquals(CONFIG_POST + "dataver=1", mServer.getRequestLines().get(0));
        // The dropped reply leaves CONFIG_JSON and the header fields unwritten and the fingerprint
        // as it was.
        assertNull(pref.getString("CONFIG_JSON", null));
        assertNull(pref.getString("key_header_package_name", null));
        assertEquals("dataver=1", pref.getString("FINGERPRINT", ""));

        // Newer fingerprint, once the next update is due: taken, auto_call sets the always package.
        Files.write(new File(mDataDir, "config.json").toPath(), ("{\"fingerprint\":\"dataver=2\",\"data\":["
                + "{\"name\":\"Reader\",\"package\":\"com.example.reader\",\"auto_call\":\"1\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // A next-update time of 0 is already past, so the broadcast fetches again instead of
        // waiting for the interval.
        pref.edit().putLong(BdAppSwitchReceiver.KEY_CONFIG_NEXT_UPDATE_TIME, 0).commit();
        // A non-quiet check with no target, the same broadcast init sends.
        mApp.sendBroadcast(checkUpdate(false, null));
        waitFor(() -> BdAppSwitchManager.getInstance().hasAlwaysSetting(mApp));
        assertEquals("com.example.reader", BdAppSwitchManager.getInstance().getAlwaysPackageName(mApp));
        assertEquals("dataver=2", pref.getString("FINGERPRINT", ""));
        // Index 2, after the first POST and the logo GET: the second POST still carries dataver=1,
        // the fingerprint stored before the new reply was taken.
        assertEquals(CONFIG_POST + "dataver=1", mServer.getRequestLines().get(2));
    }

    @Test
    public void quietDownloadFetchesApkWritesMd5AndStartsInstall() throws Exception {
        BdAppSwitchManager.getInstance().init(mApp, false, "web");
        final SharedPreferences pref = prefs();
        waitFor(() -> !pref.getString("key_header_package_logo_file", "").isEmpty());

        String target = "http://www.example.com/news?id=7";
        // A quiet check with a target URL downloads the apk named by key_header_package_link and
        // then starts its install.
        mApp.sendBroadcast(checkUpdate(true, target));
        // The install intent is started from the application context, so it is read from the
        // application's shadow.
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);

        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The apk is saved at DOWNLOAD_PATH_FILE, and the install intent points at that file with
        // the package-archive type.
        assertEquals(Uri.fromFile(new File(BdResConstants.DOWNLOAD_PATH_FILE)), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(mServer.getRequestLines().contains("GET " + APK_URL));
        // The saved file must match the served file byte for byte.
        byte[] served = Files.readAllBytes(
                new File(mDataDir, "files/res/marketing/apk/Browser_Android.apk").toPath());
        assertTrue(Arrays.equals(served,
                Files.readAllBytes(Paths.get(BdResConstants.DOWNLOAD_PATH_FILE))));
        // Exactly one md5 side file is written, and it carries the quiet check's target as the
        // VIEW action and data.
        File[] md5 = new File(BdResConstants.DOWNLOAD_PATH_FOLDER).listFiles(
                (dir, name) -> name.startsWith("baidubrowser_extra_") && name.endsWith(".md5"));
        assertEquals(1, md5.length);
        String extra = new String(Files.readAllBytes(md5[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(extra, extra.contains("action:android.intent.action.VIEW;data:" + target + ";"));

        // With the apk already there, a second quiet check fetches nothing and starts nothing.
        List<String> before = mServer.getRequestLines();
        // Snapshot of the threads alive before the second broadcast; any thread that broadcast
        // starts is joined below, so the assertions see its finished work rather than racing it.
        Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        mApp.sendBroadcast(checkUpdate(true, target));
        // Delivers the broadcast, which is dispatched on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!threads.contains(t)) {
                t.join(10000);
            }
        }
        // Neither the request log nor the started activities change.
        assertEquals(before, mServer.getRequestLines());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void chooserOnWifiResumesAnEarlierPartialDownloadWithTheStoredLink() throws Exception {
        byte[] apk = Files.readAllBytes(
                new File(mDataDir, "files/res/marketing/apk/Browser_Android.apk").toPath());
        // No finished apk is left, only its first 1000 bytes in the .dltmp file beside it.
        new File(BdResConstants.DOWNLOAD_PATH_FILE).delete();
        Files.write(Paths.get(BdResConstants.DOWNLOAD_PATH_FILE + ".dltmp"),
                Arrays.copyOf(apk, 1000));
        BdDLDatabaseManager db = BdDLDatabaseManager.getInstance(mApp);
        // Task 7 is stored with status 2, the code stored for a paused task, under the .dltmp name
        // and with a total of apk.length; the update below records its 1000 bytes as current.
        db.insert("7", APK_URL, "BaiduBrowser.apk.dltmp", BdResConstants.DOWNLOAD_PATH_FOLDER, 2,
                "http", 3, "normal", 1L, 1, 0, 0L, apk.length, "normal", "");
        ContentValues current = new ContentValues();
        current.put("current", 1000L);
        db.update(current, new String[] {"7"});
        // download_id ties the stored task to the SDK, and the link is the one the chooser is
        // expected to keep.
        prefs().edit().putString("download_id", "7")
                .putString("key_header_package_link", APK_URL).commit();

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/page"));
        // setup() runs the whole start-up; on Wi-Fi the chooser resumes task 7 without any click.
        Robolectric.buildActivity(AppSwitchActivity.class, view).setup();
        // The helper keeps the link to fetch the package again if the finished file is wrong.
        assertEquals(APK_URL,
                ReflectionHelpers.getField(BdDownloadHelper.getInstance(mApp), "mDownloadUrl"));
        // The download is done when the file reaches full length, and it must equal the served
        // apk, so the resumed bytes join the partial ones correctly.
        waitFor(() -> new File(BdResConstants.DOWNLOAD_PATH_FILE).length() == apk.length);
        assertTrue(Arrays.equals(apk,
                Files.readAllBytes(Paths.get(BdResConstants.DOWNLOAD_PATH_FILE))));
    }

    /**
     * The SDK's main preferences, which hold the header fields, download_id and the logo path.
     */
    private SharedPreferences prefs() {
        return mApp.getSharedPreferences(BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /** The broadcast as BdAppSwitchManager.init sends it, with the quiet download's extras. */
    private Intent checkUpdate(boolean aQuiet, String aTargetUrl) {
        // The extras quiet, type and target_url are the ones the receiver reads.
        Intent intent = new Intent(BdResConstants.ACTION_CHECK_UPDATE);
        intent.putExtra("quiet", aQuiet);
        intent.putExtra("type", "web");
        // target_url is left out entirely, not sent as null, when there is none.
        if (aTargetUrl != null) {
            intent.putExtra("target_url", aTargetUrl);
        }
        // Limits delivery to this package, so the SDK's own receiver gets the broadcast.
        intent.setPackage(mApp.getPackageName());
        return intent;
    }

    /**
     * Polls for up to 20 s. The looper runs before each check, because broadcasts and main-thread
     * callbacks only move when it is idled, and the test fails with "timed out" once the deadline
     * passes.
     */
    private static void waitFor(Callable<Boolean> aCondition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (aCondition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
