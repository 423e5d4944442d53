package media.audio.tap;

import com.tencent.tav.w7CN1.LtIAO_2;

/**
 * The identifier is the cache key in AudioTapProcessor, so equal identifiers share one processor.
 */
public interface AudioProcessorFactory {
    interface AudioProcessor extends LtIAO_2 {

    }

    String getIdentifier();

    AudioProcessor createAudioProcessor();
}
