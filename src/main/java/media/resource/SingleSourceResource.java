/*
 * Gives a fixed-length resource whose segments come from the base class's generated single track,
 * with a flag that switches them off.
 */
package media.resource;

import com.tencent.tav.coremedia.MediaTime;
import com.tencent.tav.coremedia.MediaTimeRange;

/**
 * Enabled resource whose range starts at MediaTime.ZERO and spans the given duration. When
 * disabled, it yields no segments.
 */
public class SingleSourceResource extends MediaResource {

    private boolean enabled;

    @Override
    public MediaResource clone() {
        // The constructor resets the range to start at zero and span the duration, so the source
        // range and scaled duration are copied after it to keep any changes.
        MediaResource clone = new SingleSourceResource(sourceDuration.clone(), enabled);
        clone.sourceTimeRange = sourceTimeRange.clone();
        clone.scaledDuration = scaledDuration.clone();
        return clone;
    }

    @Override
    public TrackSegment getSegment(int trackType, int index) {

        return enabled ? super.getSegment(trackType, index) : null;
    }

    public SingleSourceResource(MediaTime durationUs) {
        this(durationUs, true);
    }

    public SingleSourceResource(MediaTime durationUs, boolean enabled) {
        this.enabled = enabled;
        this.sourceDuration = durationUs;
        this.sourceTimeRange = new MediaTimeRange(MediaTime.ZERO, durationUs);
    }

}
