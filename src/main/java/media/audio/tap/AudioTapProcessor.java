package media.audio.tap;

import com.tencent.tav.decoder.RP1bn;
import com.tencent.tav.w7CN1.LtIAO_2;
import media.kit.composition.model.config.AudioConfiguration;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * Runs every processor from every segment containing the timestamp, chained in order.
 */
public class AudioTapProcessor implements LtIAO_2 {
    private RP1bn outputFormat;

    private final List<AudioConfigurationSegment> segments;
    private final HashMap<String, LtIAO_2> processorsByIdentifier = new HashMap<>();

    public AudioTapProcessor(List<AudioConfigurationSegment> segments) {
        this.segments = segments;
    }

    @Override
    public ByteBuffer PiaCa(com.tencent.tav.coremedia.RP1bn presentationTimeStamp, ByteBuffer byteBuffer, RP1bn audioBufferInfo) {
        ByteBuffer dstBuffer = byteBuffer;
        // If no processor runs, the reported format stays the input buffer info.
        outputFormat = audioBufferInfo;

        for (AudioConfigurationSegment segment : segments) {
            if (segment != null) {
                if (segment.compositionTimeRange.hSMnJ(presentationTimeStamp)) {
                    AudioConfiguration configuration = segment.audioConfiguration;
                    if (configuration.getAudioProcessorFactories() != null) {
                        for (AudioProcessorFactory audioProcessorFactory : configuration.getAudioProcessorFactories()) {
                            String identifier = audioProcessorFactory.getIdentifier();
                            // Processors persist across calls and segments by identifier. A null
                            // result from the factory is not stored, so creation is retried on the
                            // next buffer.
                            LtIAO_2 processor = processorsByIdentifier.get(identifier);
                            if (processor == null) {
                                processor = audioProcessorFactory.createAudioProcessor();
                                if (processor != null) {
                                    processorsByIdentifier.put(identifier, processor);
                                }
                            }

                            if (processor != null) {
                                // Each processor takes the previous one's output buffer but always
                                // the original audioBufferInfo.
                                dstBuffer = processor.PiaCa(presentationTimeStamp, dstBuffer, audioBufferInfo);
                                // The reported format is that of the last processor applied.
                                outputFormat = processor.XJ4ms();
                            }
                        }
                    }
                }
            }
        }

        return dstBuffer;
    }

    @Override
    public RP1bn XJ4ms() {
        return outputFormat;
    }

    @Override
    public void release() {
        // Releases every processor created so far.
        for (LtIAO_2 audioProcessor : processorsByIdentifier.values()) {
            audioProcessor.release();
        }
    }

    @Override
    public String toString() {
        return "TAVAudioTapProcessor{audioConfigurationSegmentList=" + segments + ", audioTapProcessorHashMap=" + processorsByIdentifier + '}';
    }
}
