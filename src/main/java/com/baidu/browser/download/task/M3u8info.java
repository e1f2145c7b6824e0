/*
 * Plain data holder pairing a URL, a path and seconds.
 */
package com.baidu.browser.download.task;

public class M3u8info {
    public String url;
    public String path;
    public long second;
}
