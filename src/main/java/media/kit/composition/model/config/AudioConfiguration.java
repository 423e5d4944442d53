package media.kit.composition.model.config;

import com.tencent.tav.coremedia.MediaTime;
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
    public float getVolume(MediaTime time) {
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
        private final MediaTime duration;
        private final float startVolume;
        private final float endVolume;

        public VolumeEdge(MediaTime duration, float startVolume, float endVolume) {
            this.duration = duration;
            this.startVolume = startVolume;
            this.endVolume = endVolume;
        }

        public MediaTime getDuration() {
            return duration;
        }

        /** The volume at a time counted from the edge's start; held at the end volumes outside it. */
        public float getVolume(MediaTime timeInEdge) {
            long total = duration.getTimeUs();
            if (total <= 0) {
                return endVolume;
            }
            float share = Math.max(0f, Math.min(1f, timeInEdge.getTimeUs() / (float) total));
            return startVolume + (endVolume - startVolume) * share;
        }

        @Override
        public String toString() {
            return "VolumeEdge{duration=" + duration + ", " + startVolume + " -> " + endVolume + '}';
        }
    }
}
