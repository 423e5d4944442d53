package media.audio.tap;

import com.tencent.tav.coremedia.RP1bn;
import com.tencent.tav.coremedia.Vtqjy_2;
import com.tencent.tav.w7CN1.Ky1Q8;
import media.kit.composition.model.config.AudioConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Volume comes from the first non-null segment whose composition range contains the time.
 */
public class AudioMixParameters extends Ky1Q8 {

    private List<AudioConfigurationSegment> segments = new ArrayList<>();

    public AudioMixParameters(com.tencent.tav.hSMnJ.PiaCa segment) {
        super(segment);
    }

    public List<AudioConfigurationSegment> getSegments() {
        return this.segments;
    }

    @Override
    public float hSMnJ(RP1bn cmTime) {
        for (AudioConfigurationSegment segment : this.segments) {
            if (segment != null) {
                if (segment.compositionTimeRange.hSMnJ(cmTime)) {
                    // The start edge is checked before the end edge, so where both checks pass the
                    // start edge is used. The edges get a time shifted by xxf4p, while the plain
                    // volume gets the unshifted time.
                    if (!(segment.audioConfiguration.getStartVolumeEdge() == null || segment.compositionTimeRange.nEr90().srOMv(segment.audioConfiguration.getStartVolumeEdge().getDuration()).nKXF7(cmTime) == false)) {
                        return segment.audioConfiguration.getStartVolumeEdge().getVolume(cmTime.xxf4p(segment.compositionTimeRange.nEr90()));
                    } else if (segment.audioConfiguration.getEndVolumeEdge() == null || segment.compositionTimeRange.nKXF7().xxf4p(segment.audioConfiguration.getEndVolumeEdge().getDuration()).qZWFz(cmTime) == false) {
                        return segment.audioConfiguration.getVolume(cmTime);
                    } else {
                        return segment.audioConfiguration.getEndVolumeEdge().getVolume(cmTime.xxf4p(segment.compositionTimeRange.nKXF7().xxf4p(segment.audioConfiguration.getEndVolumeEdge().getDuration())));
                    }
                }
            }
        }

        // Reached when no segment contains the time. It logs, then defers to the base class.
        com.tencent.tav.decoder.ISx8L.PiaCa.PiaCa("TAVAudioMixInputParameters", "没有设置正确audioConfiguration，走到了非预想的分支");
        return super.hSMnJ(cmTime);
    }

    public void addSegment(Vtqjy_2 compositionTimeRange, AudioConfiguration config) {
        this.segments.add(new AudioConfigurationSegment(compositionTimeRange, config));
    }
}
