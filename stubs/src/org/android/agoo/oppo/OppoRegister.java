package org.android.agoo.oppo;

import android.content.Context;
import android.util.Log;

/** Stand-in for the push SDK's oppo channel registrar (the vendor push service can't be had): logs the call. */
public final class OppoRegister {
    private OppoRegister() {
    }

    public static void register(Context context, String appKey, String appSecret) {
        Log.i("OppoRegister", "register appKey=" + appKey + ", appSecret=" + appSecret);
    }
}
