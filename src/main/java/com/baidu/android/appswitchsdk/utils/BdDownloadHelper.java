/*
 * Wraps a shared download manager so that one APK can be fetched, then opens the system installer
 * on it. getInstance builds the single helper: it initialises the manager, registers itself as the
 * manager's callback and listens for connectivity changes. startDownload keeps the task id in
 * shared preferences so later calls reuse it. The manager's callbacks are repacked as a
 * DownloadStatus plus a Bundle keyed by the DOWNLOAD_* constants and sent to every registered
 * Listener. quit undoes the setup and clears the singleton, so the next getInstance starts fresh.
 */
package com.baidu.android.appswitchsdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.browser.download.BdDLManager;
import com.baidu.browser.download.callback.IDLCallback;
import com.baidu.browser.download.task.BdDLinfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class BdDownloadHelper implements IDLCallback {
    /**
     * MIME type that marks the installer intent's data as an Android package.
     */
    private static final String INTENT_DATA_AND_TYPE = "application/vnd.android.package-archive";
    /**
     * Bundle keys for listener events. Not every event fills every key: onFail has no file length,
     * and onReceive has only key, lengths and speed.
     */
    public static final String DOWNLOAD_KEY = "download_key";
    public static final String DOWNLOAD_FILELENGTH = "download_filelength";
    public static final String DOWNLOAD_TRANSFERREDLENGTH = "download_transferredlength";
    public static final String DOWNLOAD_FILEPATH = "download_filepath";
    public static final String DOWNLOAD_FILENAME = "download_filename";
    public static final String DOWNLOAD_SPEED = "download_speed";
    public static final String DOWNLOAD_ERRINFO = "download_errinfo";
    
    public enum DownloadStatus {
        ONCANCEL,
        ONFAIL,
        ONPAUSE,
        ONRECEIVE,
        ONREFRESH,
        ONSTART,
        ONSUCCESS,
    }

    public interface Listener {
        /**
         * Called on each listener in registration order, with a Bundle built fresh for that
         * callback.
         */
        public abstract void onStatusEvent(DownloadStatus status, Bundle bundle);
    }

    /**
     * Pauses the current task as soon as the device leaves Wi-Fi, going through the singleton
     * rather than an outer instance reference.
     */
    private class NetworkChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                // A null active network means no connectivity, and mobile data also counts as
                // non-Wi-Fi. Nothing here resumes the task when Wi-Fi returns; startDownload has
                // to be called again.
                if(activeInfo == null || activeInfo.getType() != ConnectivityManager.TYPE_WIFI){
                    BdDownloadHelper.getInstance(mContext).pauseDownload();
                }
            }
        }
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built helper.
     */
    private static volatile BdDownloadHelper gInstance = null;
    private BdDLManager mBdDLManager;
    private Context mContext;
    private ArrayList<Listener> mListeners = new ArrayList<Listener>();
    private NetworkChangedReceiver mReceiver;
    /**
     * mDownloadUrl is kept so onSuccess can restart a bad download. mTargetUrl survives later
     * calls, because startDownload only overwrites it with a non-empty value.
     */
    private String mDownloadUrl = "";
    private String mTargetUrl = "";

    /**
     * The manager must be initialised before the callback is set. The receiver registered here
     * stays active until quit unregisters it.
     */
    private BdDownloadHelper(Context context) {
        this.mContext = context;
        this.mBdDLManager = BdDLManager.getInstance();
        this.mBdDLManager.init(context);
        this.mBdDLManager.setCallback(this);
        mReceiver = new NetworkChangedReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * contains uses equals, so adding an equal listener twice has no effect and it is not notified
     * twice.
     */
    public void addListener(Listener aCallback) {
        if (!this.mListeners.contains(aCallback)) {
            this.mListeners.add(aCallback);
        }
    }

    public void removeListener(Listener aCallback) {
        this.mListeners.remove(aCallback);
    }

    public int getListenerNum() {
        return mListeners.size();
    }

    /**
     * The stored task id is kept on cancel, so the next startDownload passes the same id to the
     * manager again.
     */
    public void onCancel(String aKey, long aFilelength, long aTransferredlength, String aFilepath, String aFilename) {
        BdLog.d("aKey:" + aKey + ", aFilelength:" + aFilelength + ", aTransferredlength:" + aTransferredlength
                + ", aFilepath:" + aFilepath + ", aFilename:" + aFilename);
        Bundle extra = new Bundle();
        extra.putString(DOWNLOAD_KEY, aKey);
        extra.putLong(DOWNLOAD_FILELENGTH, aFilelength);
        extra.putLong(DOWNLOAD_TRANSFERREDLENGTH, aTransferredlength);
        extra.putString(DOWNLOAD_FILEPATH, aFilepath);
        extra.putString(DOWNLOAD_FILENAME, aFilename);
        for (Listener callback : mListeners) {
            callback.onStatusEvent(DownloadStatus.ONCANCEL, extra);
        }
    }

    /**
     * Clearing the id with an empty string skips the folder wipe in saveDownloadId, but it makes
     * the next startDownload create a new id.
     */
    public void onFail(String aKey, long aTransferredlength, String aFilepath, String aFilename, String aErrinfo) {
        BdLog.d("aKey:" + aKey + ", aTransferredlength:" + aTransferredlength + ", aFilepath:" + aFilepath
                + ", aFilename:" + aFilename + ", aErrinfo:" + aErrinfo);
        saveDownloadId("");
        Bundle extra = new Bundle();
        extra.putString(DOWNLOAD_KEY, aKey);
        extra.putLong(DOWNLOAD_TRANSFERREDLENGTH, aTransferredlength);
        extra.putString(DOWNLOAD_FILEPATH, aFilepath);
        extra.putString(DOWNLOAD_FILENAME, aFilename);
        extra.putString(DOWNLOAD_ERRINFO, aErrinfo);
        for (Listener callback : mListeners) {
            callback.onStatusEvent(DownloadStatus.ONFAIL, extra);
        }
    }

    public void onPause(String aKey, long aFilelength, long aTransferredlength, String aFilepath, String aFilename, String aErrorStr) {
        BdLog.d("aKey:" + aKey + ", aFilelength:" + aFilelength + ", aTransferredlength:" + aTransferredlength
                + ", aFilepath:" + aFilepath + ", aFilename:" + aFilename + ", aErrorStr:" + aErrorStr);
        Bundle extra = new Bundle();
        extra.putString(DOWNLOAD_KEY, aKey);
        extra.putLong(DOWNLOAD_FILELENGTH, aFilelength);
        extra.putLong(DOWNLOAD_TRANSFERREDLENGTH, aTransferredlength);
        extra.putString(DOWNLOAD_FILEPATH, aFilepath);
        extra.putString(DOWNLOAD_FILENAME, aFilename);
        extra.putString(DOWNLOAD_ERRINFO, aErrorStr);
        // Each listener call is guarded separately, so a NullPointerException in one listener is
        // logged and the remaining listeners still get the pause event.
        for (Listener callback : mListeners) {
            try {
                callback.onStatusEvent(DownloadStatus.ONPAUSE, extra);
            } catch (NullPointerException e) {
                BdLog.d(e.toString());
            }
        }
    }

    /**
     * Progress event; the bundle carries speed but no path or file name.
     */
    public void onReceive(String aKey, long aFilelength, long aTransferredlength, long aSpeed) {
        BdLog.d("aKey:" + aKey + ", aFilelength:" + aFilelength + ", aTransferredlength:" + aTransferredlength
                + ", aSpeed:" + aSpeed);
        Bundle extra = new Bundle();
        extra.putString(DOWNLOAD_KEY, aKey);
        extra.putLong(DOWNLOAD_FILELENGTH, aFilelength);
        extra.putLong(DOWNLOAD_TRANSFERREDLENGTH, aTransferredlength);
        extra.putLong(DOWNLOAD_SPEED, aSpeed);
        for (Listener callback : mListeners) {
            callback.onStatusEvent(DownloadStatus.ONRECEIVE, extra);
        }
    }

    public void onRefresh(List<BdDLinfo> aTasks) {
    }

    /**
     * aTransferredlength is a boxed Long and putLong unboxes it, so a null value would throw
     * before any listener is called.
     */
    public void onStart(String aKey, long aFilelength, Long aTransferredlength, String aFilepath, String aFilename) {
        BdLog.d("aKey:" + aKey + ", aFilelength:" + aFilelength + ", aTransferredlength:" + aTransferredlength
                + ", aFilepath:" + aFilepath + ", aFilename:" + aFilename);
        Bundle extra = new Bundle();
        extra.putString(DOWNLOAD_KEY, aKey);
        extra.putLong(DOWNLOAD_FILELENGTH, aFilelength);
        extra.putLong(DOWNLOAD_TRANSFERREDLENGTH, aTransferredlength);
        extra.putString(DOWNLOAD_FILEPATH, aFilepath);
        extra.putString(DOWNLOAD_FILENAME, aFilename);
        for (Listener callback : mListeners) {
            callback.onStatusEvent(DownloadStatus.ONSTART, extra);
        }
    }

    /**
     * The id is cleared first. A retry through startDownload then makes a new id, and
     * saveDownloadId wipes the download folder before fetching again.
     */
    public void onSuccess(String aKey, long aFilelength, long aTransferredlength, String aFilepath, String aFilename, long aSpeed) {
        BdLog.d("aKey:" + aKey + ", aFilelength:" + aFilelength + ", aTransferredlength:" + aTransferredlength
                + ", aFilepath:" + aFilepath + ", aFilename:" + aFilename + ", aSpeed:" + aSpeed);
        saveDownloadId("");
        // Path and name are joined by plain concatenation, so aFilepath has to end with a
        // separator for this to find the file.
        final File file = new File(aFilepath + aFilename);
        if (!file.exists()) {
            BdLog.e("Apk file is not exist.");
            if (!TextUtils.isEmpty(mDownloadUrl)) {
                startDownload(mDownloadUrl);
            }
            return;
        }
        // The size is compared against the reported length. For example, if 1000 bytes are
        // expected but 900 are on disk, the file is deleted, the download restarts and no
        // ONSUCCESS is sent.
        if (file.length() != aFilelength) {
            BdLog.e("Apk file download failed: wrong size");
            file.delete();
            if (!TextUtils.isEmpty(mDownloadUrl)) {
                startDownload(mDownloadUrl);
            }
            return;
        }
        Bundle extra = new Bundle();
        extra.putString(DOWNLOAD_KEY, aKey);
        extra.putLong(DOWNLOAD_FILELENGTH, aFilelength);
        extra.putLong(DOWNLOAD_TRANSFERREDLENGTH, aTransferredlength);
        extra.putString(DOWNLOAD_FILEPATH, aFilepath);
        extra.putString(DOWNLOAD_FILENAME, aFilename);
        extra.putLong(DOWNLOAD_SPEED, aSpeed);
        for (Listener callback : mListeners) {
            callback.onStatusEvent(DownloadStatus.ONSUCCESS, extra);
        }
        // The extra file is written only when a target URL was given to startDownload.
        if (!TextUtils.isEmpty(mTargetUrl)) {
            generateMD5File(Intent.ACTION_VIEW, Uri.parse(mTargetUrl).toString(), "");
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The installer is opened on the fixed DOWNLOAD_PATH_FILE, not on the aFilepath plus
        // aFilename just checked. FLAG_ACTIVITY_NEW_TASK is set because the activity may be
        // started from a non-activity context.
        intent.setDataAndType(Uri.fromFile(new File(BdResConstants.DOWNLOAD_PATH_FILE)), INTENT_DATA_AND_TYPE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Writes a one-line record of the form version:1;action:<action>;data:<data>;type:<type>,
     * leaving empty fields blank. For example, ACTION_VIEW with a URL and an empty type ends in
     * "type:". The timestamp in the name gives each call its own file.
     */
    private void generateMD5File(String action, String data, String type) {
        StringBuilder builder = new StringBuilder();
        builder.append("version:1");
        builder.append(";");
        builder.append("action:");
        if (!TextUtils.isEmpty(action)) {
            builder.append(action);
        }
        builder.append(";");
        builder.append("data:");
        if (!TextUtils.isEmpty(data)) {
            builder.append(data);
        }
        builder.append(";");
        builder.append("type:");
        if (!TextUtils.isEmpty(type)) {
            builder.append(type);
        }
        FileOutputStream outputStream = null;
        try {
            File file = new File(BdResConstants.DOWNLOAD_PATH_FOLDER + "baidubrowser_extra_"
                    + System.currentTimeMillis() + ".md5");
            if (!file.exists()) {
                file.createNewFile();
            }
            outputStream = new FileOutputStream(file);
            // getBytes uses the platform default charset.
            outputStream.write(builder.toString().getBytes());
        } catch (FileNotFoundException e) {
            BdLog.e(e.toString());
        } catch (IOException e) {
            BdLog.e(e.toString());
        } finally {
            // The stream is closed in every case, and a failed close is only logged.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                BdLog.e(e.toString());
            }
        }
    }

    /**
     * An empty string means no task id is stored.
     */
    public String getDownloadId() {
        SharedPreferences settings = mContext.getSharedPreferences(BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        return settings.getString("download_id", "");
    }

    /**
     * commit writes the preference synchronously. A non-empty id also deletes every direct entry
     * of the download folder, removing the previous APK and extra files. listFiles can return
     * null, and the resulting exception is caught and logged.
     */
    public void saveDownloadId(String downloadId) {
        SharedPreferences settings = mContext.getSharedPreferences(BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("download_id", downloadId);
        editor.commit();
        if (!TextUtils.isEmpty(downloadId)) {
            try {
                final File folderFile = new File(BdResConstants.DOWNLOAD_PATH_FOLDER);
                if (folderFile.exists()) {
                    final File[] fileList = folderFile.listFiles();
                    final int len = fileList.length;
                    for (int i = 0; i < len; i++) {
                        fileList[i].delete();
                    }
                }
            } catch (Exception e) {
                BdLog.e(e.toString());
            }
        }
    }

    public BdDLinfo getTaskInfo() {
        return mBdDLManager.getTaskInfo(getDownloadId());
    }

    /**
     * If the manager has no task for the stored id, this returns false rather than failing;
     * isPaused works the same way.
     */
    public boolean isDownloading() {
        BdDLinfo bdDLinfo = mBdDLManager.getTaskInfo(getDownloadId());
        if (bdDLinfo == null) {
            return false;
        }
        return bdDLinfo.mStatus == BdDLinfo.Status.RUNNING;
    }

    public boolean isPaused() {
        BdDLinfo bdDLinfo = mBdDLManager.getTaskInfo(getDownloadId());
        if (bdDLinfo == null) {
            return false;
        }
        return bdDLinfo.mStatus == BdDLinfo.Status.PAUSED;
    }

    /**
     * Passes an empty target, so any mTargetUrl set earlier is kept.
     */
    public void startDownload(String aUrl) {
        startDownload(aUrl, "");
    }

    /**
     * If an id is already stored, it is reused and passed to the manager unchanged. Otherwise the
     * current time in milliseconds, as a decimal string, becomes the new id.
     */
    public void startDownload(String aUrl, String targetUrl) {
        this.mDownloadUrl = aUrl;
        if (!TextUtils.isEmpty(targetUrl)) {
            this.mTargetUrl = targetUrl;
        }
        String id = getDownloadId();
        if (TextUtils.isEmpty(id)) {
            id = System.currentTimeMillis() + "";
            saveDownloadId(id);
        }
        mBdDLManager.download(id, aUrl, "BaiduBrowser.apk", null, BdResConstants.DOWNLOAD_PATH_FOLDER, 0L);
    }

    /**
     * Does nothing when no id is stored.
     */
    public void pauseDownload() {
        String id = getDownloadId();
        if (!TextUtils.isEmpty(id)) {
            mBdDLManager.pause(id);
        }
    }

    /**
     * After quit, gInstance is null, so the next getInstance creates a new helper, initialises the
     * manager again and registers a new receiver.
     */
    public void quit() {
        mBdDLManager.quit();
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mListeners != null) {
            mListeners.clear();
        }
        gInstance = null;
    }

    /**
     * Only the context from the first call is kept; later calls ignore their argument until quit
     * clears the instance.
     */
    public static BdDownloadHelper getInstance(Context context) {
        if (null == gInstance) {
            synchronized (BdDownloadHelper.class) {
                if (null == gInstance) {
                    gInstance = new BdDownloadHelper(context);
                }
            }
        }
        return gInstance;
    }

}
