/*
 * Downloads one resource over HTTP into a file under mInfo.mSavepath, resuming from the bytes
 * already on disk through a Range header. start() issues the request through the task center's
 * shared HTTP client, and the inner BinaryTaskHandler receives its callbacks: response headers,
 * then the file length, then data chunks, then success, failure or pause. The task and handler
 * share mInfo, the open output stream mOut, the start time, the byte counters and mCanContinue.
 * Progress is persisted through the task center's database manager keyed by mInfo.mKey, and state
 * changes are posted to the UI unless mInfo.isQuiet is 1. A finished download that turns out to be
 * a valid m3u8 playlist is handed to a new BdDLM3u8Task instead of being marked successful.
 */
package com.baidu.browser.download.task;

import android.content.ContentValues;
import android.text.TextUtils;

import com.baidu.browser.download.BdDLUtils;
import com.baidu.browser.download.asynchttpclient.android.http.BinaryHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 原始下载.
 */
public class BdDLNormalTask extends BdDLTask {
    /**
     * Receives the HTTP client's callbacks for this task and updates mInfo, the file on disk, the
     * database row and the UI.
     */
    private class BinaryTaskHandler extends BinaryHttpResponseHandler {
        @Override
        public void onStart() {
            // Resets the per-request counters so the speed computed in onDownload covers only
            // bytes received since this request began.
            mStarttime = System.currentTimeMillis();
            mBytesThistime = 0;
            if ((mInfo.isQuiet != 1)) {
                BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.START, mInfo.mKey, mInfo.mUrl,
                        mInfo.mTransferredbytes, mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, "", mInfo.mSpeed,
                        mInfo.mType);
                BdDLTaskcenter.getInstance(null).notifyUI(msg);
            }

        }
        
        @Override
        public void onSuccess(byte[] binaryData) {
            // 还原前 再检验一次
            if (!verify()) {
                return;
            }            
            
            try {
                // 去掉后缀
                BdDLUtils.removeSuffix(mInfo.mSavepath, mInfo.mFilename); 
                // Turns a working name such as "a.apk.dltmp" into "a.apk" so the saved record
                // matches the file on disk after removeSuffix.
                if (mInfo.mFilename.endsWith(".dltmp")) {
                    int index = mInfo.mFilename.lastIndexOf(".dltmp");
                    if (index >= 0) {
                        mInfo.mFilename = mInfo.mFilename.substring(0, index);
                    }                    
                }
                // Closes the output stream before any later step reads the finished file.
                exit();
            } catch (Exception e) {
                this.onFailure(new Throwable("重命名失败"));
                e.printStackTrace();
                return;
            }           
            
            try {
                // 先判断是否是m3u8文件
                boolean isfinish = false;
                // A valid m3u8 playlist is not the final content, so it leaves isfinish false and
                // takes the hand-off branch below; any other file counts as finished.
                if (isM3u8()) {
                    if (BdDLUtils.isValidM3U8File(mInfo.mSavepath + mInfo.mFilename)) {
                        isfinish = false;
                     } else {
                         isfinish = true;
                     }                   
                } else {
                    isfinish =true;
                }
                
                if (isfinish) {
                    mInfo.mStatus = BdDLinfo.Status.SUCCESS;
                    mInfo.mCompletetime = System.currentTimeMillis();
                    if (mInfo.mTotalbytes <= 0) {
                        // When the server never reported a length, the size of the file on disk
                        // becomes the total.
                        mInfo.mTotalbytes = BdDLUtils.getFileLength(mInfo.mSavepath + mInfo.mFilename);
                    }                        
                    // Speed is bytes per second; for example 2,000,000 bytes over 4000 ms gives
                    // 500,000, and the max with 1 avoids dividing by zero when both times match.
                    mInfo.mSpeed = (mInfo.mTotalbytes * 1000) / Math.max(1, mInfo.mCompletetime - mStarttime);
                    BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.SUCCESS, mInfo.mKey, mInfo.mUrl,
                            mInfo.mTransferredbytes, mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, "",
                            mInfo.mSpeed, mInfo.mType);
                    // The SUCCESS message is sent whatever the isQuiet value, unlike the other
                    // notifications in this class.
                    BdDLTaskcenter.getInstance(null).notifyUI(msg);
                    if (mInfo.isQuiet != 1) {
                        // 直接删除判断
                        if ((mInfo.mType!=null)
                                && (mInfo.mType.equals("kernel") || mInfo.mType
                                        .equals("frame") || mInfo.mType.equals("vplugin"))) {
                            BdDLTaskcenter.getInstance(null).getDBManager().delete(new String[] { mInfo.mKey });

                        } else {
                            ContentValues values = new ContentValues();
                            values.put("status", BdDLUtils.status2int(mInfo.mStatus));
                            values.put("completetime", mInfo.mCompletetime);
                            values.put("filename", mInfo.mFilename);
                            BdDLTaskcenter.getInstance(null).getDBManager().update(values, new String[] { mInfo.mKey });
                        }
                    } else {
                        BdDLTaskcenter.getInstance(null).getDBManager().delete(new String[] { mInfo.mKey });
                    }
                } else {
                    // The new task copies mInfo, including its READY status, and is given the last
                    // redirect target as its host.
                    mIsM3u8 = false;
                    mInfo.mTotalbytes = 47 * mInfo.mTransferredbytes;
                    mInfo.mStatus = BdDLinfo.Status.READY;
                    BdDLinfo newinfo = new BdDLinfo(mInfo);
                    newinfo.mDownloadStyle = "m3u8";
                    newinfo.mAttribute = mInfo.mAttribute;
                    BdDLM3u8Task newtask = new BdDLM3u8Task(newinfo);
                    newtask.setHost(mHostUrl);
                    BdDLTaskcenter.getInstance(null).addtask(newtask);              
                }
            } catch (Exception e) {
                this.onFailure(new Throwable("后续操作错误"));
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // Only errors whose text contains ConnectException are retried; every other failure
            // goes straight to the FAIL path.
            BdDLUtils.printKernellog("fail to download " + mInfo.mFilename +
                " Message: " + error.getMessage() +
                " Cause: " + error.getCause());

            if (error.toString().contains("ConnectException")) {
                if (retry()) {
                    return;
                }
            }

            // Closes the stream, then records FAIL; a quiet task's row is deleted rather than
            // updated.
            exit();
            mInfo.mStatus = BdDLinfo.Status.FAIL;
            mInfo.mCompletetime = System.currentTimeMillis();
            if (mInfo.isQuiet != 1) {
                ContentValues values = new ContentValues();
                values.put("status", BdDLUtils.status2int(mInfo.mStatus));
                values.put("completetime", mInfo.mCompletetime);
                values.put("filename", mInfo.mFilename);
                BdDLTaskcenter.getInstance(null).getDBManager().update(values, new String[] { mInfo.mKey });
            } else {
                BdDLTaskcenter.getInstance(null).getDBManager().delete(new String[] { mInfo.mKey });
            }
            BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.FAIL, mInfo.mKey, mInfo.mUrl,
                    mInfo.mTransferredbytes, mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, error.toString(),
                    mInfo.mSpeed, mInfo.mType);
            BdDLTaskcenter.getInstance(null).notifyUI(msg);
        }

        @Override
        public void onFileLengthRec(long fileTotalLength) {

            // A total that changed since an earlier request means the partial file no longer
            // matches, so it is deleted and start() reopens from offset 0, because start() reads
            // the offset from the file length.
            if (mInfo.mTotalbytes > 0 && fileTotalLength > 0 && mInfo.mTotalbytes != fileTotalLength) {
                mInfo.mTotalbytes = fileTotalLength;
                stop();
                BdDLUtils.deleteFile(mInfo.mSavepath + mInfo.mFilename);
                start();
                return;
            }
            mInfo.mTotalbytes = fileTotalLength;

            // 得到了文件总长，检查一下空间
            if (fileTotalLength + BdDLTaskcenter.getInstance(null).getOccupiedMemorySize(mInfo.mKey) > BdDLUtils.getSDCardStorage()
                    && !mInfo.mType.equals("kernel")) {
                pause();
                if (mInfo.isQuiet != 1) {
                    onException("insufficient_capacity");
                }
                return;
            }
            ContentValues values = new ContentValues();
            values.put("total", fileTotalLength);
            // Only reached when there is enough space, so the stored total is written after the
            // check passes.
            BdDLTaskcenter.getInstance(null).getDBManager().update(values, new String[] { mInfo.mKey });
        }

        @Override
        public void onDownload(byte[] binaryData, int length, long filepos) {

            // The stream is opened lazily in append mode, so bytes that follow the Range offset
            // extend the partial file.
            if (mOut == null) {
                try {
                    mOut = new FileOutputStream(mInfo.mSavepath + mInfo.mFilename, true);
                } catch (FileNotFoundException e) {
                    stop();
                    this.onFailure(new Throwable("创建输出流失败"));
                    return;
                }
            }

            if (mFile == null) {
                mFile = new File(mInfo.mSavepath + mInfo.mFilename);
            }

            // If the file has vanished, the request is restarted; start() then sees length 0 and
            // requests from the first byte.
            if (!mFile.exists()) {
                stop();
                start();
                return;
            }

            try {
                mOut.write(binaryData, 0, length);
            } catch (IOException e) {
                // A full device pauses the task and reports insufficient_capacity instead of
                // failing it; other write errors fail it.
                if (e.getMessage().contains("No space left on device")) {
                    pause();
                    if (mInfo.isQuiet != 1) {
                        onException("insufficient_capacity");
                    }
                } else {
                    stop();
                    this.onFailure(new Throwable("写文件失败"));
                }
                return;
            }

            mInfo.mTransferredbytes += length;

            if (!isM3u8() && mInfo.mTotalbytes > 0) {
                // Up to 10% more than the total is tolerated: with a total of 1000, 1100 bytes
                // passes and 1101 fails.
                if (mInfo.mTransferredbytes > mInfo.mTotalbytes * 1.1) {
                    stop();
                    this.onFailure(new Throwable("超过100%。总大小：" + mInfo.mTotalbytes + "，已下载："
                            + mInfo.mTransferredbytes));
                    return;
                }
            }

            mBytesThistime += length;
            long currenttime = System.currentTimeMillis();
            if (currenttime > mStarttime) {
                // Uses only bytes from this request, so resumed bytes already on disk do not
                // inflate the speed.
                mInfo.mSpeed = (mBytesThistime * 1000) / (currenttime - mStarttime);
            }
            long currentTime = System.currentTimeMillis();
            // Progress messages are throttled to at most one per 1000 ms; mLastRefreshTime starts
            // at 0 so the first chunk notifies.
            if ((mInfo.isQuiet != 1) && (currentTime - mLastRefreshTime >= 1000)) {
                mLastRefreshTime = currentTime;
                BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.RECEIVE, mInfo.mKey, mInfo.mUrl,
                        mInfo.mTransferredbytes, mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, "", mInfo.mSpeed,
                        mInfo.mType);
                BdDLTaskcenter.getInstance(null).notifyUI(msg);
            }

        }

        @Override
        public void onPaused(int statusCode) {
            exit();
            // cancel() sets CANCEL before stopping, so a pause callback arriving after a cancel
            // closes the stream but posts nothing.
            if ((mInfo.mStatus != BdDLinfo.Status.PAUSED) && (mInfo.mStatus != BdDLinfo.Status.READY)) { 
                // 来自于删除回调
                return;
            }        
            if (mInfo.isQuiet != 1) {                
                BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.PAUSE, mInfo.mKey, mInfo.mUrl,
                        mInfo.mTransferredbytes, mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, "", mInfo.mSpeed,
                        mInfo.mType);
                BdDLTaskcenter.getInstance(null).notifyUI(msg);
            }
        }      

        @Override
        public void onContinueDownload(int isSupport) {
        }

        @Override
        public void onRedirect(String redirectUrl) {
            // Keeps the latest redirect target; start() resets it to mInfo.mUrl, and the m3u8
            // hand-off passes it on.
            mHostUrl = redirectUrl;
        }

        // 处理异常消息，如空间不够
        public void onException(String aReason) {
            if (mInfo.isQuiet != 1) {
                BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.PAUSE, mInfo.mKey, mInfo.mUrl,
                        mInfo.mTransferredbytes, mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, aReason,
                        mInfo.mSpeed, mInfo.mType);
                BdDLTaskcenter.getInstance(null).notifyUI(msg);
            }
        }

        @Override
        public void onGetResponse(HttpResponse response) {
            Header[] headers = response.getAllHeaders();
            for (Header header : headers) {
            }

            // A Content-Disposition value mentioning m3u8 marks the task as m3u8, which turns off
            // the size checks in verify() and onDownload.
            Header header = response.getFirstHeader("Content-Disposition");
            if (header != null) {
                // content-disposition : attachment;filename=hhh.m3u8
                String contentdisposition = header.getValue();
                if (contentdisposition.contains("m3u8")) {
                    mIsM3u8 = true;
                }
            }

            if (!BdDLUtils.hasExtension(mInfo.mFilename)) {
                // 无后缀名，用content-type来判断
                header = response.getFirstHeader("Content-Type");
               if (header!=null) {
                   String contenttype = header.getValue();

                   // For a name such as "pic.dltmp" this builds "pic.png.dltmp" and renames the
                   // file on disk so later writes go to the new name.
                   if (contenttype.contains("png")) {
                       String oldname = mInfo.mFilename;
                       // 去掉后缀
                       if (mInfo.mFilename.endsWith(".dltmp")) {
                           int index = mInfo.mFilename.lastIndexOf(".dltmp");
                           if (index >= 0) {
                               mInfo.mFilename = mInfo.mFilename.substring(0, index);
                           }
                       }
                       mInfo.mFilename = mInfo.mFilename+".png";
                       mInfo.mFilename = mInfo.mFilename+".dltmp";
                       // 还原
                       BdDLUtils.renameTo(mInfo.mSavepath, oldname, mInfo.mFilename);
                   } else if (contenttype.contains("jpg") || contenttype.contains("jpeg")) {
                       String oldname = mInfo.mFilename;
                       // 去掉后缀
                       if (mInfo.mFilename.endsWith(".dltmp")) {
                           int index = mInfo.mFilename.lastIndexOf(".dltmp");
                           if (index >= 0) {
                               mInfo.mFilename = mInfo.mFilename.substring(0, index);
                           }
                       }
                       mInfo.mFilename = mInfo.mFilename + ".jpg";
                       mInfo.mFilename = mInfo.mFilename + ".dltmp";
                       // 还原
                       BdDLUtils.renameTo(mInfo.mSavepath, oldname, mInfo.mFilename);
                   }
               }
            }

            int code = response.getStatusLine().getStatusCode();
            // A 200 means the server sent the whole body instead of the requested range, so the
            // partial file is deleted, the stored count reset to 0 and resuming disabled for
            // retry() and verify().
            if (code == HttpStatus.SC_OK) {
                mCanContinue = false;
                mInfo.mTransferredbytes = 0;
                BdDLUtils.deleteFile(mInfo.mSavepath + mInfo.mFilename);
                ContentValues values = new ContentValues();
                values.put("current", mInfo.mTransferredbytes);
                BdDLTaskcenter.getInstance(null).getDBManager().update(values, new String[] { mInfo.mKey });
                
            } else if (code == HttpStatus.SC_PARTIAL_CONTENT) { 
                // A 206 confirms the Range request was honoured, so later retries and restarts may
                // resume.
                mCanContinue = true;
            }
        }
    }

    /**
     * One handler instance serves every request of this task, and stop() cancels requests by the
     * key together with this handler.
     */
    BinaryTaskHandler mTaskHandler = new BinaryTaskHandler();

    private boolean mIsM3u8 = false;
    
    /**
     * Picks up the length of any existing partial file so a recreated task resumes where the file
     * ends.
     */
    BdDLNormalTask(BdDLinfo aInfo) {
        super(aInfo);
        // Sets the handler's buffer size to 16 KB.
        mTaskHandler.setBufSize(16 * 1024);
        mLastRefreshTime = 0;
        mInfo.mTransferredbytes = BdDLUtils.getFileLength(mInfo.mSavepath + mInfo.mFilename);
        mIsM3u8 = false;
        mCanContinue = true;
    }

    @Override
    void start() {
        try {
            BdDLUtils.makeDirs(mInfo.mSavepath);
            HashMap<String, String> headers = new HashMap<String, String>();
            // 每次start重新得到一次
            mInfo.mTransferredbytes = BdDLUtils.getFileLength(mInfo.mSavepath + mInfo.mFilename);

            headers.put("Range", "bytes=" + mInfo.mTransferredbytes + "-");
            if (!TextUtils.isEmpty(mInfo.mReferer)) {
                headers.put("Referer", mInfo.mReferer);
            }

            mStarttime = System.currentTimeMillis();
            mHostUrl = mInfo.mUrl;
            // The request is keyed by mInfo.mKey, the same key stop() uses to cancel it.
            BdDLTaskcenter.getInstance(null).getHttpclient().get(mInfo.mKey, mInfo.mUrl, headers, null, mTaskHandler);
        } catch (Exception e) {
            mTaskHandler.onFailure(new Throwable());
        }
    }

    @Override
    void pause() {
        mInfo.mStatus = BdDLinfo.Status.PAUSED;
        mInfo.mSpeed = 0;
        stop();
    }

    @Override
    void cancel(boolean aIsdelfile, boolean aIsnotifyUI) {
        mInfo.mStatus = BdDLinfo.Status.CANCEL;
        stop();
        if (aIsnotifyUI && (mInfo.isQuiet != 1)) {
            BdDLCallbackMsg msg = new BdDLCallbackMsg(BdDLCallbackMsg.State.CANCEL, mInfo.mKey, mInfo.mUrl,
                    mInfo.mTransferredbytes, mInfo.mTotalbytes, mInfo.mSavepath, mInfo.mFilename, "", mInfo.mSpeed,
                    mInfo.mType);
            BdDLTaskcenter.getInstance(null).notifyUI(msg);
        }
    }

    @Override
    void stop() {
        BdDLTaskcenter.getInstance(null).getHttpclient().cancelRequests(mInfo.mKey, true, mTaskHandler);
    }

    /**
     * Closes and clears mOut so the next onDownload reopens it; a null stream throws inside the
     * try and is ignored there.
     */
    private void exit() {
        try {
            mOut.close();
        } catch (Exception e) {
        }
        mOut = null;
    }

    /**
     * Each call uses up one attempt, and resuming must still be allowed; each used attempt adds 10
     * seconds to the wait, so with mRetrytimes one below RETRY_TIMES it sleeps 10000 ms and two
     * below 20000 ms.
     */
    private boolean retry() {
        mRetrytimes--;
        if (!mCanContinue || (mRetrytimes < 0)) {
            return false;
        }
        int retryInterval = (RETRY_TIMES - mRetrytimes) * 10000;
        try {
            Thread.sleep(retryInterval);
            // The request is only reissued if the task is still running after the sleep, but the
            // retry still counts as handled.
            if (mInfo.mStatus == BdDLinfo.Status.RUNNING) {
                start();
            }
            return true;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted sleep counts as handled only when the task was paused meanwhile;
            // otherwise the caller proceeds to fail the task.
            if (mInfo.mStatus == BdDLinfo.Status.PAUSED) {
                return true;
            }else {
                return false;
            }
        }        
    }

    /**
     * Checks a finished download against the known total before it is finalised; a short file is
     * resumed if possible, otherwise failed.
     */
    private boolean verify() {
        // 对于m3u8不检查
        if (!isM3u8() && (mInfo.mTotalbytes > 0)) { 
            if (mInfo.mTransferredbytes < mInfo.mTotalbytes) {
                if (mCanContinue) {
                    start();
                } else {
                    mTaskHandler.onFailure(new Throwable("移动网络出错"));
                }
                return false;
            }
            
            // 允许最多超出10%
            if (mInfo.mTransferredbytes > mInfo.mTotalbytes * 1.1) {
                stop();
                mTaskHandler.onFailure(new Throwable("超过100%。总大小：" + mInfo.mTotalbytes + "，已下载："
                        + mInfo.mTransferredbytes));
                return false;
            }
        }

        return true;
    }

    private boolean isM3u8() {
        // The task counts as m3u8 if a response header said so or if the file name or URL contains
        // "m3u8".
        if (mIsM3u8 || mInfo.mFilename.contains("m3u8")||mInfo.mUrl.contains("m3u8")) {
            return true;
        } else {
            return false;
        }
    }
}
