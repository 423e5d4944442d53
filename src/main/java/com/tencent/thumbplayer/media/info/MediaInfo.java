/*
 * Carries one media item's location, format, size, timing, audio, track and metadata values for
 * callers to read. Apart from the public label, path and description, the constructor-set tag and
 * volume, the headers setter and the initialized version and bufferCount, no field is assigned
 * anywhere in the class, so those getters yield null, zero or false.
 */
package com.tencent.thumbplayer.media.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds media details as read through getters; only tag and volume can be set by a constructor,
 * and only headers has a setter.
 */
public class MediaInfo {
    /**
     * label, path and description are public, so callers may assign them directly; getLabel,
     * getPath and getDescription return the last value written, or null if none was.
     */
    public String label;
    private String tag;
    public String path;
    public String description;
    private long offset;
    private boolean muted;
    private boolean live;
    private String url;
    private String mimeType;
    private String[] tokens;
    private int width;
    private int height;
    private long duration;
    /**
     * Explicit false is the same value Java would give, so both flags read false from the start.
     */
    private boolean paused = false;
    private boolean seekable = false;
    private long bitrate;
    private long size;
    private boolean enabled;
    private int channels;
    private int sampleRate;
    private int volume;
    private int retries;
    private Map<String, String> options;
    private List<Map<String, String>> headers;
    private int trackIndex;
    private long timestamp;
    private String widthText;
    private boolean hasAudio;
    private String title;
    private ArrayList<String> tags;
    private ArrayList<String> names;
    private int level;
    private String codec;
    private List<Map<String, String>> entries;
    private String referer;
    private ArrayList<Integer> indices;
    private String language;

    /**
     * Leaves every field at its Java default, except version and bufferCount, which start at 1.
     */
    public MediaInfo() {}

    /**
     * Stores both arguments without checks: a null tag stays null and volume is not limited to any
     * range, while version and bufferCount are still 1 because field initializers run before this
     * body.
     */
    public MediaInfo(String tag, int volume) {
        this.tag = tag;
        this.volume = volume;
    }

    /**
     * Passes a null tag to the two-argument constructor, so new MediaInfo(40) yields getTag() null
     * and getVolume() 40.
     */
    public MediaInfo(int  volume){
        this(null, volume);
    }
    /**
     * Returns the text held in widthText, not the numeric width; getWidth2 returns the int width.
     */
    public String getWidth() {
        return widthText;
    }

    /**
     * Hands back the stored list itself rather than a copy, so changes made through the returned
     * reference are seen by later calls.
     */
    public ArrayList<String> getKeys() {
        return keys;
    }

    private ArrayList<String> keys;

    private ArrayList<String> items;

    public String getUrl() {
        return url;
    }

    public int getHeight() {
        return height;
    }

    public Map<String, Integer> getCounts() {
        return counts;
    }

    private Map<String, Integer> counts;

    public boolean isLive() {
        return live;
    }

    public long getDuration() {
        return duration;
    }

    public String getLanguage() {
        return language;
    }

    private int version = 1;
    private int bufferCount = 1;

    public List<Map<String, String>> getHeaders() {
        return headers;
    }

    public long getOffset() {
        return offset;
    }

    public String[] getTokens() {
        return tokens;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getLevel() {
        return level;
    }

    public boolean isEnabled() {
        return enabled;
    }
    public int getVolume() {
        return volume;
    }

    public String getPath() {
        return path;
    }

    public boolean isPaused() {
        return paused;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    /**
     * Numeric counterpart of getWidth, returning the int width field.
     */
    public int getWidth2() {
        return width;
    }

    public String getLabel() {
        return label;
    }

    public int getChannels() {
        return channels;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public String getCodec() {
        return codec;
    }

    public String getTag() {
        return tag;
    }

    public boolean isSeekable() {
        return this.seekable;
    }

    public ArrayList<Integer> getIndices() {
        return indices;
    }

    public int getRetries() {
        return retries;
    }

    public List<Map<String, String>> getEntries() {
        return entries;
    }
    public boolean isMuted() {
        return muted;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public int getTrackIndex() {
        return trackIndex;
    }
    public long getTimestamp() {
        return timestamp;
    }

    public String getReferer() {
        return referer;
    }

    public int getVersion() {
        return version;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public int getBufferCount() {
        return bufferCount;
    }

    /**
     * Keeps the caller's list reference as given, null included; getHeaders then returns that same
     * list, so later edits by the caller show through.
     */
    public void setHeaders(List<Map<String, String>> headers) {
        this.headers = headers;
    }


    public ArrayList<String> getTags() {
        return tags;
    }

    public long getBitrate() {
        return bitrate;
    }

    public long getSize() {
        return size;
    }
}
