package com.tencent.tav.asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media core's mutable composition (not served): a list of tracks.
 */
public class MutableComposition {
    private final List<MutableTrack> tracks = new ArrayList<>();

    /** Adds a track of the media type; a track id of 0 asks for the next free id. */
    public MutableTrack addTrack(int mediaType, int trackId) {
        MutableTrack track = new MutableTrack(mediaType, trackId != 0 ? trackId : tracks.size() + 1);
        tracks.add(track);
        return track;
    }
}
