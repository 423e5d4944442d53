package org.android.agoo.vivo;

import android.util.Log;

/** Stand-in for the push SDK's vivo channel registrar (the vendor push service can't be had): logs the call. */
public final class VivoRegister {
    private VivoRegister() {
    }

    public static void register(android.content.Context context) {
        Log.i("VivoRegister", "register");
    }
}
