package app.player;

import android.os.Bundle;

import java.util.List;

/**
 * The player service's tracks of one type, one Bundle each, and the index of the selected one
 * (-1 for none). A failed query has no list.
 */
public final class TrackInfo {
    /**
     * Null when the query failed, so check it before reading tracks or the index.
     */
    public final int selectedIndex;
    public final List<Bundle> tracks;

    public TrackInfo(int selectedIndex, List<Bundle> tracks) {
        this.selectedIndex = selectedIndex;
        this.tracks = tracks;
    }
}
