package media.resource;

import com.tencent.tav.coremedia.RP1bn;
import com.tencent.tav.coremedia.Vtqjy_2;
import com.tencent.tav.hSMnJ.nKXF7_2;
import media.kit.composition.processor.Processor;

import java.util.ArrayList;
import java.util.List;

/**
 * Defaults: empty range at RP1bn.Vtqjy, and scaledDuration at RP1bn.iSecp, meaning no scaling has
 * been set.
 */
public abstract class MediaResource implements Cloneable {
    protected RP1bn sourceDuration = RP1bn.Vtqjy;
    protected Vtqjy_2 sourceTimeRange = new Vtqjy_2(RP1bn.Vtqjy, RP1bn.Vtqjy);
    protected RP1bn scaledDuration = RP1bn.iSecp;

    public Vtqjy_2 getSourceTimeRange() {
        return sourceTimeRange;
    }

    protected TrackSegment buildSegment(int trackType, int index) {
        // The default getTrackSegments returns one element, so any index but 0 throws
        // IndexOutOfBoundsException.
        com.tencent.tav.hSMnJ.PiaCa clip = getTrackSegments(trackType).get(index);
        TrackSegment trackSegment = new TrackSegment();
        trackSegment.setClip(clip);
        // The target range is always RP1bn(1L, 30) long from RP1bn.Vtqjy, whatever the source
        // length.
        RP1bn minFrameDuration = new RP1bn(1L, 30);
        trackSegment.setTargetTimeRange(new Vtqjy_2(RP1bn.Vtqjy, minFrameDuration));
        trackSegment.setOutputDuration(getDuration());

        return trackSegment;
    }

    public void setScaledDuration(RP1bn scaledDuration) {
        this.scaledDuration = scaledDuration;
    }

    public RP1bn getSourceDuration() {
        return sourceDuration;
    }

    public void setSourceTimeRange(Vtqjy_2 sourceTimeRange) {
        this.sourceTimeRange = sourceTimeRange.clone();
    }

    public TrackSegment getSegment(int trackType, int index) {
        return buildSegment(trackType, index) ;
    }

    public RP1bn getDuration() {
        // Until setScaledDuration replaces the RP1bn.iSecp default, the length comes from the
        // source time range.
        if (scaledDuration.equals(RP1bn.iSecp)) {
            return sourceTimeRange.srOMv();
        }

        return scaledDuration;
    }

    @Override
    public String toString() {
        return "TAVResource{" +
                "durationUs=" + sourceDuration.FSyCC() +
                ", sourceTimeRange=" + sourceTimeRange.QHfsN() +
                ", scaledDurationUs=" + scaledDuration.FSyCC() +
                '}';
    }

    public List<com.tencent.tav.hSMnJ.PiaCa> getTrackSegments(int mediaType) {
        ArrayList<com.tencent.tav.hSMnJ.PiaCa> segments = new ArrayList<>();
        // Builds a new single segment on each call, covering RP1bn.Vtqjy to sourceDuration, for
        // the requested media type.
        com.tencent.tav.hSMnJ.Vtqjy_2 segment = new nKXF7_2()._ZF_r(mediaType, 0);
        segment.FSyCC(new Vtqjy_2(RP1bn.Vtqjy, sourceDuration));
        segments.add(segment);

        return segments;
    }

    @Override
    public abstract MediaResource clone();

    /**
     * By default a resource supplies no processor.
     */
    public Processor getProcessor(RP1bn frameTime, com.tencent.tav.coremedia.PiaCa framePool) {
        return null;
    }
}
