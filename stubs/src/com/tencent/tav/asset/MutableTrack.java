package com.tencent.tav.asset;

/**
 * Stand-in for a composition's mutable track (not served): a segment whose time range can be set.
 */
public class MutableTrack extends Segment {
    private final int trackId;

    public MutableTrack(int mediaType, int trackId) {
        super(mediaType, null);
        this.trackId = trackId;
    }

    /** Sets the time range. */
    public void setTimeRange(com.tencent.tav.coremedia.MediaTimeRange timeRange) {
        this.timeRange = timeRange;
    }

    @Override
    public String toString() {
        return "Track{id=" + trackId + ", " + super.toString() + '}';
    }
}
