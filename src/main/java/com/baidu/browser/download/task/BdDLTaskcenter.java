/*
 * Keeps one process-wide registry of download tasks keyed by mKey, rebuilt from the download
 * database at construction, together with a running list, a waiting queue and UI callbacks keyed
 * by client type. Public operations such as addtask, pausetask, resumeTask and cancelTask change a
 * task's status in memory, write the changed columns to the database, then call
 * sendRefreshMessage. That posts MSG_CHECK_LIST to a private worker thread, whose handler runs
 * refreshlists and then sends a REFRESH callback listing tasks of the given type; refreshlists
 * purges CANCEL tasks, pushes excess running tasks back to waiting and starts waiting tasks in
 * free slots. The worker's handler must exist before anything is posted: initWorkThread waits for
 * it, and after stopWorkThread only restartWorkThread makes posting work again. Network changes
 * pause everything, and for type 0 a resume is attempted after an HTTP probe.
 */
package com.baidu.browser.download.task;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.baidu.browser.download.BdDLReceiver;
import com.baidu.browser.download.BdDLUtils;
import com.baidu.browser.download.asynchttpclient.android.http.AsyncHttpClient;
import com.baidu.browser.download.callback.IDLCallback;
import com.baidu.browser.download.database.BdDLDatabaseManager;
import com.baidu.browser.download.task.BdDLCallbackMsg.State;
import com.baidu.browser.download.task.BdDLinfo.Status;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载任务容器类，管理所有的下载任务
 */
public final class BdDLTaskcenter {
    private static final String TAG = "soar";
    //handler
    private static final int MSG_CHECK_LIST = 0;
    /**
     * Of these message codes, only MSG_CHECK_LIST does work in the worker handler; the progress,
     * result and toast codes are queued but their cases do nothing.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_UPDATE_RESULT = 2;
    private static final int MSG_SHOW_TOAST = 3;

    private static final int MUSIC_DOWNLOAD_COMPLETE = 1;

    /**
     * Built on the first getInstance call and never cleared in this class, so the Context from
     * that first call is the one kept for the life of the process.
     */
    private static BdDLTaskcenter sInstance = null;
    private Context mContext;
    //httpclient，全局共用一个
    private AsyncHttpClient mHttpClient;
    private SparseIntArray mSoundPoolMap;

    //数据库
    private BdDLDatabaseManager mDBManager;
    //所有任务列表
    private ConcurrentHashMap<String, BdDLTask> mAlltaskMap;
    //正在运行的任务列表
    private BdDLRunningList mRunningLists;
    //等待运行的任务列表
    private BdDLWaitingList mWaitingLists;
    //存放UI接口
    private ConcurrentHashMap<String, IDLCallback> mCallbacks;
    //工作线程
    private Thread mThread;
    //工作线程的looper
    private Looper mLooper;
    //工作线程的handler
    private volatile Handler mHandler;

    /**
     * Synchronized so two threads cannot build two centers. Later calls ignore aContext, which is
     * why the worker handler and the delayed runnables can pass null once the instance exists.
     */
    public static synchronized BdDLTaskcenter getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new BdDLTaskcenter(aContext);
        }
        return sInstance;
    }

    /**
     * True once getInstance has returned at least once; unlike getInstance, it never creates the
     * instance.
     */
    public static boolean isInited() {
        if (sInstance != null) {
            return true;
        }
        return false;
    }

    /**
     * Performs the same test as isInited.
     */
    public static boolean isInit() {
        if (sInstance != null) {
            return true;
        }
        return false;
    }

    /**
     * 初始化，实例化各属性
     *
     * @param aContext
     */
    private BdDLTaskcenter(Context aContext) {
        // The context is stored before init runs because init hands it to the database manager and
        // to the network receiver.
        this.mContext = aContext;
        init();
    }

    /**
     * 初始化，实例化各属性
     */
    private void init() {
        // The worker thread is started first so that mHandler exists before sendRefreshMessage or
        // pauseAll at the end of init post to it.
        initWorkThread();
        mAlltaskMap = new ConcurrentHashMap<String, BdDLTask>();
        mRunningLists = new BdDLRunningList();
        mWaitingLists = new BdDLWaitingList();
        mCallbacks = new ConcurrentHashMap<String, IDLCallback>();
        mDBManager = BdDLDatabaseManager.getInstance(this.mContext);
        // Rows from the current database are loaded first and getDataFromOldDB may merge in older
        // data; if that call throws, the assignment never happens and the list from queryAll is
        // used as it is.
        List<BdDLinfo> infolist = mDBManager.queryAll();
        try {
            infolist = mDBManager.getDataFromOldDB(infolist);
        }catch (Exception e) {

        }

        initTaskInfo(infolist);
        // On Wi-Fi the restored READY tasks are scheduled right away; otherwise every RUNNING or
        // READY task is paused without being marked manual, so a later automatic resumeAll(…,
        // false) can bring it back.
        if (BdDLReceiver.getInstance(this.mContext).isWifi()) {
            sendRefreshMessage(null);
        } else {
            pauseAll(null, false);
        }
    }

    /**
     * 根据从数据库拿出来的数据，创建相应的下载任务，初始化
     *
     * @param infolist
     */
    private void initTaskInfo(List<BdDLinfo> infolist) {
        // A null list leaves the map and both queues empty.
        if (infolist == null) {
            return;
        }
        for (BdDLinfo info : infolist) {
            BdDLTask newtask;
            // The m3u8 style gets an m3u8 task; any other style value gets a normal task.
            if (info.mDownloadStyle.equals("m3u8")) {
                newtask = new BdDLM3u8Task(info);
            } else {
                newtask = new BdDLNormalTask(info);
            }
            // With storage mounted, a SUCCESS record that has no transferred bytes is turned into
            // CANCEL, so the first refreshlists removes it from both the map and the database.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (info.mStatus == Status.SUCCESS && info.mTransferredbytes <= 0) {
                    info.mStatus = Status.CANCEL;
                }
            }
            // A task recorded as RUNNING is not running after a restart, so it goes back to READY
            // and is queued by the next check.
            if (info.mStatus == Status.RUNNING) {
                info.mStatus = Status.READY;
            }
            if (info.mStatus == Status.READY) {
                offerToWaiting(newtask);
            }
            // Every record enters the map whatever its status; a second record with the same key
            // replaces the first.
            mAlltaskMap.put(info.mKey, newtask);
        }
    }

    /**
     * 计算未完成的任务还需占用的空间
     *
     * @param aKey 排除key为aKey的任务不算
     * @return
     */
    public synchronized long getOccupiedMemorySize(String aKey) {
        // Sums total minus transferred bytes over tasks that are not SUCCESS, FAIL or CANCEL,
        // leaving out aKey (null excludes nothing). Example: a RUNNING task at 40 of 100 and a
        // PAUSED one at 50 of 50 give 60 + 0 = 60. A task whose total is still 0 adds a negative
        // amount.
        long sum = 0;
        for (BdDLTask task : this.mAlltaskMap.values()) {
            if (task.mInfo.mStatus != Status.SUCCESS
                    && task.mInfo.mStatus != Status.FAIL
                    && task.mInfo.mStatus != Status.CANCEL
                    && (aKey == null || !task.mInfo.mKey.equals(aKey))) {
                sum += task.mInfo.mTotalbytes - task.mInfo.mTransferredbytes;
            }
        }
        return sum;
    }

    public BdDLinfo insert2Downloaded(String aPath, String aFileName, long aTotalByte) {
        //创建任务
        String path = Uri.parse(aPath).toString();
        // The save path is made to end in a separator so that path + fileName is the full file
        // path; for example "/sdcard/dl" becomes "/sdcard/dl/".
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        // A non-positive size is replaced by the file's length on disk before the record is built.
        if (aTotalByte <= 0) {
            aTotalByte = BdDLUtils.getFileLength(path + aFileName);
        }
        BdDLinfo newinfo = new BdDLinfo("file://" + path, aFileName, path,
                aTotalByte, aTotalByte, 0,
                null, 3, "normal");
        newinfo.mCompletetime = System.currentTimeMillis();//current time
        newinfo.mStatus = Status.SUCCESS;
        BdDLNormalTask newtask = new BdDLNormalTask(newinfo);
        this.mAlltaskMap.put(newinfo.mKey, newtask);
        //写数据库
        mDBManager.insert(newinfo.mKey, newinfo.mUrl, aFileName, path,
                BdDLUtils.status2int(newinfo.mStatus), newinfo.mDownloadStyle,
                newinfo.mPriority, newinfo.mType, newinfo.mCreatedtime, newinfo.isManual,
                newinfo.isQuiet, newinfo.mCompletetime, aTotalByte,
                newinfo.mAttribute, newinfo.mReferer);

        sendRefreshMessage("normal");

        // 文件大小未取到时，延时重新读取文件大小并更新内存和数据库
        if (aTotalByte <= 0) {
            // Key and path are copied into finals for the runnable, which runs on the worker
            // thread 3000 ms later and writes the re-read length to the in-memory info and to the
            // database columns total and current.
            final String key = newinfo.mKey;
            final String savePath = path;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long totalbytes = BdDLUtils.getFileLength(savePath + aFileName);
                    BdDLinfo info = BdDLTaskcenter.getInstance(mContext).getSingleinfo(key);
                    // If the task was cancelled and purged during those 3000 ms, the lookup
                    // returns null and nothing is written.
                    if (info != null) {
                        info.mTotalbytes = totalbytes;
                        info.mTransferredbytes = totalbytes;

                        ContentValues cv = new ContentValues();
                        cv.put("total", totalbytes);
                        cv.put("current", totalbytes);
                        BdDLDatabaseManager.getInstance(mContext).update(cv, new String[]{
                            key
                        });
                    }
                }
            }, 3000);
        }

        return newinfo;
    }

    /**
     * Works like insert2Downloaded but keeps the caller's URL, marks both the status and the last
     * status SUCCESS, sets the attribute to "video" and posts no refresh message.
     */
    public BdDLinfo insertVideoDownload(String aUrl, String aPath, String aFileName,
            long aTotalByte, boolean aIsP2P) {
        String path = Uri.parse(aPath).toString();
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        if (aTotalByte <= 0) {
            aTotalByte = BdDLUtils.getFileLength(path + aFileName);
        }
        BdDLinfo newinfo = new BdDLinfo(aUrl, aFileName, path,
                aTotalByte, aTotalByte, 0,
                null, 3, "video");
        newinfo.mCompletetime = System.currentTimeMillis();//current time
        newinfo.mStatus = Status.SUCCESS;

        newinfo.mLastStatus = Status.SUCCESS;
        newinfo.mAttribute = "video";

        BdDLTask newTask = new BdDLNormalTask(newinfo);

        this.mAlltaskMap.put(newinfo.mKey, newTask);
        //写数据库
        mDBManager.insert(newinfo.mKey, newinfo.mUrl, aFileName, path,
                BdDLUtils.status2int(newinfo.mStatus), newinfo.mDownloadStyle,
                newinfo.mPriority, newinfo.mType, newinfo.mCreatedtime, newinfo.isManual,
                newinfo.isQuiet, newinfo.mCompletetime, aTotalByte,
                newinfo.mAttribute, newinfo.mReferer);

        // For a P2P download, the current column is written again with mTransferredbytes right
        // after the insert.
        if (aIsP2P) {
            ContentValues cv = new ContentValues();
            cv.put("current", newinfo.mTransferredbytes);
            BdDLDatabaseManager.getInstance(null).update(cv, new String[]{
                newinfo.mKey
            });
        }

        return newinfo;
    }

    /**
     * 获取数据库管理类
     *
     * @return
     */
    BdDLDatabaseManager getDBManager() {
        return this.mDBManager;
    }

    /**
     * 发送刷新通知
     */
    public void sendRefreshMessage(String type) {
        // The new message is obtained before the removal but is not queued yet, so removeMessages
        // cannot touch it. removeMessages compares obj by reference and treats null as matching
        // any obj, so a null type drops every pending check-list message, while a burst of calls
        // with the same type string collapses into one refresh.
        Message msg = mHandler.obtainMessage(MSG_CHECK_LIST, type);
        mHandler.removeMessages(MSG_CHECK_LIST, type);
        mHandler.sendMessage(msg);
    }

    /**
     * 修改某属性任务的最大同时下载个数
     *
     * @param aAttribute    下载类型
     * @param aCount
     */
    public void changeMaxDownload(final String aAttribute, final int aCount) {
        // After 3000 ms the worker thread applies the new per-attribute limit, then posts a
        // refresh for every type so that refreshlists can move surplus running tasks back to
        // waiting or fill newly opened slots.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mRunningLists.setattributeMaxRunningNum(aAttribute, aCount);
                sendRefreshMessage(null);
            }
        }, 3000);
    }

    /**
     * 拿出httpclient
     *
     * @return
     */
    public AsyncHttpClient getHttpclient() {
        // Created on first use with a 60000 ms timeout and shared by every later caller.
        if (this.mHttpClient == null) {
            this.mHttpClient = new AsyncHttpClient();
            this.mHttpClient.setTimeout(60000);
        }
        return this.mHttpClient;
    }

    /**
     * 修改内存中保存的任务信息
     *
     * @param aInfo
     */
    public void updateInfo(BdDLinfo aInfo) {
        // Swaps the task's whole info object for aInfo but writes only the filename column to the
        // database; other changed fields live in memory only. Unknown keys are ignored.
        String key = aInfo.mKey;
        if (this.mAlltaskMap.containsKey(key)) {
            this.mAlltaskMap.get(key).mInfo = aInfo;
            //同步更新数据库中的文件名
            ContentValues cv = new ContentValues();
            cv.put("filename", aInfo.mFilename);
            mDBManager.update(cv, new String[]{
                aInfo.mKey
            });
        }
    }

    /**
     * 菜单显示信息：任务总数、下载中（含等待）数、暂停数、当前下载任务的进度百分比
     *
     * @return
     */
    public synchronized int[] getMenuInfo() {
        // Five slots are allocated but only indexes 0 to 3 are filled: total, downloading, paused
        // and percent. Index 4 stays 0.
        int[] result = new int[5];
        int task_num = 0;
        int running_num = 0;
        int paused_num = 0;
        for (BdDLTask task : mAlltaskMap.values()) {
            if (task.mInfo.isQuiet != 0
                    // 不统计视频和小说的下载
                    || task.mInfo.mAttribute.equals("video")
                    || task.mInfo.mAttribute.equals("novel")) {
                continue;
            }

            task_num ++;

            // READY counts as downloading, so waiting tasks are included; SUCCESS, FAIL and CANCEL
            // tasks count only toward the total.
            if (task.mInfo.mStatus == Status.RUNNING
                    || task.mInfo.mStatus == Status.READY) {
                running_num ++;
            } else if (task.mInfo.mStatus == Status.PAUSED
                    || task.mInfo.mStatus == Status.AUTOPAUSE) {
                paused_num ++;
            }
        }

        result[0] = task_num;
        result[1] = running_num;
        result[2] = paused_num;
        BdDLinfo runningInfo = getRunningTaskInfoForMenu();
        if (runningInfo != null) {
            // Float math gives the percent: 30 of 120 bytes yields 25. A total of 0 or less yields
            // 0 rather than a division by zero.
            int percent = runningInfo.mTotalbytes > 0
                    ? (int) (runningInfo.mTransferredbytes * 100.0f / runningInfo.mTotalbytes) : 0;
            result[3] = percent;
        } else {
            result[3] = 0;
        }
        return result;
    }

    /**
     * The worker's case for this code is empty, so the message only passes through the queue.
     */
    public void sendUpdateProgressMessage() {
        mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
    }

    /**
     * aInfo travels in obj, but the handler's case for this code does nothing with it.
     */
    public void sendUpdateResultMessage(BdDLinfo aInfo) {
        Message msg = mHandler.obtainMessage(MSG_UPDATE_RESULT, aInfo);
        mHandler.sendMessage(msg);
    }

    /**
     * The type goes in arg1 and the text in obj; the handler's case ignores both.
     */
    public void sendShowToastMessage(String aContent, int aType) {
        Message msg = mHandler.obtainMessage(MSG_SHOW_TOAST, aType, 0, aContent);
        mHandler.sendMessage(msg);
    }

    public int getRunningNumByAttribute(String aAttribute) {
        return mRunningLists.getRunningNumByattribute(aAttribute);
    }

    public BdDLinfo getRunningTaskInfoForMenu() {
        return mRunningLists.getRunningTaskInfoByAttribute("normal");
    }

    /**
     * Menu and notification use the same lookup of the running list for the "normal" attribute.
     */
    public BdDLinfo getRunningTaskInfoForNotification() {
        return mRunningLists.getRunningTaskInfoByAttribute("normal");
    }

    /**
     * 设置接口
     *
     * @param aClienttype 接口类型
     * @param aCallback
     */
    public void setCallback(String aClienttype, IDLCallback aCallback) {
        // Each client type keeps one callback, and a new registration replaces the old one. A null
        // type or callback is ignored, so passing null cannot unregister anything.
        if (aClienttype != null && aCallback != null) {
            this.mCallbacks.remove(aClienttype);
            this.mCallbacks.put(aClienttype, aCallback);
        }
    }

    /**
     * 获取该任务的类型
     *
     * @return
     */
    public String getTasktype(String aKey) {
        // Returns null for a key not in the map.
        BdDLTask task = this.mAlltaskMap.get(aKey);
        if (task != null) {
            return task.mInfo.mType;
        }
        return null;
    }

    /**
     * 将任务放入等待队列
     *
     * @param aTask
     */
    private void offerToWaiting(BdDLTask aTask) {
        // Adds to the waiting queue without touching the status, so the callers that resume a task
        // set READY before calling.
        mWaitingLists.offer(aTask);
    }

    /**
     * 增加下载任务
     *
     * @param aInfo 任务信息
     * @return 任务key
     */
    public String addtask(BdDLinfo aInfo) {
        // 检查网络和SD卡状态, 满足下载的条件才能下载
        if (!checkEnvironment(aInfo)) {
            // If the network is offline or storage is not mounted, null is returned and nothing is
            // created or written.
            return null;
        }
        if (!TextUtils.isEmpty(aInfo.mUrl)) {
            // For example, "a|b" becomes "a%7Cb"; this happens before the logging and the
            // empty-path check, so the caller's info is changed even when null is returned below.
            aInfo.mUrl = aInfo.mUrl.replace("|", "%7C");// 转义url中的竖线
        }
        Log.d(TAG, "task info: " + aInfo.toString());
        Log.d(TAG, "add task, Key: " + aInfo.mKey);
        if (TextUtils.isEmpty(aInfo.mSavepath)) {
            return null;
        }

        if (!aInfo.mSavepath.endsWith(File.separator)) {
            aInfo.mSavepath = aInfo.mSavepath + File.separator;
        }
        BdDLTask task;
        if (this.mAlltaskMap.containsKey(aInfo.mKey)) {
            // 存在相同任务，不添加，并且让其暂停状态下的任务可以开始
            task = this.mAlltaskMap.get(aInfo.mKey);
            // Only a PAUSED or FAIL duplicate is re-queued. A RUNNING, READY, AUTOPAUSE, SUCCESS
            // or CANCEL duplicate is left as it is, though a refresh is still posted and its key
            // returned.
            if (task.mInfo.mStatus == Status.PAUSED) {
                task.mInfo.mStatus = Status.READY;
                offerToWaiting(task);
            } else if (task.mInfo.mStatus == Status.FAIL) {
                // 失败下载，再次提交下载任务的时候需要恢复任务的状态
                task.mInfo.mStatus = Status.READY;
                task.resetRetry();
                offerToWaiting(task);
            }
        } else {
            Log.d(TAG, "this is a new task");
            Log.d(TAG, "filename: " + aInfo.mFilename);
            // 文件夹处理，不存在就创建
            File pathFile = new File(aInfo.mSavepath);
            // A plain file sitting where the directory should be is deleted so the directory can
            // be created in its place.
            if (pathFile.exists() && !pathFile.isDirectory()) {
                pathFile.delete();
            }
            // A failed mkdirs returns null before the task enters the map, the queue or the
            // database.
            if (!pathFile.exists() && !pathFile.mkdirs()) {
                Log.d(TAG, "创建文件夹失败");
                return null; // 文件夹创建失败则放弃下载
            }
            // 文件名处理，给加上后缀
            aInfo.mFilename = BdDLUtils.getUniqueFilename(aInfo.mSavepath, aInfo.mFilename);
            aInfo.mFilename = BdDLUtils.addSuffix(aInfo.mFilename);
            // 占位
            if (!aInfo.mType.equals("kernel")
                    && !aInfo.mType.equals("frame")
                    && !aInfo.mType.equals("vplugin")) { // 核心，插件，框架升级时不需要创建文件
                // createNewFile returning false because the file exists is not treated as a
                // failure; only an IOException abandons the task.
                File file = new File(aInfo.mSavepath + aInfo.mFilename);
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.d(TAG, "占位失败");
                    return null; // 占位失败则放弃下载
                }
            }
            // 新建任务
            BdDLTask newtask = new BdDLNormalTask(aInfo);
            // 插入任务列表
            this.mAlltaskMap.put(aInfo.mKey, newtask);
            // 插入等待队列
            offerToWaiting(newtask);
            // 插入数据库
            aInfo.mDatabaseID = this.mDBManager.insert(aInfo.mKey, aInfo.mUrl,
                    aInfo.mFilename, aInfo.mSavepath,
                    BdDLUtils.status2int(aInfo.mStatus), aInfo.mDownloadStyle,
                    aInfo.mPriority, aInfo.mType, aInfo.mCreatedtime,
                    aInfo.isManual, aInfo.isQuiet, aInfo.mCompletetime,
                    aInfo.mTotalbytes, aInfo.mAttribute, aInfo.mReferer);
        }
        // 由于状态的改变，需要将各个任务的状态刷新一下，决定哪个该下载，哪个该等待
        sendRefreshMessage(aInfo.mType);
        // The key is returned for both new and existing tasks. The download itself starts only
        // when the worker handles the refresh posted above.
        return aInfo.mKey;
    }

    /**
     * 增加下载任务-内部
     *
     * @param aTask
     */
    void addtask(BdDLTask aTask) {
        // Internal re-add: it replaces any map entry under the key, queues the task whatever its
        // status, and updates the status, style, priority, current, filename and savepath columns
        // of the existing row instead of inserting one.
        this.mAlltaskMap.put(aTask.mInfo.mKey, aTask);
        // 插入等待队列
        offerToWaiting(aTask);
        // DB update
        ContentValues cv = new ContentValues();
        cv.put("status", BdDLUtils.status2int(aTask.mInfo.mStatus));
        cv.put("style", aTask.mInfo.mDownloadStyle);
        cv.put("priority", aTask.mInfo.mPriority);
        cv.put("current", aTask.mInfo.mTransferredbytes);
        cv.put("filename", aTask.mInfo.mFilename);
        cv.put("savepath", aTask.mInfo.mSavepath);
        mDBManager.update(cv, new String[]{aTask.mInfo.mKey});

        // 由于状态的改变，需要将各个任务的状态刷新一下，决定哪个该下载，哪个该等待
        sendRefreshMessage(aTask.mInfo.mType);
    }

    /**
     * 暂停操作，若为手动暂停，将manual置为1
     *
     * @param aKey 任务key
     */
    public void pausetask(String aKey, boolean isManual) {
        Log.d(TAG, "pause task. Key: " + aKey);
        // Only RUNNING and READY tasks change. With isManual false, the manual flag keeps whatever
        // value it had rather than being cleared, and that value is written back with the status.
        final BdDLTask task = this.mAlltaskMap.get(aKey);
        if (task != null) {// 这个任务在内存中存在
            if (task.mInfo.mStatus == Status.RUNNING) { // 如果任务正在运行中
                Log.d(TAG, "pause running task");
                // 改变状态
                task.mInfo.mStatus = Status.PAUSED;
                if (isManual) {
                    task.mInfo.isManual = 1;
                }

                // 停止正在运行的任务
                task.pause();
                // DB
                ContentValues cv = new ContentValues();
                cv.put("status", BdDLUtils.status2int(task.mInfo.mStatus));
                cv.put("manual", task.mInfo.isManual);
                mDBManager.update(cv, new String[]{task.mInfo.mKey});

                // 由于状态的改变，需要将各个任务的状态刷新一下，决定哪个该下载，哪个该等待
                sendRefreshMessage(task.mInfo.mType);
            } else if (task.mInfo.mStatus == Status.READY) { // 如果任务正在等待中
                // The waiting task is re-marked but not taken out of the waiting queue here; the
                // refresh posted below runs the lists' own checks.
                Log.d(TAG, "pause waiting task");
                // 修改状态
                task.mInfo.mStatus = Status.PAUSED;
                if (isManual) {
                    task.mInfo.isManual = 1;
                }
                // DB
                ContentValues cv = new ContentValues();
                cv.put("status", BdDLUtils.status2int(task.mInfo.mStatus));
                cv.put("manual", task.mInfo.isManual);
                mDBManager.update(cv, new String[]{task.mInfo.mKey});

                // 由于状态的改变，需要将各个任务的状态刷新一下，决定哪个该下载，哪个该等待
                sendRefreshMessage(task.mInfo.mType);
            } else {
                Log.d(TAG, "doing nothing when pausing");
            }
        } else {// 这个任务不在内存中存在
            Log.d(TAG, "task do not exist when pausing");
        }
    }

    /**
     * 全部暂停，若为手动暂停，将manual置为1
     *
     * @param aType    任务类型
     */
    public void pauseAll(String aType, boolean isManual) {
        // Unlike pausetask, a RUNNING task's status is not set here: pause() is called, and the
        // status then written to the database is whatever pause() left. aType null selects every
        // task, and a refresh is posted even if nothing changed.
        Set<String> keySet = this.mAlltaskMap.keySet();
        for (String key : keySet) {
            final BdDLTask task = this.mAlltaskMap.get(key);
            if (aType == null || aType.equals(task.mInfo.mType)) {
                if (task.mInfo.mStatus == Status.RUNNING) {
                    task.pause();
                } else if (task.mInfo.mStatus == Status.READY) {
                    task.mInfo.mStatus = Status.PAUSED;
                } else {//doing nothing
                    // A task in any other status is skipped, with no manual flag change and no
                    // database write.
                    continue;
                }
                if (isManual) {
                    task.mInfo.isManual = 1;
                }
                // DB
                ContentValues cv = new ContentValues();
                cv.put("status", BdDLUtils.status2int(task.mInfo.mStatus));
                cv.put("manual", task.mInfo.isManual);
                this.mDBManager.update(cv, new String[]{task.mInfo.mKey});
            }
        }
        // 由于状态的改变，需要将各个任务的状态刷新一下，决定哪个该下载，哪个该等待
        sendRefreshMessage(aType);
    }

    /**
     * 取消下载
     *
     * @param aKey       任务key
     * @param aIsdelfile 是否删除文件
     * @param aIsnotifyUI 是否通知UI
     */
    public void cancelTask(String aKey, boolean aIsdelfile, boolean aIsnotifyUI) {
        // mAlltaskMap中不包含该任务，则直接返回
        if (!this.mAlltaskMap.containsKey(aKey)) {
            // containsKey and get are separate steps on a concurrent map, and the worker's purge
            // can remove the entry between them; the null check below covers that.
            return;
        }

        BdDLTask task = this.mAlltaskMap.get(aKey);
        if (task == null) {
            return;
        }

        // A running task is stopped through its own cancel with the same flags. Any other task is
        // marked CANCEL here and, if asked, gets one CANCEL callback, whose handling in notifyUI
        // also posts a refresh. The task stays in the map until a later refreshlists purges the
        // CANCEL status.
        if (task.mInfo.mStatus == Status.RUNNING) { // 如果是正在下载任务
            // 取消正在运行的任务
            task.cancel(aIsdelfile, aIsnotifyUI);
        } else { // 该任务未在运行
            // 修改状态
            task.mInfo.mStatus = Status.CANCEL;
            if (aIsnotifyUI) {
                // 通知UI
                BdDLCallbackMsg msg = new BdDLCallbackMsg(State.CANCEL, task.mInfo.mKey,
                        task.mInfo.mUrl, task.mInfo.mTransferredbytes,
                        task.mInfo.mTotalbytes, task.mInfo.mSavepath,
                        task.mInfo.mFilename, "", task.mInfo.mSpeed, task.mInfo.mType);
                this.notifyUI(msg); // 回调给UI层
            }
        }

        //删除数据库
        this.mDBManager.delete(new String[]{task.mInfo.mKey});

        //删除文件
        if (aIsdelfile) {
            // removeSuffix receives the name as stored; afterwards the in-memory name loses a
            // trailing ".dltmp" (song.mp3.dltmp becomes song.mp3), so the deletes below target the
            // name without it.
            BdDLUtils.removeSuffix(task.mInfo.mSavepath, task.mInfo.mFilename);
            if (task.mInfo.mFilename.endsWith(".dltmp")) {
                int i = task.mInfo.mFilename.lastIndexOf(".dltmp");
                if (i >= 0) {
                    task.mInfo.mFilename = task.mInfo.mFilename.substring(0, i);
                }
            }
            // For every style other than "http" (m3u8) the playlist goes with the segments it names.
            if (!task.mInfo.mDownloadStyle.equals("http")) {
                // Each playlist entry whose url starts with FILEPREFIX is deleted after that
                // prefix is stripped; entries with other prefixes are left alone, and the playlist
                // file itself is deleted last.
                List<M3u8info> parts = new ArrayList<M3u8info>();
                BdDLUtils.parseM3u8File(task.mInfo.mSavepath + task.mInfo.mFilename, parts);
                for (M3u8info part : parts) {
                    if (part.url.startsWith(BdDLUtils.FILEPREFIX)) {
                        BdDLUtils.deleteFile(part.url.substring(BdDLUtils.FILEPREFIX.length()));
                    }
                }
                BdDLUtils.deleteFile(task.mInfo.mSavepath + task.mInfo.mFilename);
            } else {
                BdDLUtils.deleteFile(task.mInfo.mSavepath + task.mInfo.mFilename);
                String htmlResourceDirName = task.mInfo.mFilename;
                String htmlresSuffix = "";
                if (htmlResourceDirName.endsWith(htmlresSuffix)) {
                    htmlResourceDirName = htmlResourceDirName.substring(0, htmlResourceDirName.length() - htmlresSuffix.length());
                    htmlResourceDirName += "_files";
                    BdDLUtils.deleteFile(task.mInfo.mSavepath + htmlResourceDirName);
                }
            }
        }
    }

    /**
     * 取消所有下载中任务
     *
     * @param aIsdelFile 是否删除文件
     */
    public void cancelAllDownloading(boolean aIsdelFile, String aAttribute) {
        // For "video" or "novel", every task with that attribute is cancelled, finished ones
        // included. For any other value, the value is not compared further: every task whose
        // attribute is non-null and neither video nor novel, and which is RUNNING, PAUSED,
        // AUTOPAUSE or READY, is cancelled. Cancels run without UI callbacks; the single refresh
        // at the end purges tasks marked CANCEL and reports the list.
        Set<String> keySet = this.mAlltaskMap.keySet();
        for (String key : keySet) {
            BdDLTask task = this.mAlltaskMap.get(key);
            if (task == null) {
                continue;
            }
            // 视频和小说：删除该属性的全部任务
            if (aAttribute.equals("video") || aAttribute.equals("novel")) {
                if (aAttribute.equals(task.mInfo.mAttribute)) {
                    this.cancelTask(key, aIsdelFile, false);
                }
            } else { // 除视频和小说以外的属性使用
                String taskAttr = task.mInfo.mAttribute;
                Status taskStatus = task.mInfo.mStatus;
                if (taskAttr != null
                        && !taskAttr.equals("video")
                        && !taskAttr.equals("novel")// 除视频和小说以外的属性使用
                        && (taskStatus == Status.RUNNING
                        || taskStatus == Status.PAUSED
                        || taskStatus == Status.AUTOPAUSE // 自动暂停也是暂停状态
                        || taskStatus == Status.READY)) {
                    this.cancelTask(key, aIsdelFile, false);
                }
            }
        }

        sendRefreshMessage(aAttribute);
    }

    /**
     * 取消所有下载完成
     *
     * @param aIsdelFile 是否删除文件
     */
    public void cancelAllDownloaded(boolean aIsdelFile, String aAttribute) {
        // Uses the same split as cancelAllDownloading, but in the non-video, non-novel branch it
        // takes SUCCESS and FAIL tasks; tasks already CANCEL are left for the purge.
        Set<String> keySet = this.mAlltaskMap.keySet();
        for (String key : keySet) {
            BdDLTask task = this.mAlltaskMap.get(key);
            if (task == null) {
                continue;
            }
            if (aAttribute.equals("video") || aAttribute.equals("novel")) {
                if (aAttribute.equals(task.mInfo.mAttribute)) {
                    this.cancelTask(key, aIsdelFile, false);
                }
            } else {
                String taskAttr = task.mInfo.mAttribute;
                Status taskStatus = task.mInfo.mStatus;
                if (taskAttr != null
                        && !taskAttr.equals("video")
                        && !taskAttr.equals("novel") &&
                        (taskStatus == Status.SUCCESS || taskStatus == Status.FAIL)) {
                    this.cancelTask(key, aIsdelFile, false);
                }
            }
        }
        sendRefreshMessage(aAttribute);
    }

    /**
     * 恢复下载
     *
     * @param aKey 任务key
     */
    public void resumeTask(String aKey, boolean isManual) {
        if (TextUtils.isEmpty(aKey)) {
            return;
        }

        BdDLTask task = this.mAlltaskMap.get(aKey);
        if (task != null) {
            // The environment is checked before anything changes, so with the network offline or
            // storage unmounted the task is left untouched.
            if (!checkEnvironment(task.mInfo)) {
                return;
            }
            Log.d(TAG, "resume task. Key: " + task.mInfo.mFilename);
            // The in-memory manual flag is set here and on the AUTOPAUSE branch, but only the
            // status column is written to the database below.
            task.mInfo.isManual = 0;
            if (task.mInfo.mStatus == Status.PAUSED) {
                Log.d(TAG, "resume manual paused task!");
                task.mInfo.mStatus = Status.READY;
                offerToWaiting(task);
            } else if (task.mInfo.mStatus == Status.AUTOPAUSE) {
                // 恢复自动暂停的任务时将manual置为1
                Log.d(TAG, "resume auto paused task!");
                task.mInfo.mStatus = Status.READY;
                task.mInfo.isManual = 1;
                offerToWaiting(task);
            } else {
                Log.d(TAG, "do nothing");
                return;
            }
            // DB
            ContentValues cv = new ContentValues();
            cv.put("status", BdDLUtils.status2int(task.mInfo.mStatus));
            mDBManager.update(cv, new String[]{task.mInfo.mKey});

            // 由于状态的改变，需要将各个任务的状态刷新一下，决定哪个该下载，哪个该等待
            sendRefreshMessage(task.mInfo.mType);
        } else {
            Log.d(TAG, "task do not exist.");
        }
    }

    /**
     * 全部恢复
     *
     * @param aType    任务类型
     */
    public void resumeAll(String aType, boolean isManual) {
        // checkEnvironment never reads its argument, so passing null still checks only the network
        // and the storage.
        if (!checkEnvironment(null)) {
            return;
        }
        Set<String> keySet = this.mAlltaskMap.keySet();
        for (String key : keySet) {
            BdDLTask task = this.mAlltaskMap.get(key);
            // Only PAUSED tasks are candidates; AUTOPAUSE tasks are not resumed here. aType null
            // selects every task.
            if (aType == null || task.mInfo.mType.equals(aType)) {
                if (task.mInfo.mStatus == Status.PAUSED) {
                    if (isManual || task.mInfo.isManual != 1) {//自动恢复则不恢复手动暂停的任务，手动恢复则全部都恢复
                        task.mInfo.mStatus = Status.READY;
                        offerToWaiting(task);
                        // DB
                        ContentValues cv = new ContentValues();
                        cv.put("status", BdDLUtils.status2int(task.mInfo.mStatus));
                        cv.put("manual", task.mInfo.isManual);
                        mDBManager.update(cv, new String[]{task.mInfo.mKey});
                    }
                }
            }
        }
        // 由于状态的改变，需要将各个任务的状态刷新一下，决定哪个该下载，哪个该等待
        sendRefreshMessage(aType);
    }

    /**
     * 获取单条任务信息
     *
     * @param aKey 任务key
     * @return bdinfo
     */
    public BdDLinfo getSingleinfo(String aKey) {
        // Returns null for a null or unknown key.
        if (aKey == null || !this.mAlltaskMap.containsKey(aKey)) {
            return null;
        }
        // The second get re-checks the entry because another thread, such as the worker purging
        // CANCEL tasks, can remove the key after containsKey.
        if (this.mAlltaskMap.get(aKey) != null) {
            return this.mAlltaskMap.get(aKey).mInfo;
        } else {
            return null;
        }
    }

    /**
     * 获取该类型下未完成任务的key
     *
     * @param aType 类型
     * @return
     */
    public String getSpecialTaskKey(String aType) {
        // Returns the key of the first RUNNING, READY, PAUSED or AUTOPAUSE task of aType in the
        // map's iteration order, which is not insertion order; with several matches, which key
        // comes back is not fixed. Returns null when none match.
        BdDLTask task;
        for (Iterator<BdDLTask> i = mAlltaskMap.values().iterator(); i.hasNext(); ) {
            task = i.next();
            if (task.mInfo.mType.equals(aType)
                    && (task.mInfo.mStatus == Status.RUNNING || task.mInfo.mStatus == Status.READY || task.mInfo.mStatus == Status.PAUSED || task.mInfo.mStatus == Status.AUTOPAUSE)) {
                return task.mInfo.mKey;
            }
        }
        return null;
    }

    /**
     * 获取所有任务信息列表
     *
     * @param aAttribute 类型
     * @return arraylist<bdinfo>
     */
    public List<BdDLinfo> getAllinfo(String aAttribute) {
        // The list holds the live info objects, not copies, so callers see later changes.
        // aAttribute is the receiver of equals and must not be null.
        List<BdDLinfo> infolist = new ArrayList<BdDLinfo>();
        Set<String> keySet = this.mAlltaskMap.keySet();
        for (String key : keySet) {
            BdDLTask task = this.mAlltaskMap.get(key);
            if (task != null && aAttribute.equals(task.mInfo.mAttribute)) {
                infolist.add(task.mInfo);
            }
        }

        return infolist;
    }

    /**
     * 加入等待队列
     *
     * @param aTask
     */
    void addtoWaitingList(BdDLTask aTask) {
        // Only queues the task: no status change, database write or refresh happens here.
        offerToWaiting(aTask);
    }

    /**
     * 判断当前的环境是否满足启动一个新下载任务的条件：有网络且SD卡已挂载
     *
     * @param aInfo 下载内容
     * @return
     */
    private boolean checkEnvironment(BdDLinfo aInfo) {
        // The result depends only on the network receiver and on the storage state. Any exception
        // from these checks counts as not ready.
        try {
            // 断网的情况
            if (BdDLReceiver.getInstance(null).isOffline()) {
                return false;
            }
            // SD卡不存在
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 网络变化时需改变任务status：0 时先全部暂停，3秒后网络可用则全部恢复；1~4 时全部暂停
     */
    public void onNetTypeChange(int type) {
        switch (type) {
            case 0:
                pauseAll(null, false);
                // The probe runs on its own thread because it sleeps 3000 ms and then makes a
                // blocking HTTP request with a 5000 ms connect timeout. Only a 200 response calls
                // resumeAll(null, false), which still leaves manually paused tasks paused; any
                // other code or an exception leaves everything paused.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            final int timeoutMillis = 5000;
                            URL url = new URL("http://m.baidu.com");
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(timeoutMillis);
                            int code = conn.getResponseCode();
                            conn.disconnect();
                            if (code == HttpURLConnection.HTTP_OK) {
                                resumeAll(null, false);
                            }
                        } catch (MalformedURLException e) {    //URL创建失败
                        } catch (IOException e) {            //访问不了站点
                        } catch (InterruptedException e) {    //Thread会被interrupted异常
                        }
                    }
                }).start();
                break;
            // Types 1 to 4 only pause; any other value does nothing.
            case 1:
                pauseAll(null, false);
                break;
            case 2:
                pauseAll(null, false);
                break;
            case 3:
                pauseAll(null, false);
                break;
            case 4:
                pauseAll(null, false);
                break;
            default:
                break;
        }
    }

    /**
     * 根据状态刷新运行列表和等待列表
     *
     * @return 总是返回true
     */
    private boolean refreshlists() {
        // Runs only from the worker handler. Both lists run their own checks first, then CANCEL
        // tasks leave the map and the database, then surplus running tasks go back to waiting
        // before free slots are filled. Removing entries inside the keySet loop is allowed because
        // ConcurrentHashMap iterators tolerate concurrent removal.
        mRunningLists.checkList();
        mWaitingLists.checkList();
        // 彻底删除状态为Cancel的任务
        for (String key : this.mAlltaskMap.keySet()) {
            BdDLTask task = this.mAlltaskMap.get(key);
            if (task != null && task.mInfo.mStatus == Status.CANCEL) {
                this.mAlltaskMap.remove(key);
                BdDLDatabaseManager.getInstance(mContext).delete(new String[]{
                    task.mInfo.mKey
                });
            }
        }
        //运行列表中多出的任务放回等待列表
        List<BdDLTask> redundantTasks = this.mRunningLists.getRedundantTasks();
        this.mWaitingLists.multiOffer(redundantTasks);
        //按空位从等待列表中取出任务开始运行
        Map<String, Integer> freespaces = this.mRunningLists.getFreeSpaces();
        List<BdDLTask> startingTasks = this.mWaitingLists.getStartingTasks(freespaces);
        this.mRunningLists.multiAdd(startingTasks);
        return true;
    }

    /**
     * 通知UI
     *
     * @param aMsg
     */
    void notifyUI(BdDLCallbackMsg aMsg) {
        // A null type reaches every registered callback, each under the type it was registered
        // for, so a REFRESH lists that type's tasks.
        if (aMsg.mType == null) {
            // The same message object is reused: its mType is overwritten on each pass, so after
            // the loop it holds the last type visited.
            for (String type : this.mCallbacks.keySet()) {
                aMsg.mType = type;
                notifyUI(aMsg, this.mCallbacks.get(type));
            }
        } else {
            // An unregistered type gives a null callback, but the switch still runs, so CANCEL,
            // SUCCESS and FAIL still post a refresh.
            IDLCallback callback = this.mCallbacks.get(aMsg.mType);
            notifyUI(aMsg, callback);
        }
    }

    private void notifyUI(BdDLCallbackMsg aMsg, IDLCallback callback) {
        switch (aMsg.mState) {
            case START:
                if (callback != null) {
                    callback.onStart(aMsg.mKey, aMsg.mTotalbytes, aMsg.mTransferredbytes, aMsg.mSavepath, aMsg.mFilename);
                }
                break;
            case PAUSE:
                // PAUSE is forwarded only while the task is still PAUSED, so a pause already
                // overtaken by a resume (READY) is not reported. The lookup needs the key to still
                // be in the map.
                if (this.mAlltaskMap.get(aMsg.mKey).mInfo.mStatus == Status.PAUSED) {
                    if (callback != null) {
                        callback.onPause(aMsg.mKey, aMsg.mTotalbytes, aMsg.mTransferredbytes, aMsg.mSavepath, aMsg.mFilename, aMsg.mErrorStr);
                    }
                }
                break;
            case CANCEL:
                if (callback != null) {
                    callback.onCancel(aMsg.mKey, aMsg.mTotalbytes, aMsg.mTransferredbytes, aMsg.mSavepath, aMsg.mFilename);
                }
                // The terminal states post a refresh so that slots they free are refilled. Called
                // from the worker, this queues another check and drops any pending one for the
                // same type object.
                sendRefreshMessage(aMsg.mType);
                break;
            case SUCCESS:
                if (callback != null) {
                    callback.onSuccess(aMsg.mKey, aMsg.mTotalbytes, aMsg.mTransferredbytes, aMsg.mSavepath, aMsg.mFilename, aMsg.mSpeed);
                }
                sendRefreshMessage(aMsg.mType);
                break;
            case FAIL:
                if (callback != null) {
                    //fileName 为下载失败任务的文件名
                    callback.onFail(aMsg.mKey, aMsg.mTransferredbytes, aMsg.mSavepath, aMsg.mFilename, aMsg.mErrorStr);
                }
                sendRefreshMessage(aMsg.mType);
                break;
            case RECEIVE:
                if (callback != null) {
                    callback.onReceive(aMsg.mKey, aMsg.mTotalbytes, aMsg.mTransferredbytes, aMsg.mSpeed);
                }
                break;
            case REFRESH:
                if (callback != null) {
                    // Lists every task whose mType equals the message type, matched on type rather
                    // than attribute, leaving out only tasks with isQuiet equal to 1.
                    List<BdDLinfo> infolist = new ArrayList<BdDLinfo>();
                    for (String key : this.mAlltaskMap.keySet()) {
                        BdDLTask task = this.mAlltaskMap.get(key);
                        if (task.mInfo.mType.equals(aMsg.mType)) {
                            if (task.mInfo.isQuiet != 1) {
                                infolist.add(task.mInfo);
                            }
                        }
                    }
                    callback.onRefresh(infolist);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 释放looper和线程
     */
    public void stopWorkThread() {
        // quit ends loop() so the thread's run returns, and messages still queued are dropped.
        // mHandler keeps pointing at the stopped looper, so sends return false until
        // restartWorkThread.
        try {
            mLooper.quit();
            mThread.interrupt();
        } catch (Exception e) {
            // nothing
        }
    }

    /**
     * 恢复重启looper和线程
     */
    public void restartWorkThread() {
        // A stopped thread cannot be started again, so a new one takes its place.
        mHandler = null;
        // mHandler is cleared first because initWorkThread spins until it is non-null; with the
        // old handler still set, the wait would end at once.
        initWorkThread();
    }

    /**
     * 初始化子线程
     */
    private void initWorkThread() {
        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    // required: set up the thread's looper
                    Looper.prepare();
                    // Created after Looper.prepare on this thread, so it binds to the worker
                    // looper. If a message arrives while the constructor is still running,
                    // getInstance(null) blocks on its lock until sInstance is set, so the handler
                    // never builds a second center.
                    mHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case MSG_CHECK_LIST:
                                    // refreshlists always returns true, so every check-list
                                    // message is followed by a REFRESH notification.
                                    if (BdDLTaskcenter.getInstance(null).refreshlists()) {
                                        BdDLCallbackMsg cmsg = new BdDLCallbackMsg();
                                        cmsg.mState = BdDLCallbackMsg.State.REFRESH;
                                        // obj carries the type passed to sendRefreshMessage; null
                                        // fans REFRESH out to every registered callback.
                                        cmsg.mType = (String) msg.obj;
                                        BdDLTaskcenter.getInstance(null).notifyUI(cmsg);
                                    }
                                    break;
                                case MSG_UPDATE_PROGRESS:
                                    break;
                                case MSG_UPDATE_RESULT:
                                    break;
                                case MSG_SHOW_TOAST:
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    // Saved so that stopWorkThread can quit this loop.
                    mLooper = Looper.myLooper();
                    // loop() blocks until quit. An exception thrown by a handler leaves loop() and
                    // is caught below, which ends the worker thread.
                    Looper.loop();
                } catch (Exception e) {
                    // nothing
                }
            }
        };
        mThread.start();
        // The calling thread yields until the worker publishes mHandler; because the field is
        // volatile, the worker's write is visible here.
        while (mHandler == null) { // the worker thread creates the handler
            Thread.yield();
        }
    }
}
