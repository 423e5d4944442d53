package media.audio.tap;

import com.tencent.tav.coremedia.MediaTime;

/**
 * Anything that reports its length as a single MediaTime value.
 */
public interface HasDuration {
    MediaTime getDuration();
}
