package org.android.agoo.xiaomi;

import android.content.Context;
import android.util.Log;

/** Stand-in for the push SDK's xiaomi channel registrar (the vendor push service can't be had): logs the call. */
public final class MiPushRegistar {
    private MiPushRegistar() {
    }

    public static void register(Context context, String appId, String appKey) {
        Log.i("MiPushRegistar", "register appId=" + appId + ", appKey=" + appKey);
    }
}
