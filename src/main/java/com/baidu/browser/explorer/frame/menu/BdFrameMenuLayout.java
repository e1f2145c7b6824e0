/*
 * A translucent overlay that hosts a BdFrameMenu pinned to its bottom edge and turns menu taps
 * into share, copy-link, open-in-browser and exit callbacks for the page last shown. onMenu
 * toggles between showMemu and closeMenu. showMemu stores the title and url, builds the four-item
 * menu on first use and makes the overlay visible, while closeMenu hides the whole overlay. Those
 * two methods keep this layout's visibility and the menu's open flag in step, and onItemClick
 * closes the overlay before dispatching, so any item tap dismisses it.
 */
package com.baidu.browser.explorer.frame.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BdFrameMenuLayout extends FrameLayout implements BdFrameMenu.IItemClickListener {
    
    /**
     * Black with alpha 0x4c, so content beneath the overlay shows through dimmed.
     */
    private static final int BG_COLOR = 0x4c000000;
    
    private IFrameMenuItemClickLisener mMenuItemClickLisener;
    
    /**
     * Title and url from the latest showMemu, passed to the callbacks.
     */
    private String mUrl;
    
    private String mTitle;
    
    private BdFrameMenu mMenu;
    
    public BdFrameMenuLayout(Context context) {
        super(context);
        this.setBackgroundColor(BG_COLOR);
    }
    
    public BdFrameMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(BG_COLOR);
    }
    
    public BdFrameMenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setBackgroundColor(BG_COLOR);
    }
    
    /**
     * Returns true in every branch; with no menu yet, or a closed one, it shows, and an open one
     * is closed.
     */
    public boolean onMenu(String title, String url) {
        if (mMenu != null) {
            if (mMenu.isMenuOpen()) {
                closeMenu();
            } else {
                showMemu(title, url);
            }
            return true;
        } else {
            showMemu(title, url);
            return true;
        }
    }
    
    public void showMemu(String title, String url) {
        // Stored on every call, even when the menu already exists, so callbacks use the newest
        // page.
        mUrl = url;
        mTitle = title;
        if (mMenu == null) {
            List<BdFrameMenu.BdMenuItemModel> modelList = new ArrayList<BdFrameMenu.BdMenuItemModel>();
            List<Integer> resIds = new ArrayList<Integer>();
            List<Integer> itemIds = new ArrayList<Integer>();
            List<Integer> itemTexts = new ArrayList<Integer>();
            // Fills three parallel lists where entry i of each describes item i, and resIds.size()
            // sets the item count.
            ini(resIds, itemIds, itemTexts);
            if ((resIds != null) && (itemIds != null) && (itemTexts != null)) {
                int size = resIds.size();
                for (int i = 0; i < size; i++) {
                    BdFrameMenu.BdMenuItemModel model = new BdFrameMenu.BdMenuItemModel();
                    model.mResId = resIds.get(i);
                    model.mId = itemIds.get(i);
                    // Label ids are resolved to text here, once, when the menu is built.
                    model.mText = getContext().getString(itemTexts.get(i));
                    modelList.add(model);
                }
                mMenu = new BdFrameMenu(getContext(), modelList);
                mMenu.setListener(this);
                if (indexOfChild(mMenu) == -1) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.BOTTOM;
                    // MATCH_PARENT width with bottom gravity keeps the menu across the full width
                    // at the bottom of the overlay.
                    addView(mMenu, params);
                }
                
                // The open flag is set even when the overlay was already visible.
                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }
                mMenu.setIsOpen(true);
            }
        } else {
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
            // Reopening an existing menu reuses its buttons; nothing is rebuilt.
            mMenu.setIsOpen(true);
        }
    }
    
    /**
     * False when no menu has been built yet or after release.
     */
    public boolean isMenuOpen() {
        if (mMenu != null) {
            return mMenu.isMenuOpen();
        }
        return false;
    }
    
    private void ini(List<Integer> resIds, List<Integer> itemIds, List<Integer> itemTexts) {
        Context context = getContext();
        
        // Resources are looked up by name in the host package; getIdentifier returns 0 for a
        // missing name, and getString on 0 in showMemu would then throw.
        int id = context.getResources().getIdentifier("explorer_icon_frame_menu_share", "drawable",
                context.getPackageName());
        resIds.add(id);
        id = context.getResources().getIdentifier("explorer_icon_frame_menu_copy", "drawable",
                context.getPackageName());
        resIds.add(id);
        id = context.getResources().getIdentifier("explorer_icon_frame_menu_browser", "drawable",
                context.getPackageName());
        resIds.add(id);
        id = context.getResources().getIdentifier("explorer_icon_frame_menu_close", "drawable",
                context.getPackageName());
        resIds.add(id);
        
        // Order must match the icon and text lists above and below.
        itemIds.add(BdFrameMenu.ID_FRAME_MENU_SHARE);
        itemIds.add(BdFrameMenu.ID_FRAME_MENU_COPY_LINK);
        itemIds.add(BdFrameMenu.ID_FRAME_MENU_BROWSER);
        itemIds.add(BdFrameMenu.ID_FRAME_MENU_CLOSE);
        
        id = context.getResources().getIdentifier("explorer_frame_menu_share", "string",
                context.getPackageName());
        itemTexts.add(id);
        id = context.getResources().getIdentifier("explorer_frame_menu_copy_url", "string",
                context.getPackageName());
        itemTexts.add(id);
        id = context.getResources().getIdentifier("explorer_frame_menu_browser", "string",
                context.getPackageName());
        itemTexts.add(id);
        id = context.getResources().getIdentifier("explorer_frame_menu_close", "string",
                context.getPackageName());
        itemTexts.add(id);
    }
    
    /**
     * Works when no menu exists yet, in which case only visibility changes.
     */
    public void closeMenu() {
        setVisibility(View.GONE);
        if (mMenu != null) {
            mMenu.setIsOpen(false);
        }
    }
    
    public interface IFrameMenuItemClickLisener {
        
        public void onSendWebPage(String title, String url);
        
        public void onCopyUrl(String url);
        
        public void onOpenInBrowser(String url);
        
        public void onExit();
    }
    
    public void setMenuItemClickLisener(IFrameMenuItemClickLisener menuItemClickLisener) {
        mMenuItemClickLisener = menuItemClickLisener;
    }
    
    /**
     * Frees the menu's buttons and drops the reference, so the next showMemu builds a new menu.
     */
    public void release() {
        if (mMenu != null) {
            mMenu.release();
            mMenu = null;
        }
    }
    
    @Override
    public void onItemClick(int id) {
        // Closing first dismisses the overlay even when no listener is set.
        closeMenu();
        if (mMenuItemClickLisener == null) {
            return;
        }
        switch (id) {
            case BdFrameMenu.ID_FRAME_MENU_SHARE:
                mMenuItemClickLisener.onSendWebPage(mTitle, mUrl);
                break;
            case BdFrameMenu.ID_FRAME_MENU_COPY_LINK:
                mMenuItemClickLisener.onCopyUrl(mUrl);
                break;
            case BdFrameMenu.ID_FRAME_MENU_BROWSER:
                mMenuItemClickLisener.onOpenInBrowser(mUrl);
                break;
            case BdFrameMenu.ID_FRAME_MENU_CLOSE:
                mMenuItemClickLisener.onExit();
                break;
            // Unknown ids are ignored after the close.
            default:
                break;
        }
    }
}
