/*
 * Tracks what kind of network the device is on and reacts to connectivity broadcasts for the
 * download code. The singleton sorts the active connection into one of the type strings (wifi,
 * net, cmwap, ctwap, nonet) in checkApnType, first in the constructor and again on each broadcast,
 * keeping the previous value in mLastType. onReceive then calls getChangeState, which notifies
 * registered listeners when the type differs and maps the new type to a STATE_ constant, and hands
 * that constant to the task center. Broadcasts arrive only after register; BdDLManager.init calls
 * it and quit undoes it.
 */
package com.baidu.browser.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.browser.download.task.BdDLTaskcenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 监听网络改变的下载监听器，主要是网络改变的消息处理。
 * 网络改变时通知监听者和BdDLTaskcenter
 * 
 */
public final class BdDLReceiver extends BroadcastReceiver {

    public static final String CMWAP_PROXY = "10.0.0.172";
    public static final String CTWAP_PROXY = "10.0.0.200";

    public static final String DEFAULT_PROXY_PORT = "80";
    
    // 几种网络状态变化的定义
    public static final int STATE_ENTER_WIFI = 0;
    /**
     * These are the values getChangeState hands to the task center, one per type string plus
     * STATE_NOT_CHANGE.
     */
    public static final int STATE_ENTER_NET = 1;
    public static final int STATE_ENTER_CMWAP = 2;
    public static final int STATE_ENTER_CTWAP = 3;
    public static final int STATE_ENTER_NONET = 4;
    public static final int STATE_NOT_CHANGE = 5;

    public static final String WIFI = "wifi";
    public static final String NET = "net";
    private static final String G3NET = "3gnet";
    private static final String CMNET = "cmnet";
    private static final String UNINET = "uninet";
    private static final String CTNET = "ctnet";
    private static final String G3WAP = "3gwap";
    public static final String CMWAP = "cmwap";
    private static final String UNIWAP = "uniwap";
    public static final String CTWAP = "ctwap";
    public static final String NONET = "nonet";    
    private static BdDLReceiver sInstance;

    private Context mContext;

    /**
     * Holds a type string from construction on, so isWifi and isOffline can call equals on it;
     * mLastType stays null until the second classification, which is the first broadcast.
     */
    private String mNetType;// 网络类型
    private String mLastType;// 上一次网络类型

    /**
     * Kept in step with mNetType: at most one of the two is true, and only for the cmwap or ctwap
     * type.
     */
    private boolean mIsCMWap = false;
    private boolean mIsCTWap = false;

    /**
     * Notified in insertion order; setListener does not check for duplicates, so a listener added
     * twice is called twice.
     */
    private List<INetStateListener> mListeners;

    /**
     * 构造函数
     * 
     * @param aContext 上下文
     */
    private BdDLReceiver(Context aContext) {
        mContext = aContext;
        mListeners = new ArrayList<INetStateListener>();
        // Classifying at once means mNetType holds a type string before any query or broadcast.
        checkApnType();
    }

    /**
     * 获取网络监听器实例
     * 
     * @param aContext 应用上下文
     * @return 网络监听器实例
     */
    public static synchronized BdDLReceiver getInstance(Context aContext) {
        // Only the first caller's context reaches the constructor; later calls ignore aContext,
        // though register replaces mContext.
        if (sInstance == null) {
            sInstance = new BdDLReceiver(aContext);
        }
        return sInstance;
    }

    /**
     * 注册接听网络变化的消息
     * 
     * @param aContext 应用上下文
     */
    public void register(Context aContext) {
        try {
            // Storing the context here makes unregister use the same context that registered the
            // receiver.
            mContext = aContext;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            aContext.registerReceiver(this, filter);
        } catch (Exception e) {
        }
    }

    /**
     * 反注册接听网络变化的消息
     */
    public void unregister() {
        try {
            // Unregistering a receiver that is not registered throws, and the catch absorbs it, so
            // quit can run more than once.
            mContext.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    /**
     * 设置网络状态改变的监听器
     * 
     * @param aListener 要添加的监听器
     */
    public void setListener(INetStateListener aListener) {
        mListeners.add(aListener);
    }

    /**
     * 去除网络状态改变的监听器
     * 
     * @param aListener 要去除的监听器
     */
    public void removeListener(INetStateListener aListener) {
        // ArrayList.remove drops only the first matching entry.
        mListeners.remove(aListener);
    }

    /**
     * 判断网络类型是不是wifi
     * 
     * @return true, 网络类型为wifi; false, 网络类型不为wifi
     */
    public boolean isWifi() {
        return (mNetType.equals(WIFI));
    }

    /**
     * 判断当前是否无网络
     * 
     * @return true时代表网络不可用，false则可用
     */
    public boolean isOffline() {
        return (mNetType.equals(NONET));
    }

    /**
     * 获取网络类型
     * 
     * @return 网络类型(wifi,net,cmwap,ctwap,nonet)
     */
    public String getNetType() {
        return mNetType;
    }

    /**
     * 判断网络类型是cmwap的接入点
     * 
     * @return true, 网络类型为cmwap; false, 网络类型不为cmwap
     */
    public boolean isCMWap() {
        return mIsCMWap;
    }

    /**
     * 判断网络类型是ctwap的接入点
     * 
     * @return true, 网络类型为ctwap; false, 网络类型不为ctwap
     */
    public boolean isCTWap() {
        return mIsCTWap;
    }

    /**
     * 判断网络使用状态是否有改变
     * 
     * @return 网络状态改变类型常量(wifi,net,cmwap,ctwap,nonet)
     */
    private int getChangeState() {
        // Listeners get the old and new type only when they differ. Example: wifi to nonet tells
        // listeners (wifi, nonet) and returns STATE_ENTER_NONET; wifi to wifi notifies no one and
        // returns STATE_NOT_CHANGE.
        if (!mNetType.equals(mLastType)) {
            for (INetStateListener listener : mListeners) {
                listener.onNetStateChange(mLastType, mNetType);
            }
            if (mNetType.equals(WIFI)) {
                return STATE_ENTER_WIFI;
            }
            if (mNetType.equals(NET)) {
                return STATE_ENTER_NET;
            }
            if (mNetType.equals(CMWAP)) {
                return STATE_ENTER_CMWAP;
            }
            if (mNetType.equals(CTWAP)) {
                return STATE_ENTER_CTWAP;
            }
            if (mNetType.equals(NONET)) {
                return STATE_ENTER_NONET;
            }
        } else {
            return STATE_NOT_CHANGE;
        }
        // Reached only if the new type matches none of the five strings, which checkApnType never
        // produces.
        return STATE_NOT_CHANGE;
    }

    /**
     * 处理网络改变
     * 
     * @param context 应用程序上下文
     * @param intent 意图
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (null != intent && null != intent.getAction()) {
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    // checkApnType must update mLastType and mNetType before getChangeState
                    // compares them.
                    checkApnType();
                    int state = getChangeState();
                    BdDLTaskcenter.getInstance(mContext).onNetTypeChange(state);
                }
            }
        } catch (Exception e) {
            // Exceptions from classification, listeners or the task center are printed and not
            // rethrown.
            e.printStackTrace();
        }
    }

    /**
     * 获取网络类型
     */
    private void checkApnType() {
        ConnectivityManager conn = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = conn.getActiveNetworkInfo();

        String extraInfo = "";

        if (activeNetInfo == null) {
            // 无网络
            mLastType = mNetType;
            mNetType = NONET;
            mIsCMWap = false;
            mIsCTWap = false;
        } else {
            // Wi-Fi is decided by connection type alone; every other type is sorted by its extra
            // info, which for mobile connections carries the access point name.
            int connectType = activeNetInfo.getType();
            if (connectType == ConnectivityManager.TYPE_WIFI) {
                // wifi
                mLastType = mNetType;
                mNetType = WIFI;
                mIsCMWap = false;
                mIsCTWap = false;
            } else {
                try {
                    // A fixed locale keeps the prefix matching independent of the device language;
                    // a null extra info makes toLowerCase throw, and the catch maps that to nonet
                    // and returns.
                    extraInfo = activeNetInfo.getExtraInfo().toLowerCase(Locale.US);
                } catch (Exception e) {
                    mLastType = mNetType;
                    mNetType = NONET;
                    mIsCMWap = false;
                    mIsCTWap = false;
                    return;
                }
                if (extraInfo == null) {
                    mLastType = mNetType;
                    mNetType = NONET;
                    mIsCMWap = false;
                    mIsCTWap = false;
                } else if (extraInfo.startsWith(CMNET) || extraInfo.startsWith(G3NET)
                        || extraInfo.startsWith(UNINET) || extraInfo.startsWith(CTNET)) {
                    // net类型接入点
                    mLastType = mNetType;
                    // startsWith lets any name that begins with one of these four prefixes count,
                    // e.g. uninet2 gives net.
                    mNetType = NET;
                    mIsCMWap = false;
                    mIsCTWap = false;
                } else if (extraInfo.startsWith(CMWAP) || extraInfo.startsWith(G3WAP)
                        || extraInfo.startsWith(UNIWAP)) {
                    // cmwap类型接入点
                    mLastType = mNetType;
                    // The 3gwap and uniwap names are folded into the cmwap type, so isCMWap is
                    // true for them too.
                    mNetType = CMWAP;
                    mIsCMWap = true;
                    mIsCTWap = false;
                } else if (extraInfo.startsWith(CTWAP)) {
                    mLastType = mNetType;
                    mNetType = CTWAP;
                    mIsCMWap = false;
                    mIsCTWap = true;
                } else {
                    // Any unrecognized access point name is treated as no network, which isOffline
                    // then reports.
                    mLastType = mNetType;
                    mNetType = NONET;
                    mIsCMWap = false;
                    mIsCTWap = false;
                }
            }
        }
    }
}
