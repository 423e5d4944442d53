package com.tencent.tav.w7CN1;

import com.tencent.tav.coremedia.RP1bn;

/**
 * Stand-in for the media core's audio mix input parameters (not served): the mixing volume of one
 * track segment. Its own volume is full; subclasses work out theirs and defer to it.
 */
public class Ky1Q8 {
    private final com.tencent.tav.hSMnJ.PiaCa segment;

    public Ky1Q8(com.tencent.tav.hSMnJ.PiaCa segment) {
        this.segment = segment;
    }

    /** The volume at a time, 0 to 1. */
    public float hSMnJ(RP1bn time) {
        return 1.0f;
    }

    @Override
    public String toString() {
        return "AudioMixInputParameters{segment=" + segment + '}';
    }
}
