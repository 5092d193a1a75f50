package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Metadata and raw payload for one chunk of a screen recording.
 */
public class ScreenRecordChunk implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    /** Raw bytes of this chunk. */
    public byte[] data;
    /** Byte offset within the full file. */
    public long offset;
    /** Size of this chunk in bytes. */
    public int chunkSize;
    /** Total file size in bytes. */
    public long totalSize;
    /** True for the last chunk of the file. */
    public boolean isLastChunk;

    public ScreenRecordChunk() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field; a mismatch misreads
        // everything after it.
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(timestamp);
        // A null array is written as length -1 and read back by createByteArray as null, so a
        // missing payload survives the round trip as null rather than an empty array.
        dest.writeByteArray(data);
        dest.writeLong(offset);
        dest.writeInt(chunkSize);
        dest.writeLong(totalSize);
        // Parcel has no boolean write here, so the flag travels as one byte: 1 for true, 0 for
        // false; any nonzero byte reads back as true.
        dest.writeByte((byte) (isLastChunk ? 1 : 0));
    }

    public ScreenRecordChunk(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        data = in.createByteArray();
        offset = in.readLong();
        chunkSize = in.readInt();
        totalSize = in.readLong();
        isLastChunk = in.readByte() != 0;
    }

    public static final Creator<ScreenRecordChunk> CREATOR = new Creator<ScreenRecordChunk>() {
        @Override
        public ScreenRecordChunk createFromParcel(Parcel in) {
            return new ScreenRecordChunk(in);
        }

        @Override
        public ScreenRecordChunk[] newArray(int size) {
            return new ScreenRecordChunk[size];
        }
    };
}
