package com.tencent.luggage.wxa.SaaA.plugin;

/**
 * Stand-in for the mini-program host's plugin interface (the host can't be had): the id the
 * mini-program names the plugin by.
 */
public interface NativePluginInterface {
    String getPluginID();
}
