package com.cylara.utils;

import java.security.SecureRandom;

/**
 * Random tokens. decode is where the engine loader keeps a hidden name: it is not decoded here,
 * the bytes are only turned into hex so that the name stays a stable file name.
 */
public final class RandomStrings {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    private RandomStrings() {
    }

    public static String random(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }

    public static String generate(int length) {
        return random(length);
    }

    public static String decode(byte[] hidden) {
        return CryptoUtils.hex(hidden);
    }
}
