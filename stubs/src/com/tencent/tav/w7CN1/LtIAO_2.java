package com.tencent.tav.w7CN1;

import com.tencent.tav.coremedia.RP1bn;

import java.nio.ByteBuffer;

/**
 * Stand-in for the media core's audio processor (not served): takes a PCM buffer at a time and
 * gives back the processed buffer and its format.
 */
public interface LtIAO_2 {
    ByteBuffer PiaCa(RP1bn presentationTimeStamp, ByteBuffer buffer, com.tencent.tav.decoder.RP1bn audioInfo);

    /** The format of the last buffer given back. */
    com.tencent.tav.decoder.RP1bn XJ4ms();

    void release();
}
