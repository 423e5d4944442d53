package com.tencent.tav.coremedia;

/**
 * Stand-in for the media core's time type, which no registry serves: a value counted in 1/timescale
 * seconds. Only the members that media.resource and media.audio.tap call.
 */
public class RP1bn implements Cloneable {
    /** Zero. */
    public static final RP1bn Vtqjy = new RP1bn(0L, 1);
    /** The "not set" time: it has no timescale, equals only itself and compares to nothing. */
    public static final RP1bn iSecp = new RP1bn(0L, 0);

    private final long value;
    private final int timescale;

    public RP1bn(long value, int timescale) {
        this.value = value;
        this.timescale = timescale;
    }

    private boolean isValid() {
        return timescale > 0;
    }

    /** The time in microseconds; 0 for the "not set" time. */
    public long FSyCC() {
        return isValid() ? value * 1_000_000L / timescale : 0L;
    }

    /** This time plus another. */
    public RP1bn srOMv(RP1bn other) {
        return combine(other, 1);
    }

    /** This time less another. */
    public RP1bn xxf4p(RP1bn other) {
        return combine(other, -1);
    }

    /** Whether this time is later than another; false when either is not set. */
    public boolean nKXF7(RP1bn other) {
        return isValid() && other.isValid() && compare(other) > 0;
    }

    /** Whether this time is earlier than another; false when either is not set. */
    public boolean qZWFz(RP1bn other) {
        return isValid() && other.isValid() && compare(other) < 0;
    }

    private RP1bn combine(RP1bn other, int sign) {
        if (!isValid() || !other.isValid()) {
            return iSecp;
        }
        long scale = (long) timescale / gcd(timescale, other.timescale) * other.timescale;
        if (scale > Integer.MAX_VALUE) {
            return new RP1bn(FSyCC() + sign * other.FSyCC(), 1_000_000);
        }
        return new RP1bn(value * (scale / timescale) + sign * other.value * (scale / other.timescale), (int) scale);
    }

    private int compare(RP1bn other) {
        return Long.compare(value * other.timescale, other.value * timescale);
    }

    private static long gcd(long a, long b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RP1bn)) {
            return false;
        }
        RP1bn other = (RP1bn) o;
        if (!isValid() || !other.isValid()) {
            return isValid() == other.isValid();
        }
        return compare(other) == 0;
    }

    @Override
    public int hashCode() {
        return isValid() ? Long.hashCode(FSyCC()) : -1;
    }

    @Override
    public RP1bn clone() {
        return new RP1bn(value, timescale);
    }

    @Override
    public String toString() {
        return isValid() ? String.format(java.util.Locale.ROOT, "%.3fs", value / (double) timescale) : "unset";
    }
}
