/*
 * Describes one playlist entry: its type, title, local file path and play time in seconds, plus
 * the layout, region and media ids it belongs to. CmsPlaylistStore writes and reads these fields
 * under the same names, so a renamed field must change in both places.
 */
package com.bratelix.playerlicensetest;

public class CmsPlaylistItem {

    public final String type;
    public final String title;
    public final String filePath;
    public final int durationSeconds;
    public final String layoutId;
    public final String regionId;
    public final String mediaId;

    public CmsPlaylistItem(String type,
                           String title,
                           String filePath,
                           int durationSeconds,
                           String layoutId,
                           String regionId,
                           String mediaId) {
        this.type = type;
        this.title = title;
        this.filePath = filePath;
        this.durationSeconds = durationSeconds;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.mediaId = mediaId;
    }
}
