/*
 * Reports whether CMS and OS updates are available for the device, with versions, a status string
 * and download progress for each, alongside a result code, message and timestamp. It travels
 * through a Parcel in three groups: the common fields, then the CMS fields, then the OS fields.
 * The read constructor must mirror that order exactly. Each availability boolean goes as one byte,
 * 1 for true and 0 for false.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Status of CMS and OS updates for the device.
 */
public class UpdateStatus implements Parcelable {
    public int code;
    public String message;
    public String timestamp;
    
    // CMS Update Status
    public boolean cmsUpdateAvailable;
    /**
     * The OS group has no package name field, so the CMS group carries six values and the OS group
     * five.
     */
    public String cmsPackageName;
    public String cmsCurrentVersion;
    public String cmsTargetVersion;
    public String cmsUpdateStatus;
    /**
     * Carried as any int; nothing in this class limits it to a percentage range.
     */
    public int cmsDownloadProgress;
    
    // OS Update Status  
    public boolean osUpdateAvailable;
    public String osCurrentVersion;
    public String osTargetVersion;
    public String osUpdateStatus;
    public int osDownloadProgress;

    /**
     * Only this constructor sets both status strings to "none"; the Parcel constructor replaces
     * them with whatever was written, which may be null.
     */
    public UpdateStatus() {
        this.cmsUpdateStatus = "none";
        this.osUpdateStatus = "none";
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
        
        // CMS info
        dest.writeByte((byte) (cmsUpdateAvailable ? 1 : 0));
        dest.writeString(cmsPackageName);
        dest.writeString(cmsCurrentVersion);
        dest.writeString(cmsTargetVersion);
        dest.writeString(cmsUpdateStatus);
        dest.writeInt(cmsDownloadProgress);
        
        // OS Info
        dest.writeByte((byte) (osUpdateAvailable ? 1 : 0));
        dest.writeString(osCurrentVersion);
        dest.writeString(osTargetVersion);
        dest.writeString(osUpdateStatus);
        dest.writeInt(osDownloadProgress);
    }

    public UpdateStatus(Parcel in) {
        code = in.readInt();
        message = in.readString();
        timestamp = in.readString();
        
        // CMS info
        cmsUpdateAvailable = in.readByte() != 0;
        // The byte read just before this counts as available when it is nonzero, so any nonzero
        // value reads as true, not only 1.
        cmsPackageName = in.readString();
        cmsCurrentVersion = in.readString();
        cmsTargetVersion = in.readString();
        cmsUpdateStatus = in.readString();
        cmsDownloadProgress = in.readInt();
        
        // OS Info
        osUpdateAvailable = in.readByte() != 0;
        osCurrentVersion = in.readString();
        osTargetVersion = in.readString();
        osUpdateStatus = in.readString();
        osDownloadProgress = in.readInt();
    }

    public static final Parcelable.Creator<UpdateStatus> CREATOR = new Parcelable.Creator<UpdateStatus>() {
        @Override
        public UpdateStatus createFromParcel(Parcel in) {
            return new UpdateStatus(in);
        }

        @Override
        public UpdateStatus[] newArray(int size) {
            return new UpdateStatus[size];
        }
    };
}
