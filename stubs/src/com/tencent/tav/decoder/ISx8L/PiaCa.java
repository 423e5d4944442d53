package com.tencent.tav.decoder.ISx8L;

/**
 * Stand-in for the media core's logger (not served): writes a tagged line to standard error.
 */
public final class PiaCa {
    private PiaCa() {
    }

    public static void PiaCa(String tag, String message) {
        System.err.println(tag + ": " + message);
    }
}
