package org.android.agoo.huawei;

import android.util.Log;

/** Stand-in for the push SDK's huawei channel registrar (the vendor push service can't be had): logs the call. */
public final class HuaWeiRegister {
    private HuaWeiRegister() {
    }

    public static void register(android.app.Application context) {
        Log.i("HuaWeiRegister", "register");
    }
}
