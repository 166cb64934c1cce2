package com.cylara.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The transfer's resume key: digest names a file (path;size) with a SHA-256 hex token; encode and
 * decode turn the saved header into URL-safe Base64 text and back.
 */
public final class Codec {
    private static final int FLAGS = Base64.NO_WRAP | Base64.URL_SAFE;

    private Codec() {
    }

    public static String digest(String text) {
        try {
            return CryptoUtils.hex(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, FLAGS);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, FLAGS);
    }
}
