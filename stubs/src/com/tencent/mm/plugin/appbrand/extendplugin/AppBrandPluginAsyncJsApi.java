package com.tencent.mm.plugin.appbrand.extendplugin;

/**
 * Stand-in for the app-brand runtime's asynchronous plugin JS API base (the runtime can't be had):
 * the runtime asks each API which thread it runs on and which plugin type it serves.
 */
public abstract class AppBrandPluginAsyncJsApi {
    /** Whether the runtime runs the call on its JS thread; otherwise on the main thread. */
    public boolean dispatchInJsThread() {
        return false;
    }

    /** The plugin type whose calls this API takes. */
    public abstract String getPluginType();
}
