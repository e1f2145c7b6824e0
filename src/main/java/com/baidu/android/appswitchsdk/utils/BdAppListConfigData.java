package com.baidu.android.appswitchsdk.utils;

/**
 * One app entry from the stored config. Every field is a string; priority is parsed as an integer
 * by the list adapter, and black is "1" when blocked.
 */
public class BdAppListConfigData {

    private static final String SEPERATOR = ";";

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
        str.append(mName).append(SEPERATOR);
        str.append(mPackage).append(SEPERATOR);
        str.append(mAutoCall).append(SEPERATOR);
        str.append(mPriority).append(SEPERATOR);
        str.append(mBlack).append(SEPERATOR);
        str.append(mLogo).append(SEPERATOR);
        str.append(mLink).append(SEPERATOR);
        str.append(mVer).append(SEPERATOR);
        str.append(mDesc).append(SEPERATOR);
        return str.toString();
    }
}
