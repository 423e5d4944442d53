package com.tencent.tav.coremedia;

/**
 * Stand-in for the media core's time range (not served): a start and a duration. It holds the
 * times from its start up to, not including, its end.
 */
public class Vtqjy_2 implements Cloneable {
    private final RP1bn start;
    private final RP1bn duration;

    public Vtqjy_2(RP1bn start, RP1bn duration) {
        this.start = start;
        this.duration = duration;
    }

    /** The start. */
    public RP1bn nEr90() {
        return start;
    }

    /** The duration. */
    public RP1bn srOMv() {
        return duration;
    }

    /** The end: start plus duration. */
    public RP1bn nKXF7() {
        return start.srOMv(duration);
    }

    /** Whether the range holds the time. */
    public boolean hSMnJ(RP1bn time) {
        return !time.qZWFz(start) && time.qZWFz(nKXF7());
    }

    /** The range as text. */
    public String QHfsN() {
        return "[" + start + ", " + nKXF7() + ")";
    }

    @Override
    public Vtqjy_2 clone() {
        return new Vtqjy_2(start.clone(), duration.clone());
    }
}
