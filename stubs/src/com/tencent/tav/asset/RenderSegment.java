package com.tencent.tav.asset;

import com.tencent.tav.coremedia.MediaTimeRange;

/**
 * Stand-in for the media core's render segment (not served): a track of an asset, the range read
 * from it and the range it fills in the output.
 */
public class RenderSegment {
    private final Asset asset;
    private final int trackId;
    private final Segment source;
    private final MediaTimeRange targetTimeRange;

    public RenderSegment(Asset asset, int trackId, MediaTimeRange sourceTimeRange, MediaTimeRange targetTimeRange, int mediaType) {
        this.asset = asset;
        this.trackId = trackId;
        this.source = new Segment(mediaType, sourceTimeRange);
        this.targetTimeRange = targetTimeRange;
    }

    /** The asset. */
    public Asset getAsset() {
        return asset;
    }

    /** The track id. */
    public int getTrackId() {
        return trackId;
    }

    /** The source segment: media type and the range read. */
    public Segment getSource() {
        return source;
    }

    /** The media type. */
    public int getMediaType() {
        return source.getMediaType();
    }
}
