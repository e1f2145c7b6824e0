/*
 * Gathers static constants for the download code: the error-code strings that BdDLManager.download
 * returns instead of a task id when a download cannot start, default directory paths, and a few
 * other fixed values.
 */
package com.baidu.browser.download;

public final class BdDLConstants {

    /**
     * The private constructor stops instantiation, so the members are only reached statically.
     */
    private BdDLConstants() {};

    // 错误码定义。
    // 下载错误码
    /**
     * 下载失败 -- 网络错误
     */
    public static final String NET_ERROR = "net_error";
    
    /**
     * 下载失败 -- 空间不足
     */
    public static final String INSUFFICIENT_CAPACITY = "insufficient_capacity";
    
    /**
     * 下载失败 -- SD卡不存在
     */
    public static final String SDCARD_NOT_EXIST = "sdcard_not_exist";
    
    
    /**
     * 下载管理器还未初始化
     */
    public static final String DOWNLOAD_NOT_INIT = "download not init";

    /**
     * 其它错误
     */
    public static final String OTHER_ERROR = "other_error";

    // 缺省下载路径
    public static final String DEFAULT_PATH = "/bddownloads/";

    // 内核文件默认目录
    public static final String KERNEL_PATH = "/baidu/flyflow/";
    
    public static final String PAN_URL = "http://pan.baidu.com/wap/home?from=baidumobilebrowser";
    
    public static final double TOLERANT_RATE = 0.1;

    
    public static final String HTML_SUFFIX = "";
    public static final String FILES_SUFFIX = "_files";
}
