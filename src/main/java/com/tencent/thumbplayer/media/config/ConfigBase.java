/*
 * Groups connection, proxy, request, retry, cache and timeout settings as public mutable fields
 * shared by the video and playback configs, which each report their own kind number.
 */
package com.tencent.thumbplayer.media.config;

import java.util.Properties;

public class ConfigBase {
    // Each concrete config type overrides this with its own kind.
    public int getKind() { throw null; }
    /**
     * No defaults are set here, so numbers start at 0, flags at false, and strings and properties
     * at null until a caller assigns them.
     */
    public String host;
    public int port;
    public Properties properties;

    public boolean useProxy;
    public String proxyHost;
    public String proxyAddress;

    public String userAgent;
    public String referer;
    public String cookie;
    public String encoding;
    public String token;
    public String region;
    public String certPath;

    public int bufferSize;
    public int threadCount;
    public int chunkSize;
    public int maxRetries;
    public int backoffMs;
    public boolean followRedirects;

    public int cacheSize;
    public long cacheTtl;
    public int prefetchCount;
    public int maxConnections;

    public int connectTimeout;
    public int readTimeout;
    public float scale;
    public int flags;
}
