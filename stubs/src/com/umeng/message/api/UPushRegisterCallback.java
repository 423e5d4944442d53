package com.umeng.message.api;

/** Stand-in for the Umeng push SDK's registration callback (the push service can't be had). */
public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String errCode, String errDesc);
}
