/*
 * A ListView for the app chooser that limits its own height and passes selection to the wrapped
 * BdAppListAdapter. setAdapter sets a fixed height when the rows plus the headers exceed the item
 * cap. setSelection sends the position to the adapter only when the ListView has wrapped it in a
 * HeaderViewListAdapter, which happens when headers or footers exist.
 */
package com.baidu.android.appswitchsdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class BdAppListView extends ListView {

    private static final int MAX_LIST_ITEM_COUNT = 4;

    private int mMaxListItemCount = MAX_LIST_ITEM_COUNT;

    public BdAppListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BdAppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BdAppListView(Context context) {
        super(context);
    }

    public void addHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // 计算ListView的高度，超过最大条数时按最大条数的高度显示
        if (adapter.getCount() + getHeaderViewsCount() > mMaxListItemCount) {
            // The first row is measured with an unspecified spec (0, 0) and its height is taken
            // for every row. For example, 4 rows of 60 px give 240 px. The LinearLayout params
            // assume the parent is a LinearLayout.
            View item = adapter.getView(0, null, this);
            item.measure(0, 0);
            int totalHeight = mMaxListItemCount * item.getMeasuredHeight();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, totalHeight);
            setLayoutParams(params);
        }
    }

    @SuppressWarnings("unused")
    public void setSelectionToHeader() {
        // INVALID_POSITION is -1, which matches no row, so every radio button is unchecked.
        setSelection(ListView.INVALID_POSITION);
    }

    /**
     * Does not call super, so the ListView's own selection never moves; the position only decides
     * which row shows a checked radio button.
     */
    public void setSelection(int position) {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            BdAppListAdapter listAdapter = (BdAppListAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            listAdapter.setSelection(position);
        }
    }

    /**
     * Can only lower the cap below 4; larger values are ignored. It must be called before
     * setAdapter, where the height is computed.
     */
    public void setMaxListItem(int maxCount) {
        if (maxCount < MAX_LIST_ITEM_COUNT) {
            mMaxListItemCount = maxCount;
        }
    }
}
