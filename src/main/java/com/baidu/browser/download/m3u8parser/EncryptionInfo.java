/*
 * Describes the encryption for an entry: a method name and a URI.
 */
package com.baidu.browser.download.m3u8parser;

import java.net.URI;

public interface EncryptionInfo {

	URI getURI();

	String getMethod();

}
