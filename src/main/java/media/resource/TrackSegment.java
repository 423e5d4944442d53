/*
 * Carries what a resource hands out for one track: the clip, the range it targets and the length
 * it should output.
 */
package media.resource;

import com.tencent.tav.asset.RenderSegment;
import com.tencent.tav.asset.Segment;
import com.tencent.tav.coremedia.MediaTime;
import com.tencent.tav.coremedia.MediaTimeRange;

/**
 * Holds a clip or a track, a target range and an output duration. The setters store the references
 * as given; toRenderSegment needs the track.
 */
public class TrackSegment {
    private RenderSegment track;

    private Segment clip;
    private MediaTimeRange targetTimeRange;
    private MediaTime outputDuration;

    public int getMediaType() {
        // The media type comes from the clip when it is set, and otherwise from the track, where
        // type 3 is reported as 1; with neither set, it is 0.
        return null != clip ? clip.getMediaType() : (null != track ? (3 != track.getMediaType() ? track.getMediaType() : 1) : 0);
    }

    public void setOutputDuration(MediaTime outputDuration) {
        this.outputDuration = outputDuration;
    }

    public void setClip(Segment clip) {
        this.clip = clip;
    }

    public void setTrack(RenderSegment track) {
        this.track = track;
    }

    public RenderSegment toRenderSegment(MediaTimeRange timeRange) {
        // Builds a new render segment that reuses the track's asset, id, source time range and
        // media type, with the given range as its target.
        return new RenderSegment(track.getAsset(), track.getTrackId(), track.getSource().getTimeRange(), timeRange, track.getMediaType());
    }

    public MediaTime getOutputDuration() {
        return outputDuration;
    }

    public void setTargetTimeRange(MediaTimeRange targetTimeRange) {
        this.targetTimeRange = targetTimeRange;
    }

    public MediaTimeRange getTargetTimeRange() {
        return targetTimeRange;
    }

    public Segment getClip() {
        return clip;
    }
}
