/*
 * Drives installing a browser app from an in-page prompt. A dialog either opens the URL in the
 * package that is already installed, or starts a download by sending a broadcast to a download
 * helper and registering this object as its listener. Status events from the helper arrive in
 * onStatusEvent, which turns byte counts into a percentage, stores it and the task key in static
 * fields, and posts showResult to the frame controller's handler to update one notification.
 * Because the key and progress are static, every instance and the notification click receiver
 * share them, and constructing a new manager wipes both.
 */
package com.baidu.browser.explorer.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.baidu.android.appswitchsdk.utils.BdDownloadHelper;
import com.baidu.android.appswitchsdk.utils.BdResConstants;
import com.baidu.browser.download.BdDLManager;
import com.baidu.browser.download.task.BdDLinfo;
import com.baidu.browser.explorer.bbm.BdBBMPVStatistics;
import com.baidu.browser.explorer.frame.BdFrameWindowController;
import com.baidu.browser.explorer.frame.widget.BdPopDialog;
import com.baidu.browser.explorer.frame.widget.BdTextButton;
import com.baidu.browser.explorer.utils.BdUtil;

import java.io.File;

/**
 * Helper callbacks reach onStatusEvent only after startDownload has registered this instance with
 * addListener.
 */
public class BdDownLoadManager implements BdDownloadHelper.Listener {

    /**
     * Chooses the label of the dialog's cancel button and the page id reported when the install
     * button is pressed.
     */
    public static enum DialogType {
        NOVEL, VIDEO
    }

    /**
     * Only held and returned by getBannerFrom and setBannerFrom; nothing in this class branches on
     * it.
     */
    public static enum BannerFrom {
        UNKNOW, WISE, VIDEO
    }

    /**
     * Called with the page URL when the user declines to install, so the caller can open the URL
     * itself.
     */
    public static interface IDownLoadBrowserListener {
        public void onOpenUrl(String aUrl);
    }

    /**
     * Action of the broadcast wrapped in the notification's content intent;
     * BdNotificationClickReciever matches on it to pause or resume the task.
     */
    public static final String ACTION = "com.baidu.browser.explorer.download";
    /**
     * Request code of the broadcast PendingIntent; with FLAG_UPDATE_CURRENT, every notification
     * update reuses the same pending intent.
     */
    private static final int REQUEST_CODE = 0xff000100;
    /**
     * One id for every status, so each notify replaces the previous notification and cancel
     * removes it.
     */
    private static final int NOTIFICATION_ID = 0xff000101;
    /**
     * Task key from the last status bundle; static so the click receiver can read it without an
     * instance. Empty means no known task.
     */
    private static String mKey;
    private Context mContext;
    private BdFrameWindowController mFrameWindowController;
    /**
     * Lets the start toast show only once per startDownload call.
     */
    private boolean mIsStart = false;
    /**
     * Last percentage stored by onStatusEvent, kept through pause events so a paused notification
     * shows where the download stopped.
     */
    private static int mProgress = 0;
    private NotificationManager mManager;
    private BannerFrom mBannerFrom = BannerFrom.UNKNOW;

    /**
     * With a null context the notification manager stays null, and showResult then does nothing.
     * Resetting the static key and progress here clears state left by any earlier instance.
     */
    public BdDownLoadManager(Context context) {
        mContext = context;
        if (mContext != null) {
            mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        setKey("");
        setProgress(0);
    }

    /**
     * Hands the url to the chooser when the download file exists. Otherwise it downloads at once
     * on Wi-Fi and asks first on other networks. With no network info it does nothing.
     */
    public void onClickOKButton(Activity activity, String packageName, String url) {

        if (isBaiduBrowserAppDownloaded()) {
            BdUtil.openUrlInBrowser(activity, url, packageName);
        } else {
            // 根据网络情况决定是否下载
            NetworkInfo netinfo = BdUtil.getNetWorkState(mContext);
            if (netinfo != null) {
                if (BdUtil.isWifi(netinfo)) {
                    startDownload(url);
                } else {
                    showTipDialog(url);
                }
            }

        }

    }

    /**
     * Asks for confirmation before downloading off Wi-Fi; only OK starts the download, and cancel
     * just dismisses. Every label is looked up by resource name in the app package.
     */
    private void showTipDialog(final String aUrl) {
        if (mContext != null) {
            final BdPopDialog dialog = new BdPopDialog(mContext);
            dialog.setTitle(mContext.getString(mContext.getResources().getIdentifier(
                    "explorer_toast_tip_title", "string", mContext.getPackageName())));

            dialog.setMessage(mContext.getString(mContext.getResources().getIdentifier(
                    "explorer_toast_tip_content", "string", mContext.getPackageName())));

            BdTextButton okButton = dialog.getOkButton();
            BdTextButton cancelButton = dialog.getCancelButton();
            if (okButton != null) {
                okButton.setText(mContext.getResources().getString(
                        mContext.getResources().getIdentifier("explorer_ok", "string",
                                mContext.getPackageName())));
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        startDownload(aUrl);
                    }
                });
            }

            if (cancelButton != null) {
                cancelButton.setText(mContext.getResources().getString(
                        mContext.getResources().getIdentifier("explorer_cancel", "string",
                                mContext.getPackageName())));
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }

            dialog.show();

        }
    }

    /**
     * Skips the dialog and opens the URL in the target package when that package is installed.
     * Otherwise OK runs the same install-or-download path as onClickOKButton and records a page
     * view, while cancel hands the URL back through aListener. A null activity or an empty URL
     * does nothing.
     */
    public void showDownLoadBrowserDlg(final Activity aActivity, final String aPackageName,
            final DialogType type, final String aUrl,
            final IDownLoadBrowserListener aListener) {
        if (aActivity == null || TextUtils.isEmpty(aUrl)) {// 辅助判断
            return;
        }

        // 判断百度浏览器是否安装过，已经安装过，则会打开对应的url，并结束
        if (BdUtil.isBaiduBrowserExist(aActivity, aPackageName)) {
            BdUtil.openUrlInBrowser(aActivity, aUrl, aPackageName);
            return;
        }

        final BdPopDialog dialog = new BdPopDialog(mContext);
        dialog.setImageResource(mContext.getResources().getIdentifier(
                "explorer_download_browser_popdialog_bg", "drawable",
                mContext.getPackageName()));

        BdTextButton okButton = dialog.getOkButton();
        BdTextButton cancelButton = dialog.getCancelButton();

        // The install text is the fallback label; the switch replaces it for NOVEL and VIDEO.
        String cancelStr = mContext.getResources().getString(
                mContext.getResources().getIdentifier("explorer_dialog_install", "string",
                        mContext.getPackageName()));
        switch (type) {
        case NOVEL:
            cancelStr = mContext.getResources().getString(
                    mContext.getResources().getIdentifier("explorer_dialog_read_novel",
                            "string", mContext.getPackageName()));
            break;
        case VIDEO:
            cancelStr = mContext.getResources().getString(
                    mContext.getResources().getIdentifier("explorer_dialog_watch_video",
                            "string", mContext.getPackageName()));
            break;
        default:
            break;
        }

        if (okButton != null) {
            okButton.setText(mContext.getResources().getString(
                    mContext.getResources().getIdentifier("explorer_dialog_install", "string",
                            mContext.getPackageName())));

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    onClickOKButton(aActivity, aPackageName, aUrl);

                    // Tells the statistics which dialog type led to the install; it stays empty
                    // for any other type.
                    String pageId = "";
                    if (type == DialogType.VIDEO) {
                        pageId = "wise_video_dl";
                    } else if (type == DialogType.NOVEL) {
                        pageId = "wise_novel_dl";
                    }
                    BdBBMPVStatistics statistics = new BdBBMPVStatistics();
                    statistics.pvDownLoadBrowser(pageId);
                }
            });
        }

        if (cancelButton != null) {
            cancelButton.setText(cancelStr);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // With no listener, cancel only closes the dialog.
                    if (aListener != null) {
                        aListener.onOpenUrl(aUrl);
                    }
                }
            });
        }

        dialog.show();
    }

    /**
     * Resets the start-toast guard, registers for status events, and asks the helper through a
     * broadcast to fetch aUrl with quiet set to true. A null URL is sent as an empty string.
     * Progress comes back only through onStatusEvent.
     */
    private void startDownload(String aUrl) {
        mIsStart = false;
        // Registering before the broadcast is sent means the first status event already finds this
        // listener.
        BdDownloadHelper.getInstance(mContext).addListener(this);
        Intent intent = new Intent();

        intent.setAction("com.baidu.android.appswitchsdk.app.input.ACTION_CHECK_UPDATE");
        intent.putExtra("quiet", true);
        intent.putExtra("target_url", aUrl == null ? "" : aUrl);
        mContext.sendBroadcast(intent);
    }

    /**
     * Success posts a simple auto-cancel notification and returns early; cancel removes the
     * notification and returns. Every other status fills the custom progress layout and posts it
     * under the same NOTIFICATION_ID, replacing the previous one.
     */
    private void showResult(final int progress, final BdDownloadHelper.DownloadStatus status,
            final String aFileName) {

        // Also reached from the posted runnable, so a manager built without a context never posts
        // anything.
        if (mContext == null || mManager == null) {
            return;
        }
        // For example, progress 42 shows as "42%".
        String text = progress + "%";

        // View ids inside the custom layout are resolved by name, and the RemoteViews calls below
        // address them.
        int appIcon = mContext.getResources().getIdentifier("appIcon", "id",
                mContext.getPackageName());
        int title = mContext.getResources().getIdentifier("title", "id", mContext.getPackageName());
        int progressbar = mContext.getResources().getIdentifier("progress_bar", "id",
                mContext.getPackageName());
        int progressText = mContext.getResources().getIdentifier("progress_text", "id",
                mContext.getPackageName());
        int iconId = android.R.drawable.stat_sys_download;

        // A fresh Notification is built on every call; posting it under NOTIFICATION_ID replaces
        // the one shown.
        Notification notification = new Notification();

        Intent intent = new Intent();
        intent.setAction(ACTION);
        // Tapping the notification fires ACTION as a broadcast, which the click receiver turns
        // into a pause or a resume.
        notification.contentIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
                mContext.getResources().getIdentifier("explorer_download_progress_bar", "layout",
                        mContext.getPackageName()));

        // ONRECEIVE changes only the title; the shared code below fills in the progress bar and
        // text.
        if (BdDownloadHelper.DownloadStatus.ONRECEIVE == status) {
            String titleString = mContext.getString(mContext.getResources().getIdentifier(
                    "explorer_downlaoding", "string", mContext.getPackageName()));
            contentView.setTextViewText(title, titleString);
        } else if (BdDownloadHelper.DownloadStatus.ONSTART == status) {
            String start = mContext.getString(mContext.getResources().getIdentifier(
                    "explorer_downlaod_start", "string", mContext.getPackageName()));

            // The toast appears only for the first ONSTART after startDownload, but the title is
            // set on every ONSTART.
            if (mFrameWindowController != null && !mIsStart) {
                mFrameWindowController.showToast(start);
                mIsStart = true;
            }
            contentView.setTextViewText(title, start);
            contentView.setViewVisibility(progressbar, View.VISIBLE);
            contentView.setViewVisibility(progressText, View.VISIBLE);

        } else if (BdDownloadHelper.DownloadStatus.ONSUCCESS == status) {

            int logoId = mContext.getResources().getIdentifier("appswitch_logo_baidu_browser",
                    "drawable", mContext.getPackageName());

            String end = mContext.getString(mContext.getResources().getIdentifier(
                    "explorer_downlaod_succe", "string", mContext.getPackageName()));

            String msg = "";

            // With no file name, both the notification text and the toast are empty strings.
            if (!TextUtils.isEmpty(aFileName)) {
                msg = aFileName;
            }

            // Falls back to the system download icon when the logo drawable is not found and its
            // id is 0.
            notification.icon = logoId != 0 ? logoId : iconId;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.extras.putCharSequence(Notification.EXTRA_TITLE, end);
            notification.extras.putCharSequence(Notification.EXTRA_TEXT, msg);
            if (mManager != null) {
                mManager.notify(NOTIFICATION_ID, notification);
            }
            if (mFrameWindowController != null) {
                mFrameWindowController.showToast(msg);
            }
            return;

        } else if (BdDownloadHelper.DownloadStatus.ONPAUSE == status) {
            contentView.setTextViewText(title, mContext.getString(mContext.getResources()
                    .getIdentifier("explorer_downlaod_pause", "string", mContext.getPackageName())));

        } else if (BdDownloadHelper.DownloadStatus.ONFAIL == status) {
            contentView.setTextViewText(title, mContext.getString(mContext.getResources()
                    .getIdentifier("explorer_downlaod_fail", "string", mContext.getPackageName())));
        } else if (BdDownloadHelper.DownloadStatus.ONCANCEL == status) {
            if (mManager != null) {
                mManager.cancel(NOTIFICATION_ID);
            }
            return;
        }
        // Shared tail for ONRECEIVE, ONSTART, ONPAUSE, ONFAIL and any other status: auto-cancel,
        // the system download icon, and the progress argument as both bar and text.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.icon = iconId;
        contentView.setImageViewResource(appIcon, iconId);
        contentView.setTextViewText(progressText, text);
        // The maximum is 100, so progress is read as a percentage. onStatusEvent keeps it at or
        // below 100.
        contentView.setProgressBar(progressbar, 100, progress, false);
        notification.contentView = contentView;
        mManager.notify(NOTIFICATION_ID, notification);
    }

    protected static String getKey() {
        return mKey;
    }

    private static void setKey(String aKey) {
        mKey = aKey;
    }

    /**
     * Counts the app as downloaded when a file exists at the fixed download path; an empty path
     * counts as not downloaded.
     */
    private boolean isBaiduBrowserAppDownloaded() {
        if (!TextUtils.isEmpty(BdResConstants.DOWNLOAD_PATH_FILE)) {
            File apkFile = new File(BdResConstants.DOWNLOAD_PATH_FILE);
            if (apkFile.exists()) {
                return true;
            }
        }
        return false;
    }

    public void setFrameWindowController(BdFrameWindowController aController) {
        mFrameWindowController = aController;
    }

    /**
     * Static, so the value is shared by all instances and outlives pause events.
     */
    public static int getProgress() {
        return mProgress;
    }

    public static void setProgress(int aProgress) {
        mProgress = aProgress;
    }

    /**
     * True while the helper reports an active download, or when the stored task key names a task
     * the download manager holds as PAUSED. Without a context, only the paused check applies.
     */
    public boolean isDownLoadingOrPause() {
        if (mContext != null && BdDownloadHelper.getInstance(mContext).isDownloading()) {
            return true;
        }

        if (!TextUtils.isEmpty(BdDownLoadManager.getKey())) {
            BdDLinfo info = BdDLManager.getInstance().getTaskInfo(BdDownLoadManager.getKey());
            if (info != null && BdDLinfo.Status.PAUSED == info.mStatus) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike isDownLoadingOrPause, this treats a paused task as not downloading.
     */
    public boolean isDownLoading() {
        if (mContext != null) {
            return BdDownloadHelper.getInstance(mContext).isDownloading();
        }
        return false;
    }

    public void cancelNotification() {
        if (mManager != null) {
            mManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Static counterpart of cancelNotification that also forgets the task key while leaving
     * progress as it was. The click receiver calls it when a tap arrives with no key.
     */
    public static void reSet(Context context) {
        setKey("");
        if (context != null) {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(NOTIFICATION_ID);
            }
        }
    }

    public BannerFrom getBannerFrom() {
        return mBannerFrom;
    }

    public void setBannerFrom(BannerFrom from) {
        mBannerFrom = from;
    }

    /**
     * Runs on whatever thread the helper calls from, and defers all UI work to the frame
     * controller's handler. A null bundle is ignored.
     */
    @Override
    public void onStatusEvent(final BdDownloadHelper.DownloadStatus aStatus, Bundle aBundle) {
        if (aBundle != null) {
            long fileLength = aBundle.getLong("download_filelength");
            long downloadLength = aBundle.getLong("download_transferredlength");
            int progress = 0;
            // The key is stored before any early return, so isDownLoadingOrPause and the click
            // receiver see it even when no handler is available.
            setKey(aBundle.getString("download_key"));

            if (fileLength != 0) {
                // For example, 512000 of 2048000 bytes gives 25; an unknown length of 0 leaves
                // progress at 0.
                progress = (int) (downloadLength * 100.0f / fileLength);
            }

            // Values over 100 are shown as 99, not 100.
            if (progress > 100) {
                progress = 99;
            }
            // A pause keeps the last stored percentage instead of using the bundle's figures.
            if (BdDownloadHelper.DownloadStatus.ONPAUSE == aStatus) {
                progress = getProgress();
            } else {
                setProgress(progress);
            }
            final String fileName = aBundle.getString("download_filename");

            // Without a controller or handler, the status is recorded but no notification is
            // posted.
            if (mFrameWindowController == null || mFrameWindowController.getHandler() == null) {
                return;
            }
            mFrameWindowController.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Reads the static progress when the runnable runs, so a later event may have
                    // changed it by then.
                    showResult(getProgress(), aStatus, fileName);
                }
            });
        }

    }

}
