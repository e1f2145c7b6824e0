/*
 * Lets the user pick which app opens the intent this activity was launched with, with a fixed
 * header app listed first that can be downloaded and installed from here. onCreate copies the
 * launch intent into mTargetIntent and may skip the screen entirely if a remembered "always"
 * package is set. Otherwise it builds the list and header and registers for download callbacks and
 * package-install broadcasts. Download progress arrives through mDownloadCallback, is passed to
 * mHandler, and updates the header views and mDownloadStatus, which both button listeners switch
 * on. Choosing OK either launches the chosen package, or downloads or installs the header app.
 */
package com.baidu.android.appswitchsdk.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.appswitchsdk.ui.BdAppListAdapter;
import com.baidu.android.appswitchsdk.ui.BdAppListView;
import com.baidu.android.appswitchsdk.utils.BdDownloadHelper;
import com.baidu.android.appswitchsdk.utils.BdLog;
import com.baidu.android.appswitchsdk.utils.BdResConstants;
import com.baidu.android.widget.BdSquareProgressView;
import com.baidu.browser.download.task.BdDLinfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The header app's package name appears as a literal in several methods, and hasInstalled gives
 * that one package an extra version check; all copies must change together.
 */
public final class AppSwitchActivity extends Activity {
    /**
     * MIME type put on the ACTION_VIEW intent in installApp so the system installer handles the
     * downloaded archive.
     */
    private static final String INTENT_DATA_AND_TYPE = "application/vnd.android.package-archive";
    /**
     * PACKAGE_ADDED broadcasts carry a "package:<name>" data URI, so the receiver filter must name
     * this scheme or it never matches.
     */
    private static final String INTENT_FILTER_SCHEME = "package";

    // support scheme: http, https, file, flyflow, bdread
    private static final String[] DEFAULT_SUPPORT_SCHEME = new String[] { "http",
            "https", "file", "flyflow", "bdread" };

    /**
     * The message codes sent from mDownloadCallback to mHandler; their values only need to differ
     * from each other.
     */
    private static final int MSG_DOWNLOAD_ONSTART = 0;

    private static final int MSG_DOWNLOAD_ONRECEIVE = 1;

    private static final int MSG_DOWNLOAD_ONPAUSE = 2;

    private static final int MSG_DOWNLOAD_ONSUCCESS = 4;

    /**
     * The values held by mDownloadStatus; both button listeners pick their action by switching on
     * it.
     */
    private static final int STATUS_DOWNLOAD = 0;

    private static final int STATUS_NOT_DOWNLOAD = 1;

    private static final int STATUS_DOWNLOADING = 2;

    private static final int STATUS_DOWNLOAD_PAUSED = 3;

    private static final int STATUS_DOWNLOAD_FINISHED = 4;

    /**
     * Upper bound for a percentage; a computed value above it is treated as stale progress and
     * reset.
     */
    private static final int PROGRESS_MAX = 100;

    // To determine target intent
    private Intent mTargetIntent;

    /**
     * The starting value is not named in either listener's switch: the OK button's default branch
     * starts a download, while the download button's default does nothing.
     */
    private int mDownloadStatus = STATUS_DOWNLOAD;

    /**
     * Starts as the header package because list row 0, the header, is checked in onCreate; row
     * clicks overwrite it.
     */
    private String mSelectedPackageName = "com.baidu.browser.apps";

    private BdDownloadHelper mBdDLHelper;

    /**
     * Read once in onCreate from preferences, with a built-in default, and used for every start or
     * resume of the download.
     */
    private String mHeadAppDownloadLink;

    private BdAppListView mListView;

    private BdAppListAdapter mAdapter;

    private BdSquareProgressView mDownloadIndicator;

    private Button mBtnDownload;

    private RadioButton mBtnSelected;

    private CheckBox mBtnAlways;

    private Button mBtnOk;

    private PackageManager mPm;

    private Context mContext;

    /**
     * Held so onDestroy can unregister it; it stays null when onCreate returns early, before
     * registration.
     */
    private AppInstalledReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mPm = getPackageManager();

        // The listener added here is removed in onDestroy; without that the helper would keep
        // calling into a finished activity.
        mBdDLHelper = BdDownloadHelper.getInstance(mContext);
        mBdDLHelper.addListener(mDownloadCallback);

        // requestWindowFeature must be called before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Built before the "always" check so a remembered package can be targeted without
        // inflating any UI.
        mTargetIntent = getTargetIntent();
        SharedPreferences settings = mContext.getSharedPreferences(
                BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // An empty value means no "always" choice has been saved; the OK listener is what writes
        // this key.
        String always = settings.getString("always_package", "");
        if (!TextUtils.isEmpty(always)) {
            BdLog.i("showWindow - always package:" + always);

            // If the remembered package is installed, launch straight to it and close; finish runs
            // even if startActivity throws, so a failed launch closes the screen.
            if (hasInstalled(always)) {
                mTargetIntent.setPackage(always);
                try {
                    mContext.startActivity(mTargetIntent);
                } catch (Exception e) {
                    BdLog.e(e.toString());
                } finally {
                    finish();
                }
                return;
            } else if (hasDownloaded()) {
                installApp();
                return;
            }
        }

        setContentView(BdResConstants.getLayoutResources(mContext,
                "appswitch_main_activity"));

        // The "always" checkbox group is hidden when a choice is already stored, which happens
        // when the remembered package is neither installed nor downloaded.
        if (!TextUtils.isEmpty(always)) {
            findViewById(
                    BdResConstants.getResourceId(mContext, "groupAlways"))
                    .setVisibility(View.GONE);
        }

        mBtnOk = findViewById(BdResConstants.getResourceId(mContext,
                "btnOk"));
        mBtnOk.setOnClickListener(mBtnOkOnClickListener);
        mBtnAlways = findViewById(BdResConstants.getResourceId(
                mContext, "btnAlways"));

        mListView = findViewById(BdResConstants.getResourceId(
                mContext, "activityList"));
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup listHeader = (ViewGroup) inflater.inflate(
                BdResConstants.getLayoutResources(mContext,
                        "appswitch_list_header"), mListView, false);
        // Must be set before setupListHeader, which may resume the download with this link
        // straight away.
        mHeadAppDownloadLink = mContext.getSharedPreferences(
                BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(
                "key_header_package_link",
                "http://apk.example/res/marketing/apk/app_android.apk?t=2048");
        setupListHeader(listHeader);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int titleHeight = getResources().getDimensionPixelOffset(BdResConstants.getResourceDimen(mContext, "main_activity_tilte_height"));
        int itemHeight = getResources().getDimensionPixelOffset(BdResConstants.getResourceDimen(mContext, "list_item_height"));
        int bottomHeight = getResources().getDimensionPixelOffset(BdResConstants.getResourceDimen(mContext, "main_activity_bottom_height"));
        // Caps the visible rows to what fits under two title heights and the bottom bar. Example:
        // height 1920, title 96, bottom 144, item 160 gives (1920 - 192 - 144) / 160 = 1584 / 160
        // = 9 rows, since integer division drops the fraction.
        int maxItems = (height - 2 * titleHeight - bottomHeight) / itemHeight;
        mListView.setMaxListItem(maxItems);
        // Added before setAdapter, so the header is position 0 and the adapter's own items start
        // at getHeaderViewsCount().
        mListView.addHeaderView(listHeader, null, true);
        mAdapter = new BdAppListAdapter(this, mTargetIntent);
        // When the header app cannot handle the intent and its scheme is not in
        // DEFAULT_SUPPORT_SCHEME, a fresh copy of the launch intent with no package is started and
        // the activity finishes. finish() does not return, so the setup below still runs for the
        // closing activity.
        if (!mAdapter.isSupportByHeadApp() && !isCommonIntent()) {
            Intent oldIntent = getTargetIntent();
            BdLog.i("com.baidu.browser.apps"
                    + " doesn't support " + mTargetIntent.toString());
            try {
                mContext.startActivity(oldIntent);
            } catch (Exception e) {
                BdLog.e(e.toString());
            } finally {
                finish();
            }
        }
        mListView.setAdapter(mAdapter);
        mListView.setItemsCanFocus(false);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the header row so the UI matches the default mSelectedPackageName.
        mListView.setItemChecked(0, true);
        mListView.setOnItemClickListener(mListItemOnClickListener);

        // Install package broadcast receiver
        mReceiver = new AppInstalledReceiver();
        // Lets the activity react when the header app finishes installing; see
        // AppInstalledReceiver.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme(INTENT_FILTER_SCHEME);
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers onCreate returning early before the receiver was registered, and
        // stops a second unregister.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        mBdDLHelper.removeListener(mDownloadCallback);
    }

    /**
     * Returns a new intent with no component or package set, carrying over the launch intent's
     * action, data and, only when non-empty, type. Callers then pick the handler with setPackage;
     * onCreate also calls it a second time to get a copy that is not bound to a package.
     */
    private Intent getTargetIntent() {
        Intent targetIntent = new Intent();

        targetIntent.setAction(getIntent().getAction());
        targetIntent.setData(getIntent().getData());
        String type = getIntent().getType();
        if (!TextUtils.isEmpty(type)) {
            targetIntent.setType(type);
        }

        return targetIntent;
    }

    /**
     * Fills the header row's title, description and icon from saved preferences, falling back to
     * bundled resources, and then sets the radio, download button and progress views to match the
     * header app's state.
     */
    private void setupListHeader(ViewGroup header) {
        TextView title = header.findViewById(BdResConstants.getResourceId(mContext, "title"));
        String titleStr = getSharedPreferences(BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(
                "key_header_package_name", "");
        title.setText(TextUtils.isEmpty(titleStr) ? getResources()
                .getString(BdResConstants.getStringResources(mContext, "appswitch_test_list_header")) : titleStr);

        TextView description = header.findViewById(BdResConstants.getResourceId(mContext, "description"));
        String descriptionStr = getSharedPreferences(BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(
                "key_header_package_desc", "");
        description.setText(TextUtils.isEmpty(descriptionStr) ? getResources()
                .getString(BdResConstants.getStringResources(mContext, "appswitch_test_list_header_description")) : descriptionStr);

        ImageView icon = header.findViewById(BdResConstants.getResourceId(mContext, "icon"));
        String iconFileName = getSharedPreferences(BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(
                "key_header_package_logo_file", "");
        // The icon is used only if the saved path points to an existing file; otherwise the
        // bundled drawable is shown.
        File iconFile = new File(iconFileName);
        if (iconFile.exists()) {
            icon.setImageURI(Uri.fromFile(iconFile));
        } else {
            icon.setImageResource(BdResConstants.getDrawableResources(mContext, "appswitch_logo_baidu_browser"));
        }
        mBtnSelected = header.findViewById(BdResConstants
                .getResourceId(mContext, "appswitchListItemBtnRadio"));
        mBtnDownload = header.findViewById(BdResConstants
                .getResourceId(mContext, "btnDownload"));
        mBtnDownload.setOnClickListener(mBtnDownloadClickListener);
        mDownloadIndicator = header.findViewById(BdResConstants
                .getResourceId(mContext, "downloadIndicator"));

        // Installed and downloaded-but-not-installed both show the radio button instead of the
        // download button; the difference is settled when OK is pressed.
        if (hasInstalled("com.baidu.browser.apps")) {
            mBtnSelected.setVisibility(View.VISIBLE);
            mBtnDownload.setVisibility(View.GONE);
        } else if (hasDownloaded()) {
            mBtnSelected.setVisibility(View.VISIBLE);
            mBtnDownload.setVisibility(View.GONE);
        } else {
            // Percentage of a partial download recorded by the helper. Example: 2,500,000 of
            // 10,000,000 bytes gives 25. A total of 0 leaves it at 0.
            int percent = 0;
            BdDLinfo task = mBdDLHelper.getTaskInfo();
            if (task != null && task.mTotalbytes != 0) {
                percent = (int) (task.mTransferredbytes * 100 / task.mTotalbytes);
                // Over 100 means the stored task no longer matches, so progress restarts from 0
                // and the saved download id is cleared.
                if (percent > PROGRESS_MAX) {
                    percent = 0;
                    BdDownloadHelper.getInstance(mContext).saveDownloadId("");
                }
            }
            // On Wi-Fi the header row stays selectable, and a partly finished download is resumed
            // automatically with no button shown. Without Wi-Fi the download button is shown, and
            // its label and mDownloadStatus are set from the helper's current state.
            if (BdResConstants.isWifiAvaialbe(mContext)) {
                mBtnSelected.setVisibility(View.VISIBLE);
                mBtnDownload.setVisibility(View.GONE);
                if (percent > 0) {
                    mDownloadIndicator.setProgress(percent);
                    mDownloadIndicator.setVisibility(View.VISIBLE);
                    mBdDLHelper.startDownload(mHeadAppDownloadLink);
                    mDownloadStatus = STATUS_DOWNLOADING;
                }
            } else {
                mBtnSelected.setVisibility(View.GONE);
                mBtnDownload.setVisibility(View.VISIBLE);
                mDownloadIndicator.setProgress(percent);
                // Each branch sets mDownloadStatus to match the button label, because
                // mBtnDownloadClickListener acts on that status.
                if (BdDownloadHelper.getInstance(mContext).isDownloading()) {
                    mDownloadIndicator.setVisibility(View.VISIBLE);
                    mBtnDownload.setText(BdResConstants.getStringResources(
                            mContext, "appswitch_btn_downlaoding"));
                    mDownloadStatus = STATUS_DOWNLOADING;
                } else if (BdDownloadHelper.getInstance(mContext).isPaused()) {
                    mBtnDownload
                            .setText(BdResConstants.getStringResources(
                                    mContext, "appswitch_btn_resume_downlaod"));
                    mDownloadStatus = STATUS_DOWNLOAD_PAUSED;
                } else {
                    mDownloadStatus = STATUS_NOT_DOWNLOAD;
                    mDownloadIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns false when the package lookup throws, including when it is not installed. For the
     * header package it also needs the installed versionName to be at least the version saved in
     * preferences, with both strings compared after BdResConstants.ipToLong. A saved value that
     * fails to parse counts as installed, and no saved value compares against 0.
     */
    private boolean hasInstalled(String packageName) {
        try {
            PackageInfo pi = mPm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageName.equals("com.baidu.browser.apps")) {
                SharedPreferences settings = getSharedPreferences(BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
                String value = settings.getString("key_header_package_ver", "");
                // Ignore parse error
                long version = 0L;
                if (!TextUtils.isEmpty(value)) {
                    try {
                        version = BdResConstants.ipToLong(value);
                    } catch (NumberFormatException e) {
                        return true;
                    }
                }

                // ipToLong is also applied to the installed versionName here; any exception it
                // throws is caught below and reported as not installed.
                return (BdResConstants.ipToLong(pi.versionName) >= version) ?
                        true : false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the target intent's URI scheme exactly matches one of DEFAULT_SUPPORT_SCHEME; an
     * intent with no data has a null scheme and gives false.
     */
    private boolean isCommonIntent() {
        final String scheme = mTargetIntent.getScheme();
        for (String s : DEFAULT_SUPPORT_SCHEME) {
            if (s.equals(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The header app chosen but not installed: install it if the archive is complete, otherwise
     * start or resume the download depending on mDownloadStatus, and keep the activity open. Any
     * other choice saves the "always" package if ticked, launches the target with that package,
     * and closes.
     */
    private View.OnClickListener mBtnOkOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mSelectedPackageName.equals("com.baidu.browser.apps") && !hasInstalled("com.baidu.browser.apps")) {
                if (hasDownloaded()) {
                    if (mBtnAlways.isChecked()) {
                        SharedPreferences settings = mContext.getSharedPreferences(BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("always_package", mSelectedPackageName);
                        editor.commit();
                    }
                    installApp();
                } else {
                    // While a download is running OK does nothing; the initial STATUS_DOWNLOAD
                    // falls into the default case and starts a download.
                    switch (mDownloadStatus) {
                    case STATUS_DOWNLOADING:
                        break;
                    case STATUS_DOWNLOAD_PAUSED:
                        resumeDownload();
                        break;
                    case STATUS_NOT_DOWNLOAD:
                    default:
                        startDownload();
                        break;
                    }
                }
            } else {
                if (mBtnAlways.isChecked()) {
                    SharedPreferences settings = mContext.getSharedPreferences(
                            BdResConstants.PREFERENCE_NAME,
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("always_package",
                            mSelectedPackageName);
                    editor.commit();

                }
                // mTargetIntent is reused, so setting the package here binds it to this choice for
                // the launch.
                mTargetIntent.setPackage(mSelectedPackageName);
                try {
                    mContext.startActivity(mTargetIntent);
                } catch (Exception e) {
                    BdLog.e(e.toString());
                } finally {
                    finish();
                }
            }
        }
    };

    /**
     * The archive file may exist while still being written, so the helper's downloading state is
     * checked first.
     */
    private boolean hasDownloaded() {
        // A package that is still being downloaded doesn't count as downloaded
        if (BdDownloadHelper.getInstance(mContext).isDownloading()) {
            return false;
        }

        File packageFile = new File(BdResConstants.DOWNLOAD_PATH_FILE);
        return packageFile.exists();
    }

    /**
     * Acts as a start, pause, resume or install toggle based on mDownloadStatus; each called
     * method updates the button label and status so the next click does the next step.
     */
    private View.OnClickListener mBtnDownloadClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (mDownloadStatus) {
            case STATUS_NOT_DOWNLOAD:
                startDownload();
                break;
            case STATUS_DOWNLOADING:
                pauseDownload();
                break;
            case STATUS_DOWNLOAD_PAUSED:
                resumeDownload();
                break;
            case STATUS_DOWNLOAD_FINISHED:
                installApp();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Does nothing but show a toast when there is no available network; otherwise restarts the
     * helper with the same link and marks the status as downloading.
     */
    protected void resumeDownload() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) {
            Toast.makeText(mContext,
                    mContext.getString(
                            BdResConstants.getStringResources(mContext, "appswitch_no_network")),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        mBdDLHelper.startDownload(mHeadAppDownloadLink);
        if (mBtnDownload != null) {
            mBtnDownload.setText(BdResConstants.getStringResources(
                    mContext, "appswitch_btn_downlaoding"));
        }
        if (mDownloadIndicator != null) {
            mDownloadIndicator.setVisibility(View.VISIBLE);
        }
        mDownloadStatus = STATUS_DOWNLOADING;
    }

    /**
     * No network check is needed to pause; the label switches to "resume" so the next click calls
     * resumeDownload.
     */
    protected void pauseDownload() {
        mBdDLHelper.pauseDownload();
        if (mBtnDownload != null) {
            mBtnDownload.setText(BdResConstants.getStringResources(
                    mContext, "appswitch_btn_resume_downlaod"));
        }
        mDownloadStatus = STATUS_DOWNLOAD_PAUSED;
    }

    /**
     * Unlike resumeDownload, this also disables OK, which is enabled again when the download
     * succeeds or another row is picked.
     */
    protected void startDownload() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isAvailable()) {
            Toast.makeText(
                    mContext,
                    mContext.getString(BdResConstants.getStringResources(mContext,
                            "appswitch_no_network")), Toast.LENGTH_SHORT).show();
            return;
        }
        mBdDLHelper.startDownload(mHeadAppDownloadLink);
        mDownloadStatus = STATUS_DOWNLOADING;
        if (mBtnOk != null) {
            mBtnOk.setEnabled(false);
        }
        if (mBtnDownload != null) {
            mBtnDownload.setText(BdResConstants.getStringResources(mContext,
                    "appswitch_btn_downlaoding"));
        }
        if (mDownloadIndicator != null) {
            mDownloadIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the extra file describing mTargetIntent, then hands the downloaded archive to the
     * system installer and closes this activity.
     */
    private void installApp() {
        generateMD5File(mTargetIntent);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Uses a plain file URI for the fixed download path, typed with INTENT_DATA_AND_TYPE.
        intent.setDataAndType(Uri.fromFile((new File(BdResConstants.DOWNLOAD_PATH_FILE))), INTENT_DATA_AND_TYPE);
        mContext.startActivity(intent);
        finish();
    }

    /**
     * Radio buttons are set by hand across the visible children, because the header row and the
     * adapter rows hold separate radio buttons.
     */
    private AdapterView.OnItemClickListener mListItemOnClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View child = mListView.getChildAt(i);
                if (child != null) {
                    RadioButton btnRadio = child
                            .findViewById(BdResConstants.getResourceId(mContext, "appswitchListItemBtnRadio"));
                    if (btnRadio != null) {
                        btnRadio.setChecked(false);
                    }
                }
            }
            RadioButton btnRadio = view
                    .findViewById(BdResConstants.getResourceId(mContext, "appswitchListItemBtnRadio"));
            if (btnRadio != null) {
                btnRadio.setChecked(true);
            }
            // Positions below the header count belong to the header. Choosing it ticks "always"
            // and enables OK only if the app is installed, or disables it while it is downloading;
            // otherwise OK keeps its current state.
            if (position < mListView.getHeaderViewsCount()) {
                mBtnAlways.setChecked(true);
                if (hasInstalled("com.baidu.browser.apps")) {
                    mBtnOk.setEnabled(true);
                } else if (BdDownloadHelper.getInstance(mContext).isDownloading()) {
                    mBtnOk.setEnabled(false);
                }
                mListView.setSelectionToHeader();
                mSelectedPackageName = "com.baidu.browser.apps";
            } else {
                if (mBtnSelected != null) {
                    mBtnSelected.setChecked(false);
                }
                mBtnAlways.setChecked(false);
                mBtnOk.setEnabled(true);
                // The list wraps the adapter in a HeaderViewListAdapter once a header is added, so
                // the cast reaches BdAppListAdapter through getWrappedAdapter.
                BdAppListAdapter adapter = (BdAppListAdapter) ((HeaderViewListAdapter) parent
                        .getAdapter()).getWrappedAdapter();
                // Changes a list position to an adapter index: with one header, list position 3 is
                // adapter item 2.
                position -= mListView.getHeaderViewsCount();
                adapter.setSelection(position);
                mSelectedPackageName = adapter.getItemPackageName(position);
            }
        }
    };

    /**
     * Only turns helper events into messages for mHandler; all view and status changes happen in
     * handleMessage.
     */
    private BdDownloadHelper.Listener mDownloadCallback = new BdDownloadHelper.Listener() {

        @Override
        public void onStatusEvent(BdDownloadHelper.DownloadStatus status, Bundle extra) {
            switch(status) {
            case ONPAUSE:
                Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_ONPAUSE);
                mHandler.sendMessage(msg);
                break;
            case ONRECEIVE:
                msg = mHandler.obtainMessage(MSG_DOWNLOAD_ONRECEIVE);
                long fileSize = extra.getLong("download_filelength");
                long currentSize = extra.getLong("download_transferredlength");
                if (fileSize != 0) {
                    // Percent sent in arg1; the multiply is done in long before dividing. Example:
                    // 3,000,000 of 12,000,000 gives 25. A length of 0 leaves arg1 at 0.
                    msg.arg1 = (int) (currentSize * 100 / fileSize);
                }
                mHandler.sendMessage(msg);
                break;
            case ONSUCCESS:
                msg = mHandler.obtainMessage(MSG_DOWNLOAD_ONSUCCESS);
                msg.setData(extra);
                mHandler.sendMessage(msg);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Created with the no-argument constructor during activity construction, so it runs messages
     * on that thread's looper, where views can be touched.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DOWNLOAD_ONSTART:
                break;
            case MSG_DOWNLOAD_ONRECEIVE:
                if (mDownloadIndicator != null) {
                    int percent = msg.arg1;
                    // A percent over 100 is treated as a stale task: a new download id from the
                    // current time is saved and startDownload runs again, which also disables OK
                    // and resets the label.
                    if (percent > PROGRESS_MAX) {
                        percent = 0;
                        BdDownloadHelper.getInstance(mContext).saveDownloadId(System.currentTimeMillis() + "");
                        startDownload();
                    }
                    mDownloadIndicator.setProgress(percent);
                    mDownloadIndicator.setVisibility(View.VISIBLE);
                }
                // Data arriving while marked paused means the transfer has resumed, so the label
                // and status switch back to downloading.
                if (mDownloadStatus == STATUS_DOWNLOAD_PAUSED) {
                    mBtnDownload.setText(BdResConstants.getStringResources(
                            mContext, "appswitch_btn_downlaoding"));
                    mDownloadStatus = STATUS_DOWNLOADING;
                }
                break;
            case MSG_DOWNLOAD_ONPAUSE:
                if (mBtnDownload != null) {
                    mBtnDownload.setText(BdResConstants.getStringResources(
                            mContext, "appswitch_btn_resume_downlaod"));
                    mBtnDownload.setVisibility(View.VISIBLE);
                }
                mDownloadStatus = STATUS_DOWNLOAD_PAUSED;
                break;
            // Sets the finished status, enables OK and shows the header radio, so the next OK
            // press goes to hasDownloaded and installApp.
            case MSG_DOWNLOAD_ONSUCCESS:
                if (mBtnOk != null) {
                    mBtnOk.setEnabled(true);
                }
                if (mDownloadIndicator != null) {
                    mDownloadIndicator.setProgress(PROGRESS_MAX);
                    mDownloadIndicator.setVisibility(View.GONE);
                }
                if (mBtnDownload != null) {
                    mBtnDownload.setText(BdResConstants.getStringResources(
                            mContext, "appswitch_btn_install"));
                    mBtnDownload.setVisibility(View.GONE);
                }
                if (mBtnSelected != null) {
                    mBtnSelected.setVisibility(View.VISIBLE);
                }

                mDownloadStatus = STATUS_DOWNLOAD_FINISHED;
                break;
            default:
                break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * The data string looks like "package:<name>", so the suffix check picks out the header app.
     * It hides the download controls, writes the extra file for mTargetIntent and closes without
     * launching anything itself.
     */
    private class AppInstalledReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                    && intent.getDataString().endsWith(
                            "com.baidu.browser.apps")) {
                mBtnSelected.setVisibility(View.VISIBLE);
                mBtnDownload.setVisibility(View.GONE);
                mDownloadIndicator.setVisibility(View.GONE);
                generateMD5File(mTargetIntent);
                finish();
            }
        }
    }

    /**
     * Writes one line, "version:1;action:<action>;data:<data>;type:<type>", into a new file in the
     * download folder named with the current time. Empty parts are left blank: a VIEW intent with
     * no data or type gives "version:1;action:android.intent.action.VIEW;data:;type:". Errors are
     * logged, not thrown.
     */
    private void generateMD5File(Intent intent) {
        StringBuilder builder = new StringBuilder();
        builder.append("version:1;");
        builder.append("action:");
        if (!TextUtils.isEmpty(intent.getAction())) {
            builder.append(intent.getAction());
        }
        builder.append(";");
        builder.append("data:");
        if (!TextUtils.isEmpty(intent.getDataString())) {
            builder.append(intent.getDataString());
        }
        builder.append(";");
        builder.append("type:");
        if (!TextUtils.isEmpty(intent.getType())) {
            builder.append(intent.getType());
        }

        FileOutputStream os = null;
        try {
            // The timestamp in the name means each call creates a separate file and does not
            // overwrite an earlier one.
            File file = new File(BdResConstants.DOWNLOAD_PATH_FOLDER + "baidubrowser_extra_" + System.currentTimeMillis() + ".md5");
            if (!file.exists()) {
                file.createNewFile();
            }
            os = new FileOutputStream(file);
            // getBytes() with no argument encodes using the platform's default charset.
            os.write(builder.toString().getBytes());
        } catch (FileNotFoundException e) {
            BdLog.e(e.toString());
        } catch (IOException e) {
            BdLog.e(e.toString());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                BdLog.e(e.toString());
            }
        }
    }
}
