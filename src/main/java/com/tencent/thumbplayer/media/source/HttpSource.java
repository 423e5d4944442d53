/*
 * Adds request headers, MIME type, status code and relative-path resolution against a base URL to
 * an addressable source.
 */
package com.tencent.thumbplayer.media.source;

import java.util.Map;

public interface HttpSource extends Addressable {
    Map<String, String> getRequestHeaders();

    String getMimeType();
    int getStatusCode();
    void setRequestHeader(String key, String value);

    String resolve(String baseUrl, String relativePath);
}
