/*
 * Handles the update-check broadcast by copying its extras into fields and doing the network work
 * on a new thread. Without the quiet flag, it posts the package, type and stored fingerprint to
 * the config server at most once per scheduled window. It stores a newer config array and the
 * header application's details in preferences, then downloads that header's logo to external
 * storage. With the quiet flag, it starts an APK download through the download helper, using the
 * stored link, when no APK file exists and the header package is not installed. The steps share
 * state only through the instance fields and the preference file named by
 * BdResConstants.PREFERENCE_NAME.
 */
package com.baidu.android.appswitchsdk.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.baidu.android.appswitchsdk.utils.BdAppListConfigData;
import com.baidu.android.appswitchsdk.utils.BdConfigParser;
import com.baidu.android.appswitchsdk.utils.BdDownloadHelper;
import com.baidu.android.appswitchsdk.utils.BdLog;
import com.baidu.android.appswitchsdk.utils.BdResConstants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main process of the SDK module.
 * Main process contains fetching configuration and download
 * *.png and *.apk data.
 */
public class BdAppSwitchReceiver extends BroadcastReceiver {

    // Server address for fetching config information
    private static final String TEST_URL_POST_V2 =
        "http://config-test.example/sdata/BrowserPriority?";
    /**
     * Chosen when BdLog.sDebug is false; the test address is used otherwise.
     */
    private static final String URL_POST_V2 =
        "http://config.example/sdata/BrowserPriority?";

    // Parameters for fetching the config information from back end
    private static final String POST_PARA_1_PACKAGE = "package=";
    /**
     * The three parameters form the POST body "package=<pkg>&type=<type>&fp=<fingerprint>".
     */
    private static final String POST_PARA_2_TYPE    = "&type=";
    private static final String POST_PARA_3_FP      = "&fp=";
    private static final String POST_PARA_3_FP_DEFAULT = "";

    // Key for getting next update time
    public static final String KEY_CONFIG_NEXT_UPDATE_TIME = "next_update_time";
    // Key for storing data ver for the json
    public static final String KEY_CONFIG_JSON_DATAVER = "FINGERPRINT";
    // Key for the config information
    public static final String KEY_CONFIG_JSON_BROWSER_PRIORITY = "CONFIG_JSON";
    // Default value of the config
    public static final String KEY_CONFIG_JSON_DEFAULT_VALUE = "";

     // Location of the downloaded application icon
    private static final String APP_ICON_PATH = Environment.getExternalStorageDirectory()
          .getAbsolutePath() + "/baidu/";

    /**
     * Top-level keys read from the server's JSON response.
     */
    private static final String FETCHINFO_DATA = "data";
    private static final String FETCHINFO_FINGERPRINT = "fingerprint";

    /**
     * These fields are set by onReceive on the main thread and read by the worker thread. Because
     * one receiver instance handles every broadcast, a new broadcast overwrites them while an
     * earlier thread may still be running.
     */
    private Context mContext = null;
    private boolean mIsQuietDownload = false;
    private String mRequestType = null;
    private String mTargetUrl = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction();
        if (action.equals("com.baidu.android.appswitchsdk.app.input.ACTION_CHECK_UPDATE")) {
            try {
                mRequestType =
                      intent.getStringExtra("type");
                mIsQuietDownload =
                      intent.getBooleanExtra("quiet", false);
                // init() in the manager does not put this extra, so it is null for that broadcast
                // and is passed on to startDownload as null.
                mTargetUrl =
                      intent.getStringExtra("target_url");

                // An empty type falls back to "web", the same default the manager uses, so both
                // sides open the same preference file. The work then moves to a thread because it
                // does network and file I/O.
                if (TextUtils.isEmpty(mRequestType)) {
                    mRequestType = "web";
                }

                //the configuration is come from back-end server, so get it in a thread.
                new Thread(mRunnable).start();
            } catch (Exception e) {
                BdLog.e(e.toString());
            }
        }
    }

    /**
     * The quiet path only downloads the APK. Otherwise the icon step depends on the logo URL the
     * config step stored, and an exception thrown while fetching skips the icon download for this
     * run.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (mIsQuietDownload) {
                    getAppApk();
                } else {
                    getConfigByPost();
                    getAppIcon();
                }
            } catch (Exception e) {
                BdLog.e(e.toString());
            }
        }
    };

    /**
     * Get config data from server and save the config data in SharedPreferences.
     */
    private synchronized void getConfigByPost() throws IOException {

        // synchronized on the receiver, so two overlapping broadcasts never run the fetch at the
        // same time.
        final SharedPreferences pref = mContext.getSharedPreferences(
                BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        long nextUpdateTime = pref.getLong(KEY_CONFIG_NEXT_UPDATE_TIME, 0);
        long now = System.currentTimeMillis();
        // The stored value defaults to 0, so the first call always fetches; later calls return
        // until the scheduled time has passed.
        if (now - nextUpdateTime < 0) {
            return;
        }

        // Get next update time and store the data
        Calendar calendar = Calendar.getInstance();
        // The next fetch is two days ahead at a random time from 00:00:00 to 17:59:59, e.g. a call
        // on day 5 at 10:00 might schedule day 7 at 13:27:05.
        Random random = new Random(System.currentTimeMillis());
        // Randomize update time
        calendar.add(Calendar.DAY_OF_YEAR , 2);
        calendar.set(Calendar.HOUR_OF_DAY, random.nextInt(18));
        calendar.set(Calendar.MINUTE, random.nextInt(60));
        calendar.set(Calendar.SECOND, random.nextInt(60));
        long nextTime = calendar.getTimeInMillis();

        SharedPreferences.Editor editor = pref.edit();
        // The schedule is committed before the request, so a failed request still waits until the
        // next time.
        editor.putLong(KEY_CONFIG_NEXT_UPDATE_TIME, nextTime);
        editor.commit();

        // back-end server address
        String target_url = URL_POST_V2;
        if (BdLog.sDebug) {
            target_url = TEST_URL_POST_V2;
        }

        URL url = new URL(target_url);
        // Http connection
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Output must be enabled before the body can be written through getOutputStream().
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.connect();

        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        String body = POST_PARA_3_FP_DEFAULT;
        if (mContext != null) {
            String packagename = mContext.getPackageName();
            String localDataVer = pref.getString(KEY_CONFIG_JSON_DATAVER,
                          KEY_CONFIG_JSON_DEFAULT_VALUE);
            // For example "package=com.example.app&type=web&fp=dataver=3". On the first fetch the
            // stored fingerprint is empty, so the body ends in "&fp=".
            body = POST_PARA_1_PACKAGE + packagename
                  + POST_PARA_2_TYPE + mRequestType
                  + POST_PARA_3_FP + localDataVer;
        }
        // writeBytes sends only the low byte of each char, so only ASCII values in the body arrive
        // intact.
        out.writeBytes(body);
        out.flush();
        out.close();
        // Get server response
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        try {
            String line;
            String responseData = "";
            // Lines are joined without newlines, which still leaves valid JSON for the parser.
            while ((line = reader.readLine()) != null) {
                responseData += line;
            }
            saveJsonStreamData(responseData);
        } catch (Exception e) {
            BdLog.e(e.toString());
        } finally {
            // The reader and the connection are released even when reading or saving throws.
            reader.close();
            conn.disconnect();
        }
    }

    /**
     * Parse the response and store the data in SharedPreference if the
     * response contains data we needed.
     *
     * @param responseJsonData response from back-end server
     */
    private void saveJsonStreamData(String responseJsonData) {

        try {
            // A body that is not a JSON object throws here and ends in the catch at the bottom, so
            // nothing is stored.
            JSONObject jsonObj = new JSONObject(responseJsonData);
            String fingerPrintData = "";
            if (jsonObj.has(FETCHINFO_FINGERPRINT)) {
                fingerPrintData = jsonObj.getString(FETCHINFO_FINGERPRINT);
                final SharedPreferences pref = mContext.getSharedPreferences(
                        BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
                try {
                    // Versions are the digits after the last '='. For example, a remote
                    // "dataver=5" against a local "dataver=3" continues; a remote "dataver=3"
                    // returns and skips the data too. A missing local value counts as 0, and a
                    // non-numeric part on either side is logged and treated as newer.
                    int remoteVer = Integer.parseInt(
                            fingerPrintData.substring(fingerPrintData.lastIndexOf("=") + 1));
                    String localDataVer = pref.getString(KEY_CONFIG_JSON_DATAVER,
                                  "dataver=0");
                    int localVer =  Integer.parseInt(
                                localDataVer.substring(localDataVer.lastIndexOf("=") + 1));
                    if (remoteVer <= localVer) {
                        return;
                    }
                } catch (NumberFormatException e) {
                    BdLog.d(e.toString());
                }
                SharedPreferences.Editor editor = pref.edit();
                // The fingerprint is committed before the data array is read, so it advances even
                // if the response has no data.
                editor.putString(KEY_CONFIG_JSON_DATAVER, fingerPrintData);
                editor.commit();
            }

            if (jsonObj.has(FETCHINFO_DATA)) {
                JSONArray json_config_array = jsonObj.getJSONArray(FETCHINFO_DATA);
                final SharedPreferences pref = mContext.getSharedPreferences(
                        BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // The whole array is stored as one string. The header name and description are
                // blanked so they stay empty if the new list lacks the header package, while
                // version, logo and link keep their old values in that case.
                editor.putString(KEY_CONFIG_JSON_BROWSER_PRIORITY,
                        json_config_array.toString());
                editor.putString("key_header_package_name", "");
                editor.putString("key_header_package_desc", "");
                editor.commit();

                try {
                    //Delete the current apk file when update event is triggered
                    File apks = new File(BdResConstants.DOWNLOAD_PATH_FOLDER);
                    if (apks.exists()) {
                        File[] files = apks.listFiles();
                        for (File file : files) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {
                    BdLog.e(e.toString());
                }
                for (int index = 0; index < json_config_array.length(); index++) {
                    JSONObject json = (JSONObject) json_config_array.get(index);
                    BdAppListConfigData configData =
                                BdConfigParser.parseConfigItemData(json);
                    String packagename = configData.mPackage;

                    // Each item whose auto-call flag is "1" overwrites always_package, so when
                    // several are flagged the last one wins.
                    if (configData.mAutoCall.equals("1")) {
                        editor.putString("always_package", packagename);
                        editor.commit();
                    }
                    // Save apk information
                    if (packagename.equals("com.baidu.browser.apps")) {
                        editor.putString("key_header_package_name", configData.mName);
                        editor.putString("key_header_package_desc", configData.mDesc);
                        editor.putString("key_header_package_ver", configData.mVer);
                        // The logo URL is replaced only when the item has one, and an empty link
                        // falls back to the built-in download link.
                        if (!TextUtils.isEmpty(configData.mLogo)) {
                            editor.putString("key_header_package_logo", configData.mLogo);
                        }
                        String link = configData.mLink;
                        if (TextUtils.isEmpty(configData.mLink)) {
                            link = "http://downloads.example/res/marketing/apk/Browser_Android.apk?t=2048";
                        }
                        editor.putString("key_header_package_link", link);
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing field or a bad item, ends the loop. Items already
            // committed stay stored.
            BdLog.d("No configuration update.");
        }
    }

    /**
     * Download the icon of the header application and store its local path.
     */
    protected void getAppIcon() throws Exception {

        // The stored path defaults to "", which names no existing file, so the download proceeds
        // on the first run.
        final SharedPreferences pref = mContext.getSharedPreferences(
                BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String key_header_package_logo_file =
            pref.getString("key_header_package_logo_file", "");
        File logo_file = new File(key_header_package_logo_file);
        // Once the saved file exists the method returns, so a logo URL changed by a later config
        // is not fetched while the old file remains.
        if (logo_file.exists()) {
            return;
        }
        String key_header_package_logo =
            pref.getString("key_header_package_logo", "");
        if (!TextUtils.isEmpty(key_header_package_logo)) {
            URL path = new URL(key_header_package_logo);
            HttpURLConnection conn = (HttpURLConnection) path.openConnection();
            // Only the connect phase is limited to 5000 ms.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                conn.disconnect();
                // A response that does not decode as an image stores nothing, so the next run
                // tries again.
                if (bitmap == null) {
                    return;
                }
                File appFolder = new File(APP_ICON_PATH);
                if (!appFolder.exists()) {
                    appFolder.mkdir();
                }
                // The file name is the URL's last path segment, e.g. ".../img/logo.png" gives
                // "logo.png". The image is re-encoded as PNG whatever the extension.
                String fileName = key_header_package_logo.substring(
                                key_header_package_logo.lastIndexOf("/") + 1);
                File file = new File(APP_ICON_PATH + fileName);
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                SharedPreferences.Editor editor = pref.edit();
                // This is the path that the existence check at the top of the method reads on the
                // next run.
                editor.putString("key_header_package_logo_file",
                              APP_ICON_PATH + fileName);
                editor.commit();
            } else {
                conn.disconnect();
            }
        }
    }

    protected void getAppApk() {

        // The flag is checked again, so calling this method outside the quiet path does nothing.
        if (mIsQuietDownload) {
            // Check if the update has already been download
            File file = new File(BdResConstants.DOWNLOAD_PATH_FILE);
            // An existing file means an earlier quiet run already downloaded the APK.
            if (file.exists()) {
                 return;
            } else {
                // check if the browser has been installed
                try {
                    // Only a NameNotFoundException, meaning the package is absent, leads to a
                    // download; if the package is found, the result is just logged.
                    PackageInfo info = mContext.getPackageManager()
                            .getPackageInfo("com.baidu.browser.apps",
                                         PackageManager.GET_ACTIVITIES);
                    BdLog.d(info.packageName + "has installed");
                    // If the browser has been installed, nothing to download.
                } catch (PackageManager.NameNotFoundException e) {
                    final SharedPreferences pref = mContext.getSharedPreferences(
                            BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
                    // start downloading
                    String link = pref.getString("key_header_package_link",
                          "http://downloads.example/res/marketing/apk/Browser_Android.apk?t=2048");
                    // The link comes from the header config or the built-in default, and
                    // mTargetUrl is passed as received, which may be null.
                    BdDownloadHelper.getInstance(mContext).startDownload(link, mTargetUrl);
                } catch (Exception e) {
                    BdLog.d(e.toString());
                }
            }
        }
    }
}
