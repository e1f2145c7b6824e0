/*
 * Exposes a program id, a bandwidth and a codecs string for a playlist entry.
 */
package com.baidu.browser.download.m3u8parser;

public interface PlaylistInfo {

	int getProgramId();

	int getBandWitdh();

	String getCodecs();

}
