/*
 * Lets a type expose a single time value through getTime.
 */
package com.tencent.thumbplayer.media.info;

public interface Timed {
    long getTime();
}
