package com.tencent.tav.coremedia;

/**
 * Stand-in for the media core's frame pool (not served). The resources only pass it on to their
 * processors, so it holds nothing.
 */
public class FramePool {
}
