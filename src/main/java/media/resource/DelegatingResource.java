package media.resource;

import com.tencent.tav.coremedia.RP1bn;
import com.tencent.tav.coremedia.Vtqjy_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Durations and range come from the wrapped source's hSMnJ(), and track segments come from its
 * xAmQ2().
 */
public class DelegatingResource extends MediaResource {
    private final com.tencent.tav.hSMnJ.XJ4ms source;

    public DelegatingResource(com.tencent.tav.hSMnJ.XJ4ms source) {
        this.source = source;
        sourceDuration = source.hSMnJ();
        sourceTimeRange = new Vtqjy_2(RP1bn.Vtqjy, source.hSMnJ());
    }

    @Override
    public MediaResource clone() {
        // The clone shares the same source object. Only the time fields are cloned onto it.
        MediaResource clone = new DelegatingResource(source);
        clone.sourceTimeRange = sourceTimeRange.clone();
        clone.scaledDuration = scaledDuration.clone();
        clone.sourceDuration = sourceDuration.clone();
        return clone;
    }

    @Override
    public TrackSegment getSegment(int trackType, int index) {

        // Throws IndexOutOfBoundsException when the index is outside the source's segment list.
        com.tencent.tav.hSMnJ.PiaCa clip = getTrackSegments(trackType).get(index);
        TrackSegment trackSegment = new TrackSegment();
        trackSegment.setClip(clip);
        // The target range is the whole source range, not the fixed short range that buildSegment
        // uses.
        trackSegment.setTargetTimeRange(getSourceTimeRange());
        trackSegment.setOutputDuration(getDuration());
        return trackSegment;
    }

    @Override
    public List<com.tencent.tav.hSMnJ.PiaCa> getTrackSegments(int mediaType) {
        return null != source ? source.xAmQ2(mediaType) : new ArrayList<>();
    }
}
