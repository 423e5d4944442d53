/*
 * Mix input parameters for one asset segment that pick a volume for each time from a list of
 * configuration segments. Callers fill the list through addSegment or through the list that
 * getSegments returns, which is the live backing list. getVolume takes the first non-null segment
 * whose range contains the time, and applies either its start fade, its plain volume or its end
 * fade. When no segment matches, it logs and falls back to the inherited volume.
 */
package media.audio.tap;

import com.tencent.tav.asset.Segment;
import com.tencent.tav.audio.AudioMixInputParameters;
import com.tencent.tav.coremedia.MediaTime;
import com.tencent.tav.coremedia.MediaTimeRange;
import com.tencent.tav.decoder.logger.Logger;
import media.kit.composition.model.config.AudioConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AudioMixParameters extends AudioMixInputParameters {

    private List<AudioConfigurationSegment> segments = new ArrayList<>();

    public AudioMixParameters(Segment segment) {
        super(segment);
    }

    public List<AudioConfigurationSegment> getSegments() {
        return this.segments;
    }

    @Override
    public float getVolume(MediaTime cmTime) {
        for (AudioConfigurationSegment segment : this.segments) {
            if (segment != null) {
                if (segment.compositionTimeRange.contains(cmTime)) {
                    // The start edge is checked before the end edge, so where both checks pass the
                    // start edge is used. The edges get a time shifted by subtract, while the plain
                    // volume gets the unshifted time.
                    if (!(segment.audioConfiguration.getStartVolumeEdge() == null || segment.compositionTimeRange.getStart().add(segment.audioConfiguration.getStartVolumeEdge().getDuration()).isGreaterThan(cmTime) == false)) {
                        return segment.audioConfiguration.getStartVolumeEdge().getVolume(cmTime.subtract(segment.compositionTimeRange.getStart()));
                    } else if (segment.audioConfiguration.getEndVolumeEdge() == null || segment.compositionTimeRange.getEnd().subtract(segment.audioConfiguration.getEndVolumeEdge().getDuration()).isLessThan(cmTime) == false) {
                        return segment.audioConfiguration.getVolume(cmTime);
                    } else {
                        // The end edge gets the time measured from where the edge begins: for a
                        // range ending at 10 s with an edge lasting 2 s, a time of 9 s is passed
                        // as 1 s.
                        return segment.audioConfiguration.getEndVolumeEdge().getVolume(cmTime.subtract(segment.compositionTimeRange.getEnd().subtract(segment.audioConfiguration.getEndVolumeEdge().getDuration())));
                    }
                }
            }
        }

        Logger.log("TAVAudioMixInputParameters", "没有设置正确audioConfiguration，走到了非预想的分支");
        return super.getVolume(cmTime);
    }

    public void addSegment(MediaTimeRange compositionTimeRange, AudioConfiguration config) {
        this.segments.add(new AudioConfigurationSegment(compositionTimeRange, config));
    }
}
