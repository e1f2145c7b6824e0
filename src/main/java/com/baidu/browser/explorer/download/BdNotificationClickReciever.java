/*
 * Handles taps on the download notification. For BdDownLoadManager's ACTION broadcast it looks up
 * the task under the stored static key, pausing it when running and resuming it when paused. With
 * no key, it clears the manager's key and notification instead.
 */
package com.baidu.browser.explorer.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.browser.download.BdDLManager;
import com.baidu.browser.download.task.BdDLinfo;
import com.baidu.browser.explorer.utils.BdLog;

public class BdNotificationClickReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action) && action.equals(BdDownLoadManager.ACTION)) {
                    String key = BdDownLoadManager.getKey();
                    if (!TextUtils.isEmpty(key)) {
                        BdDLinfo info = BdDLManager.getInstance().getTaskInfo(key);
                        if (info != null) {
                            // Tasks in other states are left alone, and resuming needs a client
                            // from the download manager.
                            if (BdDLinfo.Status.RUNNING == info.mStatus) {
                                BdDLManager.getInstance().pause(key);
                            } else if (BdDLinfo.Status.PAUSED == info.mStatus
                                    && null != BdDLManager.getInstance().getClient()) {
                                BdDLManager.getInstance().getClient().resume(key);
                            }
                        }
                    } else {
                        BdDownLoadManager.reSet(context);
                    }
                }
            }

        } catch (Exception ex) {
            // Any exception is logged here rather than thrown out of onReceive.
            BdLog.printStackTrace(ex);
        }
    }

}
