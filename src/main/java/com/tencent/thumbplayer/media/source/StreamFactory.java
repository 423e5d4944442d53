/*
 * Builds an HttpSource by passing the type and URL unchanged to HttpSourceImpl.
 */
package com.tencent.thumbplayer.media.source;

import com.tencent.thumbplayer.impl.HttpSourceImpl;

public class StreamFactory {
    public static HttpSource create(int type, String url) {
        return new HttpSourceImpl(type, url);
    }
}
