/*
 * Represents one entry of the CMS required-files list. It holds the entry's kind, id, size and MD5
 * checksum; its download, path, saveAs, fileType and code strings; the layout, region and media
 * ids it relates to; and two long values, updated and updateInterval.
 */
package com.bratelix.playerlicensetest;

public class CmsRequiredFile {

    public final String type;
    public final String id;
    public final long size;
    public final String md5;
    public final String download;
    public final String path;
    public final String saveAs;
    public final String fileType;
    public final String code;
    public final String layoutId;
    public final String regionId;
    public final String mediaId;
    public final long updated;
    public final long updateInterval;

    public CmsRequiredFile(String type, String id, long size, String md5, String download,
                           String path, String saveAs, String fileType, String code,
                           String layoutId, String regionId, String mediaId,
                           long updated, long updateInterval) {
        this.type = type;
        this.id = id;
        this.size = size;
        this.md5 = md5;
        this.download = download;
        this.path = path;
        this.saveAs = saveAs;
        this.fileType = fileType;
        this.code = code;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.mediaId = mediaId;
        this.updated = updated;
        this.updateInterval = updateInterval;
    }

    /**
     * The three type checks ignore case, so "MEDIA" counts as media. Calling equalsIgnoreCase on
     * the constant makes a null type give false rather than throw. A type matching none of the
     * three, e.g. "widget", makes all three false.
     */
    public boolean isMedia() {
        return "media".equalsIgnoreCase(type);
    }

    public boolean isLayout() {
        return "layout".equalsIgnoreCase(type);
    }

    public boolean isResource() {
        return "resource".equalsIgnoreCase(type);
    }
}
