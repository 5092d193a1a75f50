/*
 * Result of a RequiredFiles call: the raw XML, the number of file-named elements, and counts of
 * file rows by type. widgetCount is filled with the count of media rows.
 */
package com.bratelix.playerlicensetest;

public class XmdsRequiredFilesResult {
    public final String rawXml;
    public final int fileCount;
    public final int layoutCount;
    public final int widgetCount;

    public XmdsRequiredFilesResult(String rawXml, int fileCount, int layoutCount, int widgetCount) {
        this.rawXml = rawXml;
        this.fileCount = fileCount;
        this.layoutCount = layoutCount;
        this.widgetCount = widgetCount;
    }
}
