/*
 * Declares the read-only view of one playlist entry: title, duration, URI, encryption,
 * nested-playlist info and program date.
 */
package com.baidu.browser.download.m3u8parser;

import java.net.URI;

public interface Element {

	String getTitle();

	int getDuration();

	URI getURI();

	boolean isEncrypted();

	boolean isPlayList();

	boolean isMedia();

	EncryptionInfo getEncryptionInfo();

	PlaylistInfo getPlayListInfo();

	long getProgramDate();

}
