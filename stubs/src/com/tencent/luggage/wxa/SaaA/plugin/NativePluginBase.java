package com.tencent.luggage.wxa.SaaA.plugin;

import android.content.Intent;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the mini-program host's plugin base class (the host can't be had). A plugin sends
 * events to the mini-program through it, and the host's activity hands its results on to it.
 */
public abstract class NativePluginBase {
    private volatile Consumer<Map<String, Object>> eventSink;

    /** Set by the host: where the plugin's events go. */
    public void setEventSink(Consumer<Map<String, Object>> eventSink) {
        this.eventSink = eventSink;
    }

    /** Sends an event to the mini-program; dropped while no host listens. */
    public void sendMiniPluginEvent(Map<String, Object> event) {
        Consumer<Map<String, Object>> sink = eventSink;
        if (sink != null) {
            sink.accept(event);
        }
    }

    /** The host's activity got a result for a request the plugin started. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The host's activity got the answer to a permission request the plugin started. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
