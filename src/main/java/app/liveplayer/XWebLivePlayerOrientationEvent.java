/*
 * Orientation-change event for the XWeb live player; its event name and control index are private,
 * so only this class reads them.
 */
package app.liveplayer;

import com.tencent.mm.plugin.appbrand.jsapi.AppBrandOnVideoOrientationChanged;

public final class XWebLivePlayerOrientationEvent extends AppBrandOnVideoOrientationChanged {
    private static final int CTRL_INDEX = 746;
    private static final String EVENT_NAME = "onXWebLivePlayerOrientationChanged";
}
