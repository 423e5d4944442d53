/*
 * Runs the processors attached to audio configurations over each buffer whose timestamp falls in a
 * segment's composition range. For each matching segment, in list order, each factory's processor
 * is looked up by identifier or created. It is then fed the previous processor's output, so
 * processors chain within a segment and across segments. getOutputAudioInfo reports the input
 * format unless a processor ran, and then the last processor's output format. release frees every
 * cached processor.
 */
package media.audio.tap;

import com.tencent.tav.audio.AudioProcessor;
import com.tencent.tav.coremedia.MediaTime;
import com.tencent.tav.decoder.AudioInfo;
import media.kit.composition.model.config.AudioConfiguration;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

public class AudioTapProcessor implements AudioProcessor {
    private AudioInfo outputFormat;

    private final List<AudioConfigurationSegment> segments;
    private final HashMap<String, AudioProcessor> processorsByIdentifier = new HashMap<>();

    public AudioTapProcessor(List<AudioConfigurationSegment> segments) {
        this.segments = segments;
    }

    @Override
    public ByteBuffer processAudio(MediaTime presentationTimeStamp, ByteBuffer byteBuffer, AudioInfo audioBufferInfo) {
        ByteBuffer dstBuffer = byteBuffer;
        // This is set again on each call, so a buffer that no processor touches reports its own
        // format and not one left from an earlier call.
        outputFormat = audioBufferInfo;

        for (AudioConfigurationSegment segment : segments) {
            if (segment != null) {
                if (segment.compositionTimeRange.contains(presentationTimeStamp)) {
                    AudioConfiguration configuration = segment.audioConfiguration;
                    if (configuration.getAudioProcessorFactories() != null) {
                        for (AudioProcessorFactory audioProcessorFactory : configuration.getAudioProcessorFactories()) {
                            String identifier = audioProcessorFactory.getIdentifier();
                            // Processors persist across calls and segments by identifier. A null
                            // result from the factory is not stored, so creation is retried on the
                            // next buffer.
                            AudioProcessor processor = processorsByIdentifier.get(identifier);
                            if (processor == null) {
                                processor = audioProcessorFactory.createAudioProcessor();
                                if (processor != null) {
                                    processorsByIdentifier.put(identifier, processor);
                                }
                            }

                            if (processor != null) {
                                // Two factories with the same identifier share one processor
                                // instance, so that instance may run twice on the same buffer.
                                dstBuffer = processor.processAudio(presentationTimeStamp, dstBuffer, audioBufferInfo);
                                outputFormat = processor.getOutputAudioInfo();
                            }
                        }
                    }
                }
            }
        }

        // With no matching segment or factory, the input buffer is returned unchanged.
        return dstBuffer;
    }

    @Override
    public AudioInfo getOutputAudioInfo() {
        return outputFormat;
    }

    @Override
    public void release() {
        for (AudioProcessor audioProcessor : processorsByIdentifier.values()) {
            audioProcessor.release();
        }
    }

    @Override
    public String toString() {
        return "TAVAudioTapProcessor{audioConfigurationSegmentList=" + segments + ", audioTapProcessorHashMap=" + processorsByIdentifier + '}';
    }
}
