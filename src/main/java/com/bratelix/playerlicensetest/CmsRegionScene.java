/*
 * Describes one screen region by its id, left and top position, width and height, and the playlist
 * items assigned to it.
 */
package com.bratelix.playerlicensetest;

import java.util.ArrayList;
import java.util.List;

public class CmsRegionScene {

    public final String regionId;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final List<CmsPlaylistItem> items;

    public CmsRegionScene(String regionId, int left, int top, int width, int height, List<CmsPlaylistItem> items) {
        this.regionId = regionId;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // The list is copied, so later changes to the caller's list leave the scene unchanged. The
        // items themselves are shared, and a null list throws.
        this.items = new ArrayList<CmsPlaylistItem>(items);
    }
}
