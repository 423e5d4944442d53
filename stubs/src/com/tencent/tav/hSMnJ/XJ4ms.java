package com.tencent.tav.hSMnJ;

import com.tencent.tav.coremedia.RP1bn;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media core's asset (not served): a duration and its track segments.
 */
public class XJ4ms {
    private final RP1bn duration;
    private final List<PiaCa> segments;

    public XJ4ms(RP1bn duration, List<PiaCa> segments) {
        this.duration = duration;
        this.segments = segments;
    }

    /** The duration. */
    public RP1bn hSMnJ() {
        return duration;
    }

    /** The segments of one media type, in order. */
    public List<PiaCa> xAmQ2(int mediaType) {
        List<PiaCa> result = new ArrayList<>();
        for (PiaCa segment : segments) {
            if (segment.hSMnJ() == mediaType) {
                result.add(segment);
            }
        }
        return result;
    }
}
