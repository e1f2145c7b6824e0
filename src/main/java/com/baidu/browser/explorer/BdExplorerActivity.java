/*
 * Wraps a BdFrameWindowController. onCreate initialises it, registers this activity as its menu,
 * pop-menu and download listener, shows its frame window and loads the launching intent's URL when
 * there is one. Lifecycle, key and activity-result events are forwarded to the controller. Menu
 * callbacks become platform intents: share through an ACTION_SEND chooser, copy to the clipboard,
 * dial, map and mail. Pictures and page downloads are handed to the system DownloadManager.
 */
package com.baidu.browser.explorer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.DownloadListener;

import com.baidu.browser.explorer.frame.BdFrameWindowController;
import com.baidu.browser.explorer.frame.menu.BdFrameMenuLayout.IFrameMenuItemClickLisener;
import com.baidu.browser.explorer.frame.popmenu.BdPopMenuLayout.IPopMenuItemClickLisener;

/**
 * Hosts the browser frame: sets the controller going on the intent's URL and hands it the
 * activity's events. Each menu callback is one plain platform action.
 */
public class BdExplorerActivity extends Activity implements IFrameMenuItemClickLisener,
        IPopMenuItemClickLisener, DownloadListener {

    private BdFrameWindowController mController;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // The static initialisation runs before the controller instance is built.
        BdFrameWindowController.onInit(this);
        mController = new BdFrameWindowController(this);
        mController.setActivity(this);
        mController.setHandler(new Handler());
        mController.setFrameMenuItemClickLisener(this);
        mController.setPopMenuItemClickLisener(this);
        mController.setDonwloadListener(this);
        setContentView(mController.getFrameWindow());
        // An intent without data opens the frame with no page loaded.
        Uri data = getIntent().getData();
        if (data != null) {
            mController.loadUrl(data.toString());
        }
    }

    @Override
    public boolean onKeyUp(int aKeyCode, KeyEvent aEvent) {
        // The controller sees the key first. The activity's default handling, such as finishing on
        // back, runs only when the controller does not consume it.
        return mController.onKeyUp(aKeyCode, aEvent) || super.onKeyUp(aKeyCode, aEvent);
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // The result goes to the controller alone; super is not called.
        mController.onActivityResult(aRequestCode, aResultCode, aData);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mController.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mController.onResume();
    }

    @Override
    protected void onDestroy() {
        // The controller is torn down before the activity's own destruction.
        mController.onDesrory();
        super.onDestroy();
    }

    @Override
    public void onSendWebPage(String aTitle, String aUrl) {
        share(aTitle, aUrl);
    }

    @Override
    public void onCopyUrl(String aUrl) {
        copy(aUrl);
    }

    @Override
    public void onOpenInBrowser(String aUrl) {
        // The controller opens the page in the browser itself.
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onOpenUrl(String aUrl) {
        mController.onOpenUrl(aUrl);
    }

    @Override
    public void onCopyLink(boolean aIsImageUrl, String aUrl) {
        copy(aUrl);
    }

    @Override
    public void onShareUrl(String aUrl) {
        share(null, aUrl);
    }

    @Override
    public void onLongPressNumber(String aNumber) {
        // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + aNumber)));
    }

    @Override
    public void onLongPressGEO(String aAddress) {
        // A geo URI at 0,0 with a q query asks a map app to search for the address. Encoding keeps
        // spaces and commas in the address intact.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(aAddress))));
    }

    @Override
    public void onLongPressEmail(String aAddress) {
        // ACTION_SENDTO with a mailto URI limits the choice to mail apps.
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + aAddress)));
    }

    @Override
    public void onSavePic(String aUrl) {
        // A saved picture is an ordinary download, with no MIME type.
        download(aUrl, null);
    }

    @Override
    public void onDownloadStart(String aUrl, String aUserAgent, String aContentDisposition,
            String aMimetype, long aContentLength) {
        // The user agent, content disposition and length are not passed on; the DownloadManager
        // fetches the URL itself.
        download(aUrl, aMimetype);
    }

    /** Enqueues one DownloadManager request for aUrl, with aMimetype when there is one. */
    private void download(String aUrl, String aMimetype) {
        // DownloadManager.Request throws IllegalArgumentException for URIs that are not http or
        // https.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(aUrl));
        // With no MIME type, the DownloadManager works it out itself.
        if (!TextUtils.isEmpty(aMimetype)) {
            request.setMimeType(aMimetype);
        }
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * onShareUrl passes a null title, which leaves both the subject and the chooser title empty.
     */
    private void share(String aTitle, String aUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, aTitle);
        intent.putExtra(Intent.EXTRA_TEXT, aUrl);
        startActivity(Intent.createChooser(intent, aTitle));
    }

    private void copy(String aUrl) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The URL serves as both the clip's label and its text.
        clipboard.setPrimaryClip(ClipData.newPlainText(aUrl, aUrl));
    }
}
