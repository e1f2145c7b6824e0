/*
 * Stand-in for the maker's device-id library (com.baidu.android.common.util.CommonParam), which no
 * package registry serves. Only the member that the code calls: getCUID, an id derived from this
 * device's Android id.
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CommonParam {

    private CommonParam() {
    }

    /** The upper-case MD5 hex of the device's Android id. */
    public static String getCUID(Context aContext) {
        String androidId = Settings.Secure.getString(aContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
