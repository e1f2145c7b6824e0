package com.baidu.browser.download;

/**
 * Told by BdDLReceiver when the network type changes; added through BdDLReceiver.setListener.
 */
public interface INetStateListener {

    /**
     * @param aLastType the type before (wifi, net, cmwap, ctwap, nonet)
     * @param aNewType  the type now
     */
    void onNetStateChange(String aLastType, String aNewType);
}
