/*
 * Builds objects of one of 29 parcelable types from a Parcel, with the type picked by the index
 * given at construction, so one class can serve as the CREATOR for many types. createFromParcel
 * and newArray switch on the same index, so the arrays it makes hold the same type as the objects
 * it reads. Most cases hand the parcel to that type's own parcel constructor. A few read the
 * fields inline, and their read order must match the order the writer used. Any index outside 0 to
 * 28 falls to the default branch, which yields a SpliceNullCommand.
 */
package app.sync;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ResultReceiver;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.media3.exoplayer.hls.HlsTrackMetadataEntry;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.extractor.metadata.dvbsi.AppInfoTable;
import androidx.media3.extractor.metadata.emsg.EventMessage;
import androidx.media3.extractor.metadata.flac.PictureFrame;
import androidx.media3.extractor.metadata.flac.VorbisComment;
import androidx.media3.extractor.metadata.icy.IcyHeaders;
import androidx.media3.extractor.metadata.icy.IcyInfo;
import androidx.media3.extractor.metadata.id3.ApicFrame;
import androidx.media3.extractor.metadata.id3.BinaryFrame;
import androidx.media3.extractor.metadata.id3.ChapterFrame;
import androidx.media3.extractor.metadata.id3.ChapterTocFrame;
import androidx.media3.extractor.metadata.id3.CommentFrame;
import androidx.media3.extractor.metadata.id3.GeobFrame;
import androidx.media3.extractor.metadata.id3.InternalFrame;
import androidx.media3.extractor.metadata.id3.MlltFrame;
import androidx.media3.extractor.metadata.id3.PrivFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.extractor.metadata.id3.UrlLinkFrame;
import androidx.media3.extractor.metadata.mp4.MotionPhotoMetadata;
import androidx.media3.extractor.metadata.mp4.SmtaMetadataEntry;
import androidx.media3.extractor.metadata.scte35.PrivateCommand;
import androidx.media3.extractor.metadata.scte35.SpliceInsertCommand;
import androidx.media3.extractor.metadata.scte35.SpliceNullCommand;
import androidx.versionedparcelable.ParcelImpl;

import com.google.common.collect.ImmutableList;

import uk.org.galrivio.sync.SyncMessage;
import uk.org.galrivio.xmr.XmrMessage;

import v4.ArrayUtils;

public final class ParcelCreator implements Parcelable.Creator {
    // selects which parcelable type this creator builds
    public final int type;

    /**
     * The index is fixed for the life of the creator. Values 0 to 28 map to distinct types and
     * every other value shares the default case.
     */
    public ParcelCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Starts true and is only cleared when the flag int is not 1. Case 0 and case 11 each read
        // it at most once per call, since every case returns.
        boolean z = true;
        switch (this.type) {
            case 0:
                SyncMessage syncMessage = new SyncMessage(0);
                syncMessage.flag = false;
                // Only an int of exactly 1 means true. For example, a parcel holding 2 or 0 gives
                // false, so the writer must use 1 for true.
                if (parcel.readInt() != 1) {
                    z = false;
                }
                syncMessage.flag = z;
                // Reads the channel and then the message, after the flag int. Swapping these reads
                // would swap the two fields.
                syncMessage.channel = parcel.readString();
                syncMessage.message = parcel.readString();
                return syncMessage;
            case 1:
                return new ActivityResult(parcel);
            case 2:
                ArrayUtils.checkNotNull("inParcel", parcel);
                return new IntentSenderRequest(parcel);
            case 3:
                // The receiver is rebuilt only from a strong binder. A null binder leaves the
                // receiver's target null.
                ResultReceiver resultReceiver = new ResultReceiver();
                int i = b.c_2.e;
                IBinder readStrongBinder = parcel.readStrongBinder();
                b.b_2 receiverInterface = null;
                if (readStrongBinder != null) {
                    // queryLocalInterface returns an object only when the binder lives in this
                    // process. That object is then used directly, and any other binder is wrapped
                    // in a new proxy that holds it.
                    IInterface queryLocalInterface = readStrongBinder.queryLocalInterface(b.b_2.a);
                    if (queryLocalInterface == null || !(queryLocalInterface instanceof b.b_2)) {
                        b.a_2 proxy = new b.a_2();
                        proxy.d = readStrongBinder;
                        receiverInterface = proxy;
                    } else {
                        receiverInterface = (b.b_2) queryLocalInterface;
                    }
                }
                resultReceiver.c = receiverInterface;
                return resultReceiver;
            case 4:
                return new HlsTrackMetadataEntry(parcel);
            case 5:
                String readString = parcel.readString();
                // getClass on a null string throws NullPointerException, so a parcel without an
                // application id string fails here instead of building an AppInfoTable. The id is
                // read before the int, which matches the constructor's argument order only after
                // swapping.
                readString.getClass();
                int readInt = parcel.readInt();
                return new AppInfoTable(readInt, readString);
            case 6:
                return new EventMessage(parcel);
            case 7:
                return new PictureFrame(parcel);
            case 8:
                return new VorbisComment(parcel);
            case 9:
                return new IcyHeaders(parcel);
            case 10:
                return new IcyInfo(parcel);
            case 11:
                XmrMessage xmrMessage = new XmrMessage(0);
                xmrMessage.flag = false;
                // Same flag rule as case 0. The XmrMessage format adds a fourth field, the payload
                // string, after channel and message.
                if (parcel.readInt() != 1) {
                    z = false;
                }
                xmrMessage.flag = z;
                xmrMessage.channel = parcel.readString();
                xmrMessage.message = parcel.readString();
                xmrMessage.payload = parcel.readString();
                return xmrMessage;
            case 12:
                return new DownloadRequest(parcel);
            case 13:
                return new ApicFrame(parcel);
            case 14:
                return new BinaryFrame(parcel);
            case 15:
                return new ChapterFrame(parcel);
            case 16:
                return new ChapterTocFrame(parcel);
            case 17:
                return new CommentFrame(parcel);
            case 18:
                return new GeobFrame(parcel);
            case 19:
                return new InternalFrame(parcel);
            case 20:
                return new MlltFrame(parcel);
            case 21:
                return new PrivFrame(parcel);
            case 22:
                String frameId = parcel.readString();
                // The frame id and the values array must be non-null or getClass throws. The
                // description may be null. ImmutableList.copyOf also rejects null elements, so an
                // array such as {"a", null} throws.
                frameId.getClass();
                String description = parcel.readString();
                String[] values = parcel.createStringArray();
                values.getClass();
                ImmutableList valueList = ImmutableList.copyOf(values);
                return new TextInformationFrame(frameId, description, valueList);
            case 23:
                return new UrlLinkFrame(parcel);
            case 24:
                return new MotionPhotoMetadata(parcel);
            case 25:
                return new SmtaMetadataEntry(parcel);
            case 26:
                return new ParcelImpl(parcel);
            case 27:
                return new PrivateCommand(parcel);
            case 28:
                return new SpliceInsertCommand(parcel);
            default:
                // Reads nothing from the parcel, so any unknown index leaves the parcel's position
                // unchanged.
                return new SpliceNullCommand();
        }
    }

    @Override
    public final Object[] newArray(int i) {
        switch (this.type) {
            case 0:
                return new SyncMessage[i];
            case 1:
                return new ActivityResult[i];
            case 2:
                return new IntentSenderRequest[i];
            case 3:
                return new ResultReceiver[i];
            case 4:
                return new HlsTrackMetadataEntry[i];
            case 5:
                return new AppInfoTable[i];
            case 6:
                return new EventMessage[i];
            case 7:
                return new PictureFrame[i];
            case 8:
                return new VorbisComment[i];
            case 9:
                return new IcyHeaders[i];
            case 10:
                return new IcyInfo[i];
            case 11:
                return new XmrMessage[i];
            case 12:
                return new DownloadRequest[i];
            case 13:
                return new ApicFrame[i];
            case 14:
                return new BinaryFrame[i];
            case 15:
                return new ChapterFrame[i];
            case 16:
                return new ChapterTocFrame[i];
            case 17:
                return new CommentFrame[i];
            case 18:
                return new GeobFrame[i];
            case 19:
                return new InternalFrame[i];
            case 20:
                return new MlltFrame[i];
            case 21:
                return new PrivFrame[i];
            case 22:
                return new TextInformationFrame[i];
            case 23:
                return new UrlLinkFrame[i];
            case 24:
                return new MotionPhotoMetadata[i];
            case 25:
                return new SmtaMetadataEntry[i];
            case 26:
                return new ParcelImpl[i];
            case 27:
                return new PrivateCommand[i];
            case 28:
                return new SpliceInsertCommand[i];
            default:
                return new SpliceNullCommand[i];
        }
    }
}
