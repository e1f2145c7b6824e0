/*
 * Gives the app one process-wide entry point for downloads, as a lazily created singleton that
 * init must set up before use. init registers the network receiver, fetches the task center and
 * builds a client of the "normal" kind, and the task methods then forward to that client. Each
 * guarded operation checks the init flag first and, when init has not run, returns quietly,
 * returns null, or returns the DOWNLOAD_NOT_INIT code. download fills in a missing file name and
 * save path, checks external storage and free space, and only then asks the client to start the
 * task.
 */
package com.baidu.browser.download;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.baidu.browser.download.callback.IDLCallback;
import com.baidu.browser.download.client.BdDLClient;
import com.baidu.browser.download.client.BdDLClientFactory;
import com.baidu.browser.download.task.BdDLTaskcenter;
import com.baidu.browser.download.task.BdDLinfo;

import java.util.List;

/**
 * 下载管理器
 */
public final class BdDLManager {

    // 用于下载管理窗口的刷新
    public static final int RELOAD_VIEW = 0;
    public static final int UPDATE_SINGLE = 1;
    public static final int REMOVE_DIALOG = 2;
    public static final int SHOW_DONWLOAD_DIALOG = 3;

    private static BdDLManager sInstance;
    private BdDLTaskcenter mTaskcenter;

    private Context mContext;

    private BdDLClient mClient;
    private BdDLReceiver mReceiver;

    /**
     * Set only by init and never cleared here, so after quit the guarded methods still forward to
     * the client.
     */
    private boolean mIsInit = false;

    private BdDLManager() {
    }

    /**
     * 获取管理器实例
     * 
     * @return 管理器实例
     */
    public static synchronized BdDLManager getInstance() {
        // Lazy creation inside a synchronized method, so concurrent first calls still share one
        // instance.
        if (sInstance == null) {
            sInstance = new BdDLManager();
        }
        return sInstance;
    }

    /**
     * 设置回调函数
     * 
     * @param aCallback 回调函数
     */
    public void setCallback(IDLCallback aCallback) {
        // mClient is only assigned in init, and this method has no init check, so init must run
        // before it.
        mClient.setCallback(aCallback);
    }

    /**
     * 初始化下载管理器
     * 
     * @param aContext 应用程序上下文
     */
    public void init(Context aContext) {
        // The receiver is registered for connectivity broadcasts before the client is built;
        // mIsInit is set last, so the guarded methods start forwarding only once every field has
        // been assigned.
        mContext = aContext;
        mReceiver = BdDLReceiver.getInstance(mContext);
        mReceiver.register(aContext);
        mTaskcenter = BdDLTaskcenter.getInstance(mContext);
        mClient = BdDLClientFactory.createClient("normal", mContext);
        mIsInit = true;
    }

    /**
     * 获取下载客户端
     * 
     * @return 下载的客户端
     */
    public BdDLClient getClient() {
        return mClient;
    }

    /**
     * 获取下载网络监听器
     * 
     * @return 监听网络改变的下载监听器
     */
    public BdDLReceiver getReceiver() {
        // Null until init runs; afterwards it is the same singleton that BdDLReceiver.getInstance
        // returns.
        return mReceiver;
    }

    /**
     * 添加下载任务
     * 
     * @param aKey 任务的key
     * @param aUrl 下载地址
     * @param aFilename 文件名，为空时从aContentdisposition或aUrl中获取
     * @param aContentdisposition Content-Disposition头
     * @param aFilelength 下载文件大小
     * @return 成功返回taskId，失败返回错误码
     */
    public String download(String aKey, String aUrl, String aFilename, String aContentdisposition,
            long aFilelength) {
        // Passes a null save path, which the full overload replaces with the default path, and
        // isQuiet false.
        return download(aKey, aUrl, aFilename, aContentdisposition, "normal", null,
                false, aFilelength);
    }

    /**
     * 添加下载任务
     * 
     * @param aKey 任务的key
     * @param aUrl 下载地址
     * @param aFilename 文件名，为空时从aContentdisposition或aUrl中获取
     * @param aContentdisposition Content-Disposition头
     * @param aSavepath 保存路径
     * @param aFilelength 下载文件大小
     * @return 成功返回taskId，失败返回错误码
     */
    public String download(String aKey, String aUrl, String aFilename, String aContentdisposition,
            String aSavepath, long aFilelength) {
        // Keeps the caller's save path; an empty one still falls back to the default path.
        return download(aKey, aUrl, aFilename, aContentdisposition, "normal",
                aSavepath, false, aFilelength);
    }

    /**
     * 添加下载任务
     * 
     * @param aKey 任务的key
     * @param aUrl 下载地址
     * @param aFilename 文件名，为空时从aContentdisposition或aUrl中获取
     * @param aContentdisposition Content-Disposition头
     * @param aType 下载类型
     * @param aSavepath 保存路径
     * @param isQuiet 是否后台下载
     * @param aFilelength 下载文件大小
     * @return 成功返回taskId，失败返回错误码
     */
    public String download(String aKey, String aUrl, String aFilename, String aContentdisposition,
            String aType, String aSavepath, boolean isQuiet, long aFilelength) {
        // The error code travels in the same String return value as a task id, so callers tell
        // them apart by comparing against the BdDLConstants codes.
        if (!mIsInit) {
            return BdDLConstants.DOWNLOAD_NOT_INIT;
        }

        // The name is derived from the Content-Disposition header and the URL before any storage
        // check runs.
        if (TextUtils.isEmpty(aFilename)) {
            aFilename = BdDLUtils.getFilename(aContentdisposition, aUrl);
        }
        // Any storage state other than mounted, such as read-only or removed, yields
        // SDCARD_NOT_EXIST.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return BdDLConstants.SDCARD_NOT_EXIST;
        }
        if (TextUtils.isEmpty(aSavepath)) {
            aSavepath = BdDLUtils.getDefaultSavepath("normal");
        }
        // A length of zero or less skips the space check. Otherwise the new file plus the space
        // the task center already counts as occupied must not exceed the SD card figure: with 300
        // new, 500 occupied and 700 reported, 800 > 700 returns INSUFFICIENT_CAPACITY.
        if (aFilelength > 0) {
            if (aFilelength
                    + BdDLTaskcenter.getInstance(mContext).getOccupiedMemorySize(null) > BdDLUtils
                        .getSDCardStorage()) {
                return BdDLConstants.INSUFFICIENT_CAPACITY;
            }
        }

        return dodownload(aKey, aUrl, isQuiet, aFilename, aSavepath, aFilelength);
    }

    private String dodownload(String aKey, String aUrl, boolean aIsQuiet, String aFilename,
            String aSavepath, long aFilelength) {
        // The third argument of start is always null from this class.
        return mClient.start(aKey, aUrl, null, aIsQuiet, aFilename, aSavepath, aFilelength);
    }

    /**
     * 暂停下载
     * 
     * @param aKey 要暂停的任务key
     */
    public void pause(String aKey) {
        if (!mIsInit) {
            return;
        }
        mClient.pause(aKey);
    }

    /**
     * 恢复下载
     * 
     * @param aKey 要恢复的任务key
     */
    public void resume(String aKey) {
        if (!mIsInit) {
            return;
        }
        mClient.resume(aKey);
    }

    /**
     * 取消下载，包括取消已下载的任务
     * 
     * @param aKey 要取消的任务key
     */
    public void cancel(String aKey) {
        if (!mIsInit) {
            return;
        }
        mClient.cancel(aKey, true);
    }

    /**
     * 暂停所有的任务
     */
    public void pauseAll() {
        if (!mIsInit) {
            return;
        }
        mClient.pauseAll();
    }

    /**
     * 取消所有下载中的任务
     */
    public void cancelAllDownloading() {
        if (!mIsInit) {
            return;
        }
        // Same call as cancelAllDownloaded except for the status argument.
        mClient.cancelAll(true, BdDLClientFactory.DOWNLOADING);
    }

    /**
     * 取消所有已下载任务
     */
    public void cancelAllDownloaded() {
        if (!mIsInit) {
            return;
        }
        mClient.cancelAll(true, BdDLClientFactory.DOWNLOADED);
    }

    /**
     * 获取单个下载的Info信息
     * 
     * @param aKey 任务Id
     * @return BdDLinfo
     */
    public BdDLinfo getTaskInfo(String aKey) {
        if (!mIsInit) {
            return null;
        }
        // Returns null before init, so callers need a null check.
        return mClient.getSingleinfo(aKey);
    }

    /**
     * 获取所有的下载Info信息
     * 
     * @return 任务数组
     */
    public List<BdDLinfo> getAllInfo() {
        if (!mIsInit) {
            return null;
        }
        return mClient.getAllinfo();
    }

    /**
     * 重启工作线程，当前为空实现
     */
    public void restartWorkThread() {
    }

    /**
     * 退出下载组件
     */
    public void quit() {
        if (!mIsInit) {
            return;
        }

        // Pauses tasks through the task center rather than the client, then stops network
        // broadcasts; init must run again to register the receiver anew.
        mTaskcenter.pauseAll(null, false);
        mReceiver.unregister();
    }

}
