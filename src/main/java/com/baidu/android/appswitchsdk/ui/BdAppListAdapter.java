/*
 * Builds the rows of an app chooser from the activities that can handle an Intent, as a
 * BaseAdapter. The constructor checks the intent and then calls rebuildList, which reads a JSON
 * config array from SharedPreferences to get per-package priorities and a blacklist, filters and
 * ranks the resolved activities, and sorts them. getView inflates or reuses a row and bindView
 * fills it from the shared list. The row whose position equals the stored selection shows a
 * checked radio button.
 */
package com.baidu.android.appswitchsdk.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.android.appswitchsdk.utils.BdAppListConfigData;
import com.baidu.android.appswitchsdk.utils.BdConfigParser;
import com.baidu.android.appswitchsdk.utils.BdLog;
import com.baidu.android.appswitchsdk.utils.BdResConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BdAppListAdapter extends BaseAdapter {
    /**
     * Always on the blacklist, whatever the stored config says.
     */
    private static final String BLACK_TB = "com.taobao.taobao";

    /**
     * Default ranks for packages with no configured priority; a lower positive value sorts
     * earlier.
     */
    private static final int PRIORITY_LOW = 15;
    private static final int PRIORITY_MIDDLE = 7;

    private final LayoutInflater mInflater;
    /**
     * Rows in display order, rebuilt only by rebuildList; getView, getItem and getItemPackageName
     * all index into it.
     */
    private List<DisplayResolveInfo> mList;
    // 记录被选中项
    private int mSelection = -1;
    private Context mContext;
    /**
     * Set when the resolved activities include the package "com.baidu.browser.apps", which is
     * never shown as a row.
     */
    private boolean mIsSupportedByHeadApp = false;
    private PackageManager mPm;

    public BdAppListAdapter(Context context, Intent intent) {
        mContext = context;
        mPm = mContext.getPackageManager();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = new ArrayList<DisplayResolveInfo>();

        // An invalid intent leaves the list empty, so getCount returns 0 and nothing is resolved.
        if (!isValidIntent(intent)) {
            return;
        }

        // 构建显示列表
        rebuildList(intent);
    }

    /**
     * Needs a non-empty action and a data URI whose string form is not empty.
     */
    private boolean isValidIntent(Intent intent) {
        if (TextUtils.isEmpty(intent.getAction()) || intent.getData() == null
                || TextUtils.isEmpty(intent.getData().toString())) {
            return false;
        }
        return true;
    }

    private void rebuildList(Intent intent) {
        List<ResolveInfo> resolveInfos = BdResConstants.getSupportActivities(mContext, intent);
        mList.clear();

        Map<String, String> configMap = new HashMap<String, String>();

        List<String> blackList = new ArrayList<String>();
        blackList.add(BLACK_TB);

        List<BdAppListConfigData> configDataList = null;
        // The config is a JSON array of objects stored under "CONFIG_JSON"; an empty or missing
        // value means only the built-in blacklist and default priorities apply.
        SharedPreferences sp = mContext.getSharedPreferences(BdResConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String config = sp.getString("CONFIG_JSON", "");

        if (!TextUtils.isEmpty(config)) {
            JSONArray array = null;
            try {
                array = new JSONArray(config);
            } catch (JSONException e) {
                // On a parse error array stays null and the whole config is ignored.
                BdLog.e(e.toString());
            }

            if (array != null) {

                configDataList = new ArrayList<BdAppListConfigData>();

                BdAppListConfigData item = null;

                // A JSONException, also from an element that is not an object, stops the loop but
                // keeps the items already parsed.
                try {

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jdata = array.getJSONObject(i);
                        item = BdConfigParser.parseConfigItemData(jdata);

                        // A package marked black "1" is blacklisted; its priority is stored in the
                        // map either way.
                        if (item != null) {
                            if (item.mBlack.equals(BdConfigParser.CONFIG_VALUE_BLOCK_TRUE)) {
                                blackList.add(item.mPackage);
                            }
                            configMap.put(item.mPackage, item.mPriority);
                            configDataList.add(item);
                        }
                    }
                } catch (JSONException e) {
                    BdLog.e(e.toString());
                }
            }
        }

        if (resolveInfos != null) {

            int prio = 0;
            DisplayResolveInfo displayInfo = null;

            for (ResolveInfo info : resolveInfos) {
                // This check comes before the blacklist and priority steps, so the package only
                // sets the flag and is never ranked or shown.
                if (info.activityInfo.packageName.equals("com.baidu.browser.apps")) {
                    mIsSupportedByHeadApp = true;
                    continue;
                }

                displayInfo = new DisplayResolveInfo(info);

                // The icon and label are loaded before this check, so they are loaded for
                // blacklisted packages too.
                if (blackList.contains(info.activityInfo.packageName)) {
                    continue;
                }

                // A configured priority string overrides the defaults, so a config can move any
                // package, including the two system browsers.
                if (configMap.get(info.activityInfo.packageName) != null) {
                    prio = Integer.valueOf(configMap.get(info.activityInfo.packageName));
                } else {
                    // 浏览器算高级浏览器，放在前面，其他的低级浏览器靠后处理
                    if (info.activityInfo.packageName.equals("com.android.chrome")
                            || info.activityInfo.packageName.equals("com.android.browser")) {
                        prio = PRIORITY_MIDDLE;
                    } else {
                        prio = PRIORITY_LOW;
                    }
                }

                displayInfo.priority = prio;

                mList.add(displayInfo);
            }
        }

        // Positive priorities come first in ascending order, then zero or negative ones, also
        // ascending. For example 15, 7, 0, -3 sorts to 7, 15, -3, 0. Collections.sort is stable,
        // so equal priorities keep the order the activities were resolved in.
        Collections.sort(mList, new Comparator<DisplayResolveInfo>() {
            public int compare(DisplayResolveInfo lhs,
                               DisplayResolveInfo rhs) {
                if (lhs.priority <= 0 && rhs.priority <= 0) {
                    return lhs.priority > rhs.priority ? 1 : lhs.priority == rhs.priority ? 0 : -1;
                }

                if (lhs.priority <= 0 && rhs.priority > 0) {
                    return +1;
                }

                if (lhs.priority > 0 && rhs.priority <= 0) {
                    return -1;
                }

                return lhs.priority < rhs.priority ? -1 : lhs.priority == rhs.priority ? 0 : 1;
            }
        });
    }

    public boolean isSupportByHeadApp() {
        return mIsSupportedByHeadApp;
    }

    /**
     * Returns "" rather than throwing when pos is outside the list.
     */
    public String getItemPackageName(int pos) {
        String ret = "";
        if (pos >= 0 && pos < mList.size()) {
            DisplayResolveInfo info = mList.get(pos);
            if (info != null) {
                ret = info.packageName;
            }
        }
        return ret;
    }

    /**
     * Only stores the position; rows pick it up the next time getView binds them. -1, the initial
     * value, checks no row.
     */
    public void setSelection(int pos) {
        mSelection = pos;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        final ViewHolder holder;

        // A recycled convertView already carries its ViewHolder in its tag, set when it was first
        // inflated, so bindView can rely on the tag.
        if (convertView == null) {
            view = mInflater.inflate(BdResConstants.getLayoutResources(mContext, "appswitch_list_item"), parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        bindView(view, mList.get(position), mSelection == position);

        return view;
    }

    /**
     * Caches the three child views of a row so that rebinding a recycled row skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        public TextView title;
        public ImageView icon;
        public RadioButton selected;

        public ViewHolder(View view) {
            title = view.findViewById(BdResConstants.ID_APPSWITCH_LIST_ITEM_TITLE);
            icon = view.findViewById(BdResConstants.ID_APPSWITCH_LIST_ITEM_ICON);
            selected = view.findViewById(BdResConstants.ID_APPSWITCH_LIST_ITEM_BTNRADIO);
        }
    }

    private void bindView(View view, DisplayResolveInfo info, boolean selection) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.title.setText(info.displayLabel);
        viewHolder.icon.setImageDrawable(info.displayIcon);
        viewHolder.selected.setChecked(selection);
    }

    /**
     * Inner, non-static class because it loads the icon and label through the adapter's
     * PackageManager when it is built.
     */
    private final class DisplayResolveInfo {
        Drawable displayIcon;
        CharSequence displayLabel;
        String packageName;
        int priority;

        DisplayResolveInfo(ResolveInfo ri) {
            displayIcon = ri.loadIcon(mPm);
            displayLabel = ri.loadLabel(mPm);
            packageName = ri.activityInfo.packageName;
        }
    }
}
