package com.tencent.tav.audio;

import com.tencent.tav.coremedia.MediaTime;

import java.nio.ByteBuffer;

/**
 * Stand-in for the media core's audio processor (not served): takes a PCM buffer at a time and
 * gives back the processed buffer and its format.
 */
public interface AudioProcessor {
    ByteBuffer processAudio(MediaTime presentationTimeStamp, ByteBuffer buffer, com.tencent.tav.decoder.AudioInfo audioInfo);

    /** The format of the last buffer given back. */
    com.tencent.tav.decoder.AudioInfo getOutputAudioInfo();

    void release();
}
