/*
 * Shows a grid of icon-and-text buttons as a pop-up menu. The constructor taking a list builds one
 * button per model item, then sets the background colour and density-scaled padding. onMeasure
 * picks rows and columns from the child count and stores them in mLineNum and mColumnNum. onLayout
 * reads those fields to place the buttons centred in the measured area. A click on a button
 * reports its button id to the inherited listener, and release recycles each button's bitmap
 * before removing all buttons.
 */
package com.baidu.browser.explorer.frame.popmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.browser.explorer.frame.menu.BdFrameMenu;
import com.baidu.browser.explorer.frame.widget.BdImageTextButton;

import java.util.List;

public class BdPopMenu extends BdFrameMenu implements View.OnClickListener {

    /**
     * Item size in dp; onMeasure multiplies it by the screen density to get pixels.
     */
    protected static final int    ITEM_WIDTH          = 80;
    protected static final int    ITEM_HEIGHT         = 80;
    /**
     * Gap between rows and gap between columns, both in dp and scaled by density when measuring
     * and laying out.
     */
    protected static final int    UI_TOP              = 3;
    protected static final int    UI_GRAP             = 5;
    /**
     * Ids carried by each button and handed back through the listener's onItemClick.
     */
    protected static final int    ID_POPMENU_OPEN_URL = 1;
    protected static final int    ID_POPMENU_COPY_LINK = 2;
    protected static final int    ID_POPMENU_OPEN_BACK = 3;
    protected static final int    ID_POPMENU_SAVE_PIC  = 4;
    protected static final int    ID_POPMENU_SHARE     = 5;
    
    private static final int      BG_COLOR            = 0xff2E363F;
    private static final int      TEXT_SIZE           = 12;
    private static final int      PADDING             = 5;
     
    /**
     * Up to this many items are placed on a single row.
     */
    private static final int      NUM_MENU_LINE       = 3;
    /**
     * Written only by onMeasure and read by onLayout, so layout depends on a measure pass having
     * run first.
     */
    private int                   mLineNum;
    private int                   mColumnNum;

    public BdPopMenu(Context context) {
        super(context);
    }

    public BdPopMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BdPopMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BdPopMenu(Context context, List<BdMenuItemModel> list) {
        super(context);
        init(context, list);
    }

    private void init(Context context, List<BdMenuItemModel> list) {
        ini(context, list);
        setBackgroundColor(BG_COLOR);

        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (density * PADDING);
        setPadding(padding, padding, padding, padding);

    }

    @Override
    protected void ini(Context context, List<BdMenuItemModel> list) {
        // A null or empty list adds no buttons, leaving a menu with no children.
        if (null != list && list.size() > 0) {
            for (BdMenuItemModel item : list) {
                BdImageTextButton menuButton = new BdImageTextButton(context);
                menuButton.setIconRes(item.mResId);
                menuButton.setText(item.mText);
                menuButton.setTextSize(TEXT_SIZE);
                // The model's id travels with the button and comes back in onClick.
                menuButton.setButtonId(item.mId);
                menuButton.setOnClickListener(this);
                addView(menuButton);
            }
        }
    }

    @Override
    public void release() {
        int count = getChildCount();
        BdImageTextButton child = null;
        // Bitmaps are recycled while the buttons can still be reached through getChildAt, before
        // removeAllViews drops them.
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if(null != v && v instanceof BdImageTextButton) {
                child = (BdImageTextButton) v;
                child.recycleBitmap();
            }
        }
        removeAllViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if(count > 0) {
            final float density = getResources().getDisplayMetrics().density;
            final int uiGap = (int) (UI_GRAP * density); //列距
            final int uiTop = (int) (UI_TOP * density); //行距
            // Every child is placed at the first child's measured size.
            final int wid = getChildAt(0).getMeasuredWidth();
            final int high = getChildAt(0).getMeasuredHeight();
            
            // Centres the grid, for example (500 - 3 * 160 - 2 * 10) / 2 = 0 when the grid fills a
            // 500-pixel width.
            int xBase = (getMeasuredWidth() - mColumnNum * wid - (mColumnNum - 1) * uiGap)/2;
            int yBase = (getMeasuredHeight() - mLineNum * high - (mLineNum - 1) * uiTop)/2;
            int x = xBase;
            int y = yBase;
            int num = 0;
            for(int i = 0; i < count; i++) {
                View v = getChildAt(i);
                if(null != v) {
                    v.layout(x, y, x+wid, y+high);
                    ++num;                    
                    x += wid + uiGap;
                    if(count > NUM_MENU_LINE && num == mLineNum) {
                        x = xBase;
                        y += high;
                    }
                }
            }
            
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int count = getChildCount();
        if (count == 0) {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Three or fewer items sit on one row with one column each, so 3 items give a 1 x 3 grid.
        if (count <= NUM_MENU_LINE) {
            mLineNum = 1;
            mColumnNum = count;
        } else {
            mLineNum = (int) (Math.sqrt(count));
            mColumnNum = mLineNum;
            if (mLineNum * mColumnNum < count) {
                if (count - mLineNum * mColumnNum > mLineNum * mColumnNum) {
                    mColumnNum++;
                    mLineNum = count % mColumnNum == 0 ? count % mColumnNum : count % mColumnNum + 1;
                }
            }
        }

        float density = getResources().getDisplayMetrics().density;
        int itemWidth = (int) (ITEM_WIDTH * density);
        int itemHeight = (int) (ITEM_HEIGHT * density);
        measureButtons(itemWidth, itemHeight);
        // At density 2 with three items this gives 3 * 160 + 2 * 10 = 500 pixels wide and 160
        // high.
        int w = (int) (mColumnNum * itemHeight + (mColumnNum - 1) * UI_GRAP * density);
        int h = (int) (mLineNum * itemWidth + (mLineNum - 1) * UI_TOP * density);
        setMeasuredDimension(w, h);
    }

    @Override
    public void onClick(View v) {
        if(v instanceof BdImageTextButton) {
            BdImageTextButton imageButton = (BdImageTextButton) v;
            // mListener comes from BdFrameMenu; when it is null, clicks are ignored.
            if(null != mListener) {
                mListener.onItemClick(imageButton.getButtonId());
            }
        }
    }

}
