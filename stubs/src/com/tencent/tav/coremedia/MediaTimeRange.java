package com.tencent.tav.coremedia;

/**
 * Stand-in for the media core's time range (not served): a start and a duration. It holds the
 * times from its start up to, not including, its end.
 */
public class MediaTimeRange implements Cloneable {
    private final MediaTime start;
    private final MediaTime duration;

    public MediaTimeRange(MediaTime start, MediaTime duration) {
        this.start = start;
        this.duration = duration;
    }

    /** The start. */
    public MediaTime getStart() {
        return start;
    }

    /** The duration. */
    public MediaTime getDuration() {
        return duration;
    }

    /** The end: start plus duration. */
    public MediaTime getEnd() {
        return start.add(duration);
    }

    /** Whether the range holds the time. */
    public boolean contains(MediaTime time) {
        return !time.isLessThan(start) && time.isLessThan(getEnd());
    }

    /** The range as text. */
    public String toSimpleString() {
        return "[" + start + ", " + getEnd() + ")";
    }

    @Override
    public MediaTimeRange clone() {
        return new MediaTimeRange(start.clone(), duration.clone());
    }
}
