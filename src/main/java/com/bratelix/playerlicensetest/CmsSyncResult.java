/*
 * Bundles what one CmsSyncManager.syncNow run produced: the register, required-files and schedule
 * replies, and the content-sync outcome built from the latter two. Callers can inspect each step
 * from this object without re-reading the stored XML files.
 */
package com.bratelix.playerlicensetest;

public class CmsSyncResult {

    public final XmdsRegisterResult registerResult;
    public final XmdsRequiredFilesResult requiredFilesResult;
    public final XmdsScheduleResult scheduleResult;
    public final CmsContentSyncResult contentSyncResult;

    public CmsSyncResult(XmdsRegisterResult registerResult,
                         XmdsRequiredFilesResult requiredFilesResult,
                         XmdsScheduleResult scheduleResult,
                         CmsContentSyncResult contentSyncResult) {
        this.registerResult = registerResult;
        this.requiredFilesResult = requiredFilesResult;
        this.scheduleResult = scheduleResult;
        this.contentSyncResult = contentSyncResult;
    }
}
