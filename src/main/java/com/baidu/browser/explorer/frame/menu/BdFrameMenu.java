/*
 * A horizontal strip of icon-and-label buttons, built from a list of item models, that lays them
 * out in rows of four with even gaps and reports taps by item id. The list constructor creates one
 * BdFrameMenuButton per model and registers this view as each button's click listener, so onClick
 * turns a tap into IItemClickListener.onItemClick with the model's id. onMeasure asks each child
 * for its size and makes the strip tall enough for all rows plus top and bottom padding. onLayout
 * then places the children, giving every cell the first child's size. The open flag is only stored
 * here; showing or hiding the strip is left to the caller.
 */
package com.baidu.browser.explorer.frame.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.browser.explorer.frame.widget.BdImageTextButton;

import java.util.List;

public class BdFrameMenu extends LinearLayout implements View.OnClickListener {
    
    /**
     * Receives the mId of the tapped item's model.
     */
    public interface IItemClickListener {
        
        public void onItemClick(int id);
    }
    
    /**
     * Plain data for one button: the drawable resource id for the icon, the id reported on click,
     * and the label.
     */
    public static class BdMenuItemModel {
        
        public int mResId;
        
        public int mId;
        
        public String mText;
        
    }
    
    /**
     * Ids that BdFrameMenuLayout assigns to its four items and switches on in its onItemClick.
     */
    protected static final int ID_FRAME_MENU_SHARE = 1;
    
    protected static final int ID_FRAME_MENU_COPY_LINK = 2;
    
    protected static final int ID_FRAME_MENU_BROWSER = 3;
    
    protected static final int ID_FRAME_MENU_CLOSE = 4;
    
    /**
     * Bookkeeping only: no code here changes visibility when this flips.
     */
    private boolean mIsOpen = false;
    
    /**
     * Padding in dp, multiplied by display density in onLayout; 10 plus 8.67 gives the 18.67 dp
     * added to the height in onMeasure.
     */
    private static final int UI_TOP = 10;
    
    private static final float UI_BOTTOM = 8.67f;
    
    private static final float UI_LEFT = 13.33f;
    
    private static final float UI_RIGHT = 13.33f;
    
    /**
     * Buttons per row, used both for row wrapping in onLayout and for the row count in
     * calcuHeightOfParent.
     */
    private static final int NUM_MENU_LINE = 4;
    
    private static final int BG_COLOR = 0xfff0f2f3;
    
    protected IItemClickListener mListener;
    
    /**
     * Builds an empty menu with no background color; only the list constructor adds buttons.
     */
    @SuppressLint("NewApi")
    public BdFrameMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Buttons are added in list order, so item i lands in column i % 4 of row i / 4.
     */
    public BdFrameMenu(Context context, List<BdMenuItemModel> itemList) {
        super(context);
        ini(context, itemList);
        setBackgroundColor(BG_COLOR);
    }
    
    /**
     * A null or empty list leaves the menu without children, in which case onMeasure gives it zero
     * height and onLayout places nothing.
     */
    protected void ini(Context context, List<BdMenuItemModel> itemList) {
        if (itemList == null || itemList.size() <= 0) {
            return;
        }
        for (BdMenuItemModel item : itemList) {
            BdFrameMenuButton button = new BdFrameMenuButton(context);
            button.setIconRes(item.mResId);
            button.setText(item.mText);
            button.setButtonId(item.mId);
            button.setOnClickListener(this);
            addView(button);
        }
    }
    
    /**
     * Linear scan in child order, so with duplicate ids the earliest matching BdImageTextButton
     * wins; null when none matches.
     */
    protected BdImageTextButton getButtonById(int id) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof BdImageTextButton) {
                BdImageTextButton button = (BdImageTextButton)view;
                if (button.getButtonId() == id) {
                    return button;
                }
            }
        }
        return null;
    }
    
    /**
     * Flips the flag without touching visibility.
     */
    protected void changeMenuOpenState() {
        mIsOpen = !this.mIsOpen;
    }
    
    public boolean isMenuOpen() {
        return mIsOpen;
    }
    
    public void setIsOpen(boolean isOpen) {
        this.mIsOpen = isOpen;
    }
    
    public BdFrameMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BdFrameMenu(Context context) {
        super(context);
    }
    
    public void setListener(IItemClickListener listener) {
        mListener = listener;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        
        int childCount = getChildCount();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (childCount > 0) {
            // Start at the left and top padding, converted from dp to pixels; at density 3 left is
            // round(39.99) = 40.
            int left = Math.round(metrics.density * UI_LEFT);
            int top = Math.round(metrics.density * UI_TOP);
            int allMenuLineNum = 0;
            // Every cell takes child 0's measured size, so all cells come out the same size.
            int menuItemWidth = getChildAt(0).getMeasuredWidth();
            int menuItemHeight = getChildAt(0).getMeasuredHeight();
            int menuItemSpace = 0;
            if (childCount > 1) {
                // Width left after the children and both side paddings, split into childCount - 1
                // gaps; e.g. width 1080 px at density 3 with four 174 px buttons gives (1080 - 696
                // - 80) / 3 = 101 px.
                menuItemSpace = (getMeasuredWidth() - (childCount * menuItemWidth)
                        - Math.round((UI_LEFT + UI_RIGHT) * metrics.density))
                        / (childCount - 1);
            }
            for (int i = 0; i < childCount; i++) {
                View menuItem = getChildAt(i);
                if (menuItem != null) {
                    //layout menu items, 4 buttons per line.
                    menuItem.layout(left, top, left + menuItemWidth, top + menuItemHeight);
                    allMenuLineNum++;
                    // Advance by one cell plus one gap; with the numbers above the columns start
                    // at 40, 315, 590 and 865.
                    left += menuItemWidth + menuItemSpace;
                    if (allMenuLineNum == BdFrameMenu.NUM_MENU_LINE) {
                        // After four items this subtracts exactly what the four advances added,
                        // returning left to the padding (1140 - 1100 = 40) before moving down one
                        // row.
                        left -= (BdFrameMenu.NUM_MENU_LINE * menuItemWidth
                                + allMenuLineNum * menuItemSpace);
                        top += menuItemHeight;
                        allMenuLineNum = 0;
                    }
                }
            }
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (getChildCount() > 0) {
            // Children are measured first because their heights feed the total below.
            measureButtons(widthMeasureSpec, heightMeasureSpec);
            // E.g. four 174 px buttons at density 3 make one row, so the height is 174 +
            // round(56.01) = 230 px.
            int childHeight = getChildAt(0).getMeasuredHeight();
            // top and bottom padding
            height = calcuHeightOfParent(childHeight)
                    + Math.round(metrics.density * 18.67f);
        }
        // Width is taken from the spec as given, whatever its mode; height stays 0 with no
        // children.
        setMeasuredDimension(width, height);
    }
    
    /**
     * Rows needed, rounded up, times the row height.
     */
    private int calcuHeightOfParent(int childHeight) {
        int childSize = getChildCount();
        if (childSize == 0) {
            return 0;
            
        }
        else if (childSize % BdFrameMenu.NUM_MENU_LINE == 0) {
            // E.g. 8 children make exactly 2 rows.
            return (childSize / BdFrameMenu.NUM_MENU_LINE) * childHeight;
        }
        else {
            // 不能整除的example 5 / 4 = 1 + 1;
            return (childSize / BdFrameMenu.NUM_MENU_LINE + 1) * childHeight;
        }
        
    }
    
    /**
     * Passes the menu's own specs straight through; BdFrameMenuButton ignores them and measures
     * itself at a fixed size.
     */
    protected void measureButtons(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v != null) {
                v.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
    
    /**
     * Frees each button's icon bitmap and then removes all children, leaving an empty menu that
     * measures to zero height.
     */
    public void release() {
        int childCount = getChildCount();
        BdFrameMenuButton itemB = null;
        for (int i = 0; i < childCount; ++i) {
            View v = getChildAt(i);
            if (v != null && v instanceof BdFrameMenuButton) {
                itemB = (BdFrameMenuButton)v;
                itemB.recycleBitmap();
            }
        }
        this.removeAllViews();
    }
    
    @Override
    public void onClick(View v) {
        // Taps are ignored when no listener is set.
        if (v instanceof BdFrameMenuButton && mListener != null) {
            mListener.onItemClick(((BdFrameMenuButton)v).getButtonId());
        }
    }
}
