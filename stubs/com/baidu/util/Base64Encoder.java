/*
 * Stand-in for the maker's Base64 utility (com.baidu.util.Base64Encoder), which no package
 * registry serves. Only the member that the code calls, handed on to java.util.Base64.
 */
package com.baidu.util;

import java.util.Base64;

public final class Base64Encoder {

    private Base64Encoder() {
    }

    public static byte[] B64Encode(byte[] aData) {
        return Base64.getEncoder().encode(aData);
    }
}
