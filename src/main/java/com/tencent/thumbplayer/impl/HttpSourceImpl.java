/*
 * Holds a url, a track id and request headers, and asks the url for its status code and MIME type
 * the first time either is read. Both getters go through fetch, which makes the single request and
 * caches both answers for later reads.
 */
package com.tencent.thumbplayer.impl;

import com.tencent.thumbplayer.media.source.HttpSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stream read over HTTP. The status code and MIME type come from the url's response, asked for
 * once, on first use, with the request headers set until then.
 */
public class HttpSourceImpl implements HttpSource {
    private final int trackId;
    private final String url;
    /**
     * Headers are sent in insertion order; setting a key again replaces its value.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private boolean fetched;
    private int statusCode;
    private String mimeType;

    public HttpSourceImpl(int trackId, String url) {
        this.trackId = trackId;
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getTrackId() {
        return trackId;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // A read-only view, so it also shows headers set later.
        return Collections.unmodifiableMap(requestHeaders);
    }

    @Override
    public void setRequestHeader(String key, String value) {
        requestHeaders.put(key, value);
    }

    @Override
    public String getMimeType() {
        fetch();
        return mimeType;
    }

    @Override
    public int getStatusCode() {
        fetch();
        return statusCode;
    }

    @Override
    public String resolve(String baseUrl, String relativePath) {
        // URI.create throws IllegalArgumentException on a malformed base; this source's own url
        // plays no part.
        return URI.create(baseUrl).resolve(relativePath).toString();
    }

    /**
     * synchronized, so concurrent first reads wait for one request instead of each making their
     * own; headers set after a successful fetch are never sent.
     */
    private synchronized void fetch() {
        if (fetched) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                requestHeaders.forEach(connection::setRequestProperty);
                statusCode = connection.getResponseCode();
                String contentType = connection.getContentType();
                // "text/html; charset=utf-8" is the MIME type text/html.
                mimeType = contentType == null ? null : contentType.split(";")[0].trim();
            } finally {
                connection.disconnect();
            }
        } catch (IOException error) {
            // fetched stays false on failure, so the next getter call tries the request again.
            throw new UncheckedIOException("request failed: " + url, error);
        }
        fetched = true;
    }
}
