package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;

import java.util.UUID;

/**
 * Stand-in for the Umeng push agent (the push service can't be had). register hands out a fresh
 * device token once UMConfigure.init got an app key and a push secret, and fails otherwise; the
 * badge number is kept here.
 */
public final class PushAgent {
    private static final String TAG = "PushAgent";
    private static final PushAgent INSTANCE = new PushAgent();

    private volatile int badgeNum;

    private PushAgent() {
    }

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void setPackageListenerEnable(boolean enable) {
    }

    public void register(UPushRegisterCallback callback) {
        if (!UMConfigure.hasPushKeys()) {
            callback.onFailure("-9", "appkey or message secret is empty");
            return;
        }
        callback.onSuccess(UUID.randomUUID().toString().replace("-", ""));
    }

    public void setAlias(String alias, String type, UPushAliasCallback callback) {
        Log.i(TAG, "setAlias alias=" + alias + ", type=" + type);
        callback.onMessage(true, "alias set");
    }

    public void setBadgeNum(int badgeNum) {
        this.badgeNum = badgeNum;
    }

    public int getBadgeNum() {
        return badgeNum;
    }
}
