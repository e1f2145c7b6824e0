package com.baidu.browser.explorer.frame;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.CustomViewCallback;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

import com.baidu.android.appswitchsdk.BdAppSwitchManager;
import com.baidu.android.appswitchsdk.utils.BdDownloadHelper;
import com.baidu.browser.explorer.bbm.BdBBMPVStatistics;
import com.baidu.browser.explorer.bbm.BdBBMSearch;
import com.baidu.browser.explorer.download.BdDownLoadManager;
import com.baidu.browser.explorer.download.BdDownLoadManager.BannerFrom;
import com.baidu.browser.explorer.download.BdDownLoadManager.DialogType;
import com.baidu.browser.explorer.download.BdDownLoadManager.IDownLoadBrowserListener;
import com.baidu.browser.explorer.download.BdDownloadToastView;
import com.baidu.browser.explorer.download.BdNotificationClickReciever;
import com.baidu.browser.explorer.frame.menu.BdFrameMenuLayout;
import com.baidu.browser.explorer.frame.menu.BdFrameMenuLayout.IFrameMenuItemClickLisener;
import com.baidu.browser.explorer.frame.popmenu.BdPopMenuLayout;
import com.baidu.browser.explorer.frame.popmenu.BdPopMenuLayout.IPopMenuItemClickLisener;
import com.baidu.browser.explorer.frame.toolbar.BdToolBar;
import com.baidu.browser.explorer.frame.toolbar.BdToolbarButton;
import com.baidu.browser.explorer.net.BdNetManager;
import com.baidu.browser.explorer.net.BdUpdateWorker;
import com.baidu.browser.explorer.net.BdUpdateWorker.BdUpdateItem;
import com.baidu.browser.explorer.net.BdUpdateWorker.IUpdateListener;
import com.baidu.browser.explorer.utils.BdLog;
import com.baidu.browser.explorer.utils.BdToastUtil;
import com.baidu.browser.explorer.utils.BdUtil;
import com.baidu.browser.explorer.webview.BdExploreView;
import com.baidu.browser.explorer.webview.BdFullscreenHolder;
import com.baidu.browser.explorer.webview.BdWebView;
import com.baidu.browser.explorer.webview.IWebEvenListener;
import com.baidu.browser.explorer.webview.UploadHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 整体的浏览器框架根窗口<br/>
 * <br/>
 */
public class BdFrameWindowController implements OnClickListener, IWebEvenListener, OnLongClickListener,
        OnTouchListener, IFrameMenuItemClickLisener, IDownLoadBrowserListener {
    
    public static final int FILE_SELECTED = 4;
    
    /**
     * Package name passed to BdUtil.isBaiduBrowserExist, the download manager, the app switch
     * manager and BdUtil.openUrlInBrowser. The banner is shown and the download dialog offered
     * only while BdUtil.isBaiduBrowserExist reports this package as absent.
     */
    private static final String BAIDU_BROWSER_PACKAGENAME = "com.baidu.browser.apps";
    
    /**
     * Every script taken from sUpdateItem must start with this prefix before findVideoOnWebPage
     * passes it to loadUrl. A script without it is never injected.
     */
    private static final String VALID_JS_PREFIX = "javascript:";
    
    /** 用于把视频弹出窗口覆盖全屏的参数 */
    private static final LayoutParams COVER_SCREEN_PARAMS = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);
    
    /** 视频加载时显示的进度视图 */
    private View mVideoProgressView;
    
    /** 浏览器框架窗口 */
    private BdFrameWindow mFrameWindow;
    
    /** 浏览器内核的显示窗口 */
    private BdExploreView mExploreView;
    
    /** 内核进度条 */
    private ProgressBar mProgressBar;
    
    /** 浏览器底部工具栏 */
    private BdToolBar mToolBar;
    
    /** 下载或者打开其他浏览器提示 */
    private BdDownloadToastView mToastView;
    
    /** 框架弹出菜单 */
    private BdFrameMenuLayout mFrameMenuLayout;
    
    /** 长按事件弹出菜单 */
    private BdPopMenuLayout mPopMenuContainer;
    
    /** 是否正在加载网页中 */
    private boolean mIsLoading = false;
    
    /** 是否在刷新中 */
    private boolean mIsRefresh = false;
    
    /** 用于标记是否需要弹出框架弹出菜单 */
    private boolean mIsShowFrameMenu = true;
    
    /** 用于标记是否需要弹出长按弹出菜单 */
    private boolean mIsShowPopMenu = true;
    
    /**
     * The context given to the constructor. It is used for resource lookups by name, statistics,
     * toasts and every intent started here, which is why startDialer adds FLAG_ACTIVITY_NEW_TASK
     * in case this is not an Activity.
     */
    private Context mContext;
    
    /**
     * Stays null until setActivity is called. While it is null, these features are skipped: the
     * package check behind the banners, the download dialog, fullscreen video, open-in-browser and
     * the notification receiver.
     */
    private Activity mActivity;
    
    /**
     * Holder attached to the window's decor view while a custom fullscreen view is shown. A
     * non-null value means fullscreen is active, and both onPause and onHideCustomView test it.
     */
    private FrameLayout mFullscreenContainer;
    
    /**
     * The custom view currently on screen. While it is non-null, any further onShowCustomView
     * request is refused at once through its own callback.
     */
    private View mCustomView;
    
    /**
     * Told through onCustomViewHidden when onHideCustomView removes the fullscreen holder.
     */
    private CustomViewCallback mCustomViewCallback;
    
    /**
     * The orientation the activity requested before fullscreen began. onHideCustomView restores
     * it.
     */
    private int mOrientation;
    
    /** 框架弹出菜单响应事件监听器 */
    private IFrameMenuItemClickLisener mFrameMenuItemClickLisener;
    
    /**
     * Created in the constructor and set to null by release, so after onDesrory the
     * download-related checks fall back to their null branches.
     */
    private BdDownLoadManager mDownLoadManager;
    
    /**
     * Page URLs for which showAdvertisementToastView showed the WISE banner. onPageFinished shows
     * the banner again when the finished page's URL exactly equals one of them. The indexOf check
     * keeps entries unique, and nothing ever removes them.
     */
    private List<String> mMatchAdSearchUrl;
    
    /**
     * Registered on mActivity by setActivity. It is unregistered when another activity replaces it
     * and again in onDesrory.
     */
    private BdNotificationClickReciever mReceiver;
    
    /** 控制在全局保持一份配置文件更新内容 */
    private static BdUpdateItem sUpdateItem;
    
    /** 是否是UC转换而来 */
    private boolean mIsFromUCBrowser = false;
    
    /**
     * Loaded lazily from the "sug_browser_list" array resource on the first
     * showAdvertisementToastView call, then kept. Each entry is compared against the lowercased
     * referrer.
     */
    private String[] mSugBrowserList;
    
    /**
     * Created on the first openFileChooser call and reused afterwards. onDesrory answers any
     * pending choice with RESULT_CANCELED so the page's callback is not left waiting.
     */
    private UploadHandler mUploadHandler;
    
    /**
     * Supplied through setHandler. While it is null, loadUrlAsynchronously does nothing and
     * returns false, so shouldOverrideUrlLoading leaves the original URL to the WebView.
     */
    private Handler mHandler;
    
    /**
     * 设置是否显示框架菜单
     * 
     * @param aIsShowFrameMenu
     */
    public void setIsShowFrameMenu(boolean aIsShowFrameMenu) {
        // The flag is stored even when the menu does not exist yet, because onMenu reads it before
        // opening the frame menu.
        mIsShowFrameMenu = aIsShowFrameMenu;
        if (mFrameMenuLayout != null) {
            mFrameMenuLayout.setVisibility(aIsShowFrameMenu ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * 设置下载链接的监听器
     * 
     * @param aDownLoadListener 下载监听器
     */
    public void setDonwloadListener(DownloadListener aDownLoadListener) {
        // A null listener is ignored, so this method cannot clear a listener that was already set.
        if (mExploreView != null && aDownLoadListener != null) {
            mExploreView.setDownloadListener(aDownLoadListener);
        }
    }
    
    /** 获取是否需要显示框架菜单 */
    public boolean isShowFrameMenu() {
        return mIsShowFrameMenu;
    }
    
    /**
     * 设置是否显示长按弹出菜单
     * 
     * @param aIsShowPopMenu
     */
    public void setIShowPopMenu(boolean aIsShowPopMenu) {
        // The flag is stored first because handleWebViewHitEven checks it before every long-press
        // menu.
        mIsShowPopMenu = aIsShowPopMenu;
        if (mPopMenuContainer != null) {
            mPopMenuContainer.setVisibility(aIsShowPopMenu ? View.VISIBLE : View.GONE);
        }
    }
    
    /** 获取是否显示长按弹出菜单 */
    public boolean isShowPopMenu() {
        return mIsShowPopMenu;
    }
    
    /**
     * 初始化整体的浏览器框架窗口
     * 
     * @param aContext
     */
    public BdFrameWindowController(Context aContext) {
        // Order matters here: mFrameWindow must exist before the set* calls. Each protected
        // create* method also stores the view it builds in a field. An override that skips storing
        // the field makes the later null checks silently turn that feature off.
        super();
        mContext = aContext;
        mFrameWindow = new BdFrameWindow(aContext);
        
        /** 创建浏览器内核显示窗口 */
        mFrameWindow.setExploreView(createExploreView(aContext, this, this));
        
        /** 创建底部工具栏 */
        mFrameWindow.setToolBar(createToolBar(aContext, this));
        
        /** 创建下载提示栏 */
        mFrameWindow.setToastView(createToastView(aContext, this));
        
        /** 创建顶部栏目菜单 */
        mFrameWindow.setFrameMenu(createFrameMenu(aContext, this, this));
        
        /** 创建长按地址元素弹出菜单 */
        mFrameWindow.setPopMenu(createPopMenu(aContext, this));
        
        // The download manager is given a back-reference to this controller. release later cancels
        // its notification and drops it.
        mDownLoadManager = new BdDownLoadManager(mContext);
        
        mDownLoadManager.setFrameWindowController(this);
        
        // Starts empty; showAdvertisementToastView adds URLs and isMatchAdSearchUrl reads them.
        mMatchAdSearchUrl = new ArrayList<String>();
        
    }
    
    /**
     * 创建内核显示窗口
     * 
     * @param aContext
     * @param aWebEvenListener
     * @param aLongClickListener
     * @return
     */
    protected BdExploreView createExploreView(Context aContext, IWebEvenListener aWebEvenListener,
            OnLongClickListener aLongClickListener) {
        
        // Uses mContext, which in the constructor is the same object as aContext. The progress bar
        // is taken from the explore view, and onProgressChanged later posts its updates onto that
        // bar's queue.
        mExploreView = new BdExploreView(mContext);
        mExploreView.setOnLongClickListener(aLongClickListener);
        mExploreView.setWebEvenListener(aWebEvenListener);
        mProgressBar = mExploreView.getProgressBar();
        return mExploreView;
    }
    
    /**
     * 创建长按地址元素弹出菜单
     * 
     * @param aContext
     * @return
     */
    protected View createPopMenu(Context aContext, OnTouchListener aOnTouchListener) {
        
        // Hidden until handleWebViewHitEven shows a menu. Touches on the container reach onTouch,
        // which closes the menu, so the container acts as a dismiss mask.
        mPopMenuContainer = new BdPopMenuLayout(aContext);
        mPopMenuContainer.setVisibility(View.GONE);
        mPopMenuContainer.setOnTouchListener(aOnTouchListener);
        return mPopMenuContainer;
    }
    
    /**
     * 创建顶部栏目菜单
     * 
     * @param aContext
     * @param aOnTouchListener
     * @param aIFrameMenuItemClickLisener
     * @return
     */
    protected View createFrameMenu(Context aContext, OnTouchListener aOnTouchListener,
            IFrameMenuItemClickLisener aIFrameMenuItemClickLisener) {
        // Hidden until onMenu opens it. Item clicks come back to this controller, which forwards
        // them to mFrameMenuItemClickLisener.
        mFrameMenuLayout = new BdFrameMenuLayout(aContext);
        mFrameMenuLayout.setVisibility(View.GONE);
        mFrameMenuLayout.setOnTouchListener(aOnTouchListener);
        mFrameMenuLayout.setMenuItemClickLisener(aIFrameMenuItemClickLisener);
        return mFrameMenuLayout;
    }
    
    /**
     * 创建底部菜单
     * 
     * @param aContext
     * @param aOnClickListener
     * @return
     */
    protected View createToolBar(Context aContext, OnClickListener aOnClickListener) {
        
        // Each button's ID is what onClick switches on and what getButtonById looks up later. The
        // icons are found by drawable name at runtime, and getIdentifier returns 0 when a name is
        // missing from the host package.
        mToolBar = new BdToolBar(aContext);
        
        mToolBar.addButton(BdToolBar.TopBarPostion.First, BdToolBar.ID_BACK, aContext.getResources()
                .getIdentifier("explorer_icon_toolbar_back", "drawable", aContext.getPackageName()), aOnClickListener);
        
        mToolBar.addButton(BdToolBar.TopBarPostion.Second, BdToolBar.ID_GO, aContext.getResources()
                .getIdentifier("explorer_icon_toolbar_forward", "drawable", aContext.getPackageName()),
                aOnClickListener);
        
        mToolBar.addButton(BdToolBar.TopBarPostion.Third, BdToolBar.ID_REFRESH, aContext.getResources()
                .getIdentifier("explorer_icon_toolbar_refresh", "drawable", aContext.getPackageName()),
                aOnClickListener);
        
        mToolBar.addButton(BdToolBar.TopBarPostion.Last, BdToolBar.ID_MENU, aContext.getResources()
                .getIdentifier("explorer_icon_toolbar_more", "drawable", aContext.getPackageName()), aOnClickListener);
        
        return mToolBar;
    }
    
    /**
     * 创建下载或者打开其他浏览器的Toast提示
     * 
     * @param aContext
     * @param aOnClickListener
     */
    private BdDownloadToastView createToastView(Context aContext, OnClickListener aOnClickListener) {
        // Registers this controller rather than aOnClickListener. Clicks on the OK button, the
        // close button and the toast body therefore all reach the non-toolbar branch of onClick.
        // The toast stays GONE until showOrHideAdBanner shows it.
        mToastView = new BdDownloadToastView(aContext);
        mToastView.getOkButton().setOnClickListener(this);
        mToastView.getCloseButton().setOnClickListener(this);
        mToastView.setOnClickListener(this);
        mToastView.setVisibility(View.GONE);
        return mToastView;
    }
    
    /**
     * 注册菜单上下文
     * 
     * @param aActivity
     */
    public void registerForContextMenu(Activity aActivity) {
        if (aActivity != null && mFrameWindow != null) {
            // Registers the whole frame window, so a long press anywhere on it can raise the
            // activity's context menu.
            aActivity.registerForContextMenu(mFrameWindow);
        }
    }
    
    /**
     * 获得框架根窗口
     * 
     * @return 返回框架根窗口mFrameWindow
     */
    public BdFrameWindow getFrameWindow() {
        return mFrameWindow;
    }
    
    /**
     * 加载网页
     * 
     * @param url 目标网页地址
     */
    public void loadUrl(final String url) {
        // After loading, the launch is recorded and the banner is judged with an empty referrer.
        // An empty referrer never matches a list entry. With mIsFromUCBrowser false the banner is
        // therefore hidden. With the flag true, a toast, a network, a manager and no download
        // running, the else branch shows it.
        if (mExploreView != null && !TextUtils.isEmpty(url)) {
            mExploreView.loadUrl(url);
            new BdBBMPVStatistics().pvSDKLaunch(mContext.getPackageName(), BdExplorerConfig.SDK_VERSION, url);
            showAdvertisementToastView("", url);
        }
    }
    
    /**
     * Unlike the one-argument form, this one judges the banner only when a referrer is given. An
     * empty referrer leaves the banner exactly as it was.
     */
    public void loadUrl(final String url, String aReferrer) {
        if (mExploreView != null && !TextUtils.isEmpty(url)) {
            mExploreView.loadUrl(url);
            new BdBBMPVStatistics().pvSDKLaunch(mContext.getPackageName(), BdExplorerConfig.SDK_VERSION, url);
            if (!TextUtils.isEmpty(aReferrer)) {
                showAdvertisementToastView(aReferrer, url);
            }
        }
    }
    
    /**
     * Posting defers onOpenUrl until after the current shouldOverrideUrlLoading callback returns.
     * A true result tells the WebView not to load the URL itself. With no handler or an empty URL
     * it returns false, so the WebView handles the original URL.
     */
    private boolean loadUrlAsynchronously(final String aUrl) {
        if (mHandler != null && !TextUtils.isEmpty(aUrl)) {
            mHandler.post(new Runnable() {
                public void run() {
                    onOpenUrl(aUrl);
                }
            });
            return true;
        }
        return false;
    }
    
    private void showAdvertisementToastView(String aReferrer, String aUrl) {
        // The condition is true when mIsFromUCBrowser is false, or the toast, network or manager
        // is missing, or a download is running. In that case the banner depends on a referrer
        // match. Otherwise the flag alone shows the WISE banner.
        if (!mIsFromUCBrowser || mToastView == null || BdUtil.getNetWorkState(mContext) == null
                || mDownLoadManager == null || mDownLoadManager.isDownLoading()) {
            
            if (mSugBrowserList == null) {
                mSugBrowserList = mContext.getResources().getStringArray(
                        mContext.getResources().getIdentifier("sug_browser_list", "array", mContext.getPackageName()));
            }
            for (String sugBrowser : mSugBrowserList) {
                // A match needs the lowercased referrer to equal or contain an entry; for example,
                // "Foo.Example.Net" contains the entry "example". It also needs the package
                // absent, a network, and no download running or paused. The first match shows the
                // banner, records the URL and returns; if nothing matches, the banner is hidden.
                if (!TextUtils.isEmpty(aReferrer)
                        && (aReferrer.toLowerCase().equals(sugBrowser) || aReferrer.toLowerCase().contains(sugBrowser))
                        && mToastView != null && !BdUtil.isBaiduBrowserExist(mActivity, BAIDU_BROWSER_PACKAGENAME)
                        && BdUtil.getNetWorkState(mContext) != null && mDownLoadManager != null
                        && !mDownLoadManager.isDownLoadingOrPause()) {
                    showOrHideAdBanner(BannerFrom.WISE, true);
                    if (!TextUtils.isEmpty(aUrl) && mMatchAdSearchUrl != null && mMatchAdSearchUrl.indexOf(aUrl) == -1) {
                        mMatchAdSearchUrl.add(aUrl);
                    }
                    return;
                }
            }
            showOrHideAdBanner(BannerFrom.WISE, false);
        } else {
            showOrHideAdBanner(BannerFrom.WISE, true);
        }
    }
    
    /**
     * postInvalidate schedules a redraw so the button shows its new enabled state.
     */
    private void setButtonEnable(BdToolbarButton aBtn, boolean aEnable) {
        if (aBtn != null) {
            aBtn.setEnabled(aEnable);
            aBtn.postInvalidate();
        }
    }
    
    /**
     * 刷新当前页面
     */
    public void refresh() {
        if (mExploreView != null) {
            mExploreView.reload();
            // The flag stops onPageFinished from showing the search banner again after a reload.
            // onPageFinished resets it at its end.
            mIsRefresh = true;
        }
    }
    
    /**
     * 转到下一页
     */
    public void goForward() {
        if (mExploreView != null && mExploreView.canGoForward()) {
            mExploreView.goForward();
        }
    }
    
    /**
     * 返回上一页
     * <br/>
     * 返回 true 跳转到向上一个网页 false 不能再跳转
     * 
     * @return
     */
    public boolean goBack() {
        // Stops an active load first, even when there is no history to go back to. It returns true
        // only when a back entry existed. A false result lets onKeyUp pass the back key on to the
        // activity.
        if (mExploreView != null) {
            if (mIsLoading) {
                mExploreView.stopLoading();
            }
            if (mExploreView.canGoBack()) {
                mExploreView.goBack();
                return true;
            }
        }
        return false;
    }
    
    private String getUrlFromUri(String aUrl, String invalidPrefix) {
        if (!TextUtils.isEmpty(aUrl) && !TextUtils.isEmpty(invalidPrefix)) {
            if (aUrl.startsWith(invalidPrefix)) {
                int prefixLen = invalidPrefix.length();
                if (aUrl.length() > prefixLen) {
                    return "http://" + aUrl.substring(prefixLen);
                }
                
            }
        }
        
        return aUrl;
    }
    
    /**
     * 处理键盘操作
     * 
     * @param aKeyCode
     * @return true 表示拦截后续消息  false 表示继续往更低层响应
     */
    protected boolean handleKeyEven(int aKeyCode) {
        
        // Handles only the back key. Unlike goBack, it does not stop a load in progress, and it
        // returns false when there is no history.
        boolean ret = false;
        switch (aKeyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mExploreView != null && mExploreView.canGoBack()) {
                mExploreView.goBack();
                ret = true;
            }
            break;
        default:
            break;
        }
        return ret;
    }
    
    /**
     * 处理网页的元素长按事件
     * 
     * @param aWebView
     * @return true 表示拦截后续消息  false 表示继续往更低层响应
     */
    private boolean handleWebViewHitEven(WebView aWebView) {
        // Unknown and edit-text targets return false, so the long press goes on to default
        // handling such as text selection. Every other target consumes the event, even when
        // mIsShowPopMenu keeps the menu from appearing.
        HitTestResult hitTestResult = aWebView.getHitTestResult();
        if (null == hitTestResult) {
            return false;
        }
        int type = hitTestResult.getType();
        if (type == HitTestResult.UNKNOWN_TYPE) {
            return false;
        }
        if (type == HitTestResult.EDIT_TEXT_TYPE) {
            return false;
        }
        if (mPopMenuContainer != null && mIsShowPopMenu) {
            mPopMenuContainer.showMemu(hitTestResult);
        }
        return true;
    }
    
    /**
     * 通知网页开始装载
     */
    public void onPageStarted(WebView aWebView, String aUrl, Bitmap aIcon) {
        
        // onClick reads this flag to choose between stop and reload, and goBack reads it to decide
        // whether to stop first.
        mIsLoading = true;
        
        // The buttons are looked up once. Each update is posted onto its button's own queue, so it
        // runs on that view's thread, and canGoBack and canGoForward are read when the runnable
        // runs, not when it is posted.
        final BdToolbarButton backButton = mToolBar != null ? mToolBar.getButtonById(BdToolBar.ID_BACK) : null;
        final BdToolbarButton goButton = mToolBar != null ? mToolBar.getButtonById(BdToolBar.ID_GO) : null;
        final BdToolbarButton refreshButton = mToolBar != null ? mToolBar.getButtonById(BdToolBar.ID_REFRESH) : null;
        
        if (backButton != null) {
            backButton.post(new Runnable() {
                public void run() {
                    setButtonEnable(backButton, mExploreView != null ? mExploreView.canGoBack() : false);
                }
            });
        }
        
        if (goButton != null) {
            goButton.post(new Runnable() {
                public void run() {
                    setButtonEnable(goButton, mExploreView != null ? mExploreView.canGoForward() : false);
                }
            });
        }
        
        if (refreshButton != null) {
            refreshButton.post(new Runnable() {
                public void run() {
                    // While a page loads, the refresh button shows the stop icon. This matches
                    // onClick, which stops loading while mIsLoading is true.
                    refreshButton.setIconBitmap(mToolBar.getStopIconBitmap(mContext.getResources().getIdentifier(
                            "explorer_icon_toolbar_stop", "drawable", mContext.getPackageName())));
                    refreshButton.invalidate();
                }
            });
        }
        
    }
    
    /**
     * 通知网页已加载完成
     */
    public void onPageFinished(WebView aWebView, String aUrl) {
        mIsLoading = false;
        
        final BdToolbarButton backBtn = mToolBar != null ? mToolBar.getButtonById(BdToolBar.ID_BACK) : null;
        final BdToolbarButton goBtn = mToolBar != null ? mToolBar.getButtonById(BdToolBar.ID_GO) : null;
        final BdToolbarButton refreshBtn = mToolBar != null ? mToolBar.getButtonById(BdToolBar.ID_REFRESH) : null;
        
        if (refreshBtn != null) {
            refreshBtn.post(new Runnable() {
                public void run() {
                    // The normal refresh icon comes back once loading ends. onClick will now
                    // reload instead of stop.
                    refreshBtn.setIconBitmap(mToolBar.getRefreshIconBitmap(mContext.getResources().getIdentifier(
                            "explorer_icon_toolbar_refresh", "drawable", mContext.getPackageName())));
                    refreshBtn.invalidate();
                }
            });
        }
        
        if (backBtn != null) {
            backBtn.post(new Runnable() {
                public void run() {
                    setButtonEnable(backBtn, mExploreView != null ? mExploreView.canGoBack() : false);
                }
            });
        }
        
        if (goBtn != null) {
            goBtn.post(new Runnable() {
                public void run() {
                    setButtonEnable(goBtn, mExploreView != null ? mExploreView.canGoForward() : false);
                }
            });
        }
        
        if (mExploreView != null) {
            
            // A page whose URL was recorded for the banner shows it again, unless a download is
            // running or this load came from refresh. When no manager exists, the banner shows. An
            // unrecorded URL hides the banner only when mIsFromUCBrowser is false; otherwise it
            // stays as it was.
            if (isMatchAdSearchUrl(mExploreView.getUrl(), mMatchAdSearchUrl)) {
                if (mDownLoadManager == null
                        || (mDownLoadManager != null && !mDownLoadManager.isDownLoading() && !mIsRefresh)) {
                    showOrHideAdBanner(BannerFrom.WISE, true);
                }
            } else if (!mIsFromUCBrowser) {
                showOrHideAdBanner(BannerFrom.WISE, false);
            }
        }
        // Video detection runs after the banner decision. mIsRefresh is cleared last so the whole
        // callback sees the refresh state.
        findVideoOnWebPage(aUrl);
        mIsRefresh = false;
    }
    
    private void findVideoOnWebPage(String aUrl) {
        // Does nothing before onInit has filled sUpdateItem or after onDesrory has cleared it.
        if ((TextUtils.isEmpty(aUrl)) || (sUpdateItem == null)) {
            return;
        }
        
        try {
            // A URL that matches the search pattern gets the click script. Any other URL gets the
            // find-video script, except that the hard-coded host pattern calls onFoundVedio
            // directly without injecting anything. Patterns come from the network update, so an
            // invalid or missing pattern throws inside matches; the catch logs it and skips
            // detection.
            if (aUrl.matches(sUpdateItem.getSearchPattern())) {
                if (mExploreView != null
                        && !TextUtils.isEmpty(sUpdateItem.getClickkWiseVideoButtonJs())
                        && sUpdateItem.getClickkWiseVideoButtonJs().startsWith(
                                BdFrameWindowController.VALID_JS_PREFIX)) {
                    mExploreView.loadUrl(sUpdateItem.getClickkWiseVideoButtonJs());
                }
            } else {
                if (!TextUtils.isEmpty(sUpdateItem.getFindVideoJs())
                        && sUpdateItem.getFindVideoJs().startsWith(BdFrameWindowController.VALID_JS_PREFIX)) {
                    if (aUrl.matches("^http://m.pptv.com/.*$")) {
                        onFoundVedio();
                    } else {
                        if (mExploreView != null) {
                            mExploreView.loadUrl(sUpdateItem.getFindVideoJs());
                        }
                    }
                }
            }
        } catch (Exception e) {
            BdLog.printStackTrace(e);
        }
        
    }
    
    /**
     * Skips setVisibility when the view is already in that state, so repeated banner updates do
     * not trigger needless relayouts.
     */
    private void setViewVisibility(View aView, int aVisibility) {
        if (aView != null && aView.getVisibility() != aVisibility) {
            aView.setVisibility(aVisibility);
        }
    }
    
    // 启动拨号器
    private void startDialer(String aNumber) {
        // Builds the dial URI by concatenation; for example, number "12345" becomes "tel:12345".
        // The dialer opens with the number filled in but does not place the call. A missing dialer
        // app is logged, not thrown.
        String telUrl = "tel:";
        telUrl += aNumber;
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (mContext != null) {
                mContext.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            BdLog.printStackTrace(e);
        }
    }
    
    // 启动短信收发器
    private void startMessager(String aNumber, String aBody) {
        // 目标号码
        Uri uri = Uri.parse("sms:" + aNumber);
        // Puts the optional body into the "sms_body" extra, and it may be null. Any failure to
        // start the activity is only logged.
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // 短信内容体
        it.putExtra("sms_body", aBody);
        try {
            mContext.startActivity(it);
        } catch (Exception e) {
            BdLog.printStackTrace(e);
        }
    }
    
    /**
     * 选择新的网页（路由）事件
     */
    public boolean shouldOverrideUrlLoading(WebView aWebView, String aUrl) {
        
        // Returning true means this controller handled the URL and the WebView must not load it.
        // Returning false lets the WebView load it. Any exception in the branches below ends in
        // false.
        if (TextUtils.isEmpty(aUrl)) {
            return false;
        }
        try {
            if (aUrl.startsWith("bds://")) {
                Uri uri = Uri.parse(aUrl);
                // 打开Url类型和处理
                String host = uri.getHost();
                if ("openurl".equals(host)) {
                    return loadUrlAsynchronously(BdUtil.handleAladingOpenUrl(mContext, aUrl));
                }
            } else if (aUrl.startsWith("bdread://")) {
                // The rewritten http URL is used from here on. The novel dialog is offered only
                // when the shared novel pattern equals the built-in default string exactly and
                // showDownloadBrowserDialog agrees. Otherwise the page loads asynchronously.
                aUrl = getUrlFromUri(aUrl, "bdread://");
                if ((sUpdateItem != null) && ("^.*baidu.com.*appui=alaxs.*$".equals(sUpdateItem.getNovelPattern()))
                        && showDownloadBrowserDialog(DialogType.NOVEL, aUrl)) {
                    return true;
                }
                return loadUrlAsynchronously(aUrl);
            } else if (aUrl.startsWith("baidumap://")) {
                // This scheme is consumed without any action, so such links do nothing.
                return true;
            } else if (aUrl.startsWith("wtai://")) {
                int prefixLength = "wtai://wp/wc;".length();
                if (aUrl.length() > prefixLength) {
                    startDialer(aUrl.substring(prefixLength));
                    return true;
                }
            } else if (aUrl.startsWith("tel:")) {
                // Unlike startDialer, this intent has no NEW_TASK flag and no handler of its own.
                // A failure reaches the outer catch and returns false.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(aUrl));
                mContext.startActivity(intent);
                return true;
            } else if (aUrl.startsWith("sms:")) {
                String number = null;
                String body = null;
                // "sms:123?body=hi" gives number "123" and body "hi"; "sms:123" gives number "123"
                // and a null body. substring(4) skips the "sms:" scheme, and a query that does not
                // start with "body=" leaves the body null.
                int pos = aUrl.indexOf("?");
                if (pos == -1) {
                    number = aUrl.substring(4);
                } else {
                    number = aUrl.substring(4, pos);
                    Uri uri = Uri.parse(aUrl);
                    String query = uri.getQuery();
                    if (query != null) {
                        if (query.startsWith("body=")) {
                            body = query.substring(5);
                        }
                    }
                }
                startMessager(number, body);
                return true;
            } else if (aUrl.startsWith("mailto:")) {
                // The mailto parts become ACTION_SEND extras. The single recipient is wrapped in
                // an array because EXTRA_EMAIL takes a string array.
                MailTo mailTo = MailTo.parse(aUrl);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
                intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
                intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                mContext.startActivity(intent);
                return true;
            } else if (aUrl.startsWith("rtsp:")) {
                // Streaming URLs are handed to whichever app handles ACTION_VIEW for them.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
                mContext.startActivity(intent);
                return true;
            } else if (aUrl.matches(getNovelPattern())) {
                if (showDownloadBrowserDialog(DialogType.NOVEL, aUrl)) {
                    return true;
                }
            } else if (aWebView instanceof BdWebView) {
                BdWebView lWebView = ((BdWebView) aWebView);
                // The prompt URL is cleared before the dialog, so a single prompt offers the video
                // dialog at most once, even if the dialog is refused.
                if (!TextUtils.isEmpty(lWebView.getPromptUrl())) {
                    lWebView.setPromptUrl("");
                    if (showDownloadBrowserDialog(DialogType.VIDEO, aUrl)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            BdLog.printStackTrace(e);
        }
        
        return false;
    }
    
    /**
     * 用户按键事件，是webview_Callback中的底层方法
     */
    public boolean shouldOverrideKeyEvent(WebView aWebView, KeyEvent aKeyEvent) {
        // Never intercepts keys; onKeyUp handles them instead.
        return false;
    }
    
    /**
     * 通知当前网页的装载进度
     */
    public void onProgressChanged(WebView aWebView, final int aNewProgress) {
        
        // The progress value is captured in a final parameter and applied on the progress bar's
        // queue. After release, mExploreView is null and the update is dropped.
        if (mProgressBar != null) {
            mProgressBar.post(new Runnable() {
                public void run() {
                    if (mExploreView != null) {
                        mExploreView.setProgress(aNewProgress);
                    }
                }
            });
        }
    }
    
    public void onReceivedTitle(WebView aWebView, String aTitle, String aUrl) {
        
    }
    
    public void onReceivedError(WebView aWebView, int aErrorCode, String aDesc, String aFailingUrl) {
        
    }
    
    /**
     * 工具栏上按钮触发事件
     */
    public void onClick(View aView) {
        
        // Toolbar buttons are told apart by ID. Every other view that reaches here came from the
        // download toast registered in createToastView.
        if (aView instanceof BdToolbarButton) {
            if (mFrameWindow == null) {
                return;
            }
            
            switch (aView.getId()) {
            case BdToolBar.ID_BACK://返回按钮
                // Back first closes an open menu. It navigates only when no menu was open.
                if (closeMenu()) {
                    return;
                }
                goBack();
                break;
            case BdToolBar.ID_GO://下一页
                goForward();
                break;
            case BdToolBar.ID_REFRESH://刷新/停止按钮
                // Mirrors the icon set in onPageStarted and onPageFinished: stop while loading,
                // reload otherwise.
                if (mIsLoading) {
                    if (mExploreView != null) {
                        mExploreView.stopLoading();
                    }
                } else {
                    refresh();
                }
                break;
            case BdToolBar.ID_MENU://菜单
                onMenu();
                break;
            default:
                break;
            }
        } else {
            // The OK button or the toast body starts the manager's OK action with the current URL.
            // The click is then logged under the banner's origin, and the banner is hidden and
            // reset to UNKNOW. The close button only hides it.
            if (mToastView != null && mDownLoadManager != null && aView.equals(mToastView.getOkButton())
                    || aView.equals(mToastView)) {
                
                mDownLoadManager.onClickOKButton(mActivity, BAIDU_BROWSER_PACKAGENAME, getCurUrl());
                
                if (mDownLoadManager.getBannerFrom() == BannerFrom.VIDEO) {
                    new BdBBMPVStatistics().pvDownLoadBrowser("banner_video_dl");
                } else if (mDownLoadManager.getBannerFrom() == BannerFrom.WISE) {
                    new BdBBMPVStatistics().pvDownLoadBrowser("banner_serach_dl");
                }
                showOrHideAdBanner(BannerFrom.UNKNOW, false);
            } else if (mToastView != null && aView.equals(mToastView.getCloseButton())) {
                showOrHideAdBanner(BannerFrom.UNKNOW, false);
            }
        }
    }
    
    /** 触发底层菜单按钮事件 */
    private boolean onMenu() {
        // An open pop menu takes priority and is just closed. Otherwise the frame menu is asked to
        // open with the current title and URL, provided it is enabled. The result tells onKeyUp
        // whether the menu key was consumed.
        if (mPopMenuContainer != null && mPopMenuContainer.closeMenu()) {
            return true;
        }
        if (mFrameMenuLayout != null && mIsShowFrameMenu) {
            String title = "";
            String url = "";
            if (mExploreView != null) {
                title = mExploreView.getTitle();
                url = mExploreView.getUrl();
            }
            return mFrameMenuLayout.onMenu(title, url);
        }
        return false;
    }
    
    /** 触摸菜单遮罩区域时关闭菜单 */
    public boolean onTouch(View aView, MotionEvent aEvent) {
        // Only the two menu containers register this listener, so touches on the masks close their
        // menus and are consumed.
        if (onTouchMenuContainer(aView)) {
            return true;
        }
        return false;
    }
    
    protected boolean onTouchMenuContainer(View aView) {
        // Compares against the container views themselves, so only a touch on the mask area
        // reaches here.
        if (aView.equals(mPopMenuContainer)) {
            mPopMenuContainer.closeMenu();
            return true;
        }
        if (aView.equals(mFrameMenuLayout)) {
            mFrameMenuLayout.closeMenu();
            return true;
        }
        return false;
    }
    
    /**
     * 处理返回键和菜单键
     */
    public boolean onKeyUp(int aKeyCode, KeyEvent aEvent) {
        // The back key is tried in this order: leave fullscreen video, close a menu, go back in
        // history. When all three fail it returns false, so the activity receives the key.
        if (aKeyCode == KeyEvent.KEYCODE_BACK) {
            if (onHideCustomView()) {
                return true;
            }
            if (closeMenu()) {
                return true;
            }
            if (goBack()) {
                return true;
            }
        } else if (aKeyCode == KeyEvent.KEYCODE_MENU) {
            return onMenu();
        }
        return false;
    }
    
    /** 关闭当前打开的菜单，有菜单被关闭时返回 true */
    protected boolean closeMenu() {
        // The pop menu wins when both are open. If the pop menu reports open but its closeMenu
        // returns false, the frame menu is not tried and the method returns false.
        if (mPopMenuContainer != null && mPopMenuContainer.isMenuOpen()) {
            if (mPopMenuContainer.closeMenu()) {
                return true;
            }
        } else if (mFrameMenuLayout != null && mFrameMenuLayout.isMenuOpen()) {
            mFrameMenuLayout.closeMenu();
            return true;
        }
        return false;
    }
    
    /** 接收长按点击事件 */
    public boolean onLongClick(View aView) {
        // Long presses from any non-WebView source are not handled.
        if (aView instanceof WebView) {
            return handleWebViewHitEven((WebView) aView);
        }
        return false;
    }
    
    /**
     * 设置框架菜单选项监听器 
     * 
     * @param aFrameMenuItemClickLisener
     */
    public void setFrameMenuItemClickLisener(IFrameMenuItemClickLisener aFrameMenuItemClickLisener) {
        // The frame menu reports item clicks to this controller. onCopyUrl, onOpenInBrowser,
        // onExit and onSendWebPage forward them to this listener when it is set.
        mFrameMenuItemClickLisener = aFrameMenuItemClickLisener;
    }
    
    /**
     * 设置长按弹出窗口菜单选项监听器
     * 
     * @param aIPopMenuItemClickLisener
     */
    public void setPopMenuItemClickLisener(IPopMenuItemClickLisener aIPopMenuItemClickLisener) {
        // A null listener is ignored, and so is a call made after release.
        if (mPopMenuContainer != null && aIPopMenuItemClickLisener != null) {
            mPopMenuContainer.setMenuItemClickLisener(aIPopMenuItemClickLisener);
        }
    }
    
    /**
     * 初始化浏览器内核的其它设置
     *
     * @param aActivity 调用者本身
     */
    public synchronized static void onInit(Activity aActivity) {
        // Static and synchronized, so concurrent callers run it once while sUpdateItem is null.
        // Stored preferences load first, so the search URL, statistics URL and the fingerprint
        // sent by checkUrlsUpdate all start from saved values. The network check runs last because
        // it reads the fingerprint. Exceptions are only logged.
        try {
            if ((sUpdateItem == null) && (aActivity != null)) {
                sUpdateItem = new BdUpdateItem();
                BdParseUrlsHander.loadPreference(aActivity, sUpdateItem);
                setSearchUrl(aActivity, new BdBBMSearch(), sUpdateItem);
                BdNetManager.getInstance().onInit(aActivity);
                BdBBMPVStatistics.init((sUpdateItem != null) ? sUpdateItem.getStaticUrl() : null);
                BdAppSwitchManager.getInstance().init(aActivity, false, "web");
                BdAppSwitchManager.getInstance().setAlwaysPackageName(aActivity, BAIDU_BROWSER_PACKAGENAME);
                reSet(aActivity);
                checkUrlsUpdate(aActivity, new BdBBMSearch());
            }
        } catch (Exception exception) {
            BdLog.printStackTrace(exception);
        }
    }
    
    private static void setSearchUrl(Activity aActivity, BdBBMSearch aSearch, BdUpdateItem aUpdateItem) {
        // Needs a non-empty search parameter URL. An empty result from BdBBMSearch keeps the
        // earlier search URL.
        if ((aSearch == null) || (aUpdateItem == null) || (TextUtils.isEmpty(aUpdateItem.getSearchParamUrl()))) {
            return;
        }
        String searchUrl = aSearch.getSearchUrl(aActivity, aUpdateItem.getSearchParamUrl());
        if (!TextUtils.isEmpty(searchUrl)) {
            aUpdateItem.setSearchUrl(searchUrl);
        }
    }
    
    private static void checkUrlsUpdate(final Activity aActivity, final BdBBMSearch aSearch) {
        // Each non-empty response field that differs replaces the shared value, and empty fields
        // keep the old one. A new search parameter URL also recomputes the full search URL. Any
        // change at all saves the shared item to preferences, so the next onInit starts from it.
        BdUpdateWorker worker = new BdUpdateWorker();
        worker.setUpdateListener(new IUpdateListener() {

            public void onUpdateSucceseed(String aResponse) {
                BdUpdateItem updateItem = new BdUpdateItem();
                BdParseUrlsHander.parseUpdateContent(aResponse, updateItem);
                if ((sUpdateItem != null) && (updateItem != null)) {
                    boolean isContentChanged = false;
                    if (!TextUtils.isEmpty(updateItem.getFingerPint())
                            && !updateItem.getFingerPint().equals(sUpdateItem.getFingerPint())) {
                        sUpdateItem.setFingerPint(updateItem.getFingerPint());
                        isContentChanged = true;
                    }
                    if (!TextUtils.isEmpty(updateItem.getSearchParamUrl())
                            && !updateItem.getSearchParamUrl().equals(sUpdateItem.getSearchParamUrl())) {
                        sUpdateItem.setSearchParamUrl(updateItem.getSearchParamUrl());
                        setSearchUrl(aActivity, aSearch, sUpdateItem);
                        isContentChanged = true;
                    }
                    if (!TextUtils.isEmpty(updateItem.getSuggestUrl())
                            && !updateItem.getSuggestUrl().equals(sUpdateItem.getSuggestUrl())) {
                        sUpdateItem.setSuggestUrl(updateItem.getSuggestUrl());
                        isContentChanged = true;
                    }
                    if (!TextUtils.isEmpty(updateItem.getStaticUrl())
                            && !updateItem.getStaticUrl().equals(sUpdateItem.getStaticUrl())) {
                        sUpdateItem.setStaticUrl(updateItem.getStaticUrl());
                        isContentChanged = true;
                    }
                    if (!TextUtils.isEmpty(updateItem.getNovelPattern())
                            && !updateItem.getNovelPattern().equals(sUpdateItem.getNovelPattern())) {
                        sUpdateItem.setNovelPattern(updateItem.getNovelPattern());
                        isContentChanged = true;
                    }
                    if (!TextUtils.isEmpty(updateItem.getFindVideoJs())
                            && !updateItem.getFindVideoJs().equals(sUpdateItem.getFindVideoJs())) {
                        sUpdateItem.setFindVideoJs(updateItem.getFindVideoJs());
                        isContentChanged = true;
                    }
                    if (!TextUtils.isEmpty(updateItem.getClickkWiseVideoButtonJs())
                            && !updateItem.getClickkWiseVideoButtonJs().equals(
                                    sUpdateItem.getClickkWiseVideoButtonJs())) {
                        sUpdateItem.setClickkWiseVideoButtonJs(updateItem.getClickkWiseVideoButtonJs());
                        isContentChanged = true;
                    }
                    if (!TextUtils.isEmpty(updateItem.getSearchPattern())
                            && !updateItem.getSearchPattern().equals(sUpdateItem.getSearchPattern())) {
                        sUpdateItem.setSearchPattern(updateItem.getSearchPattern());
                        isContentChanged = true;
                    }
                    if (isContentChanged) {
                        BdParseUrlsHander.savePreference(aActivity, sUpdateItem);
                    }
                }
            }
            
            // A failed update keeps the current shared values unchanged.
            public void onUpdateFail() {}
            
        });
        // sUpdateItem must be non-null at this point. onInit calls this only after creating it.
        worker.startNet("http://uil.cbs.baidu.com/udata/getmultidata", sUpdateItem.getFingerPint());
    }
    
    /** 获取搜索的Url */
    public static String getSearchUrl(Context aContext) {
        // Falls back to a built-in search URL until an update provides one. The context argument
        // is not read.
        if ((sUpdateItem != null) && (!TextUtils.isEmpty(sUpdateItem.getSearchUrl()))) {
            return sUpdateItem.getSearchUrl();
        }
        return "http://m.baidu.com/s?tn=bmbadr&pu=%2Csz%401320_480%2Cosname%40baidubrowser"
                + "%2Ccua%40768_1184_android_4.5.0.0_320%2Ccut%40Nexus-4_4.2.2_17_LGE%2Cctv%402"
                + "%2Ccfrom%401002264t%2Ccen%40cuid_cua_cut%2Ccsrc%40app_box_txt&from=1002264t&word=";
    }
    
    /** 获取搜索建议的Url */
    public static String getSuggestUrl() {
        // Falls back to a built-in suggest URL while the shared item is missing or has none.
        if ((sUpdateItem != null) && (!TextUtils.isEmpty(sUpdateItem.getSuggestUrl()))) {
            return sUpdateItem.getSuggestUrl();
        }
        return "http://uil.cbs.baidu.com/sug/rich?wiseonly=1&wd=";
    }
    
    /** 获取小说Url的正则表达式 */
    private static String getNovelPattern() {
        // shouldOverrideUrlLoading matches every link against this, so a pattern is always
        // returned, either the updated one or the default.
        if ((sUpdateItem != null) && (!TextUtils.isEmpty(sUpdateItem.getNovelPattern()))) {
            return sUpdateItem.getNovelPattern();
        }
        return "^.*baidu.com.*appui=alaxs.*$";
    }
    
    /**
     * 暂停WebView所有处理
     */
    public void onPause() {
        if (mExploreView != null) {
            // Leaving fullscreen first removes the holder from the decor view and restores the
            // saved orientation before the WebView pauses.
            if (mFullscreenContainer != null) {
                onHideCustomView();
            }
            mExploreView.onPause();
        }
    }
    
    /**
     * 恢复WebView所有处理
     */
    public void onResume() {
        if (mExploreView != null) {
            mExploreView.onResume();
        }
    }
    
    /** 销毁浏览器内核的其它设置 */
    public void onDesrory() {
        BdNetManager.getInstance().onDestroy();
        // Clearing the shared item makes the next onInit rebuild it. Until then,
        // findVideoOnWebPage and the URL getters use their defaults in every instance.
        sUpdateItem = null;
        if (mDownLoadManager != null) {
            BdDownloadHelper.getInstance(mContext).removeListener(mDownLoadManager);
        }
        BdAppSwitchManager.getInstance().quit(mContext);
        release();
        // A file chooser still waiting gets a RESULT_CANCELED answer so the page's callback
        // completes.
        if (mUploadHandler != null && !mUploadHandler.isHandled()) {
            mUploadHandler.onActivityResult(Activity.RESULT_CANCELED, null);
            mUploadHandler = null;
        }
        if (mActivity != null && mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    
    /** 实现复制链接 */
    public void onCopyUrl(String aUrl) {
        // The copy itself is left to the listener; without one, nothing happens.
        if (mFrameMenuItemClickLisener != null) {
            mFrameMenuItemClickLisener.onCopyUrl(aUrl);
        }
    }
    
    /** 在浏览器中打开页面 */
    public void onOpenInBrowser(String aUrl) {
        if (mFrameMenuItemClickLisener != null) {
            mFrameMenuItemClickLisener.onOpenInBrowser(aUrl);
        }
        // The statistic is sent even when no listener is set. The URL opens in a browser only
        // after setActivity.
        new BdBBMPVStatistics().pvSDKOpenInBrowser(mContext.getPackageName(), BdExplorerConfig.SDK_VERSION, aUrl,
                BdExplorerConfig.CHANNEL);
        
        if (mActivity != null) {
            BdUtil.openUrlInBrowser(mActivity, aUrl, BAIDU_BROWSER_PACKAGENAME);
        }
    }
    
    /** 界面响应退出 */
    public void onExit() {
        if (mFrameMenuItemClickLisener != null) {
            mFrameMenuItemClickLisener.onExit();
        }
    }
    
    /**
     * 释放所有资源</br>
     * </p>
     * 自定义内核的资源释放，可以在此添加
     */
    private void release() {
        // After this, view-dependent methods hit their null checks and do nothing. The frame
        // window's children are detached before each part is torn down.
        mVideoProgressView = null;
        if (mFrameWindow != null) {
            mFrameWindow.removeAllViews();
            mFrameWindow = null;
        }
        
        if (mExploreView != null) {
            if (mExploreView != null) {
                mExploreView.onPause();
                mExploreView.clearCache(false);
                mExploreView.destroy();
                mExploreView = null;
            }
        }
        if (mFrameMenuLayout != null) {
            mFrameMenuLayout.release();
            mFrameMenuLayout = null;
        }
        
        if (mPopMenuContainer != null) {
            mPopMenuContainer.release();
            mPopMenuContainer = null;
        }
        
        if (mToolBar != null) {
            mToolBar.release();
            mToolBar = null;
        }
        
        if (mDownLoadManager != null) {
            // Cancels the download notification before the manager is dropped.
            mDownLoadManager.cancelNotification();
            mDownLoadManager = null;
        }
    }
    
    /** 恢复那期间的所有设置 */
    public static void reSet(Context aContext) {
        // Delegates to BdDownLoadManager; onInit calls it while it sets up.
        BdDownLoadManager.reSet(aContext);
    }
    
    public void onSendWebPage(String aTitle, String aUrl) {
        if (mFrameMenuItemClickLisener != null) {
            mFrameMenuItemClickLisener.onSendWebPage(aTitle, aUrl);
        }
        // The statistic is recorded whether or not a listener handled the send.
        new BdBBMPVStatistics().pvSDKSendWebPage(mContext.getPackageName(), BdExplorerConfig.SDK_VERSION, aUrl);
    }
    
    /**
     * 长按元素弹出菜单显示回调接口
     */
    public interface IShowHitTestResultPopMenuListener {
        
        /**
         * 监听长按响应的元素类型
         * @param aResult 长按元素结果 查看{HitTestResult}
         */
        void onShowHitTestResultPopMenu(HitTestResult aResult);
    }
    
    /**
     * 关闭浏览器是的清理工作需要传入此参数
     * @param aActivity
     */
    public void setActivity(Activity aActivity) {
        // The receiver on the previous activity is unregistered before the switch, so replacing or
        // clearing the activity never leaves it registered there. Passing null only unregisters.
        if (mActivity != null && mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
        }
        mActivity = aActivity;
        if (mActivity != null) {
            mReceiver = new BdNotificationClickReciever();
            IntentFilter intentFilter = new IntentFilter("com.baidu.browser.explorer.download");
            mActivity.registerReceiver(mReceiver, intentFilter);
        }
    }
    
    /**
     * 判断是否正在下载
     * @return
     */
    public boolean isDownLoading() {
        // Reports false once release has dropped the manager.
        if (mDownLoadManager != null) {
            return mDownLoadManager.isDownLoading();
        }
        return false;
    }
    
    /**
     * 获取当前正在浏览的页面网址
     * @return
     */
    public String getCurUrl() {
        // Returns an empty string after release instead of null.
        if (mExploreView != null) {
            return mExploreView.getUrl();
        }
        return "";
    }
    
    private void setFullscreen(Activity aActivity, boolean aEnable) {
        int bits = aEnable ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0;
        // FLAG_FULLSCREEN is used as the mask, so only that bit changes. It is set for true and
        // cleared for false, and all other window flags stay as they were.
        aActivity.getWindow().setFlags(bits, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    private boolean isMatchAdSearchUrl(String aCurUrl, List<String> aMatchUrlList) {
        boolean flag = false;
        if (aMatchUrlList != null && aMatchUrlList.size() > 0 && !TextUtils.isEmpty(aCurUrl)) {
            for (String matchUrl : aMatchUrlList) {
                if (aCurUrl.equals(matchUrl)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }
    
    /** 用于提供第三方轻量级toast */
    public void showToast(String aMessage) {
        // Empty messages are ignored.
        if (!TextUtils.isEmpty(aMessage) && (mContext != null)) {
            BdToastUtil.showLongToast(mContext, aMessage);
        }
    }
    
    public Handler getHandler() {
        return mHandler;
    }
    
    public void setHandler(Handler aHandler) {
        mHandler = aHandler;
    }
    
    /**
     * onPageFinished and showAdvertisementToastView read this flag when they decide the search
     * banner.
     */
    public void setIsFromUCBrowser(boolean isFromUCBrowser) {
        mIsFromUCBrowser = isFromUCBrowser;
    }
    
    @Override
    public void onShowCustomView(View aView, CustomViewCallback aCallback) {
        // Needs an activity and a callback. While a custom view already shows, the new request is
        // refused through its callback. The current orientation is saved, and the view is wrapped
        // in the holder, reused if one exists. The holder then covers the decor view and the
        // fullscreen flag is set.
        if (mActivity != null) {
            if (aCallback == null) {
                return;
            }
            if (mCustomView != null) {
                aCallback.onCustomViewHidden();
                return;
            }
            
            mOrientation = mActivity.getRequestedOrientation();
            
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            if (mFullscreenContainer == null) {
                mFullscreenContainer = new BdFullscreenHolder(mActivity);
            }
            mFullscreenContainer.addView(aView, COVER_SCREEN_PARAMS);
            decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
            mCustomView = aView;
            setFullscreen(mActivity, true);
            mCustomViewCallback = aCallback;
        }
    }
    
    @Override
    public void onShowCustomView(View aView, int aRequestedOrientation, CustomViewCallback aCallback) {
        // Same as the two-argument form, except it always builds a new holder and also applies the
        // requested orientation. onHideCustomView later restores the saved one.
        if (mActivity != null) {
            if (aCallback == null) {
                return;
            }
            if (mCustomView != null) {
                aCallback.onCustomViewHidden();
                return;
            }
            mOrientation = mActivity.getRequestedOrientation();
            
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            mFullscreenContainer = new BdFullscreenHolder(mActivity);
            mFullscreenContainer.addView(aView, COVER_SCREEN_PARAMS);
            decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
            mCustomView = aView;
            setFullscreen(mActivity, true);
            mCustomViewCallback = aCallback;
            mActivity.setRequestedOrientation(aRequestedOrientation);
        }
    }
    
    @Override
    public boolean onHideCustomView() {
        // Returns false when no fullscreen view is shown, so onKeyUp tries its next step.
        // Otherwise the steps of onShowCustomView are undone, the callback is notified, and the
        // result is true so the back key is consumed.
        if (mActivity != null) {
            if (mFullscreenContainer == null) {
                return false;
            }
            setFullscreen(mActivity, false);
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            decor.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mActivity.setRequestedOrientation(mOrientation);
            return true;
        }
        return false;
    }
    
    @Override
    public View getVideoLoadingProgressView() {
        // Inflated once from the named layout and then cached. release drops the cache.
        if (mVideoProgressView == null && mContext != null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            mVideoProgressView = inflater.inflate(mContext.getResources().getIdentifier(
                    "explorer_vedio_progressbar", "layout", mContext.getPackageName()), null);
        }
        return mVideoProgressView;
    }
    
    @Override
    public void onOpenUrl(String aUrl) {
        // bdread links are rewritten to http before loading. loadUrlAsynchronously already passes
        // rewritten URLs, so this matters only for other callers.
        if (mExploreView != null && !TextUtils.isEmpty(aUrl)) {
            if (aUrl.startsWith("bdread://")) {
                aUrl = getUrlFromUri(aUrl, "bdread://");
                mExploreView.loadUrl(aUrl);
            } else {
                mExploreView.loadUrl(aUrl);
            }
        }
    }
    
    @Override
    public boolean onFoundVedio() {
        // Returns true only when the video banner was requested: toast present, a network, a
        // manager and no download running. showOrHideAdBanner may still hide it when the package
        // is present.
        boolean flag = false;
        if ((mToastView == null) || (BdUtil.getNetWorkState(mContext) == null) || (mDownLoadManager == null)
                || mDownLoadManager.isDownLoading()) {
            
        } else {
            showOrHideAdBanner(BannerFrom.VIDEO, true);
            flag = true;
        }
        return flag;
    }
    
    /** 获取用户的Activity */
    public Activity getActivity() {
        return mActivity;
    }
    
    /**
     * 显示或者隐藏广告栏
     * @param aBannerFrom
     * @param aIsShowBanner
     */
    public void showOrHideAdBanner(final BannerFrom aBannerFrom, final boolean aIsShowBanner) {
        // The work is posted onto the toast's queue, so it runs on its view thread. A show request
        // becomes a hide when the package is installed or there is no network. The banner origin
        // is recorded so onClick can tag its statistic, and it resets to UNKNOW whenever the
        // banner hides.
        if (mToastView != null) {
            mToastView.post(new Runnable() {

                @Override
                public void run() {
                    if (aIsShowBanner) {
                        if (!BdUtil.isBaiduBrowserExist(mActivity, BAIDU_BROWSER_PACKAGENAME)
                                && BdUtil.getNetWorkState(mContext) != null) {
                            setViewVisibility(mToastView, View.VISIBLE);
                            if (mDownLoadManager != null) {
                                mDownLoadManager.setBannerFrom(aBannerFrom);
                            }
                        } else {
                            setViewVisibility(mToastView, View.GONE);
                            if (mDownLoadManager != null) {
                                mDownLoadManager.setBannerFrom(BannerFrom.UNKNOW);
                            }
                        }
                    } else {
                        setViewVisibility(mToastView, View.GONE);
                        if (mDownLoadManager != null) {
                            mDownLoadManager.setBannerFrom(BannerFrom.UNKNOW);
                        }
                    }
                }
            });
            
        }
    }
    
    /** 是否显示下载百度浏览器的类型 */
    private boolean showDownloadBrowserDialog(DialogType aType, String aUrl) {
        // Offered only when no download is running or paused and an activity is set. A true result
        // makes shouldOverrideUrlLoading cancel the WebView's own load. This controller is passed
        // as the dialog's listener.
        if ((mDownLoadManager != null) && (!mDownLoadManager.isDownLoadingOrPause()) && (mActivity != null)) {
            mDownLoadManager.showDownLoadBrowserDlg(mActivity, BAIDU_BROWSER_PACKAGENAME, aType, aUrl, this);
            return true;
        }
        return false;
    }
    
    public void openFileChooser(ValueCallback<Uri> aUploadFile, String aAcceptType, String aCapture) {
        // One UploadHandler is reused for every chooser request until onDesrory.
        if (mUploadHandler == null) {
            mUploadHandler = new UploadHandler(this);
        }
        mUploadHandler.openFileChooser(aUploadFile, aAcceptType, aCapture);
    }
    
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Every activity result is passed to the upload handler whenever one exists.
        if (mUploadHandler != null) {
            mUploadHandler.onActivityResult(aResultCode, aData);
        }
    }
}
