/*
 * Records the outcome of one CMS probe: whether it was reachable, the URL requested, the HTTP
 * status, a summary and a body snippet. CmsSettingsPrefs.saveProbe keeps only the summary, URL and
 * status.
 */
package com.bratelix.playerlicensetest;

public class CmsProbeResult {

    public final boolean reachable;
    public final String requestedUrl;
    public final int httpCode;
    public final String summary;
    public final String bodySnippet;

    public CmsProbeResult(boolean reachable, String requestedUrl, int httpCode, String summary, String bodySnippet) {
        this.reachable = reachable;
        this.requestedUrl = requestedUrl;
        this.httpCode = httpCode;
        this.summary = summary;
        this.bodySnippet = bodySnippet;
    }
}
