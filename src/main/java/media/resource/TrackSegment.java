package media.resource;

import com.tencent.tav.coremedia.Vtqjy_2;
import com.tencent.tav.hSMnJ.RP1bn;

/**
 * Holds a clip or a track, a target range and an output duration. The setters store the references
 * as given; toRenderSegment needs the track.
 */
public class TrackSegment {
    private RP1bn track;

    private com.tencent.tav.hSMnJ.PiaCa clip;
    private Vtqjy_2 targetTimeRange;
    private com.tencent.tav.coremedia.RP1bn outputDuration;

    public int getMediaType() {
        // The clip's type takes priority. Without a clip, the track's value is used with 3 mapped
        // to 1. With neither, the result is 0.
        return null != clip ? clip.hSMnJ() : (null != track ? (3 != track.RP1bn() ? track.RP1bn() : 1) : 0);
    }

    public void setOutputDuration(com.tencent.tav.coremedia.RP1bn outputDuration) {
        this.outputDuration = outputDuration;
    }

    public void setClip(com.tencent.tav.hSMnJ.PiaCa clip) {
        this.clip = clip;
    }

    public void setTrack(RP1bn track) {
        this.track = track;
    }

    public RP1bn toRenderSegment(Vtqjy_2 timeRange) {
        return new RP1bn(track.srOMv(), track.w7CN1(), track.PiaCa().XJ4ms(), timeRange, track.RP1bn());
    }

    public com.tencent.tav.coremedia.RP1bn getOutputDuration() {
        return outputDuration;
    }

    public void setTargetTimeRange(Vtqjy_2 targetTimeRange) {
        this.targetTimeRange = targetTimeRange;
    }

    public Vtqjy_2 getTargetTimeRange() {
        return targetTimeRange;
    }

    public com.tencent.tav.hSMnJ.PiaCa getClip() {
        return clip;
    }
}
