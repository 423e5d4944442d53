package com.tencent.thumbplayer.media.info;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds media details as read through getters; only tag and videwidth can be set by a constructor,
 * and only itemDescP has a setter.
 */
public class MediaInfo {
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
     * The explicit false matches the Java default; the getters return false until something
     * assigns these fields.
     */
    private boolean pauseishide = false;
    private boolean seekable = false;
    private long bitrateValue;
    private long bitRate;
    private boolean submuted;
    private int channels;
    private int sampleRate;
    private int videwidth;
    private int retries;
    private Map<String, String> itemDescP1;
    private List<Map<String, String>> itemDescP;
    private int videindex;
    private long timestamp;
    private String widthText;
    private boolean hasAudio;
    private String title;
    private ArrayList<String> json;
    private ArrayList<String> sampleFormat;
    private int trackindex;
    private String dock_location;
    private List<Map<String, String>> threadLocks;
    private String referer;
    private ArrayList<Integer> retweenId;
    private String formatname;

    /**
     * Leaves every field at its Java default, except version and buffercount, which start at 1.
     */
    public MediaInfo() {}

    /**
     * The tag may be null; nothing here checks it.
     */
    public MediaInfo(String tag, int videwidth) {
        this.tag = tag;
        this.videwidth = videwidth;
    }

    /**
     * Delegates with a null tag, so getTag returns null for objects built this way.
     */
    public MediaInfo(int  videwidth){
        this(null, videwidth);
    }
    public String getWidth() {
        return widthText;
    }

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
        return formatname;
    }

    /**
     * These start at 1 rather than 0, so a fresh object reports 1 for getVersion and
     * getBufferCount.
     */
    private int version = 1;
    private int buffercount = 1;

    /**
     * Returns the stored list itself, so edits the caller makes change this object's state.
     */
    public List<Map<String, String>> getHeaders() {
        return itemDescP;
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
        return trackindex;
    }

    public boolean isEnabled() {
        return submuted;
    }
    public int getVolume() {
        return videwidth;
    }

    public String getPath() {
        return path;
    }

    public boolean isPaused() {
        return pauseishide;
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
        return dock_location;
    }

    public String getTag() {
        return tag;
    }

    public boolean isSeekable() {
        return this.seekable;
    }

    public ArrayList<Integer> getIndices() {
        return retweenId;
    }

    public int getRetries() {
        return retries;
    }

    public List<Map<String, String>> getEntries() {
        return threadLocks;
    }
    public boolean isMuted() {
        return muted;
    }

    public Map<String, String> getOptions() {
        return itemDescP1;
    }

    public int getTrackIndex() {
        return videindex;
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
        return sampleFormat;
    }

    public int getBufferCount() {
        return buffercount;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it are seen by
     * getHeaders.
     */
    public void setHeaders(List<Map<String, String>> headers) {
        itemDescP = headers;
    }


    public ArrayList<String> getTags() {
        return json;
    }

    public long getBitrate() {
        return bitrateValue;
    }

    public long getSize() {
        return bitRate;
    }
}
