/*
 * Robolectric tests of the app-switch chooser as its host sees it. They cover the always-package
 * preference, the chooser's rows, header and buttons, the direct start of a stored choice, the
 * header widgets, and how a stored JSON config changes header, blacklist and order. setUp points
 * the HTTP proxy at a closed local port and resets the singleton by reflection, so each test
 * starts uninitialised. tearDown quits the manager and restores the proxy.
 */
package com.baidu.android.appswitchsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.appswitchsdk.app.AppSwitchActivity;
import com.baidu.android.appswitchsdk.ui.BdAppListAdapter;
import com.baidu.android.appswitchsdk.utils.BdResConstants;
import com.baidu.android.widget.BdRecommendView;
import com.baidu.android.widget.BdSquareProgressView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BdAppSwitchManagerTest {
    /**
     * Every helper builds its intent from this URL, so the handlers registered by addApp match the
     * intent the chooser queries.
     */
    private static final String URL = "http://www.example.com/page";
    /**
     * Shared preferences file that the manager reads and writes; tests seed it and check it
     * directly under this name.
     */
    private static final String PREFS = "com.baidu.android.appswitchsdk:web";
    /**
     * The chooser's head app, shown as the header rather than a row; its downloaded apk is what
     * the always-choice test installs.
     */
    private static final String HEAD = "com.baidu.browser.apps";

    private Application mApp;
    private Activity mHost;
    private BdAppSwitchManager mManager;
    /**
     * The proxy values from before setUp, restored in tearDown so later tests in the same JVM are
     * not redirected.
     */
    private String mOldProxyHost;
    private String mOldProxyPort;

    @Before
    public void setUp() throws Exception {
        // The config request that init sends must not leave this machine: a closed local port.
        mOldProxyHost = System.getProperty("http.proxyHost");
        mOldProxyPort = System.getProperty("http.proxyPort");
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves it unbound. Connections
        // through the proxy are then refused at once instead of reaching the network.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        // The manager is a process-wide singleton: each test starts as a fresh process would.
        Field instance = BdAppSwitchManager.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        // Setting a static field takes null as the object; the next getInstance then builds a new
        // manager.
        instance.set(null, null);
        mApp = RuntimeEnvironment.getApplication();
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        mManager = BdAppSwitchManager.getInstance();
    }

    @After
    public void tearDown() {
        mManager.quit(mApp);
        restore("http.proxyHost", mOldProxyHost);
        restore("http.proxyPort", mOldProxyPort);
    }

    private static void restore(String aKey, String aValue) {
        // A null old value means the property was unset, and System.setProperty rejects null, so
        // the property is cleared instead.
        if (aValue == null) {
            System.clearProperty(aKey);
        } else {
            System.setProperty(aKey, aValue);
        }
    }

    private static Intent viewIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
    }

    /** Makes the host's package manager report aPackage as handling the VIEW intent. */
    private void addApp(String aPackage) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = aPackage;
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = aPackage;
        info.activityInfo.name = aPackage + ".Main";
        info.activityInfo.applicationInfo = appInfo;
        info.nonLocalizedLabel = aPackage;
        // nonLocalizedLabel makes the shown title equal the package name, which is what
        // rows(Activity) reads back.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(viewIntent(), info);
    }

    private void storeConfig(String aConfigJson) {
        // commit writes synchronously, so the config is in place before the next call reads it.
        mApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("CONFIG_JSON", aConfigJson).commit();
    }

    /** Calls showAppSwitch from the host and creates the activity it started. */
    private AppSwitchActivity showChooser() {
        // Fails the test when the manager refuses, for example before init.
        assertTrue(mManager.showAppSwitch(mHost, viewIntent()));
        Intent started = shadowOf(mHost).getNextStartedActivity();
        assertEquals(AppSwitchActivity.class.getName(), started.getComponent().getClassName());
        AppSwitchActivity activity = Robolectric.buildActivity(AppSwitchActivity.class, started)
                .setup().get();
        // Runs the main-looper work posted during creation, so the list and header are filled
        // before the test reads them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static ListView list(Activity aActivity) {
        return (ListView) aActivity.findViewById(R.id.activityList);
    }

    private static List<String> rows(BdAppListAdapter aAdapter) {
        List<String> packages = new ArrayList<String>();
        for (int i = 0; i < aAdapter.getCount(); i++) {
            packages.add(aAdapter.getItemPackageName(i));
        }
        return packages;
    }

    private static List<String> rows(Activity aActivity) {
        ListView list = list(aActivity);
        List<String> packages = new ArrayList<String>();
        // Starts after the header views, so the head app is never counted as a row.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            packages.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return packages;
    }

    private static String headerText(Activity aActivity, int aId) {
        ListView list = list(aActivity);
        // Position 0 is the header, since header views are counted in the list adapter's
        // positions.
        View header = list.getAdapter().getView(0, null, list);
        return ((TextView) header.findViewById(aId)).getText().toString();
    }

    @Test
    public void alwaysPackageIsKeptInPreferences() {
        assertFalse(mManager.hasAlwaysSetting(mApp));
        mManager.setAlwaysPackageName(mApp, "com.example.notes");
        assertTrue(mManager.hasAlwaysSetting(mApp));
        assertEquals("com.example.notes", mManager.getAlwaysPackageName(mApp));
        assertEquals("com.example.notes", mApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("always_package", ""));

        mManager.clearAlwaysSettings(mApp);
        assertFalse(mManager.hasAlwaysSetting(mApp));
        // After clearing, the getter returns an empty string, not null.
        assertEquals("", mManager.getAlwaysPackageName(mApp));
    }

    @Test
    public void chooserListsAppsAndStartsThePickedOne() {
        assertFalse(mManager.showAppSwitch(mHost, viewIntent()));
        mManager.init(mApp, false, "web");
        addApp(HEAD);
        addApp("com.example.notes");
        addApp("com.android.chrome");

        AppSwitchActivity chooser = showChooser();
        // The head app is the header, not a row; the built-in priority puts browsers first.
        assertEquals(Arrays.asList("com.android.chrome", "com.example.notes"), rows(chooser));
        assertEquals("Browser", headerText(chooser, R.id.title));
        assertEquals("Fast and light web browser", headerText(chooser, R.id.description));

        ListView list = list(chooser);
        ListAdapter adapter = list.getAdapter();
        // Positions count the header: 0 is the header, 1 the first row, and 2 com.example.notes.
        list.performItemClick(adapter.getView(2, null, list), 2, adapter.getItemId(2));
        // Ticks always before confirming, so the choice is also stored, as the later assertion
        // checks.
        chooser.findViewById(R.id.btnAlways).performClick();
        chooser.findViewById(R.id.btnOk).performClick();

        Intent picked = shadowOf(chooser).getNextStartedActivity();
        assertEquals("com.example.notes", picked.getPackage());
        assertEquals(Intent.ACTION_VIEW, picked.getAction());
        assertEquals(URL, picked.getDataString());
        assertTrue(chooser.isFinishing());
        assertEquals("com.example.notes", mManager.getAlwaysPackageName(mApp));

        // Next time the stored app opens the intent at once.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = "com.example.notes";
        // Registered as installed before the second show; the chooser then starts it directly and
        // finishes without the list.
        shadowOf(mApp.getPackageManager()).installPackage(notes);
        AppSwitchActivity again = showChooser();
        Intent direct = shadowOf(again).getNextStartedActivity();
        assertNotNull(direct);
        assertEquals("com.example.notes", direct.getPackage());
        assertEquals(URL, direct.getDataString());
        assertTrue(again.isFinishing());
    }

    @Test
    public void storedAlwaysChoiceStartsOnlyItsOwnActivity() throws Exception {
        mManager.init(mApp, false, "web");
        // An intent that the head app does not take and that is not a web or file link.
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=cafe"));
        PackageInfo maps = new PackageInfo();
        // Installed but not registered for any intent through addApp, so the direct start does not
        // depend on resolving the intent.
        maps.packageName = "com.example.maps";
        shadowOf(mApp.getPackageManager()).installPackage(maps);
        mManager.setAlwaysPackageName(mApp, "com.example.maps");
        // Built straight from the geo intent, without showAppSwitch, so the activity acts on the
        // intent it receives.
        AppSwitchActivity chooser =
                Robolectric.buildActivity(AppSwitchActivity.class, map).setup().get();
        assertEquals("com.example.maps", shadowOf(chooser).getNextStartedActivity().getPackage());
        // A null next intent shows that exactly one activity was started.
        assertNull(shadowOf(chooser).getNextStartedActivity());

        // The head app kept as always, downloaded but not installed: only its install starts.
        mManager.setAlwaysPackageName(mApp, HEAD);
        // An empty file at the download path is enough for the chooser to treat the head app as
        // downloaded; the file is deleted at the end.
        File apk = new File(BdResConstants.DOWNLOAD_PATH_FILE);
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        chooser = Robolectric.buildActivity(AppSwitchActivity.class, map).setup().get();
        // An intent typed as an apk is the install request, and nothing else is started after it.
        assertEquals("application/vnd.android.package-archive",
                shadowOf(chooser).getNextStartedActivity().getType());
        assertNull(shadowOf(chooser).getNextStartedActivity());
        assertTrue(chooser.isFinishing());
        apk.delete();
    }

    @Test
    public void headerWidgetsMadeInCodeLayOutAndDraw() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        BdRecommendView badge = new BdRecommendView(mHost);
        // Both widgets are made in code, so layout gives them a size before draw.
        badge.layout(0, 0, 40, 40);
        badge.draw(canvas);

        BdSquareProgressView progress = new BdSquareProgressView(mHost);
        progress.setProgress(42);
        assertEquals(42, progress.getProgress());
        progress.layout(0, 0, 48, 48);
        progress.draw(canvas);
        // Drawing again after release, at a new size, checks that release leaves the view
        // drawable.
        progress.release();
        progress.layout(0, 0, 50, 50);
        progress.draw(canvas);
    }

    @Test
    public void storedConfigSetsHeaderBlacklistAndPriority() {
        // Unlike the parse test below, this test initialises the manager, because showChooser
        // needs it.
        mManager.init(mApp, false, "web");
        storeConfig("[{\"name\":\"Config Browser\",\"package\":\"" + HEAD + "\",\"priority\":\"1\",\"desc\":\"From config\"},"
                + "{\"package\":\"com.example.blocked\",\"priority\":\"1\",\"black\":\"1\"},"
                + "{\"package\":\"com.example.first\",\"priority\":\"2\",\"black\":\"0\"},"
                + "{\"package\":\"com.android.chrome\",\"priority\":\"0\"}]");
        // BdAppSwitchReceiver keeps the head app's name and desc beside the config.
        mApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("key_header_package_name", "Config Browser")
                .putString("key_header_package_desc", "From config").commit();
        // Packages are added in mixed order, so the asserted order must come from priorities and
        // not from registration.
        for (String app : new String[] { "com.example.other", "com.android.chrome", "com.taobao.taobao",
                "com.example.blocked", "com.android.browser", HEAD, "com.example.first" }) {
            addApp(app);
        }

        // Smaller positive priorities come first: com.example.first at config 2,
        // com.android.browser at built-in 7, com.example.other at 15, then the package whose
        // config sets 0. com.example.blocked is dropped by black 1, HEAD becomes the header, and
        // the remaining added package never appears, as in the next test.
        AppSwitchActivity chooser = showChooser();
        // Config priorities win, then built-in (browser 7, others 15); 0 and below go last.
        assertEquals(Arrays.asList("com.example.first", "com.android.browser", "com.example.other",
                "com.android.chrome"), rows(chooser));
        assertEquals("Config Browser", headerText(chooser, R.id.title));
        assertEquals("From config", headerText(chooser, R.id.description));
    }

    @Test
    public void configThatDoesNotParseLeavesBuiltInRules() {
        for (String app : new String[] { "com.example.other", "com.taobao.taobao", "com.android.chrome" }) {
            addApp(app);
        }
        storeConfig("not json");
        // Not JSON at all, so the built-in order applies: the last added package moves ahead and
        // the middle one is left out. The adapter is built directly, so neither init nor an
        // activity is needed.
        assertEquals(Arrays.asList("com.android.chrome", "com.example.other"),
                rows(new BdAppListAdapter(mApp, viewIntent())));

        // An element that is not an object ends the config there; the entries before it count.
        storeConfig("[{\"package\":\"com.example.other\",\"priority\":\"1\"}, \"oops\","
                + " {\"package\":\"com.android.chrome\",\"black\":\"1\"}]");
        // The first entry lifts com.example.other to priority 1, ahead of the built-in order. The
        // black entry after the bad element is never read, so the last package stays listed.
        assertEquals(Arrays.asList("com.example.other", "com.android.chrome"),
                rows(new BdAppListAdapter(mApp, viewIntent())));
    }
}
