package com.cylara.utils;

import android.util.Base64;

/**
 * Decodes the Base64 text in which the cloud pushes a profile (changeProfileJson).
 */
public final class EncodingUtils {
    private EncodingUtils() {
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
