package com.umeng.message.api;

/** Stand-in for the Umeng push SDK's alias callback (the push service can't be had). */
public interface UPushAliasCallback {
    void onMessage(boolean isSuccess, String message);
}
