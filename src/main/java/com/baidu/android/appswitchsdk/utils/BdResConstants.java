/*
 * Gathers the app-switch SDK's shared constants (storage paths, intent action and extra keys,
 * preference keys, colours and resource names) together with small static helpers that use them.
 * Resource names are turned into ids at run time by getResources, which looks them up by name and
 * type in the calling context's own package, so the nested name classes only work when that
 * package ships matching resources. The other helpers list the activities that can handle an
 * intent, check for an active Wi-Fi connection and pack a dotted IPv4 string into a long. The
 * class holds no instance state and its private constructor prevents instances.
 */
package com.baidu.android.appswitchsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import java.util.List;

public final class BdResConstants {
    /**
     * Computed once, when the class is first initialised, from the external storage root; later
     * changes in storage state do not update it.
     */
    public static final String DOWNLOAD_PATH_FOLDER = Environment
            .getExternalStorageDirectory()
            .getAbsolutePath() + "/baidu/appswitch/";
    /**
     * Not final, so other code can reassign it at run time; its initial value joins the folder
     * above with the same name held in FILE_NAME_BROWSER.
     */
    public static String DOWNLOAD_PATH_FILE = DOWNLOAD_PATH_FOLDER+ "BaiduBrowser.apk";
    public static final String FILE_NAME_MD5_PREFIX = "baidubrowser_extra_";
    public static final String FILE_NAME_MD5_SUFFIX = ".md5";

    public static final String HEADER_PACKAGE_NAME = "com.baidu.browser.apps";
    // Default download url
    public static final String URL_DOWNLOAD_BROWSER_DEFAULT = "http://downloads.example/res/marketing/apk/Browser_Android.apk?t=2048";

    public static final String FILE_NAME_BROWSER = "BaiduBrowser.apk";

    // update request parameter.
    public static final String ACTION_CHECK_UPDATE = "com.baidu.android.appswitchsdk.app.input.ACTION_CHECK_UPDATE";
    public static final String ACTION_CHECK_UPDATE_EXTRA_QUIET = "quiet";
    public static final String ACTION_CHECK_UPDATE_TARGET_URL = "target_url";
    public static final String ACTION_CHECK_UPDATE_EXTRA_TYPE = "type";

    public static final String POST_PARA_2_TYPE_DEFAULT = "web";

    /**
     * Fixed resource ids, unlike the name-based lookups below, which resolve ids at run time.
     */
    public static final int ID_APPSWITCH_LIST_ITEM_ICON = 0x7f050000;
    public static final int ID_APPSWITCH_LIST_ITEM_TITLE = 0x7f050001;
    public static final int ID_APPSWITCH_LIST_ITEM_BTNRADIO = 0x7f050002;


    /**
     * Resource type names passed as the type argument of getResources; they match Android's
     * resource type names.
     */
    public static final String TYPE_ID = "id";
    public static final String TYPE_STRING = "string";
    public static final String TYPE_DRAWABLE = "drawable";
    public static final String TYPE_LAYOUT = "layout";
    public static final String TYPE_DIMEN = "dimen";

    public static final String PREFERENCE_NAME_PFEFIX = "com.baidu.android.appswitchsdk:";
    /**
     * Not final; it starts as the prefix followed by the default type, so it can be pointed at
     * another preference file at run time.
     */
    public static String PREFERENCE_NAME = PREFERENCE_NAME_PFEFIX + POST_PARA_2_TYPE_DEFAULT;

    public static final String KEY_STRING_DEFAULT_VALUE = "";
    public static final String KEY_FIRST_INIT = "first_init";
    public static final String KEY_ALWAYS_PACKAGE = "always_package";
    /**
     * Both defaults reuse KEY_STRING_DEFAULT_VALUE, so changing that constant changes them too.
     */
    public static final String KEY_ALWAYS_PACKAGE_DEFAULT_VALUE = KEY_STRING_DEFAULT_VALUE;
    public static final String KEY_DOWNLOAD_ID = "download_id";
    public static final String KEY_DOWNLOAD_ID_DEFAULT_VALUE = KEY_STRING_DEFAULT_VALUE;
    public static final String KEY_HEADER_PACKAGE_NAME = "key_header_package_name";
    public static final String KEY_HEADER_PACKAGE_DESC = "key_header_package_desc";
    public static final String KEY_HEADER_PACKAGE_VER = "key_header_package_ver";
    public static final String KEY_HEADER_PACKAGE_LOGO = "key_header_package_logo";
    public static final String KEY_HEADER_PACKAGE_LINK = "key_header_package_link";
    public static final String KEY_HEADER_PACKAGE_LOGO_FILE = "key_header_package_logo_file";

    /**
     * This class and the Layout, Text, Id and Dimen classes hold resource names, not ids; pass
     * them to the matching getter below to obtain an id.
     */
    public static final class Drawable {
        public static final String LOGO_BAIDU_BROWSER = "appswitch_logo_baidu_browser";
    }

    public static final class Color {
        /**
         * Same RGB as ICON_DOWNLOAD_PROGRESS_NO_ALPHA; only the top (alpha) byte differs, which
         * makes this one translucent.
         */
        public static final int ICON_DOWNLOAD_PROGRESS = 0x9956a6f8;
        public static final int ICON_DOWNLOAD_PROGRESS_NO_ALPHA = 0xff56a6f8;
        public static final int ICON_DOWNLOAD_PROGRESS_TEXT = 0xffffffff;
        public static final int RECOMMEND_TEXT = 0xffffffff;
        public static final int RECOMMEND_BACKGROUND = 0xfffb882a;

    }

    public static final class Layout {
        public static final String APP_SWITCH_ACTIVITY = "appswitch_main_activity";
        public static final String APP_SWITCH_LIST_HEADER = "appswitch_list_header";
        public static final String APP_SWITCH_LIST_ITEM = "appswitch_list_item";
    }

    public static final class Text {
        public static final String NO_NETWORK = "appswitch_no_network";
        public static final String BTN_DOWNLAODING = "appswitch_btn_downlaoding";
        public static final String BTN_RESUME_DOWNLAOD = "appswitch_btn_resume_downlaod";
        public static final String BTN_INSTALL = "appswitch_btn_install";
        public static final String TEST_LIST_HEADER = "appswitch_test_list_header";
        public static final String TEST_LIST_HEADER_DESCRIPTION = "appswitch_test_list_header_description";
    }

    public static final class Id {
        public static final String groupAlways = "groupAlways";
        public static final String btnAlways = "btnAlways";
        public static final String btnOk = "btnOk";
        public static final String activityList = "activityList";
        public static final String title = "title";
        public static final String description = "description";
        public static final String icon = "icon";
        public static final String downloadIndicator = "downloadIndicator";
        public static final String btnRadio = "appswitchListItemBtnRadio";
        public static final String btnDownload = "btnDownload";
    }

    public static final class Dimen {
        public static final String main_activity_tilte_height = "main_activity_tilte_height";
        public static final String list_item_height = "list_item_height";
        public static final String main_activity_bottom_height = "main_activity_bottom_height";
        public static final String list_header_recommend_size = "list_header_recommend_size";
        public static final String list_header_recommend_text_size = "list_header_recommend_text_size";
    }

    /**
     * These getters are thin wrappers that fix the type argument of getResources; for example,
     * getStringResources(context, Text.NO_NETWORK) looks up the string with that name.
     */
    public static int getStringResources(Context context,
            String name) {
        return getResources(context, name, TYPE_STRING);
    }

    public static int getDrawableResources(Context context,
            String name) {
        return getResources(context, name, TYPE_DRAWABLE);
    }

    public static int getLayoutResources(Context context,
            String name) {
        return getResources(context, name, TYPE_LAYOUT);
    }

    public static int getResourceId(Context context, String name) {
        return getResources(context, name, TYPE_ID);
    }

    public static int getResourceDimen(Context context, String name) {
        return getResources(context, name, TYPE_DIMEN);
    }

    /**
     * Uses Resources.getIdentifier in the context's own package, which returns 0 when no resource
     * of that name and type exists; callers that pass that 0 on to a Resources getter get a
     * NotFoundException.
     */
    public static int getResources(Context context, String name,
            String type) {
        return context.getResources().getIdentifier(name,
                type, context.getPackageName());
    }

    private BdResConstants() {
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that declare the default category, that is, those
     * an implicit startActivity could launch with this intent.
     */
    public static List<ResolveInfo> getSupportActivities(Context context,
            Intent intent) {
        return context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Returns true only when an active network exists, is available and is Wi-Fi. With no active
     * network, or an unavailable one, it also shows a short toast with the no-network string. An
     * available network that is not Wi-Fi returns false silently. Toast.show needs a thread with a
     * Looper, normally the main thread.
     */
    public static boolean isWifiAvaialbe(Context context) {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        NetworkInfo networkInfo = ((ConnectivityManager) context
                .getSystemService("connectivity")).getActiveNetworkInfo();
        boolean res = false;
        // The literal in the toast is the same name as Text.NO_NETWORK.
        if ((networkInfo == null) || (!networkInfo.isAvailable()))
            Toast.makeText(context, BdResConstants.getStringResources(context, "appswitch_no_network"), Toast.LENGTH_SHORT).show();
        else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            res = true;
        return res;
    }

    public static long ipToLong(String address) {
        long[] ip = { 0, 0, 0, 0 };
        String[] ips = address.split("[.]", 4);
        ip[0] = Long.parseLong(ips[0]);
        ip[1] = Long.parseLong(ips[1]);
        ip[2] = Long.parseLong(ips[2]);
        ip[3] = Long.parseLong(ips[3]);

        // Shifting longs keeps the first part from turning negative, as a 32-bit int would once
        // that part exceeds 127.
        return ((ip[0] << 24) | (ip[1] << 16) | (ip[2] << 8) | ip[3]);
    }
}
