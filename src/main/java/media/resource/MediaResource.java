package media.resource;

import com.tencent.tav.asset.MutableComposition;
import com.tencent.tav.asset.MutableTrack;
import com.tencent.tav.asset.Segment;
import com.tencent.tav.coremedia.FramePool;
import com.tencent.tav.coremedia.MediaTime;
import com.tencent.tav.coremedia.MediaTimeRange;
import media.kit.composition.processor.Processor;

import java.util.ArrayList;
import java.util.List;

/**
 * Defaults: empty range at MediaTime.ZERO, and scaledDuration at MediaTime.INVALID, meaning no
 * scaling has been set.
 */
public abstract class MediaResource implements Cloneable {
    protected MediaTime sourceDuration = MediaTime.ZERO;
    protected MediaTimeRange sourceTimeRange = new MediaTimeRange(MediaTime.ZERO, MediaTime.ZERO);
    protected MediaTime scaledDuration = MediaTime.INVALID;

    public MediaTimeRange getSourceTimeRange() {
        return sourceTimeRange;
    }

    protected TrackSegment buildSegment(int trackType, int index) {
        // The default getTrackSegments returns one element, so any index but 0 throws
        // IndexOutOfBoundsException.
        Segment clip = getTrackSegments(trackType).get(index);
        TrackSegment trackSegment = new TrackSegment();
        trackSegment.setClip(clip);
        // The target range is always MediaTime(1L, 30) long from MediaTime.ZERO, whatever the
        // source length.
        MediaTime minFrameDuration = new MediaTime(1L, 30);
        trackSegment.setTargetTimeRange(new MediaTimeRange(MediaTime.ZERO, minFrameDuration));
        trackSegment.setOutputDuration(getDuration());

        return trackSegment;
    }

    public void setScaledDuration(MediaTime scaledDuration) {
        this.scaledDuration = scaledDuration;
    }

    public MediaTime getSourceDuration() {
        return sourceDuration;
    }

    public void setSourceTimeRange(MediaTimeRange sourceTimeRange) {
        this.sourceTimeRange = sourceTimeRange.clone();
    }

    public TrackSegment getSegment(int trackType, int index) {
        return buildSegment(trackType, index) ;
    }

    public MediaTime getDuration() {
        // Until setScaledDuration replaces the MediaTime.INVALID default, the length comes from
        // the source time range.
        if (scaledDuration.equals(MediaTime.INVALID)) {
            return sourceTimeRange.getDuration();
        }

        return scaledDuration;
    }

    @Override
    public String toString() {
        return "TAVResource{" +
                "durationUs=" + sourceDuration.getTimeUs() +
                ", sourceTimeRange=" + sourceTimeRange.toSimpleString() +
                ", scaledDurationUs=" + scaledDuration.getTimeUs() +
                '}';
    }

    public List<Segment> getTrackSegments(int mediaType) {
        ArrayList<Segment> segments = new ArrayList<>();
        // Builds a new single segment on each call, covering MediaTime.ZERO to sourceDuration,
        // for the requested media type.
        MutableTrack segment = new MutableComposition().addTrack(mediaType, 0);
        segment.setTimeRange(new MediaTimeRange(MediaTime.ZERO, sourceDuration));
        segments.add(segment);

        return segments;
    }

    @Override
    public abstract MediaResource clone();

    /**
     * By default a resource supplies no processor.
     */
    public Processor getProcessor(MediaTime frameTime, FramePool framePool) {
        return null;
    }
}
