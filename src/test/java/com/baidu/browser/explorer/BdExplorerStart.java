/*
 * Runs the explorer by hand, printing rather than asserting. It starts StubServer on a free port
 * with files from stubs/server, routes JVM HTTP through that server, and opens the activity on
 * -Durl. It prints the loaded URL and whether each toolbar button is enabled. It then registers
 * three apps for a VIEW intent on that URL and clicks the menu and its third item. It builds
 * AppSwitchActivity from the intent that the click started and prints each chooser row's first
 * text. Every view lookup goes through find.
 */
package com.baidu.browser.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.appswitchsdk.app.AppSwitchActivity;
import com.baidu.browser.explorer.frame.menu.BdFrameMenu;
import com.baidu.browser.explorer.frame.toolbar.BdToolBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import server.StubServer;

/**
 * The start, under Robolectric: the stand-in server behind the proxy setting, the browser frame
 * on the URL of -Durl, then the chooser through the frame menu's "Browser" (open in browser).
 * Prints what each screen shows.
 * Run: mvn -q test -Dtest=BdExplorerStart -Durl=http://www.example.com/
 */
@RunWith(RobolectricTestRunner.class)
public class BdExplorerStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, which getPort then supplies to the proxy
        // setting.
        StubServer server = StubServer.start(0, new File("stubs/server"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        String url = System.getProperty("url", "http://www.example.com/");

        Activity frame = Robolectric.buildActivity(BdExplorerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // Runs the work posted to the main looper during startup, so the load and button states
        // have settled before they are printed.
        ShadowLooper.idleMainLooper();
        WebView webView = find(frame.getWindow().getDecorView(), WebView.class);
        BdToolBar toolBar = find(frame.getWindow().getDecorView(), BdToolBar.class);
        System.out.println("frame: loaded " + shadowOf(webView).getLastLoadedUrl()
                + "; back " + state(toolBar, BdToolBar.ID_BACK)
                + ", forward " + state(toolBar, BdToolBar.ID_GO)
                + ", refresh " + state(toolBar, BdToolBar.ID_REFRESH)
                + ", menu " + state(toolBar, BdToolBar.ID_MENU));

        Intent http = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Each app gets a ResolveInfo matched against a copy of the VIEW intent, so a
        // package-manager query for that intent lists all three.
        for (String app : new String[] {"com.android.browser", "org.example.reader", "com.baidu.browser.apps"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Main";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = app;
            info.nonLocalizedLabel = app;
            shadowOf(frame.getPackageManager()).addResolveInfoForIntent(new Intent(http), info);
        }
        toolBar.getButtonById(BdToolBar.ID_MENU).performClick();
        // The menu's third child is taken as the open-in-browser entry, so reordering the menu's
        // children changes what this click does.
        find(frame.getWindow().getDecorView(), BdFrameMenu.class).getChildAt(2).performClick();
        // This is null if the click started nothing, and the chooser would then be built without
        // an intent.
        Intent started = shadowOf(frame).getNextStartedActivity();
        Activity chooser = Robolectric.buildActivity(AppSwitchActivity.class, started).setup().get();
        ListView list = find(chooser.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build each row afresh, and find prints only the
            // first TextView in it, depth-first.
            TextView title = find(adapter.getView(i, null, list), TextView.class);
            System.out.println("chooser row " + i + ": " + title.getText());
        }
        // The server stops only after all output has been printed.
        server.stop();
    }

    /**
     * Maps the button's enabled flag to the word that appears in the frame line.
     */
    private static String state(BdToolBar aToolBar, int aId) {
        return aToolBar.getButtonById(aId).isEnabled() ? "enabled" : "disabled";
    }

    /**
     * Searches depth-first, testing a view before its children. It returns the first match in
     * child order, or null when the tree has none.
     */
    private static <T> T find(View aView, Class<T> aType) {
        if (aType.isInstance(aView)) {
            return aType.cast(aView);
        }
        if (aView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
                T found = find(((ViewGroup) aView).getChildAt(i), aType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
