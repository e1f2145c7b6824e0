/*
 * Holds the string codes that the statistics reporter puts into request URLs. Action IDs are
 * either joined with a resource code in one parameter ("03" + "22" gives "0322") or sent as a
 * separate a and m pair, with "view" values naming where a download came from.
 */
package com.baidu.browser.explorer.bbm;

public final class BdBBMStatisticsConstants {

    /**
     * The constructor is private so the class only serves as a holder of constants.
     */
    private BdBBMStatisticsConstants() {
    }

    // web PV 点击action
    public static final String ACTION_ID_CLICK = "01";

    // 下载链接点击
    public static final String ACTION_ID_DOWNLOAD_CLICK = "02";

    // web PV 下载链接资源位
    public static final String ACTION_CONTENT_SDK = "08";

    // 下载链接展现
    public static final String ACTION_ID_SHOW = "03";

    // 下载链接banner位置
    public static final String VIEW_BANNER_WISE_DOWLOAD = "banner_serach_dl";
    // 视频下载banner位置
    public static final String VIEW_BANNER_VIDEO_DOWLOAD = "banner_video_dl";
    // 下载视频小说弹窗
    public static final String VIEW_WISE_NOVEL_DOWLOAD = "wise_novel_dl";
    public static final String VIEW_WISE_VIDEO_DOWLOAD = "wise_video_dl";

    // SDK统计，唤醒行为统计，中资源位为22
    public static final String ACTION_CONTENT_SDK_EXPLORER_LAUNCH = "22";
    // SDK 统计 传递网页到浏览器

    public static final String ACTION_CONTENT_SDK_EXPLORER_SENDWEBPAGE = "23";
    // SDK 使用浏览器打开此链接

    public static final String ACTION_CONTENT_SDK_EXPLORER_OPENINBROWSER = "24";
}
