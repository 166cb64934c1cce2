package com.cylara.utils;

import java.io.File;

/**
 * The receiver's side of a transfer's MD5 check: the same text as CryptoUtils.fileMd5.
 */
public final class Md5Utils {
    private Md5Utils() {
    }

    public static String getFileMd5(File file) {
        return CryptoUtils.fileMd5(file);
    }
}
