/*
 * Turns the update server's JSON reply into a BdUpdateWorker.BdUpdateItem, and saves or restores
 * that item's fields in a private SharedPreferences file. parseUpdateContent walks from data to
 * sys_sdk_api to its data array and passes each entry, by its numeric id, to one item setter.
 * loadPreference fills an item from saved values, falling back to BdExplorerConfig defaults, and
 * savePreference writes back only the non-empty fields. Load and save use the same keys, so values
 * round-trip between runs.
 */
package com.baidu.browser.explorer.frame;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.browser.explorer.net.BdUpdateWorker;
import com.baidu.browser.explorer.utils.BdLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BdParseUrlsHander {
    private static final String SHARE_PREFERENCE = "explorer_sp";
    /**
     * Used twice in a reply: for the top-level object and for the entry array inside sys_sdk_api.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_SDK_API = "sys_sdk_api";
    private static final String KEY_API = "api";
    private static final String KEY_FINGERPRINT = "fingerprint";
    private static final String KEY_ID = "id";
    /**
     * Keys for fields in the preference file; reply entries are matched by numeric id, not by
     * these names.
     */
    private static final String KEY_SEARCHER_URL = "sea_u";
    private static final String KEY_SUG_URL = "sug_u";
    private static final String KEY_STATICS_URL = "sta_u";
    private static final String KEY_NOVEL_PATTERN = "no_pattern";
    private static final String KEY_FIND_VIDEO_JS ="fi_vi_js";
    private static final String KEY_CLICK_WISE_VIDEO_JS ="cl_vi_js";
    private static final String KEY_BAIDU_SEARCH_PATTERN ="bd_sea_pa";

    private BdParseUrlsHander() {
    }

    /**
     * Expected shape: {"data":{"sys_sdk_api":{"fingerprint":..., "data":[{"id":1,"api":"..."},
     * ...]}}}. Empty content or a null item returns without any change.
     */
    public static void parseUpdateContent(String content, BdUpdateWorker.BdUpdateItem item) {

        if (TextUtils.isEmpty(content) || item == null) {
            return;
        }

        JSONObject jsonObject;
        JSONObject dataObject;
        JSONObject generalObject;
        JSONArray jsonArray = null;
        String fingerprint = null;

        try {
            jsonObject = new JSONObject(content);
            if (jsonObject == null || !jsonObject.has(KEY_DATA)) {
                return;
            }

            // A missing data or sys_sdk_api key returns early and leaves the item untouched.
            dataObject = jsonObject.getJSONObject(KEY_DATA);
            if (dataObject == null || !dataObject.has(KEY_SDK_API)) {
                return;
            }

            generalObject = dataObject.getJSONObject(KEY_SDK_API);
            if (generalObject != null) {

                if (generalObject.has(KEY_DATA)) {
                    // Read as a string first, so a JSON null, which getString reports as "null",
                    // or an empty value skips the array. A non-array value makes getJSONArray
                    // throw, and the catch below handles it.
                    String data = generalObject.getString(KEY_DATA);
                    if (!TextUtils.isEmpty(data) && !data.equals("null")) {
                        jsonArray = generalObject.getJSONArray(KEY_DATA);
                    }
                }

                if (generalObject.has(KEY_FINGERPRINT)) {
                    fingerprint = generalObject.getString(KEY_FINGERPRINT);
                }
            }

            // The fingerprint is applied only after a non-empty entry array is found, so a reply
            // without entries changes nothing.
            if (jsonArray == null || jsonArray.length() == 0) {
                return;
            }

            item.setFingerPint(fingerprint);
            String url = "";
            int id;
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                // A non-object element throws and ends the loop through the catch; setters already
                // called for earlier entries stay applied.
                generalObject = jsonArray.getJSONObject(i);
                if (generalObject == null || !generalObject.has(KEY_ID)) {
                    continue;
                }
                id = generalObject.getInt(KEY_ID);
                // optString yields "" when api is absent, so the setter gets an empty string,
                // which savePreference later skips, keeping the earlier saved value.
                url = generalObject.optString(KEY_API);
                // Ids 1 to 7 map to search parameters, suggest, statistics, novel pattern,
                // find-video JS, click JS and search pattern. Other ids are ignored, and when an
                // id repeats, the later entry wins.
                switch(id) {
                   case 1: {
                      item.setSearchParamUrl(url);
                      }
                      break;
                   case 2: {
                      item.setSuggestUrl(url);
                      }
                      break;
                   case 3: {
                      item.setStaticUrl(url);
                      }
                      break;
                   case 4: {
                       item.setNovelPattern(url);
                       }
                       break;
                   case 5: {
                       item.setFindVideoJs(url);
                       }
                       break;
                   case 6: {
                       item.setClickkWiseVideoButtonJs(url);
                       }
                       break;
                   case 7: {
                       item.setSearchPattern(url);
                       }
                       break;
                   default:
                       break;
                }
            }
        } catch (JSONException e) {
            // The parse is logged and abandoned; the item can be left partly updated.
            BdLog.printStackTrace(e);
        }
    }

    /**
     * Fills the item passed in and always returns null. A null item does nothing; a null context
     * fills the item with the config defaults.
     */
    public static BdUpdateWorker.BdUpdateItem loadPreference(Context context, BdUpdateWorker.BdUpdateItem item) {
        SharedPreferences sp;
        if (context != null) {
            if (item != null) {
                sp = context.getSharedPreferences(SHARE_PREFERENCE, Context.MODE_PRIVATE);
                if (sp != null) {
                    // Each key that is absent from the file falls back to the matching
                    // BdExplorerConfig default.
                    item.setFingerPint(sp.getString(KEY_FINGERPRINT,
                            BdExplorerConfig.FINGERPRINT));
                    item.setSearchParamUrl(sp.getString(KEY_SEARCHER_URL,
                            BdExplorerConfig.DEFAULT_SEARCH_PARAM_URL));
                    item.setSuggestUrl(sp.getString(KEY_SUG_URL,
                            BdExplorerConfig.DEFAULT_SUGGEST_URL));
                    item.setStaticUrl(sp.getString(KEY_STATICS_URL,
                            BdExplorerConfig.DEFAULT_STATICS_URL));
                    item.setNovelPattern(sp.getString(KEY_NOVEL_PATTERN,
                            BdExplorerConfig.NOVEL_PATTERN));
                    item.setFindVideoJs(sp.getString(KEY_FIND_VIDEO_JS,
                            BdExplorerConfig.FIND_VIDEO_JS));
                    item.setClickkWiseVideoButtonJs(sp.getString(KEY_CLICK_WISE_VIDEO_JS,
                            BdExplorerConfig.CLICK_WISE_VIDEO_JS));
                    item.setSearchPattern(sp.getString(KEY_BAIDU_SEARCH_PATTERN,
                            BdExplorerConfig.BAIDU_SEARCH_PATTERN));
                }
            }
        } else if (item != null) {
            item.setFingerPint(BdExplorerConfig.FINGERPRINT);
            item.setSearchParamUrl(BdExplorerConfig.DEFAULT_SEARCH_PARAM_URL);
            item.setSuggestUrl(BdExplorerConfig.DEFAULT_SUGGEST_URL);
            item.setStaticUrl(BdExplorerConfig.DEFAULT_STATICS_URL);
            item.setNovelPattern(BdExplorerConfig.NOVEL_PATTERN);
            item.setFindVideoJs(BdExplorerConfig.FIND_VIDEO_JS);
            item.setClickkWiseVideoButtonJs(BdExplorerConfig.CLICK_WISE_VIDEO_JS);
            item.setSearchPattern(BdExplorerConfig.BAIDU_SEARCH_PATTERN);
        }
        return null;
    }

    /**
     * Fields that are null or empty are not written, so their earlier saved values stay, and a
     * saved value can never be cleared back to its default here.
     */
    public static void savePreference(Context context, final BdUpdateWorker.BdUpdateItem item) {
        if (context == null || item == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(SHARE_PREFERENCE, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }

        final SharedPreferences.Editor edit = sp.edit();
        if (edit == null) {
            return;
        }

        if (!TextUtils.isEmpty(item.getFingerPint())) {
            edit.putString(KEY_FINGERPRINT, item.getFingerPint());
        }

        if (!TextUtils.isEmpty(item.getSearchParamUrl())) {
            edit.putString(KEY_SEARCHER_URL, item.getSearchParamUrl());
        }

        if (!TextUtils.isEmpty(item.getSuggestUrl())) {
            edit.putString(KEY_SUG_URL, item.getSuggestUrl());
        }

        if (!TextUtils.isEmpty(item.getStaticUrl())) {
            edit.putString(KEY_STATICS_URL, item.getStaticUrl());
        }

        if (!TextUtils.isEmpty(item.getNovelPattern())) {
            edit.putString(KEY_NOVEL_PATTERN, item.getNovelPattern());
        }

        if (!TextUtils.isEmpty(item.getFindVideoJs())) {
            edit.putString(KEY_FIND_VIDEO_JS, item.getFindVideoJs());
        }

        if (!TextUtils.isEmpty(item.getClickkWiseVideoButtonJs())) {
            edit.putString(KEY_CLICK_WISE_VIDEO_JS, item.getClickkWiseVideoButtonJs());
        }

        if (!TextUtils.isEmpty(item.getSearchPattern())) {
            edit.putString(KEY_BAIDU_SEARCH_PATTERN, item.getSearchPattern());
        }

        // commit writes to disk synchronously on the calling thread; its success flag is ignored.
        edit.commit();
    }
}
