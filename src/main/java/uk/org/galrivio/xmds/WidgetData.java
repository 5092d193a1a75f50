package uk.org.galrivio.xmds;

import java.io.File;

/**
 * The data of one data widget, kept in the library and fetched again from the CMS once it is
 * older than the widget's update interval.
 */
public final class WidgetData {
    public final String widgetId;
    public final File file;
    // In minutes
    public final int updateInterval;

    public WidgetData(String widgetId, File file, int updateInterval) {
        this.widgetId = widgetId;
        this.file = file;
        this.updateInterval = updateInterval;
    }

    public boolean isUpToDate() {
        // A missing file is never up to date. With an interval of 15, the data stays current for
        // 900000 ms after the last write.
        return this.file.exists() && this.file.lastModified() + this.updateInterval * 60000L > System.currentTimeMillis();
    }
}
