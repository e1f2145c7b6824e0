/*
 * Every call is turned into a request to the BdDLTaskcenter singleton, and the requests that act
 * on many tasks are limited to the normal type. New tasks are built here as BdDLinfo records and
 * handed to the task center, which returns their key.
 */
package com.baidu.browser.download.client;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.browser.download.callback.IDLCallback;
import com.baidu.browser.download.task.BdDLTaskcenter;
import com.baidu.browser.download.task.BdDLinfo;

import java.util.List;

/**
 * This class is the normal download client.
 * <p>
 * attribute: NORMAL
 */
class BdDLNormalClient extends BdDLClient {

    private static final String TYPE = BdDLClientFactory.NORMAL;
    /**
     * The priority value that start gives every new task.
     */
    private static final int PRIORITY = 3;

    public BdDLNormalClient(Context aContext) {
        mContext = aContext;
    }

    @Override
    public void setCallback(IDLCallback aCallback) {
        mCallback = aCallback;
        // The callback is kept here and also registered with the task center under the normal
        // type.
        BdDLTaskcenter.getInstance(null).setCallback(BdDLClientFactory.NORMAL, aCallback);
    }

    @Override
    public String start(String aKey, String aUrl, String aMimetype, boolean aIsQuiet,
            String aGivenName, String aSavePath, long aTotalLength) {
        // The new info starts with zero transferred bytes, this class's priority and the normal
        // type.
        BdDLinfo newinfo = new BdDLinfo(aUrl, aGivenName, aSavePath, 0, aTotalLength, 0, aMimetype,
                PRIORITY, TYPE);
        // A null or empty key leaves the info with the key it was built with, and the caller gets
        // back whatever key addtask returns.
        if (!TextUtils.isEmpty(aKey)) {
            newinfo.mKey = aKey;
        }
        // isQuiet is set only for quiet downloads, and otherwise keeps its default value.
        if (aIsQuiet) {
            newinfo.isQuiet = 1;
        }
        return BdDLTaskcenter.getInstance(mContext).addtask(newinfo);
    }

    @Override
    public void pause(String aKey) {
        BdDLTaskcenter.getInstance(mContext).pausetask(aKey, true);
    }

    @Override
    public void pauseAll() {
        BdDLTaskcenter.getInstance(mContext).pauseAll(BdDLClientFactory.NORMAL, true);
    }

    @Override
    public void cancel(String aKey, boolean aIsDeleteFile) {
        BdDLTaskcenter.getInstance(mContext).cancelTask(aKey, aIsDeleteFile, true);
    }

    @Override
    public void cancelAll(boolean aIsDeleteFile, int aStatus) {
        // Only the DOWNLOADING value selects downloading tasks, so any other status, not just
        // DOWNLOADED, cancels the downloaded ones.
        if (aStatus == BdDLClientFactory.DOWNLOADING) {
            BdDLTaskcenter.getInstance(mContext).cancelAllDownloading(aIsDeleteFile, BdDLClientFactory.NORMAL);
        } else {
            BdDLTaskcenter.getInstance(mContext).cancelAllDownloaded(aIsDeleteFile, BdDLClientFactory.NORMAL);
        }
    }

    @Override
    public void resume(String aKey) {
        BdDLTaskcenter.getInstance(mContext).resumeTask(aKey, true);
    }

    @Override
    public void resumeAll() {
        BdDLTaskcenter.getInstance(mContext).resumeAll(BdDLClientFactory.NORMAL, true);
    }

    @Override
    public List<BdDLinfo> getAllinfo() {
        // Only tasks of the normal type are listed.
        return BdDLTaskcenter.getInstance(mContext).getAllinfo(BdDLClientFactory.NORMAL);
    }

    @Override
    public void setMaxDownloadCount(int aCount) {
        BdDLTaskcenter.getInstance(mContext).changeMaxDownload(BdDLClientFactory.NORMAL, aCount);
    }
}
