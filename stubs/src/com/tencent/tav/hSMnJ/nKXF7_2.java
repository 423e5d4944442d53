package com.tencent.tav.hSMnJ;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the media core's mutable composition (not served): a list of tracks.
 */
public class nKXF7_2 {
    private final List<Vtqjy_2> tracks = new ArrayList<>();

    /** Adds a track of the media type; a track id of 0 asks for the next free id. */
    public Vtqjy_2 _ZF_r(int mediaType, int trackId) {
        Vtqjy_2 track = new Vtqjy_2(mediaType, trackId != 0 ? trackId : tracks.size() + 1);
        tracks.add(track);
        return track;
    }
}
