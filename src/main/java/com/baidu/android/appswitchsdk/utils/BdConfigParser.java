/*
 * Turns one JSON object from the app-list config array into a BdAppListConfigData. Nine keys are
 * read in a fixed order, from name to desc, each into the field of the same meaning. The public
 * key names and the blacklist value "1" define the config format that BdAppListAdapter compares
 * against.
 */
package com.baidu.android.appswitchsdk.utils;

import org.json.JSONObject;

public final class BdConfigParser {
    private BdConfigParser() {
    }

    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_PACKAGE = "package";
    public static final String JSON_KEY_AUTOCALL = "auto_call";
    public static final String JSON_KEY_PRIORITY = "priority";
    public static final String JSON_KEY_BLACK = "black";
    public static final String JSON_KEY_LOGO = "logo";
    public static final String JSON_KEY_LINK = "link";
    public static final String JSON_KEY_VER = "ver";
    public static final String JSON_KEY_DESC = "desc";

    /**
     * BdAppListAdapter blacklists a package when its black field equals this exact string. Any
     * other value, "" included, leaves the package visible.
     */
    public static final String CONFIG_VALUE_BLOCK_TRUE = "1";
    public static final String CONFIG_VALUE_BLOCK_FALSE = "0";

    /**
     * Always returns an object, never null. Missing keys become "". If reading a key throws, that
     * field and all later ones stay null while earlier ones keep their values. A null json
     * gives all-null fields.
     */
    public static BdAppListConfigData parseConfigItemData(JSONObject json) {
        BdAppListConfigData data = new BdAppListConfigData();

        try {
            // Each key is checked with has() before getString, so a missing key gives "" rather
            // than an exception. The getString call converts a numeric value to its string form,
            // so a priority of 3 is stored as "3".
            String nameValue = "";
            if (json.has(JSON_KEY_NAME)) {
                nameValue = json.getString(JSON_KEY_NAME);
            }
            data.mName = nameValue;

            String packageValue = "";
            if (json.has(JSON_KEY_PACKAGE)) {
                packageValue = json.getString(JSON_KEY_PACKAGE);
            }

            data.mPackage = packageValue;

            String autoCallValue = "";
            if (json.has(JSON_KEY_AUTOCALL)) {
                autoCallValue = json.getString(JSON_KEY_AUTOCALL);
            }
            data.mAutoCall = autoCallValue;

            String priorityValue = "";
            if (json.has(JSON_KEY_PRIORITY)) {
                priorityValue = json.getString(JSON_KEY_PRIORITY);
            }
            data.mPriority = priorityValue;

            String blackValue = "";
            if (json.has(JSON_KEY_BLACK)) {
                blackValue = json.getString(JSON_KEY_BLACK);
            }
            data.mBlack = blackValue;

            String logoValue = "";
            if (json.has(JSON_KEY_LOGO)) {
                logoValue = json.getString(JSON_KEY_LOGO);
            }
            data.mLogo = logoValue;

            String linkValue = "";
            if (json.has(JSON_KEY_LINK)) {
                linkValue = json.getString(JSON_KEY_LINK);
            }
            data.mLink = linkValue;

            String verValue = "";
            if (json.has(JSON_KEY_VER)) {
                verValue = json.getString(JSON_KEY_VER);
            }
            data.mVer = verValue;

            String descValue = "";
            if (json.has(JSON_KEY_DESC)) {
                descValue = json.getString(JSON_KEY_DESC);
            }
            data.mDesc = descValue;

        } catch (Exception e) {
            BdLog.e(e.toString());
        }

        return data;
    }
}
