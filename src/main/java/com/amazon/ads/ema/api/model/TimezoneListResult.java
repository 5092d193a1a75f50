/*
 * Returns a result code, message, timestamp, the current zone id and a list of TimezoneInfo
 * entries, and carries them across a Parcel. The list is written with writeTypedList and rebuilt
 * with createTypedArrayList using TimezoneInfo.CREATOR, which reads each element through
 * TimezoneInfo's Parcel constructor.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TimezoneListResult implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    public String currentTimezoneId;
    public List<TimezoneInfo> timezones;

    /**
     * Starting with an empty list lets callers add entries without a null check; the Parcel
     * constructor does not run this and keeps whatever the parcel holds.
     */
    public TimezoneListResult() {
        timezones = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        dest.writeString(currentTimezoneId);
        dest.writeTypedList(timezones);
    }

    public TimezoneListResult(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        currentTimezoneId = in.readString();
        // If a null list was written, createTypedArrayList yields null here rather than an empty
        // list.
        timezones = in.createTypedArrayList(TimezoneInfo.CREATOR);
    }

    public static final Creator<TimezoneListResult> CREATOR = new Creator<TimezoneListResult>() {
        @Override
        public TimezoneListResult createFromParcel(Parcel in) {
            return new TimezoneListResult(in);
        }

        @Override
        public TimezoneListResult[] newArray(int size) {
            return new TimezoneListResult[size];
        }
    };
}
