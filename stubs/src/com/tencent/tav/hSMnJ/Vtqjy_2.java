package com.tencent.tav.hSMnJ;

/**
 * Stand-in for a composition's mutable track (not served): a segment whose time range can be set.
 */
public class Vtqjy_2 extends PiaCa {
    private final int trackId;

    public Vtqjy_2(int mediaType, int trackId) {
        super(mediaType, null);
        this.trackId = trackId;
    }

    /** Sets the time range. */
    public void FSyCC(com.tencent.tav.coremedia.Vtqjy_2 timeRange) {
        this.timeRange = timeRange;
    }

    @Override
    public String toString() {
        return "Track{id=" + trackId + ", " + super.toString() + '}';
    }
}
