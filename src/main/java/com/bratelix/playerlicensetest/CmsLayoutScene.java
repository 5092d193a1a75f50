package com.bratelix.playerlicensetest;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout to play: its size in layout pixels and its regions, each with its playlist.
 */
public class CmsLayoutScene {

    public final String layoutId;
    public final int width;
    public final int height;
    public final List<CmsRegionScene> regions;

    public CmsLayoutScene(String layoutId, int width, int height, List<CmsRegionScene> regions) {
        this.layoutId = layoutId;
        this.width = width;
        this.height = height;
        // The list is copied, so later changes to the caller's list do not reach the scene.
        this.regions = new ArrayList<CmsRegionScene>(regions);
    }

    public boolean hasRegions() {
        // A scene with no regions has nothing to draw.
        return !regions.isEmpty();
    }
}
