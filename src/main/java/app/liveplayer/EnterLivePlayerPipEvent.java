/*
 * Picture-in-picture entry event for the live player, exposing its event name and control index as
 * public constants.
 */
package app.liveplayer;

import com.tencent.mm.plugin.appbrand.jsapi.pip.AppBrandPipEvent;

public final class EnterLivePlayerPipEvent extends AppBrandPipEvent {
    public static final String NAME = "onEnterLivePlayerPictureInPicture";
    public static final int CTRL_INDEX = 736;
}
