package com.tencent.tav.decoder.logger;

/**
 * Stand-in for the media core's logger (not served): writes a tagged line to standard error.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String message) {
        System.err.println(tag + ": " + message);
    }
}
