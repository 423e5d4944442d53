package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the Umeng SDK's configuration entry (the push service can't be had): keeps the app
 * key, channel and push secret that init is given, for the PushAgent stand-in.
 */
public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static volatile String appKey;
    private static volatile String messageSecret;

    private UMConfigure() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void preInit(Context context, String appKey, String channel) {
        UMConfigure.appKey = appKey;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.messageSecret = pushSecret;
    }

    /** Whether init got both an app key and a push secret. */
    public static boolean hasPushKeys() {
        return appKey != null && !appKey.isEmpty() && messageSecret != null && !messageSecret.isEmpty();
    }
}
