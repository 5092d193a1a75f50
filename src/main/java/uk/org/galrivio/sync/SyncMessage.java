/*
 * Carries a success or error flag, a title and a message between components as a Parcelable.
 * writeToParcel and CREATOR must keep the same field order: error as an int, then title, then
 * message.
 */
package uk.org.galrivio.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncMessage
implements Parcelable
{
  public boolean error = false;
  public String title;
  public String message;

  public SyncMessage()
  {
  }

  public SyncMessage(String title, String message)
  {
    this.title = title;
    this.message = message;
  }

  /**
   * The int is ignored; all fields keep their defaults.
   */
  public SyncMessage(int i)
  {
  }

  @Override
  public final int describeContents()
  {
    return 0;
  }

  @Override
  public final String toString()
  {
    // For example, error false with "A" and "B" gives "[SUCCESS]A/B".
    return (this.error?"[ERROR]":"[SUCCESS]")+this.title+"/"+this.message;
  }

  @Override
  public final void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeInt(this.error?1:0);
    paramParcel.writeString(this.title);
    paramParcel.writeString(this.message);
  }

  public static final Parcelable.Creator<SyncMessage> CREATOR = new Parcelable.Creator<SyncMessage>()
  {
    public SyncMessage createFromParcel(Parcel paramParcel)
    {
      SyncMessage syncMessage = new SyncMessage();
      // Only 1 reads as true; any other value means success.
      syncMessage.error = (paramParcel.readInt() == 1);
      syncMessage.title = paramParcel.readString();
      syncMessage.message = paramParcel.readString();
      return syncMessage;
    }

    public SyncMessage[] newArray(int paramInt) {
      return new SyncMessage[paramInt];
    }
  };
}
