/*
 * A track piece with start, end, length, byte size, file path, index and a settable offset.
 */
package com.tencent.thumbplayer.media.source;

public interface Segment extends Addressable {
    long getStartTime();
    long getByteSize();

    long getLength();
    long getEndTime();

    String getFilePath();
    int getIndex();

    void setOffset(long offset);
}
