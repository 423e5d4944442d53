/*
 * Adapts a wrapped asset into a media resource whose range starts at zero and covers the asset's
 * length.
 */
package media.resource;

import com.tencent.tav.asset.Asset;
import com.tencent.tav.asset.Segment;
import com.tencent.tav.coremedia.MediaTime;
import com.tencent.tav.coremedia.MediaTimeRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Durations and range come from the wrapped source's getDuration(), and track segments come from
 * its getSegments().
 */
public class DelegatingResource extends MediaResource {
    private final Asset source;

    public DelegatingResource(Asset source) {
        this.source = source;
        sourceDuration = source.getDuration();
        sourceTimeRange = new MediaTimeRange(MediaTime.ZERO, source.getDuration());
    }

    @Override
    public MediaResource clone() {
        // The constructor rebuilds the fields from the source, so the copied values replace them
        // afterwards and a scaledDuration set on this resource carries over.
        MediaResource clone = new DelegatingResource(source);
        clone.sourceTimeRange = sourceTimeRange.clone();
        clone.scaledDuration = scaledDuration.clone();
        clone.sourceDuration = sourceDuration.clone();
        return clone;
    }

    @Override
    public TrackSegment getSegment(int trackType, int index) {

        Segment clip = getTrackSegments(trackType).get(index);
        TrackSegment trackSegment = new TrackSegment();
        trackSegment.setClip(clip);
        // Unlike the base class, the target range is the whole source range rather than a single
        // 1/30 s frame, and the output length follows getDuration, so a scaled duration changes
        // it.
        trackSegment.setTargetTimeRange(getSourceTimeRange());
        trackSegment.setOutputDuration(getDuration());
        return trackSegment;
    }

    @Override
    public List<Segment> getTrackSegments(int mediaType) {
        return null != source ? source.getSegments(mediaType) : new ArrayList<>();
    }
}
