/*
 * Every digest is taken over bytes, UTF-8 text or file contents, and rendered by hex, which
 * Codec.digest also uses for its SHA-256 token.
 */
package com.cylara.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 signatures and file digests, as lower-case hex.
 */
public final class CryptoUtils {
    private CryptoUtils() {
    }

    public static String sign(String text) {
        MessageDigest md = md5();
        return hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The file's MD5, or null when it cannot be read.
     */
    public static String fileMd5(File file) {
        MessageDigest md = md5();
        try (InputStream in = new FileInputStream(file)) {
            // The file is hashed in 64 KiB chunks, so a large file is never held in memory at
            // once.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.error("CryptoUtils", "fileMd5: " + e);
            return null;
        }
        return hex(md.digest());
    }

    static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on Java platforms, so this failure is wrapped unchecked
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two digits per byte, high nibble first; masking with 0xF undoes sign extension, so
            // byte -1 gives "ff" and 0x0A gives "0a" with its leading zero.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
