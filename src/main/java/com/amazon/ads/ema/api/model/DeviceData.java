/*
 * Carries a flat record of device properties between Android components by writing its fields into
 * a Parcel and rebuilding them through CREATOR. A Parcel holds no field names, so writeToParcel
 * and the Parcel constructor must handle the fields in the same order and with matching types.
 * Reordering one side alone shifts every later value.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceData implements Parcelable {
    public String dsn;
    public String emaVersion;
    public String versionName;
    public int versionCode;
    public String kioskApp;
    public String timezone;
    public String monitorInfo;
    public String edid;
    public long elapsedMs;
    public String model;

    public DeviceData() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings survive the round trip: writeString records the null and readString returns
        // it.
        dest.writeString(dsn);
        dest.writeString(emaVersion);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeString(kioskApp);
        dest.writeString(timezone);
        dest.writeString(monitorInfo);
        dest.writeString(edid);
        // elapsedMs is written and read as a long; changing either side to an int would misread
        // model, which follows it.
        dest.writeLong(elapsedMs);
        dest.writeString(model);
    }

    public DeviceData(Parcel in) {
        dsn = in.readString();
        emaVersion = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        kioskApp = in.readString();
        timezone = in.readString();
        monitorInfo = in.readString();
        edid = in.readString();
        elapsedMs = in.readLong();
        model = in.readString();
    }

    /**
     * Android looks up this field by name to unparcel the class, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<DeviceData> CREATOR = new Creator<DeviceData>() {
        @Override
        public DeviceData createFromParcel(Parcel in) {
            return new DeviceData(in);
        }

        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };
}
