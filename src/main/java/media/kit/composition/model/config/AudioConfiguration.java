package media.kit.composition.model.config;

import com.tencent.tav.coremedia.RP1bn;
import media.audio.tap.AudioProcessorFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio settings of one composition segment: its volume, an optional fade at its start and at
 * its end, and the processors that its audio runs through.
 */
public class AudioConfiguration {
    private float volume = 1.0f;
    private VolumeEdge startVolumeEdge;
    private VolumeEdge endVolumeEdge;
    private List<AudioProcessorFactory> audioProcessorFactories = new ArrayList<>();

    /** The volume at a time of the segment; it is the same throughout. */
    public float getVolume(RP1bn time) {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public VolumeEdge getStartVolumeEdge() {
        return startVolumeEdge;
    }

    public void setStartVolumeEdge(VolumeEdge startVolumeEdge) {
        this.startVolumeEdge = startVolumeEdge;
    }

    public VolumeEdge getEndVolumeEdge() {
        return endVolumeEdge;
    }

    public void setEndVolumeEdge(VolumeEdge endVolumeEdge) {
        this.endVolumeEdge = endVolumeEdge;
    }

    public List<AudioProcessorFactory> getAudioProcessorFactories() {
        return audioProcessorFactories;
    }

    public void setAudioProcessorFactories(List<AudioProcessorFactory> audioProcessorFactories) {
        this.audioProcessorFactories = audioProcessorFactories;
    }

    @Override
    public String toString() {
        return "AudioConfiguration{volume=" + volume + ", startVolumeEdge=" + startVolumeEdge
                + ", endVolumeEdge=" + endVolumeEdge + ", audioProcessorFactories=" + audioProcessorFactories + '}';
    }

    /**
     * A fade: over its duration the volume goes in a straight line from startVolume to endVolume.
     */
    public static class VolumeEdge {
        private final RP1bn duration;
        private final float startVolume;
        private final float endVolume;

        public VolumeEdge(RP1bn duration, float startVolume, float endVolume) {
            this.duration = duration;
            this.startVolume = startVolume;
            this.endVolume = endVolume;
        }

        public RP1bn getDuration() {
            return duration;
        }

        /** The volume at a time counted from the edge's start; held at the end volumes outside it. */
        public float getVolume(RP1bn timeInEdge) {
            long total = duration.FSyCC();
            if (total <= 0) {
                return endVolume;
            }
            float share = Math.max(0f, Math.min(1f, timeInEdge.FSyCC() / (float) total));
            return startVolume + (endVolume - startVolume) * share;
        }

        @Override
        public String toString() {
            return "VolumeEdge{duration=" + duration + ", " + startVolume + " -> " + endVolume + '}';
        }
    }
}
