package com.baidu.browser.download.callback;

import com.baidu.browser.download.task.BdDLinfo;

import java.util.List;

/**
 * Callback Interface to notify App that something about download.
 */
public interface IDLCallback {

    /**
     * Callback to notify some info when task start.
     *
     * @param aKey         : the key of task
     * @param aTotalLength : the length of task
     * @param aCreatedTime : the time when task start
     * @param aUrl         : the url of task
     * @param aFileName    : the filename of task
     */
    public void onStart(String aKey, long aTotalLength, Long aCreatedTime, String aUrl, String aFileName);

    /**
     * Callback to notify some info when task complete.
     *
     * @param aKey          : the key of task
     * @param aTotalLength  : the lenght of downloaded file
     * @param aCurrentSofar : the lenght of current file
     * @param aUrl          : the url of task
     * @param aFileName     : the filename of task
     * @param aCompleteTime : the time when completed
     */
    public void onSuccess(String aKey, long aTotalLength, long aCurrentSofar, String aUrl, String aFileName, long aCompleteTime);

    /**
     * Callback to notify some info when task fail.
     *
     * @param aKey          : the key of task
     * @param aCurrentSofar : the lenght of current file
     * @param aUrl          : the url of task
     * @param aFileName     : the filename of task
     * @param aSavePath     : the save path of task
     */
    public void onFail(String aKey, long aCurrentSofar, String aUrl, String aFileName, String aSavePath);

    /**
     * Callback to notify some info when task cancel.
     *
     * @param aKey          : the key of task
     * @param aTotalLength  : the lenght of total file
     * @param aCurrentSofar : the lenght of current file
     * @param aUrl          : the url of task
     * @param aFileName     : the filename of task
     */
    public void onCancel(String aKey, long aTotalLength, long aCurrentSofar, String aUrl, String aFileName);

    /**
     * Callback to notify some info when task pause.
     *
     * @param aKey          : the key of task
     * @param aCurrentSofar : the lenght of already download file
     * @param aTotalLength  : the lenght of total file
     * @param aUrl          : the url of task
     * @param aFileName     : the filename of task
     * @param aSavePath     : the save path of task
     */
    public void onPause(String aKey, long aCurrentSofar, long aTotalLength, String aUrl, String aFileName, String aSavePath);

    /**
     * Callback to notify some info when task recive piece.
     *
     * @param aKey          : the key of task
     * @param aTotalLength  : the lenght of total file
     * @param aCurrentSofar : the lenght of already download file
     * @param aSpeed        : download speed
     */
    public void onReceive(String aKey, long aTotalLength, long aCurrentSofar, long aSpeed);

    /**
     * Callback to notify some info when task info changed.
     *
     * @param aInfos : the recive info
     */
    public void onRefresh(List<BdDLinfo> aInfos);

}
