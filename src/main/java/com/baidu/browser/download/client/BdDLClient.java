package com.baidu.browser.download.client;

import android.content.Context;

import com.baidu.browser.download.callback.IDLCallback;
import com.baidu.browser.download.task.BdDLTaskcenter;
import com.baidu.browser.download.task.BdDLinfo;

import java.util.List;

/**
 * This class is base class of all Download Client.
 */
public abstract class BdDLClient {

    /**
     * Subclasses fill these in: BdDLNormalClient sets mContext in its constructor and mCallback in
     * setCallback.
     */
    protected Context mContext;
    protected IDLCallback mCallback;
    protected String mReferer;

    /**
     * set callback to all client to recive msg.
     *
     * @param aCallback : the callback to recive msg
     */
    public abstract void setCallback(IDLCallback aCallback);

    /**
     * start a task.
     *
     * @param aKey          : the key of task
     * @param aUrl          : the url of task
     * @param aMimetype     : the mimetype of task
     * @param aIsQuiet      : quiet download or not
     * @param aGivenName    : the given name of task
     * @param aSavePath     : the given path of task
     * @param aTotalBytes   : the given length of task
     * @return key of task
     */
    public abstract String start(String aKey, String aUrl, String aMimetype, boolean aIsQuiet,
            final String aGivenName, String aSavePath, long aTotalBytes);

    /**
     * pause a task.
     *
     * @param aKey : the key of task
     */
    public abstract void pause(String aKey);

    /**
     * pause all task.
     */
    public abstract void pauseAll();

    /**
     * cancel a task.
     *
     * @param aKey          : the key of task
     * @param aIsDeleteFile : delet file or not
     */
    public abstract void cancel(String aKey, boolean aIsDeleteFile);

    /**
     * cancel all task.
     *
     * @param aIsDeleteAllFile : delet all file or not
     * @param aStatus          : downloading or downloaded
     */
    public abstract void cancelAll(boolean aIsDeleteAllFile, int aStatus);

    /**
     * resume a task.
     *
     * @param aKey : the key of task
     */
    public abstract void resume(String aKey);

    /**
     * resume all task.
     */
    public abstract void resumeAll();

    /**
     * get single infomation from task-center.
     *
     * @param aKey : the key of task
     * @return a task-info
     */
    public BdDLinfo getSingleinfo(String aKey) {
        // Reads from the shared task center instead of this client, and passes null rather than
        // mContext as the context argument.
        return BdDLTaskcenter.getInstance(null).getSingleinfo(aKey);
    }

    /**
     * get all infomation from task-center.
     *
     * @return task-infos list
     */
    public abstract List<BdDLinfo> getAllinfo();

    /**
     * get tasktype by key.
     *
     * @param aKey : the key of task
     * @return type of task
     */
    public String getTasktype(String aKey) {
        // Like getSingleinfo, this asks the shared task center with a null context, so subclasses
        // do not need to override it.
        return BdDLTaskcenter.getInstance(null).getTasktype(aKey);
    }

    /**
     * set max download count.
     */
    public abstract void setMaxDownloadCount(int aCount);


}
