/*
 * Hosts the long-press context menu of a WebView and routes its choices. showMemu has ini fill
 * three parallel lists of icon, item id and label resources from the hit-test result. When items
 * result, it builds a fresh BdPopMenu centred in this frame; otherwise it forwards phone, map and
 * email hits straight to the registered listener. ini also stores the result and an image flag,
 * which onItemClick reads after closing the menu, passing the result's extra string to the
 * listener method that matches the clicked id.
 */
package com.baidu.browser.explorer.frame.popmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.baidu.browser.explorer.frame.menu.BdFrameMenu;

import java.util.ArrayList;
import java.util.List;

public class BdPopMenuLayout extends FrameLayout implements BdFrameMenu.IItemClickListener {

    /**
     * May be null; every callback is skipped while it is unset.
     */
    private IPopMenuItemClickLisener mMenuItemClickLisener;
    private BdPopMenu                 mMenu;
    /**
     * Kept from the last showMemu call so that onItemClick can read its extra string after the
     * menu is gone.
     */
    private WebView.HitTestResult     mResult;
    /**
     * True only for image hits; ini resets it on every call.
     */
    private boolean                   mIsImageUrl = false;

    public BdPopMenuLayout(Context context) {
        super(context);
    }

    public BdPopMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BdPopMenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void showMemu(WebView.HitTestResult result) {
        // A null result changes nothing, and any menu already shown stays.
        if (null == result) {
            return;
        }
        List<BdFrameMenu.BdMenuItemModel> items = null;
        List<Integer> resIdList = new ArrayList<Integer>();
        List<Integer> idList = new ArrayList<Integer>();
        List<Integer> msgResIdList = new ArrayList<Integer>();
        // For hit types that ini does not handle, the lists stay empty and control falls to the
        // else branch.
        ini(result, resIdList, idList, msgResIdList);
        if(!resIdList.isEmpty() && null != idList && null != msgResIdList) {
            int size = resIdList.size();
            items = new ArrayList<BdFrameMenu.BdMenuItemModel>();
            BdFrameMenu.BdMenuItemModel item = null;
            // Index i of the three lists forms one item; ini fills them in step, two entries for a
            // link and three for an image.
            for(int i = 0; i < size; i++) {
                item = new BdFrameMenu.BdMenuItemModel();
                item.mResId = resIdList.get(i);
                item.mId = idList.get(i);
                // Turns the label's resource id into text here, so the menu receives ready
                // strings.
                item.mText = getContext().getString(msgResIdList.get(i));
                items.add(item);
            }
            // A menu still shown is released first, so the new one takes its place.
            release();
            mMenu = new BdPopMenu(getContext(), items);
            mMenu.setListener(this);
            if(this.indexOfChild(mMenu) == -1) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                addView(mMenu, params);
            }
            
            // The menu is marked open whether or not this layout was already visible.
            if(getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
            mMenu.setIsOpen(true);
        } 
        else {
            // Reached only when ini produced no items for this hit type.
            switch (result.getType()) {
            case WebView.HitTestResult.ANCHOR_TYPE:
            case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.EDIT_TEXT_TYPE:
                break;
            case WebView.HitTestResult.PHONE_TYPE:
                if(null != mMenuItemClickLisener) {
                    // For a phone hit, getExtra holds the number; for geo and email hits it holds
                    // the address.
                    mMenuItemClickLisener.onLongPressNumber(result.getExtra());
                }
                break;
            case WebView.HitTestResult.GEO_TYPE:
                if(null != mMenuItemClickLisener) {
                    mMenuItemClickLisener.onLongPressGEO(result.getExtra());
                }
                break;
            case WebView.HitTestResult.EMAIL_TYPE:
                if(null != mMenuItemClickLisener) {
                    mMenuItemClickLisener.onLongPressEmail(result.getExtra());
                }
                break;
            default:
                break;
            }
            
        }
    }
    
    public boolean isMenuOpen() {
        if(null != mMenu) {
            return mMenu.isMenuOpen();
        }
        return false;
    }

    private void ini(WebView.HitTestResult result, List<Integer> resIdList,
            List<Integer> idList, List<Integer> msgResIdList) {
        // Stored before the switch, so even a hit with no menu items replaces the previous result.
        mResult = result;
        mIsImageUrl = false;
        Context context = getContext();
        switch (result.getType()) {
        case WebView.HitTestResult.SRC_ANCHOR_TYPE:
            /**
            * 普通链接
            */
            idList.add(BdPopMenu.ID_POPMENU_COPY_LINK);
            idList.add(BdPopMenu.ID_POPMENU_OPEN_URL);
            // getIdentifier looks resources up by name in the app's own package at run time and
            // returns 0 when a name is not found.
            resIdList.add(context.getResources().getIdentifier("explorer_icon_menu_copy_link", "drawable", context.getPackageName()));
            resIdList.add(context.getResources().getIdentifier("explorer_icon_menu_open_new_window", "drawable", context.getPackageName()));
            
            msgResIdList.add(context.getResources().getIdentifier("explorer_menu_copy_link", "string", context.getPackageName()));
            msgResIdList.add(context.getResources().getIdentifier("explorer_menu_open_url", "string", context.getPackageName()));
            break;
        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
        case WebView.HitTestResult.IMAGE_TYPE:
            mIsImageUrl = true;
            idList.add(BdPopMenu.ID_POPMENU_COPY_LINK);
            idList.add(BdPopMenu.ID_POPMENU_OPEN_URL);
            idList.add(BdPopMenu.ID_POPMENU_SAVE_PIC);
            
            resIdList.add(context.getResources().getIdentifier("explorer_icon_menu_copy_link", "drawable", context.getPackageName()));
            resIdList.add(context.getResources().getIdentifier("explorer_icon_menu_open_new_window", "drawable", context.getPackageName()));
            resIdList.add(context.getResources().getIdentifier("explorer_icon_menu_save_pic", "drawable", context.getPackageName()));
            
            msgResIdList.add(context.getResources().getIdentifier("explorer_menu_copy_link", "string", context.getPackageName()));
            msgResIdList.add(context.getResources().getIdentifier("explorer_menu_open_url", "string", context.getPackageName()));
            msgResIdList.add(context.getResources().getIdentifier("explorer_menu_save_pic", "string", context.getPackageName()));
            break;
        case WebView.HitTestResult.PHONE_TYPE:
        case WebView.HitTestResult.GEO_TYPE:
        case WebView.HitTestResult.EMAIL_TYPE:
        case WebView.HitTestResult.EDIT_TEXT_TYPE:
        case WebView.HitTestResult.UNKNOWN_TYPE:
        default:
            break;
        }
    }

    public boolean closeMenu() {
        // Returns true only when this call hides the layout; when it is already GONE, nothing is
        // released and false is returned.
        if (getVisibility() != View.GONE) {
            setVisibility(View.GONE);
            release();
            return true;
        }
        return false;
    }

    public void release() {
        // Release, removal and clearing happen together, and a second call with no menu does
        // nothing.
        if (null != mMenu) {
            mMenu.release();
            removeView(mMenu);
            mMenu = null;
        }
    }

    public void setMenuItemClickLisener(IPopMenuItemClickLisener listener) {
        mMenuItemClickLisener = listener;
    }
    
    @Override
    public void onItemClick(int id) {
        // Closing releases the menu view, but mResult is kept, so the extra string below is still
        // available.
        closeMenu();
        if(null == mMenuItemClickLisener || null == mResult) {
            return;
        }
        // For link hits the extra is the link URL; for image hits it is the image URL.
        String url = mResult.getExtra();
        switch (id) {
        case BdPopMenu.ID_POPMENU_OPEN_URL:
            mMenuItemClickLisener.onOpenUrl(url);
            break;
        case BdPopMenu.ID_POPMENU_COPY_LINK:
            mMenuItemClickLisener.onCopyLink(mIsImageUrl, url);
            break;
        case BdPopMenu.ID_POPMENU_SHARE:
            mMenuItemClickLisener.onShareUrl(url);
            break;
        case BdPopMenu.ID_POPMENU_SAVE_PIC:
            mMenuItemClickLisener.onSavePic(url);
            break;
        default:
            break;
        }
    }
    
    /**
     * Callbacks for menu choices and direct long-press hits; each receives the hit-test result's
     * extra string.
     */
    public interface IPopMenuItemClickLisener {
        void onOpenUrl(String url);

        void onCopyLink(boolean isImageUrl, String url);

        void onShareUrl(String url);

        void onLongPressNumber(String url);

        void onLongPressGEO(String url);

        void onLongPressEmail(String url);

        void onSavePic(String url);
    }

}
