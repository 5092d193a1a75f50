/*
 * Describes one time zone by id, display and short names, a raw offset in milliseconds and an
 * offset string, and serializes it through a Parcel. TimezoneListResult parcels lists of these
 * entries through CREATOR.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TimezoneInfo implements Parcelable {
    public String id;
    public String displayName;
    public String shortName;
    /**
     * Milliseconds as an int, for example 3600000 for one hour; it is the only non-string field
     * and comes fourth in the parcel order.
     */
    public int rawOffsetMs;
    public String gmtOffset;

    public TimezoneInfo() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeString(shortName);
        dest.writeInt(rawOffsetMs);
        dest.writeString(gmtOffset);
    }

    public TimezoneInfo(Parcel in) {
        id = in.readString();
        displayName = in.readString();
        shortName = in.readString();
        rawOffsetMs = in.readInt();
        gmtOffset = in.readString();
    }

    public static final Creator<TimezoneInfo> CREATOR = new Creator<TimezoneInfo>() {
        @Override
        public TimezoneInfo createFromParcel(Parcel in) {
            return new TimezoneInfo(in);
        }

        @Override
        public TimezoneInfo[] newArray(int size) {
            return new TimezoneInfo[size];
        }
    };
}
