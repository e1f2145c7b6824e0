/*
 * Keeps one process-wide manager that prepares the app switch service, starts the update check and
 * opens the application list. init() creates the download helper and registers the update receiver
 * once. It then picks the preference file from the request type and broadcasts one update check
 * per preference file. showAppSwitch() refuses to run until init() has set mHasInit. The
 * always-package methods read and write a key in whichever preference file the latest init()
 * selected, and quit() releases the helper and unregisters the receiver.
 */
package com.baidu.android.appswitchsdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.android.appswitchsdk.app.AppSwitchActivity;
import com.baidu.android.appswitchsdk.app.BdAppSwitchReceiver;
import com.baidu.android.appswitchsdk.utils.BdDownloadHelper;
import com.baidu.android.appswitchsdk.utils.BdLog;
import com.baidu.android.appswitchsdk.utils.BdResConstants;

/**
 * If one application wants to access this service, a inited process is necessary.
 * After the init process, you may call showAppSwitch to display the list of the
 * applications, or access other functions.
 * 
 */
public final class BdAppSwitchManager {

    /**
     * volatile is needed for the double-checked locking in getInstance(), so a thread that skips
     * the lock never sees a partly built instance.
     */
    private static volatile BdAppSwitchManager gInstance = null;
    private boolean mHasInit = false;

    /**
     * Non-null exactly while registered; init() checks it to avoid a second registration and
     * quit() checks it to avoid unregistering twice.
     */
    private BdAppSwitchReceiver mAppSwitchReceiver = null;

    private BdAppSwitchManager() {

    }

    /**
     * Get the instance of BdAppSwitchManager.
     * 
     * @return instance of BdAppSwitchManager.
     */
    public static BdAppSwitchManager getInstance() {

        if (null == gInstance) {
            synchronized (BdAppSwitchManager.class) {
                if (null == gInstance) {
                    gInstance = new BdAppSwitchManager();
                }
            }
        }

        return gInstance;
    }

    /**
     * After a inited process,you may call showAppSwitch to display the list of
     * the applications,or access other functions.
     * 
     * @param context
     */
    public void init(Context context, boolean isQuiet, String type) {

        // The returned helper is discarded; the call is made only so the helper singleton is
        // created with this context before any download.
        BdDownloadHelper.getInstance(context);

        // register a broadcast, once until quit
        if (mAppSwitchReceiver == null) {
            mAppSwitchReceiver = new BdAppSwitchReceiver();
            IntentFilter intent_filter = new IntentFilter(
                    "com.baidu.android.appswitchsdk.app.input.ACTION_CHECK_UPDATE");

            // The receiver is registered at runtime, so the same receiver instance handles every
            // check-update broadcast until quit().
            context.registerReceiver(mAppSwitchReceiver, intent_filter);
        }

        // check if request type is null
        String requestType = TextUtils.isEmpty(type) ? "web" : type;

        // set preference name
        BdResConstants.PREFERENCE_NAME = "com.baidu.android.appswitchsdk:"
                + requestType;

        // The name was built from the request type, e.g. a null or empty type gives
        // "com.baidu.android.appswitchsdk:web". It is stored in a shared static that the receiver
        // and the always-package methods also read, so a later init() with another type moves all
        // of them to another file.
        SharedPreferences pref = context.getSharedPreferences(
                BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);

        // first trigger?
        boolean isFirst = pref.getBoolean("first_init", true);
        // if first trigger, send the broadcast
        if (isFirst) {
            // first_init is kept per preference file, so each distinct request type sends this
            // broadcast once. setPackage limits delivery to this application.
            Intent intent = new Intent();
            intent.setAction("com.baidu.android.appswitchsdk.app.input.ACTION_CHECK_UPDATE");
            intent.putExtra("quiet", isQuiet);
            intent.putExtra("type", requestType);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            // set trigger flag
            pref.edit().putBoolean("first_init", false).commit();
        }
        mHasInit = true;
    }

    /**
     * Quit this service.
     */
    public void quit(Context context) {
        BdDownloadHelper.getInstance(context).quit();

        if (mAppSwitchReceiver != null) {
            // Clearing the field after unregistering lets a later init() register a fresh
            // receiver.
            context.unregisterReceiver(mAppSwitchReceiver);
            mAppSwitchReceiver = null;
        }
    }

    /**
     * Show the list of the applications.
     * 
     * @param context
     * @param intent intent used to start the application list.
     * @return true if showAppSwitch is ok, and false if meet some errors.
     */
    public boolean showAppSwitch(Context context, Intent intent) {

        if (!mHasInit) {
            BdLog.e("BdAppSwitchManager need init first!");
            return false;
        }

        if (null == context || null == intent) {
            return false;
        }

        // An explicit component replaces any target the caller set, while the caller's extras and
        // flags are kept.
        intent.setClassName(context,
                AppSwitchActivity.class.getName());
        try {
            // Starting from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws, and so
            // does a missing activity; both are logged and reported as false.
            context.startActivity(intent);
        } catch (Exception e) {
            BdLog.e(e.toString());
            return false;
        }
        return true;
    }

    /**
     * Check whether has always setting package name.
     * 
     * @return true if have, and false not.
     */
    public boolean hasAlwaysSetting(Context context) {

        if (null == context) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // An empty string means no setting, which is also what clearAlwaysSettings() writes.
        String always_package = prefs.getString("always_package", "");

        return !TextUtils.isEmpty(always_package);
    }

    /**
     * clear Always setting.
     * 
     */
    public void clearAlwaysSettings(Context context) {

        if (null == context) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("always_package", "");
        editor.commit();
    }

    /**
     * Get the always package name.
     * 
     * @return the always package name.
     */
    public String getAlwaysPackageName(Context context) {

        if (null == context) {
            return "";
        }

        SharedPreferences prefs = context.getSharedPreferences(
                BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        return prefs.getString("always_package", "");
    }

    /**
     * Set the always package name.
     * 
     * @param alwaysPackageName the always package name want to set.
     */
    public void setAlwaysPackageName(Context context, String alwaysPackageName) {

        if (null == context) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Passing an empty string has the same effect as clearAlwaysSettings().
        editor.putString("always_package", alwaysPackageName);
        editor.commit();
    }

}
