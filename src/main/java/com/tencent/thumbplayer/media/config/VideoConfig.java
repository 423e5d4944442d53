/*
 * Adds frame rate, frame size, key-frame interval and decoding settings to the shared config,
 * reporting kind 0.
 */
package com.tencent.thumbplayer.media.config;

public class VideoConfig extends ConfigBase {
    @Override
    public int getKind() { return 0; }

    public int frameRate;
    public int frameWidth;
    public int frameHeight;
    public int keyFrameInterval;
    public boolean hardwareDecode;
    public int maxInstances;
}
