/*
 * Encodes text as Base64, optionally followed by UTF-8 URL encoding, to produce query parameter
 * values; both methods return an empty string instead of throwing.
 */
package com.baidu.browser.explorer.bbm;

import com.baidu.util.Base64Encoder;

import java.net.URLEncoder;

public final class BdEncryptor {
    private static final String LOG_TAG = BdEncryptor.class.getSimpleName();
    private static final boolean DEBUG = false;
    public static final String CHARSET_NAME = "UTF-8";

    private BdEncryptor() {
    }

    /**
     * 使用base64编码，出错时返回空串
     */
    public static String encrypBase64(String text) {
        try {
            // getBytes uses the platform default charset. A null text throws here and yields "".
            byte[] pttextByte = text.getBytes();
            return new String(Base64Encoder.B64Encode(pttextByte));
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 使用base64，再URLEncode编码,utf-8编码方式
     */
    public static String encrypBase64WithURLEncode(String text) {
        try {
            String base64 = BdEncryptor.encrypBase64(text);
            // URL encoding turns the Base64 characters "+", "/" and "=" into %2B, %2F and %3D, so
            // the value survives in a query string.
            return URLEncoder.encode(base64,
                    BdEncryptor.CHARSET_NAME);
        } catch (Exception e) {
        }
        return "";
    }

}
