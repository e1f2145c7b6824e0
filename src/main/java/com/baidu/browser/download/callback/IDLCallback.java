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
     * @param aKey          : the key of task
     * @param aTotalLength  : the length of task
     * @param aCurrentSofar : the length of already download file
     * @param aSavePath     : the save path of task
     * @param aFileName     : the filename of task
     */
    public void onStart(String aKey, long aTotalLength, Long aCurrentSofar, String aSavePath, String aFileName);

    /**
     * Callback to notify some info when task complete.
     *
     * @param aKey          : the key of task
     * @param aTotalLength  : the lenght of downloaded file
     * @param aCurrentSofar : the lenght of current file
     * @param aSavePath     : the save path of task
     * @param aFileName     : the filename of task
     * @param aSpeed        : download speed
     */
    public void onSuccess(String aKey, long aTotalLength, long aCurrentSofar, String aSavePath, String aFileName, long aSpeed);

    /**
     * Callback to notify some info when task fail.
     *
     * @param aKey          : the key of task
     * @param aCurrentSofar : the lenght of current file
     * @param aSavePath     : the save path of task
     * @param aFileName     : the filename of task
     * @param aErrorStr     : the error of task
     */
    public void onFail(String aKey, long aCurrentSofar, String aSavePath, String aFileName, String aErrorStr);

    /**
     * Callback to notify some info when task cancel.
     *
     * @param aKey          : the key of task
     * @param aTotalLength  : the lenght of total file
     * @param aCurrentSofar : the lenght of current file
     * @param aSavePath     : the save path of task
     * @param aFileName     : the filename of task
     */
    public void onCancel(String aKey, long aTotalLength, long aCurrentSofar, String aSavePath, String aFileName);

    /**
     * Callback to notify some info when task pause.
     *
     * @param aKey          : the key of task
     * @param aTotalLength  : the lenght of total file
     * @param aCurrentSofar : the lenght of already download file
     * @param aSavePath     : the save path of task
     * @param aFileName     : the filename of task
     * @param aErrorStr     : the reason of pause
     */
    public void onPause(String aKey, long aTotalLength, long aCurrentSofar, String aSavePath, String aFileName, String aErrorStr);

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
