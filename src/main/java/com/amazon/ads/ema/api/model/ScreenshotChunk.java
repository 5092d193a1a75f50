package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Metadata and raw image payload for one chunk of a screenshot.
 */
public class ScreenshotChunk implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    /** Raw image bytes of this chunk. */
    public byte[] data;
    /** Byte offset within the full file. */
    public long offset;
    /** Size of this chunk in bytes. */
    public int chunkSize;
    /** Total file size in bytes. */
    public long totalSize;
    /** True for the last chunk of the file. */
    public boolean isLastChunk;

    public ScreenshotChunk() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same wire layout as ScreenRecordChunk; each class's writer and reader must stay in step
        // on their own, since nothing links the two.
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        // A null data array round-trips as null, not as an empty array.
        dest.writeByteArray(data);
        dest.writeLong(offset);
        dest.writeInt(chunkSize);
        dest.writeLong(totalSize);
        // Boolean sent as a single byte; reading treats any nonzero value as true.
        dest.writeByte((byte) (isLastChunk ? 1 : 0));
    }

    public ScreenshotChunk(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        data = in.createByteArray();
        offset = in.readLong();
        chunkSize = in.readInt();
        totalSize = in.readLong();
        isLastChunk = in.readByte() != 0;
    }

    public static final Creator<ScreenshotChunk> CREATOR = new Creator<ScreenshotChunk>() {
        @Override
        public ScreenshotChunk createFromParcel(Parcel in) {
            return new ScreenshotChunk(in);
        }

        @Override
        public ScreenshotChunk[] newArray(int size) {
            return new ScreenshotChunk[size];
        }
    };
}
