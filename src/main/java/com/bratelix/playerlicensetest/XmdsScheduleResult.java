/*
 * Result of a Schedule call: the raw XML, how many layout- and overlay-named elements it has, and
 * the file attribute of the first default element ("" if there is none).
 */
package com.bratelix.playerlicensetest;

public class XmdsScheduleResult {
    public final String rawXml;
    public final int layoutCount;
    public final int overlayCount;
    public final String defaultLayoutId;

    public XmdsScheduleResult(String rawXml, int layoutCount, int overlayCount, String defaultLayoutId) {
        this.rawXml = rawXml;
        this.layoutCount = layoutCount;
        this.overlayCount = overlayCount;
        this.defaultLayoutId = defaultLayoutId;
    }
}
