package com.bratelix.playerlicensetest;

/**
 * Counts of one content sync: files fetched from the CMS, files kept because they were already
 * up to date, and playlist entries saved.
 */
public class CmsContentSyncResult {

    /**
     * Files are counted across media, layouts and resources. playlistItems is 0 when no layout was
     * picked.
     */
    public final int downloadedFiles;
    public final int reusedFiles;
    public final int playlistItems;

    public CmsContentSyncResult(int downloadedFiles, int reusedFiles, int playlistItems) {
        this.downloadedFiles = downloadedFiles;
        this.reusedFiles = reusedFiles;
        this.playlistItems = playlistItems;
    }
}
