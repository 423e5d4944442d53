/*
 * Picture-in-picture exit event for the live player, counterpart to the entry event, with control
 * index one higher.
 */
package app.liveplayer;

import com.tencent.mm.plugin.appbrand.jsapi.pip.AppBrandPipEvent;

public final class LeaveLivePlayerPipEvent extends AppBrandPipEvent {
    public static final String NAME = "onLeaveLivePlayerPictureInPicture";
    public static final int CTRL_INDEX = 737;
}
