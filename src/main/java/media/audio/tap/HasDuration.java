package media.audio.tap;

import com.tencent.tav.coremedia.RP1bn;

/**
 * Anything that reports its length as a single RP1bn value.
 */
public interface HasDuration {
    RP1bn getDuration();
}
