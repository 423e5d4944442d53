package com.tencent.mm.plugin.appbrand.jsapi;

/**
 * Stand-in for the app-brand runtime's video orientation event base (the runtime can't be had).
 * The runtime reads each event's name and index from its static fields.
 */
public class AppBrandOnVideoOrientationChanged {
}
