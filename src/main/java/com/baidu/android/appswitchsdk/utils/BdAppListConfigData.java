/*
 * Holds one entry of the app-list config as raw strings, filled by BdConfigParser and read by
 * BdAppListAdapter for the package, blacklist flag and priority. toString joins all nine fields in
 * order, each followed by ";", with a trailing separator, and a null field prints as "null".
 */
package com.baidu.android.appswitchsdk.utils;

public class BdAppListConfigData {

    private static final String SEPARATOR = ";";

    // name
    public String mName;
    // 应用包名
    public String mPackage;
    // 是否弹出显示
    public String mAutoCall;
    // 优先级别
    public String mPriority;
    // 是否需要加入黑名单
    public String mBlack;
    // 图标文件
    public String mLogo;
    // 应用链接地址
    public String mLink;
    // 版本
    public String mVer;
    //描述
    public String mDesc;

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append(mName).append(SEPARATOR);
        str.append(mPackage).append(SEPARATOR);
        str.append(mAutoCall).append(SEPARATOR);
        str.append(mPriority).append(SEPARATOR);
        str.append(mBlack).append(SEPARATOR);
        str.append(mLogo).append(SEPARATOR);
        str.append(mLink).append(SEPARATOR);
        str.append(mVer).append(SEPARATOR);
        str.append(mDesc).append(SEPARATOR);
        return str.toString();
    }
}
