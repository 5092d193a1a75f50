/*
 * Holds one scheduled layout: the file id to show, the start and end date-times kept as unparsed
 * strings, and its priority and duration as integers.
 */
package com.bratelix.playerlicensetest;

public class CmsScheduleLayout {
    public final String fileId;
    public final String fromDateTime;
    public final String toDateTime;
    public final int priority;
    public final int duration;

    public CmsScheduleLayout(String fileId, String fromDateTime, String toDateTime, int priority, int duration) {
        this.fileId = fileId;
        this.fromDateTime = fromDateTime;
        this.toDateTime = toDateTime;
        this.priority = priority;
        this.duration = duration;
    }
}
