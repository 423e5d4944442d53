package com.tencent.tav.decoder;

/**
 * Stand-in for the media core's audio info (not served): the format of a PCM buffer.
 */
public class AudioInfo {
    public final int sampleRate;
    public final int channelCount;

    public AudioInfo(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    @Override
    public String toString() {
        return "AudioInfo{sampleRate=" + sampleRate + ", channelCount=" + channelCount + '}';
    }
}
