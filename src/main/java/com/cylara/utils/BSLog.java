package com.cylara.utils;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("SpellCheckingInspection")
public final class BSLog implements ILog {
    private static AtomicInteger level = new AtomicInteger(Log.DEBUG);
    // A decoder keeps state while it decodes, so each native log call, on whatever thread, takes a new one.
    private static final Charset utf8 = Charset.forName("UTF-8");

    private BSLog() {
    }

    public static void useDefaultLogger() {
        setup(defaultLogger);
    }

    public static void setLevelAndNative(int level, int nativeLevel) {
        BSLog.level.set(level);

        // setup android native logger.
        if (nativeLevel > 0) {
            nativeSetLevel(nativeLevel);
        }

        // setup android and JAVA logger.
        Logger.setLevel(level);
    }

    // callback from jni.
    @SuppressWarnings("unused")
    private static void jnilog(int priorityOf, ByteBuffer tag, ByteBuffer text) {
        if (level.get() <= priorityOf) {
            try {
                String jniTag = "[bs-jni][" + utf8.newDecoder().decode(tag).toString()
                        + "]";
                String content = utf8.newDecoder().decode(text).toString();
                switch (priorityOf) {
                    case Log.DEBUG:
                        logger.debug(jniTag, content);
                        break;
                    case Log.ERROR:
                        logger.error(jniTag, content);
                        break;
                    case Log.INFO:
                        logger.info(jniTag, content);
                        break;
                    case Log.WARN:
                        logger.warn(jniTag, content);
                        break;
                    default:
                        break;
                }
            } catch (CharacterCodingException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setup(ILog newLogger) {
        logger = newLogger;

        if (Logger.getLogger() == null) {
            Logger.setLogger(new BSLog());
        }
    }

    private static native void nativeSetLevel(int level);

    private static void logWithCaller(int priority, String tag, String message) {
        if (level.get() <= priority) {
            StackTraceElement[] traces = Thread.currentThread().getStackTrace();
            StackTraceElement caller = traces[5];

            tag = "[bs-java][" + tag + "]";

            message = String.format("[%s:%d:%s()] %s",
                    caller.getFileName(),
                    caller.getLineNumber(),
                    caller.getMethodName(),
                    message);

            switch (priority) {
                case Log.DEBUG:
                    logger.debug(tag, message);
                    break;
                case Log.ERROR:
                    logger.error(tag, message);
                    break;
                case Log.INFO:
                    logger.info(tag, message);
                    break;
                case Log.WARN:
                    logger.warn(tag, message);
                    break;
                default:
                    break;
            }
        }
    }

    // set default implementation;
    private static final ILog defaultLogger = new LogcatLogger();
    private static ILog logger = defaultLogger;

    @Override
    public void debug(String tag, String message) {
        logWithCaller(Log.DEBUG, tag, message);
    }

    @Override
    public void error(String tag, String message) {
        logWithCaller(Log.ERROR, tag, message);
    }

    @Override
    public void info(String tag, String message) {
        logWithCaller(Log.INFO, tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        logWithCaller(Log.WARN, tag, message);
    }

    public static void setLogLevel(int level) {
        setLevelAndNative(level, level);
    }
}
