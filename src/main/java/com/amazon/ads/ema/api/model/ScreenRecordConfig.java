/*
 * Holds the settings for a screen recording, which default to 5 seconds, "native" resolution and 4
 * Mbps. The settings move through a Parcel in the fixed order duration, resolution, bitrate.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ScreenRecordConfig implements Parcelable {
    public int durationSeconds = 5;
    public String resolution = "native";
    public int bitrateMbps = 4;

    public ScreenRecordConfig() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(durationSeconds);
        dest.writeString(resolution);
        dest.writeInt(bitrateMbps);
    }

    /**
     * Unparcelling overwrites the field defaults with whatever was written, so a sender's null
     * resolution arrives as null rather than "native".
     */
    public ScreenRecordConfig(Parcel in) {
        durationSeconds = in.readInt();
        resolution = in.readString();
        bitrateMbps = in.readInt();
    }

    public static final Creator<ScreenRecordConfig> CREATOR = new Creator<ScreenRecordConfig>() {
        @Override
        public ScreenRecordConfig createFromParcel(Parcel in) {
            return new ScreenRecordConfig(in);
        }

        @Override
        public ScreenRecordConfig[] newArray(int size) {
            return new ScreenRecordConfig[size];
        }
    };
}
