package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Screenshot file data. chunked and totalSize carry the pagination info
 * when the image is delivered in chunks.
 */
public class ScreenshotData implements Parcelable {
    /** Raw image bytes. */
    public byte[] imageData;
    public String format;
    public int widthPx;
    public int heightPx;
    public long fileSizeBytes;
    /** True when the image is delivered in chunks. */
    public boolean chunked;
    /** Total file size in bytes for chunked screenshots. */
    public long totalSize;

    public ScreenshotData() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Image bytes go first; the Parcel constructor must read them first too, or every later
        // field is misread.
        dest.writeByteArray(imageData);
        dest.writeString(format);
        dest.writeInt(widthPx);
        dest.writeInt(heightPx);
        dest.writeLong(fileSizeBytes);
        // chunked travels as one byte and must sit just before totalSize here and in the Parcel
        // constructor.
        dest.writeByte((byte) (chunked ? 1 : 0));
        dest.writeLong(totalSize);
    }

    public ScreenshotData(Parcel in) {
        imageData = in.createByteArray();
        format = in.readString();
        widthPx = in.readInt();
        heightPx = in.readInt();
        fileSizeBytes = in.readLong();
        chunked = in.readByte() != 0;
        totalSize = in.readLong();
    }

    public static final Creator<ScreenshotData> CREATOR = new Creator<ScreenshotData>() {
        @Override
        public ScreenshotData createFromParcel(Parcel in) {
            return new ScreenshotData(in);
        }

        @Override
        public ScreenshotData[] newArray(int size) {
            return new ScreenshotData[size];
        }
    };
}
