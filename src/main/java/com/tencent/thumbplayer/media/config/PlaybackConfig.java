/*
 * Extends the shared config with playback settings such as autostart, buffering, looping and size
 * limits, and reports kind 1.
 */
package com.tencent.thumbplayer.media.config;

public class PlaybackConfig extends ConfigBase {
    @Override
    public int getKind() { return 1; }

    public boolean autoStart;
    public int bufferMs;
    public int priority;
    public String profile;
    public int retryCount;
    public boolean loop;
    public int threads;
    public int timeoutMs;
    public int maxWidth;
    public int maxHeight;
}
