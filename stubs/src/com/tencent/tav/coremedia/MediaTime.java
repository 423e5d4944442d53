package com.tencent.tav.coremedia;

/**
 * Stand-in for the media core's time type, which no registry serves: a value counted in 1/timescale
 * seconds. Only the members that media.resource and media.audio.tap call.
 */
public class MediaTime implements Cloneable {
    /** Zero. */
    public static final MediaTime ZERO = new MediaTime(0L, 1);
    /** The "not set" time: it has no timescale, equals only itself and compares to nothing. */
    public static final MediaTime INVALID = new MediaTime(0L, 0);

    private final long value;
    private final int timescale;

    public MediaTime(long value, int timescale) {
        this.value = value;
        this.timescale = timescale;
    }

    private boolean isValid() {
        return timescale > 0;
    }

    /** The time in microseconds; 0 for the "not set" time. */
    public long getTimeUs() {
        return isValid() ? value * 1_000_000L / timescale : 0L;
    }

    /** This time plus another. */
    public MediaTime add(MediaTime other) {
        return combine(other, 1);
    }

    /** This time less another. */
    public MediaTime subtract(MediaTime other) {
        return combine(other, -1);
    }

    /** Whether this time is later than another; false when either is not set. */
    public boolean isGreaterThan(MediaTime other) {
        return isValid() && other.isValid() && compare(other) > 0;
    }

    /** Whether this time is earlier than another; false when either is not set. */
    public boolean isLessThan(MediaTime other) {
        return isValid() && other.isValid() && compare(other) < 0;
    }

    private MediaTime combine(MediaTime other, int sign) {
        if (!isValid() || !other.isValid()) {
            return INVALID;
        }
        long scale = (long) timescale / gcd(timescale, other.timescale) * other.timescale;
        if (scale > Integer.MAX_VALUE) {
            return new MediaTime(getTimeUs() + sign * other.getTimeUs(), 1_000_000);
        }
        return new MediaTime(value * (scale / timescale) + sign * other.value * (scale / other.timescale), (int) scale);
    }

    private int compare(MediaTime other) {
        return Long.compare(value * other.timescale, other.value * timescale);
    }

    private static long gcd(long a, long b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaTime)) {
            return false;
        }
        MediaTime other = (MediaTime) o;
        if (!isValid() || !other.isValid()) {
            return isValid() == other.isValid();
        }
        return compare(other) == 0;
    }

    @Override
    public int hashCode() {
        return isValid() ? Long.hashCode(getTimeUs()) : -1;
    }

    @Override
    public MediaTime clone() {
        return new MediaTime(value, timescale);
    }

    @Override
    public String toString() {
        return isValid() ? String.format(java.util.Locale.ROOT, "%.3fs", value / (double) timescale) : "unset";
    }
}
