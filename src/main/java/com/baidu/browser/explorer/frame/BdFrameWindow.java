/*
 * Lays out a browser frame from up to six optional child views: a title bar at the top, the page
 * view below it, a toolbar pinned to the bottom, a toast just above the toolbar, a frame menu
 * under the title bar and a pop menu from the very top. Each setter stores its view and adds it as
 * a child. Only views that are non-null and VISIBLE are measured and placed. onMeasure gives the
 * page view the height left over after the title bar and toolbar, and onLayout stacks the
 * children, each centred horizontally through BdCanvasUtil.
 */
package com.baidu.browser.explorer.frame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.browser.explorer.frame.toolbar.BdToolBar;
import com.baidu.browser.explorer.utils.BdCanvasUtil;
import com.baidu.browser.explorer.utils.BdScreenUtil;

public class BdFrameWindow extends ViewGroup {

    /*
     * WebView完整视图，包括WebView及上下左右。
     */
    private View mTitlebar;
    private View mToolBar;
    private View mExploreView;
    private View mFrameMenuContainer;
    private View mPopMenuContainer;
    private View mToastView;

    /**
     * A colour int of 0 is fully transparent, so the frame itself paints no visible background.
     */
    private static final int WEBVIEW_BACKGROUND_COLOR = 0;
    private Context mContext;

    /**
     * Padding in dp that is taken off the page view's width; both are zero, so the page view gets
     * the full width.
     */
    private static final int PADDING_LEFT = 0;
    private static final int PADDING_RIGHT = 0;

    public BdFrameWindow(Context context) {
        super(context);
        mContext = context;
        setBackgroundColor(WEBVIEW_BACKGROUND_COLOR);
    }

    public BdFrameWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setBackgroundColor(WEBVIEW_BACKGROUND_COLOR);
    }

    public BdFrameWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setBackgroundColor(WEBVIEW_BACKGROUND_COLOR);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions come from the measured size set in onMeasure, which is always the full spec
        // size, not from l, t, r and b.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int left = 0;
        int top = 0;
        int nextTop = top;
        // Bottom edge of the title bar; it stays 0 when the title bar is hidden, so the frame menu
        // then starts at the top.
        int mask = 0;

        if (isViewVisible(mTitlebar)) {
            left = BdCanvasUtil.getAlignCenterLeft(width, mTitlebar);
            mTitlebar.layout(left, top, left + mTitlebar.getMeasuredWidth(),
                        top + mTitlebar.getMeasuredHeight());
            // Example: a 120 px title bar gives mask = nextTop = 120, so the page view starts at y
            // = 120.
            mask = nextTop = top + mTitlebar.getMeasuredHeight();
        }

        if (isViewVisible(mExploreView)) {
            left = BdCanvasUtil.getAlignCenterLeft(width, mExploreView);
            top = nextTop;
            mExploreView.layout(left, top, left + mExploreView.getMeasuredWidth(),
                    top + mExploreView.getMeasuredHeight());
        }

        if (isViewVisible(mToolBar)) {
            left = BdCanvasUtil.getAlignCenterLeft(width, mToolBar);
            // Bottom-aligned; for example, a 1184 px frame with a 144 px toolbar gives top = 1040.
            top = height - mToolBar.getMeasuredHeight();
            mToolBar.layout(left, top, left + mToolBar.getMeasuredWidth(),
                    top + mToolBar.getMeasuredHeight());
        }

        if (isViewVisible(mToastView)) {
            left = BdCanvasUtil.getAlignCenterLeft(width, mToastView);
            top = height - mToastView.getMeasuredHeight();
            // Sits just above the toolbar: a 100 px toast gives 1184 - 100 - 144 = 940.
            if (isViewVisible(mToolBar)) {
                top -= mToolBar.getMeasuredHeight();
            }
            mToastView.layout(left, top, left + mToastView.getMeasuredWidth(),
                    top + mToastView.getMeasuredHeight());
        }

        if (isViewVisible(mFrameMenuContainer)) {
            left = BdCanvasUtil.getAlignCenterLeft(width, mFrameMenuContainer);
            top = mask;
            mFrameMenuContainer.layout(left, top, left + mFrameMenuContainer.getMeasuredWidth(),
                    top + mFrameMenuContainer.getMeasuredHeight());
        }

        if (isViewVisible(mPopMenuContainer)) {
            left = BdCanvasUtil.getAlignCenterLeft(width, mPopMenuContainer);
            // Starts at 0 and overlaps the title bar; its measured height leaves out only the
            // toolbar, so it ends at the toolbar's top edge.
            top = 0;
            mPopMenuContainer.layout(left, top, left + mPopMenuContainer.getMeasuredWidth(),
                    top + mPopMenuContainer.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The frame always takes the spec sizes whatever their mode, so it fills what the parent
        // offers.
        setMeasuredDimension(parentWidth, parentHeight);

        int marginHeight = 0;
        int titleBarHeight = 0;
        if (isViewVisible(mTitlebar)) {
            // Uses the frame's width spec and a height derived from the title bar's layout params;
            // addView supplies default params when none were set.
            mTitlebar.measure(widthMeasureSpec,
                    getChildMeasureSpec(heightMeasureSpec, 0, mTitlebar.getLayoutParams().height));
            titleBarHeight = mTitlebar.getMeasuredHeight();
            marginHeight += titleBarHeight;
        }

        if (isViewVisible(mToolBar)) {
            // The toolbar height is fixed from BdToolBar.TOPBAR_HEIGHT converted from dp, and its
            // own layout params are ignored.
            int toolBarHeight = BdScreenUtil.dip2Px(mContext, BdToolBar.TOPBAR_HEIGHT);
            mToolBar.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(toolBarHeight, MeasureSpec.EXACTLY));
            marginHeight += toolBarHeight;
        }

        if (isViewVisible(mExploreView)) {
            // Example: 1184 - 120 - 144 = 920 px. No clamp is applied if the bars together exceed
            // the frame.
            int exploreViewHeight = parentHeight - marginHeight;
            int exploreViewWidth = parentWidth
                    - BdScreenUtil.dip2Px(mContext, PADDING_LEFT + PADDING_RIGHT);
            int exploreWidthSpec = MeasureSpec.makeMeasureSpec(exploreViewWidth, MeasureSpec.EXACTLY);
            int exploreHeightSpec =
                    MeasureSpec.makeMeasureSpec(exploreViewHeight, MeasureSpec.EXACTLY);
            mExploreView.measure(exploreWidthSpec, exploreHeightSpec);
        }

        if (isViewVisible(mToastView)) {
            // The toast gets the frame's specs unchanged, so it can size itself up to the whole
            // frame.
            mToastView.measure(widthMeasureSpec, heightMeasureSpec);
        }

        if (isViewVisible(mFrameMenuContainer)) {
            // Space between the title bar and the toolbar, e.g. 1184 - 144 - 120 = 920.
            // heightMeasureSpec is overwritten here, but later children rebuild their heights from
            // parentHeight.
            int menuViewContainerHeight = parentHeight;
            if (isViewVisible(mToolBar)) {
                menuViewContainerHeight -= mToolBar.getMeasuredHeight();
            }
            menuViewContainerHeight -= titleBarHeight;
            heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(menuViewContainerHeight, MeasureSpec.EXACTLY);
            mFrameMenuContainer.measure(widthMeasureSpec, heightMeasureSpec);
        }

        if (isViewVisible(mPopMenuContainer)) {
            // Excludes only the toolbar, e.g. 1184 - 144 = 1040, matching its layout from y = 0.
            int menuViewContainerHeight = parentHeight;
            if (isViewVisible(mToolBar)) {
                menuViewContainerHeight -= mToolBar.getMeasuredHeight();
            }
            heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(menuViewContainerHeight, MeasureSpec.EXACTLY);
            mPopMenuContainer.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * A null view, or one that is INVISIBLE or GONE, is treated as absent for both measuring and
     * layout.
     */
    private boolean isViewVisible(View view) {
        boolean visible = false;
        if ((view != null) && (view.getVisibility() == View.VISIBLE)) {
            visible = true;
        }
        return visible;
    }

    /**
     * The order of setter calls sets child order, and views added later draw on top. Calling a
     * setter again adds the new view without removing the old one, which stays a child but is no
     * longer measured or placed. addView throws if the view already has a parent.
     */
    protected void setExploreView(View exploreView) {
        mExploreView = exploreView;
        if (mExploreView != null) {
            addView(mExploreView);
        }
    }

    protected void setTitleBar(View titleBar) {
        mTitlebar = titleBar;
        if (mTitlebar != null) {
            addView(mTitlebar);
        }
    }

    protected void setToolBar(View toolbar) {
        mToolBar = toolbar;
        if (mToolBar != null) {
            addView(mToolBar);
        }

    }

    protected void setFrameMenu(View menu) {
        mFrameMenuContainer = menu;
        if (mFrameMenuContainer != null) {
            addView(mFrameMenuContainer);
        }
    }

    protected void setPopMenu(View menu) {
        mPopMenuContainer = menu;
        if (mPopMenuContainer != null) {
            addView(mPopMenuContainer);
        }
    }

    protected void setToastView(View toast) {
        mToastView = toast;
        if (mToastView != null) {
            addView(mToastView);
        }
    }
}
