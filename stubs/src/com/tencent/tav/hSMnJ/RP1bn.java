package com.tencent.tav.hSMnJ;

import com.tencent.tav.coremedia.Vtqjy_2;

/**
 * Stand-in for the media core's render segment (not served): a track of an asset, the range read
 * from it and the range it fills in the output.
 */
public class RP1bn {
    private final XJ4ms asset;
    private final int trackId;
    private final PiaCa source;
    private final Vtqjy_2 targetTimeRange;

    public RP1bn(XJ4ms asset, int trackId, Vtqjy_2 sourceTimeRange, Vtqjy_2 targetTimeRange, int mediaType) {
        this.asset = asset;
        this.trackId = trackId;
        this.source = new PiaCa(mediaType, sourceTimeRange);
        this.targetTimeRange = targetTimeRange;
    }

    /** The asset. */
    public XJ4ms srOMv() {
        return asset;
    }

    /** The track id. */
    public int w7CN1() {
        return trackId;
    }

    /** The source segment: media type and the range read. */
    public PiaCa PiaCa() {
        return source;
    }

    /** The media type. */
    public int RP1bn() {
        return source.hSMnJ();
    }
}
