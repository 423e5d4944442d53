/*
 * Pairs an audio configuration with the composition time range it applies to; the mix parameters
 * and the tap processor scan lists of these and pick the ones whose range contains a given time.
 */
package media.audio.tap;

import com.tencent.tav.coremedia.MediaTimeRange;
import media.kit.composition.model.config.AudioConfiguration;

public class AudioConfigurationSegment {
    public final AudioConfiguration audioConfiguration;
    public final MediaTimeRange compositionTimeRange;

    public AudioConfigurationSegment(MediaTimeRange compositionTimeRange, AudioConfiguration audioConfiguration) {
        this.audioConfiguration = audioConfiguration;
        this.compositionTimeRange = compositionTimeRange;
    }

    @Override
    public String toString() {
        return "TAVAudioConfigurationSegment{compositionTimeRange=" + compositionTimeRange.toSimpleString() + ", audioConfiguration=" + audioConfiguration + '}';
    }
}
