/*
 * Names the processors that the tap processor runs, and creates them.
 */
package media.audio.tap;

public interface AudioProcessorFactory {
    interface AudioProcessor extends com.tencent.tav.audio.AudioProcessor {

    }

    String getIdentifier();

    AudioProcessor createAudioProcessor();
}
