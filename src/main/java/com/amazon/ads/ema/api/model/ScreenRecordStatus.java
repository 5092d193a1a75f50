/*
 * Reports the state of a screen recording as a result code, message, timestamp, state text,
 * progress, duration and file size, and copies them through a Parcel. The write and read methods
 * walk the fields in the same type order: an int, three strings, two ints, then a long. Any new
 * field must go in at the same position in both methods.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status of screen recording operation.
 */
public class ScreenRecordStatus implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public String state;
    public int progressPercent;
    public int durationMs;
    public long fileSizeBytes;

    public ScreenRecordStatus() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        dest.writeString(state);
        dest.writeInt(progressPercent);
        dest.writeInt(durationMs);
        // fileSizeBytes is the only long; durationMs is an int, so it tops out at
        // Integer.MAX_VALUE milliseconds, roughly 24.8 days.
        dest.writeLong(fileSizeBytes);
    }

    public ScreenRecordStatus(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        state = in.readString();
        progressPercent = in.readInt();
        durationMs = in.readInt();
        fileSizeBytes = in.readLong();
    }

    public static final Creator<ScreenRecordStatus> CREATOR = new Creator<ScreenRecordStatus>() {
        @Override
        public ScreenRecordStatus createFromParcel(Parcel in) {
            return new ScreenRecordStatus(in);
        }

        @Override
        public ScreenRecordStatus[] newArray(int size) {
            return new ScreenRecordStatus[size];
        }
    };
}
