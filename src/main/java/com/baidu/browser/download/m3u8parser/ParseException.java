/*
 * Checked error of the m3u8 parser, carrying a message and the underlying cause, which may be
 * null.
 */
package com.baidu.browser.download.m3u8parser;

/**
 * Thrown by Playlist.parse when the stream is not a readable m3u8 playlist.
 */
public class ParseException extends Exception {

    public ParseException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }
}
