package com.tencent.tav.audio;

import com.tencent.tav.coremedia.MediaTime;

/**
 * Stand-in for the media core's audio mix input parameters (not served): the mixing volume of one
 * track segment. Its own volume is full; subclasses work out theirs and defer to it.
 */
public class AudioMixInputParameters {
    private final com.tencent.tav.asset.Segment segment;

    public AudioMixInputParameters(com.tencent.tav.asset.Segment segment) {
        this.segment = segment;
    }

    /** The volume at a time, 0 to 1. */
    public float getVolume(MediaTime time) {
        return 1.0f;
    }

    @Override
    public String toString() {
        return "AudioMixInputParameters{segment=" + segment + '}';
    }
}
