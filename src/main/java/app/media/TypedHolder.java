/*
 * A single class plays many unrelated roles, and the final type field records which role an
 * instance plays. Each constructor sets that type and fills primary and secondary with the objects
 * the role's methods later cast them back to. The roles include collecting emoji spans, merging
 * window insets across ViewPager children, RTSP session callbacks, building date-time formats from
 * printer/parser pairs, a head/tail linked queue of Nodes, forwarding poll events and timers,
 * creating codec adapters, filtering parsed manifests, serializing event messages, deleting
 * temporary files and recording install history. Calling a method meant for another role fails
 * with a ClassCastException, so each instance must only be used through its own role's methods.
 */
package app.media;

import support.ExtensionLoader;
import support.InsetsListener;
import support.InsetsRequester;
import support.MultiMap;
import support.SharedHolder;
import support.ViewAnimator;
import support.ViewHelper;
import support.WindowInsetsHolder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Trace;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.emoji2.text.a0_2;
import androidx.emoji2.text.p_2;
import androidx.media3.extractor.metadata.emsg.EventMessage;
import androidx.viewpager.widget.ViewPager;

import actionmode.ActionModeWrapper;
import actionmode.SupportActionMode;

import address.Address;
import address.ProtocolFamily;

import buffer.BufferState;

import playlist.DurationCache;
import playlist.MultivariantPlaylist;
import playlist.PlaylistParser;
import playlist.PlaylistParserFactory;

import format.CharacterLiteral;
import format.CompositeFormat;
import format.FixedNumber;
import format.Formatter;
import format.FractionField;
import format.InternalParser;
import format.InternalPrinter;
import format.MatchingParser;
import format.PaddedNumber;
import format.Parser;
import format.ParserAdapter;
import format.StringLiteral;
import format.TextField;
import format.UnpaddedNumber;

import com.google.common.base.Ascii;
import com.google.common.collect.ImmutableList;

import codec.AsyncBufferQueue;
import codec.BufferQueue;
import codec.CodecAdapter;
import codec.CodecConfiguration;
import codec.DisplayManager2;

import collection.SimpleArrayMap;

import database.HistoryDatabase;

import datasource.StreamInput;

import emoji.EmojiEditableFactory;
import emoji.EmojiTextWatcher;

import factory.DefaultParserFactory;

import rtsp.MediaDescription;
import rtsp.PeriodTask;
import rtsp.RtpLoadable;
import rtsp.RtspClient;
import rtsp.RtspMediaSource;
import rtsp.RtspMediaTrack;
import rtsp.RtspPeriod;
import rtsp.SessionDescription;
import rtsp.SessionInfo;
import rtsp.SessionTiming;
import rtsp.TrackLoader;

import menu.MenuBuilder;
import menu.MenuWrapper;

import messaging.Endpoint;
import messaging.Message;
import messaging.Options;

import results.ResultListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import source.SampleQueue;

import tempfile.TempFile;
import tempfile.TempFiles;

import listener.SessionListener;

import loader.ManifestParser;

import manifest.FilterableManifest;

import mime.MimeTypes;
import mime.ParserException;

import org.joda.time.DateTimeFieldType;

import extractor.DummyTrackOutput;
import extractor.Extractor;
import extractor.ExtractorOutput;
import extractor.SeekMap;
import extractor.TrackOutput;

import pipe.Pipe;

import poll.PollEvents;
import poll.Poller;
import poll.TimerInfo;

import queue.Node;

import socket.IoThread;
import socket.SocketBase;

import supply.ValueSupplier;

import uk.org.galrivio.xmds.XmdsStatus;

import media.Assertions;
import media.MediaConstants;
import util.LogUtils;

public final class TypedHolder implements p_2, PlaylistParserFactory, DisplayManager2, ManifestParser, ExtractorOutput, PollEvents, ValueSupplier, InsetsListener, ResultListener, Address {
    // Selects which of the roles below this holder plays.
    public final int type;

    /**
     * Role-specific payload; the methods below cast it to what their role expects. In the format
     * builder it is the pair list, in the queue it is the head node, and in the poll role it is
     * the poller.
     */
    public Object primary;
    /**
     * Second role-specific slot. The format builder caches its built pattern here, and the queue
     * keeps its tail node here.
     */
    public Object secondary;

    public static TypedHolder instance;

    /**
     * The argument order is swapped: p is stored in secondary and s in primary, unlike the
     * four-argument constructor, which keeps its order.
     */
    public TypedHolder(final Object p, final int type, final Object s) {
        this.type = type;
        primary = s;
        secondary = p;
    }

    @Override
    public boolean l(final CharSequence charSequence, final int n, final int n2, final androidx.emoji2.text.x_2 x_2) {
        // When bit 0x4 of x_2.c is set, the call returns true without adding any span.
        if ((x_2.c & 0x4) > 0) {
            return true;
        }
        // The a0_2 is created on the first span and reused for later ones. getResult returns it,
        // so it stays null when no span was ever added.
        if ((a0_2) primary == null) {
            // A Spannable input is wrapped directly, while any other CharSequence is first copied
            // into a SpannableString.
            primary = new a0_2((charSequence instanceof Spannable) ? ((Spannable) charSequence) : new SpannableString((CharSequence) charSequence));
        }
        ((a0_2) primary).setSpan(new androidx.emoji2.text.y_2(x_2), n, n2, 33);
        return true;
    }

    @Override
    public WindowInsetsHolder onApplyWindowInsets(final View view, final WindowInsetsHolder insets) {
        // The pager's own inset handling runs first. If that consumes the insets, they are
        // returned unchanged and the children never see them.
        final WindowInsetsHolder applied = ViewHelper.applyInsets(view, insets);
        if (applied.impl.isConsumed()) {
            return applied;
        }
        // The Rect is reused across calls but reset from the applied insets on each one, so no
        // earlier call leaks into this result.
        final Rect rect = (Rect) primary;
        rect.left = applied.getLeft();
        rect.top = applied.getTop();
        rect.right = applied.getRight();
        rect.bottom = applied.getBottom();
        final ViewPager viewPager = (ViewPager) secondary;
        // Each child receives the same applied insets, not what earlier children returned. The
        // children are dispatched in index order.
        for (int childCount = viewPager.getChildCount(), i = 0; i < childCount; ++i) {
            final WindowInsetsHolder child = ViewHelper.dispatchInsets(viewPager.getChildAt(i), applied);
            // Each side keeps the smallest value any child reported. For example, applied top 48
            // with children returning 0 and 48 yields top 0.
            rect.left = Math.min(child.getLeft(), rect.left);
            rect.top = Math.min(child.getTop(), rect.top);
            rect.right = Math.min(child.getRight(), rect.right);
            rect.bottom = Math.min(child.getBottom(), rect.bottom);
        }
        // The result carries the per-side minimum over the pager and all its children.
        return applied.replaceInsets(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public void onDestroy() {
        final RtspPeriod period = (RtspPeriod) secondary;
        // The work is posted to the period's handler rather than run inline, so it happens later
        // on that handler's thread.
        period.handler.post(new PeriodTask(period, 0));
    }

    /**
     * Compares s2 against s starting at offset n, character by character and case-sensitively. For
     * example, ("abcdef", 2, "cd") is true and ("abc", 2, "cd") is false, because only one
     * character remains.
     */
    public static boolean regionMatches(final String s, final int n, final String s2) {
        final int length = s2.length();
        // This length check rejects a region that would run past the end of s before any charAt
        // call is made.
        if (s.length() - n < length) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            if (s.charAt(n + i) != s2.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same region test as regionMatches, but characters also match when their case-folded forms
     * agree. For example, ("Http", 0, "HTTP") is true because 't' and 'T' share the uppercase form
     * 'T'.
     */
    public static boolean regionMatchesIgnoreCase(final String s, final int n, final String s2) {
        final int length = s2.length();
        if (s.length() - n < length) {
            return false;
        }
        for (int i = 0; i < length; ++i) {
            char char1;
            final char c = (char) (char1 = s.charAt(n + i));
            final char char2 = s2.charAt(i);
            if (c != char2) {
                char1 = Character.toUpperCase(c);
                // The lowercase-of-uppercase comparison catches characters whose uppercase forms
                // differ but whose lowercase forms agree.
                if ((char) char1 != Character.toUpperCase(char2) && Character.toLowerCase((char) char1) != Character.toLowerCase(Character.toUpperCase(char2))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setSeekMap(final SeekMap seekMap) {
    }

    /**
     * In the poll-forwarding role, each event is passed unchanged to the PollEvents given to the
     * IoThread constructor.
     */
    @Override
    public void handleInput() {
        ((PollEvents) secondary).handleInput();
    }

    @Override
    public ProtocolFamily getProtocol() {
        return ProtocolFamily.INET;
    }

    /**
     * Appends a parser with no printer. A single parser is added directly, and several are
     * combined into one MatchingParser over all of them in order.
     */
    public void setParsers(final Parser[] array) {
        final int length = array.length;
        int n = 0;
        if (length == 1) {
            final Parser parser = array[0];
            // A lone null parser throws immediately. An empty array fails at array[n] with an
            // ArrayIndexOutOfBoundsException.
            if (parser == null) {
                throw new IllegalArgumentException("No parser supplied");
            }
            this.setParserPrinter(null, parser);
            return;
        }
        final InternalParser[] array2 = new InternalParser[length];
        // Every entry except the last must be non-null; a null there throws "Incomplete parser
        // array".
        for (; n < length - 1; n++) {
            final Parser parser = array[n];
            InternalParser internal = parser;
            if (internal == null) {
                if (internal == null) {
                    internal = null;
                } else {
                    internal = new ParserAdapter(parser);
                }
            }
            array2[n] = internal;
            if (internal == null) {
                throw new IllegalArgumentException("Incomplete parser array");
            }
        }
        // The last entry is stored even when it is null, matching the trailing null that
        // appendParser also builds.
        final Parser last = array[n];
        InternalParser internal = last;
        if (internal == null) {
            if (internal == null) {
                internal = null;
            } else {
                internal = new ParserAdapter(last);
            }
        }
        array2[n] = internal;
        this.setParserPrinter(null, new MatchingParser(array2));
    }

    @Override
    public void stop() {
        ((PollEvents) secondary).stop();
    }

    public void setParserPrinter(final InternalPrinter printer, final InternalParser parser) {
        // Clearing the cached pattern forces getPattern to rebuild it from the list, which now
        // includes this pair.
        secondary = null;
        ((ArrayList) primary).add(printer);
        ((ArrayList) primary).add(parser);
    }

    /**
     * In the endpoint role, this returns the loopback address the string constructor resolved.
     */
    @Override
    public InetSocketAddress getAddress() {
        return (InetSocketAddress) secondary;
    }

    public Extractor instantiateExtractor(final Object... initargs) {
        Constructor constructor;
        // The AtomicBoolean is both the lock and a flag meaning the extension class was not found.
        synchronized (secondary) {
            // Once ClassNotFoundException has set the flag, later calls return null without trying
            // again. Other lookup failures leave the flag clear, so the next call retries.
            if (!((AtomicBoolean) secondary).get()) {
                try {
                    constructor = ((ExtensionLoader) primary).getConstructor();
                } catch (ClassNotFoundException ex) {
                    ((AtomicBoolean) secondary).set(true);
                    constructor = null;
                } catch (Exception cause) {
                    // Any lookup failure other than a missing class is rethrown as a
                    // RuntimeException.
                    throw new RuntimeException("Error instantiating extension", cause);
                }
            } else {
                constructor = null;
            }
        }
        // A null here means the extension is unavailable, and callers get null instead of an
        // exception.
        if (constructor == null) {
            return null;
        }
        try {
            // The instance is built outside the lock. The initargs must match the constructor's
            // parameters, or creation fails with an IllegalStateException.
            return (Extractor) constructor.newInstance(initargs);
        } catch (Exception cause2) {
            throw new IllegalStateException("Unexpected error creating extractor", cause2);
        }
    }

    public byte[] serializeEmsg(final EventMessage eventMessage) {
        final ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) primary;
        // The buffer is shared across calls, so it is reset first. toByteArray returns a copy, so
        // later calls do not change bytes already returned.
        byteArrayOutputStream.reset();
        final DataOutputStream dataOutputStream = (DataOutputStream) secondary;
        try {
            // The layout is: scheme bytes, 0, value bytes, 0, an 8-byte duration, an 8-byte id,
            // then the data. For example, scheme "a", a null value and 2 data bytes give
            // 1+1+0+1+8+8+2 = 21 bytes.
            dataOutputStream.writeBytes(eventMessage.schemeIdUri);
            dataOutputStream.writeByte(0);
            final String value = eventMessage.value;
            String s;
            // A null value is written as an empty string, so its terminating zero byte still
            // appears.
            if (value == null) {
                s = "";
            }
            else {
                s = value;
            }
            dataOutputStream.writeBytes(s);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeLong(eventMessage.durationMs);
            dataOutputStream.writeLong(eventMessage.id);
            dataOutputStream.write(eventMessage.messageData);
            dataOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public synchronized void enqueue(final Node node) {
        // Invariant: primary is the head and secondary the tail. Both are null when the queue is
        // empty, and both are the same node when it holds one.
        final Node tail = (Node) secondary;
        if (tail != null) {
            tail.next = node;
            secondary = node;
        }
        else {
            if ((Node) primary != null) {
                // A head without a tail breaks the queue invariant, so this throws instead of
                // linking the node.
                throw new IllegalStateException("Head present, but no tail");
            }
            secondary = (primary = node);
        }
        // Wakes any threads waiting on this holder's monitor once the node is visible.
        notifyAll();
    }

    public void appendDigits(final DateTimeFieldType dateTimeFieldType, final int n, final int n2) {
        if (dateTimeFieldType != null) {
            int n3;
            // The larger of the two counts becomes the maximum width. For example, (f, 2, 1) gives
            // n3 = 2.
            if (n2 < n) {
                n3 = n;
            } else {
                n3 = n2;
            }
            // A negative minimum, or a maximum of zero or less, throws an
            // IllegalArgumentException.
            if (n < 0 || n3 <= 0) {
                throw new IllegalArgumentException();
            }
            // A minimum of 0 or 1 uses an unpadded number. Larger minimums pad to n digits, so (f,
            // 2, 4) becomes PaddedNumber(f, 4, false, 2).
            if (n <= 1) {
                this.addFormat(new UnpaddedNumber(dateTimeFieldType, n3, false));
            } else {
                this.addFormat(new PaddedNumber(dateTimeFieldType, n3, false, n));
            }
            return;
        }
        throw new IllegalArgumentException("Field type must not be null");
    }

    public TrackOutput getTrackOutput(final int n) {
        // primary and secondary are parallel arrays of track types and queues. The first index
        // whose type equals n wins.
        for (int i = 0; i < ((int[]) primary).length; ++i) {
            if (n == ((int[]) primary)[i]) {
                return ((SampleQueue[]) secondary)[i];
            }
        }
        // An unmatched type is logged and gets a fresh DummyTrackOutput, so the caller never
        // receives null.
        Assertions.warn("BaseMediaChunkOutput", "Unmatched track of type: " + n);
        return new DummyTrackOutput();
    }

    @Override
    public Object get() {
        final SocketBase socket = (SocketBase) secondary;
        final byte[] payload = (byte[]) primary;
        // The message is sized at the payload length plus five. It holds the byte 2, then "PONG",
        // then the payload.
        final Message e = new Message(payload.length + 5);
        e.putByte(2);
        e.putString("PONG");
        e.putBytes(payload, payload.length);
        final Message reply = socket.pipeline.process(e);
        // The socket returns to its idle state only after the pipeline has processed the reply.
        socket.state = socket.idleState;
        return reply;
    }

    @Override
    public CodecAdapter createAdapter(final CodecConfiguration configuration) throws IOException {
        final String n = configuration.codecInfo.name;
        CodecAdapter adapter = null;
        MediaCodec mediaCodec = null;
        try {
            Trace.beginSection("createCodec:" + n);
            mediaCodec = MediaCodec.createByCodecName(n);
            final androidx.media3.common.b_2 c = configuration.format;
            final int sdkInt = MediaConstants.sdkInt;
            BufferQueue queue;
            int flags;
            // Below sdkInt 34, or below 35 for non-video MIME types, the AsyncBufferQueue path is
            // used with flags 0. For example, sdkInt 34 with audio takes that path, while sdkInt
            // 34 with video or any sdkInt of 35 or more takes the other.
            if (sdkInt < 34 || sdkInt < 35 && !MimeTypes.isVideo(c.m)) {
                // The async queue gets its HandlerThread from the secondary supplier, and the
                // adapter gets its own from primary.
                queue = new AsyncBufferQueue(mediaCodec, (HandlerThread) ((com.google.common.util.concurrent.p_2) secondary).get());
                flags = 0;
            }
            else {
                queue = new SharedHolder(mediaCodec, 11);
                flags = 4;
            }
            adapter = new CodecAdapter(mediaCodec, (HandlerThread) ((com.google.common.util.concurrent.p_2) primary).get(), queue);
            Trace.endSection();
            CodecAdapter.configure(adapter, configuration.mediaFormat, configuration.surface, configuration.crypto, flags);
            return adapter;
        }
        catch (Exception ex) {
            // On failure, the adapter is released once it exists; otherwise only the raw codec is
            // released. The exception is then rethrown.
            if (adapter == null) {
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
            }
            else {
                adapter.release();
            }
            throw ex;
        }
    }

    public void cancel(final int n) {
        final Poller poller = (Poller) primary;
        // The lookup key is this holder plus the timer id, so a timer is found only by the holder
        // that scheduled it.
        final TimerInfo key = new TimerInfo(this, n);
        final MultiMap timers = poller.timers;
        // keysByValue maps the timer to its expiry. That expiry then selects the list holding the
        // stored TimerInfo equal to the key.
        final Comparable timeout = (Comparable) ((HashMap) timers.keysByValue).get(key);
        Object found;
        if (timeout != null) {
            final List list = (List) ((HashMap) timers.valuesByKey).get(timeout);
            found = list.get(list.indexOf(key));
        } else {
            found = null;
        }
        final TimerInfo timer = (TimerInfo) found;
        if (timer != null) {
            // The timer is only marked cancelled, not removed. An unknown id leaves everything
            // unchanged.
            timer.cancelled = true;
        }
    }

    public void setPrinter(final Formatter formatter) {
        // A null formatter throws; otherwise its printer and parser are appended as one pair.
        if (formatter == null) {
            throw new IllegalArgumentException("No formatter supplied");
        }
        this.setParserPrinter(formatter.printer, formatter.parser);
    }

    public void appendSignedFraction(final DateTimeFieldType dateTimeFieldType, final int n) {
        // The digit count is used as both the minimum and the maximum width. Zero or a negative
        // count throws.
        if (n > 0) {
            this.addFormat(new FixedNumber(dateTimeFieldType, n, false, n));
            return;

        }

        throw new IllegalArgumentException(LogUtils.withNumber(n, "Illegal number of digits: "));
    }

    public void addFormat(final Object o) {
        // The same object is added as both printer and parser, so the list always grows by exactly
        // two. Even positions hold printers and odd positions hold parsers.
        secondary = null;
        ((ArrayList) primary).add(o);
        ((ArrayList) primary).add(o);
    }

    @Override
    public TrackOutput getOutput(final int n, final int i) {
        // Both arguments are ignored, so every id and type get the same SampleQueue.
        return (SampleQueue) primary;
    }

    @Override
    public void handleOutput() {
        ((PollEvents) secondary).handleOutput();
    }

    @Override
    public Object parse(final Uri uri, final StreamInput input) throws IOException {
        // The wrapped parser produces the manifest first. The filter list is applied afterwards.
        final FilterableManifest a = (FilterableManifest) ((ManifestParser) primary).parse(uri, input);
        final List b = (List) secondary;
        Object o;
        // A null or empty filter list returns the parsed manifest itself. Any other list returns
        // a.copy(b).
        if (b != null && !b.isEmpty()) {
            o = (FilterableManifest) a.copy(b);
        }
        else {
            o = a;
        }
        return o;
    }

    @Override
    public ManifestParser createPlaylistParser(final MultivariantPlaylist playlist, final DurationCache durationCache) {
        // Uses the four-argument constructor, so parse finds the PlaylistParser in primary and
        // this factory's filter list in secondary.
        return new TypedHolder(new PlaylistParser(playlist, durationCache), 8, (List) secondary, false);
    }

    @Override
    public void onResult(final int n, final List list, final List list2) {
        ((int[]) primary)[0] = n;
        ((ArrayList) secondary).addAll(list);
    }

    @Override
    public Object getResult() {
        // This is null until l has added at least one span.
        return (a0_2) primary;
    }

    @Override
    public void onTimer(final int i) {
        ((PollEvents) secondary).onTimer(i);
    }

    @Override
    public String toString() {


        // Types 9, 13 and 25 have custom text, and every other type falls back to Object.toString.
        return switch (type) {
            case 9 -> {
                yield "EndpointPipe [endpoint=" + (Endpoint) primary + ", pipe=" + (Pipe) secondary + "]";
            }
            case 13 -> {
                yield "" + (PollEvents) secondary;
            }
            case 25 -> {
                yield  (((String) primary == null) ? "" : "ipc://" + (String) primary);
            }
            default -> super.toString();
        };
    }

    public void appendFieldText(final DateTimeFieldType dateTimeFieldType) {
        this.addFormat(new TextField(dateTimeFieldType, false));
    }

    public void appendLiteral(final char c) {
        this.addFormat(new CharacterLiteral(c));
    }

    public void appendLiteralString(final String s) {
        // Empty text adds nothing, a single character becomes a CharacterLiteral and longer text
        // becomes a StringLiteral. A null string throws at length().
        final int length = s.length();
        if (length == 0) {
            return;
        }
        if (length != 1) {
            this.addFormat(new StringLiteral(s));
        } else {
            this.addFormat(new CharacterLiteral(s.charAt(0)));
        }
    }

    public void appendRange(final DateTimeFieldType dateTimeFieldType, final int n, final int n2) {
        int n3;
        // Uses the same clamping as appendDigits. For example, (f, 3, 1) builds FractionField(f,
        // 3, 3).
        if (n2 < n) {
            n3 = n;
        } else {
            n3 = n2;
        }
        if (n < 0 || n3 <= 0) {
            throw new IllegalArgumentException();
        }
        this.addFormat(new FractionField(dateTimeFieldType, n, n3));
    }

    public void appendFraction(final DateTimeFieldType dateTimeFieldType, final int n, final int n2) {
        int n3;
        if (n2 < n) {
            n3 = n;
        } else {
            n3 = n2;
        }
        if (n < 0 || n3 <= 0) {
            throw new IllegalArgumentException();
        }
        // This differs from appendDigits only in the true flag passed to the number format.
        if (n <= 1) {
            this.addFormat(new UnpaddedNumber(dateTimeFieldType, n3, true));
        } else {
            this.addFormat(new PaddedNumber(dateTimeFieldType, n3, true, n));
        }
    }

    public void appendParser(final Parser parser) {
        if (parser == null) {
            throw new IllegalArgumentException("No parser supplied");
        }
        // Wraps the parser in a MatchingParser with a trailing null entry, paired with no printer.
        this.setParserPrinter(null, new MatchingParser(new InternalParser[] { parser, null }));
    }

    public void scheduleAlarm(final int n, final long n2) {
        final Poller poller = (Poller) primary;
        // The expiry is wall-clock milliseconds. For example, a current time of 1000 plus n2 = 500
        // stores the timer under 1500.
        final long expiry = System.currentTimeMillis() + n2;
        final TimerInfo timer = new TimerInfo(this, n);
        final Long key = expiry;
        poller.timers.put(key, timer);
        // This flag tells the poller its timer set has changed since it last looked.
        poller.timersChanged = true;
    }

    public void onSessionDescription(final TypedHolder typedHolder) {
        SessionTiming timing = SessionTiming.DEFAULT;
        // typedHolder carries the SessionInfo in primary and the SessionDescription in secondary.
        final String s = (String) ((SessionDescription) typedHolder.secondary).attributes.get("range");
        final RtspClient client = (RtspClient) secondary;
        // A missing range attribute keeps the default timing. A malformed one reports "SDP format
        // error." and stops before any track starts.
        if (s != null) {
            try {
                timing = SessionTiming.parse(s);
            } catch (ParserException ex) {
                client.listener.onError("SDP format error.", ex);
                return;
            }
        }
        final Uri networkSource = client.uri;
        final ImmutableList.Builder<Object> builder = new ImmutableList.Builder<Object>();
        for (int i = 0; i < ((SessionDescription) typedHolder.secondary).mediaDescriptions.size(); ++i) {
            final MediaDescription description = (MediaDescription) ((SessionDescription) typedHolder.secondary).mediaDescriptions.get(i);
            // Encodings are upper-cased first, so matching is case-insensitive. Encodings not
            // listed are skipped without any error.
            final String upperCase = Ascii.toUpperCase(description.rtpMap.encoding);
            switch (upperCase) {
                case "H265":
                case "OPUS":
                case "AC3":
                case "MP4A-LATM":
                case "AMR":
                case "H263-1998":
                case "AMR-WB":
                case "PCMU":
                case "L16":
                case "PCMA":
                case "H264":
                case "H263-2000":
                case "L8":
                case "VP8":
                case "MPEG4-GENERIC":
                case "VP9":
                case "MP4V-ES": {
                    builder.add(new RtspMediaTrack((SessionInfo) typedHolder.primary, description, networkSource));
                    break;
                }
            }
        }
        final ImmutableList tracks = builder.build();
        final boolean empty = tracks.isEmpty();
        final SessionListener listener = client.listener;
        // When every track was skipped, the listener gets "No playable track." and the timeline is
        // left unchanged.
        if (empty) {
            listener.onError("No playable track.", null);
            return;
        }
        RtspPeriod period;
        int j = 0;
        while (true) {
            final int size = tracks.size();
            // period is assigned before the exit check, so it is set even though the loop leaves
            // through break.
            period = (RtspPeriod) listener.period;
            if (j >= size) {
                break;
            }
            final RtspMediaTrack track = (RtspMediaTrack) tracks.get(j);
            // Each loader gets its track's index in the filtered list, not its position in the
            // SDP.
            final TrackLoader loader = new TrackLoader(period, track, j, period.dataSourceFactory);
            period.loaders.add(loader);
            final RtpLoadable loadable = loader.loadInfo.loadable;
            loader.loader.startLoading(loadable, period.loaderCallback, 0);
            j++;
        }
        final SharedHolder m = period.listener;
        final long start = timing.startTimeMs;
        final long end = timing.endTimeMs;
        // The duration is end minus start in milliseconds before conversion. For example, a range
        // from 2000 to 12000 gives 10000.
        final long l2 = MediaConstants.msToUs(end - start);
        final RtspMediaSource mediaSource = (RtspMediaSource) m.target;
        mediaSource.durationUs = l2;
        // An end equal to this sentinel makes the source live and not seekable; any other end
        // makes it seekable.
        mediaSource.seekable = !(end == -9223372036854775807L);
        mediaSource.live = end == -9223372036854775807L;
        mediaSource.placeholder = false;
        mediaSource.notifyTimelineChanged();
        client.timelineUpdated = true;
    }

    public void onDestroyActionMode(final SupportActionMode mode) {
        final androidx.emoji2.text.u_2 u_2 = (androidx.emoji2.text.u_2) primary;
        // The wrapped callback is told first, before any of the delegate's state below changes.
        final ActionModeWrapper wrapper = u_2.e(mode);
        ((ActionMode.Callback) u_2.c).onDestroyActionMode(wrapper);
        final androidx.appcompat.app.h0_2 delegate = (androidx.appcompat.app.h0_2) secondary;
        if (delegate.C != null) {
            delegate.r.getDecorView().removeCallbacks(delegate.D);
        }
        if (delegate.B != null) {
            // The earlier animator is cancelled before the new fade replaces it in delegate.E, so
            // two fades never run on B at once.
            final ViewAnimator previous = delegate.E;
            if (previous != null) {
                previous.cancel();
            }
            final ViewAnimator animator = ViewHelper.animate(delegate.B);
            animator.alpha(0.0F);
            delegate.E = animator;
            animator.setListener(new androidx.appcompat.app.v_2(this, 2));
        }
        delegate.A = null;
        final ViewGroup group = delegate.G;
        final WeakHashMap viewMap = ViewHelper.viewMap;
        InsetsRequester.requestApplyInsets(group);
        delegate.H();
    }

    public void deleteTempFiles() {
        final ArrayList files = (ArrayList) secondary;
        for (final TempFile tempFile : (ArrayList<TempFile>) files) {
            try {
                // Each stream is closed before its file is deleted.
                TempFiles.closeQuietly(tempFile.stream);
                final File file = tempFile.file;
                // A failed delete is logged as a warning and the loop moves on to the next file.
                if (file.delete()) {
                    continue;
                }
                throw new Exception("could not delete temporary file: " + file.getAbsolutePath());
            }
            catch (Exception cause) {
                TempFiles.logger.log(Level.WARNING, "could not delete file ", cause);
            }
        }
        // The list is cleared in every case, so files that could not be deleted are no longer
        // tracked.
        files.clear();
    }

    public synchronized Node poll() {
        final Node head = (Node) primary;
        // Removing the last node also clears the tail, which keeps the invariant enqueue checks.
        // An empty queue returns null without waiting.
        if (head != null && (primary = head.next) == null) {
            secondary = null;
        }
        return head;
    }

    public TypedHolder(final String apkPath) {
        this.type = 25;
        // For example, "a;b" yields ["a", "b"]. "a;" yields only ["a"], because split drops
        // trailing empty strings, so no second name is resolved.
        final String[] split = apkPath.split(";");
        final String s = split[0];
        final boolean b = Options.ipv6;
        secondary = resolveAddress(s, b);
        if (split.length == 2 && !"".equals(split[1])) {
            // The second call's address is discarded, but it still throws an
            // IllegalArgumentException when no matching loopback address exists.
            this.resolveAddress(split[1], b);
            // resolveAddress stores the name it resolves; the endpoint keeps the first part's.
            primary = s;
        }
    }

    public TypedHolder(final EditText e) {
        type = 17;
        primary = e;
        // The watcher is registered on the EditText here, and it is also kept in secondary.
        final EmojiTextWatcher watcher = new EmojiTextWatcher(e);
        secondary = watcher;
        e.addTextChangedListener(watcher);
        // Double-checked creation means the factory is built once under its lock, and every
        // EditText shares the same instance.
        if (EmojiEditableFactory.instance == null) {
            final Object lock = EmojiEditableFactory.lock;
            synchronized (lock) {
                if (EmojiEditableFactory.instance == null) {
                    final EmojiEditableFactory factory = new EmojiEditableFactory();
                    try {
                        // Any failure while loading this class is ignored, leaving watcherClass
                        // unset, and the factory is still installed.
                        EmojiEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, EmojiEditableFactory.class.getClassLoader());
                    }
                    catch (Throwable t) {}
                    EmojiEditableFactory.instance = factory;
                }
            }
        }
        e.setEditableFactory(EmojiEditableFactory.instance);
    }

    @Override
    public ManifestParser createPlaylistParser() {
        return new TypedHolder(((DefaultParserFactory) primary).createPlaylistParser(), 8, (List) secondary, false);
    }

    // A single printer/parser pair is used directly; anything else is wrapped in a composite.
    public Object getPattern() {
        // The pattern is cached in secondary until the next append clears it.
        if (secondary == null) {
            // Each of appendLiteral('x') and setParserPrinter(null, p) yields a single pair that
            // is returned as is. Two different non-null entries fall through to a CompositeFormat.
            if (((ArrayList) primary).size() == 2) {
                final Object o = ((ArrayList) primary).get(0);
                final Object value = ((ArrayList) primary).get(1);
                if (o != null) {
                    if (o == value || value == null) {
                        secondary = o;
                    }
                }
                else {
                    secondary = value;
                }
            }
            if (secondary == null) {
                // Empty lists and lists with more than one pair are wrapped in a CompositeFormat
                // over the whole list.
                secondary = new CompositeFormat((ArrayList) primary);
            }
        }
        return secondary;
    }

    public static int countHistory(final Context context, final String s) {
        try {
            final String[] columns = { "apklocation" };
            // try-with-resources closes the cursor even on the return path.
            try (final Cursor query = HistoryDatabase.getInstance(context).openReadable().query("history", columns, "apklocation = ?", new String[] { s }, null, null, null)) {
                return query.getCount();
            }
        }
        catch (final Exception ex) {
            // Any failure, including opening the database, stores its message as the last error
            // and is counted as zero rows.
            XmdsStatus.lastError = ex.getMessage();
            return 0;
        }
    }

    @Override
    public void handleConnect() {
        ((PollEvents) secondary).handleConnect();
    }

    public void resumeSession() {
        final RtspClient client = (RtspClient) secondary;
        // The client must be in state 2, or checkState fails, before it moves to state 1.
        Assertions.checkState(client.state == 2);
        client.state = 1;
        client.pendingPause = false;
        final long y = client.pendingSeekPositionUs;
        // The sentinel means no seek is pending. Any other stored position is converted to
        // milliseconds and sought.
        if (y != -9223372036854775807L) {
            client.seek(MediaConstants.usToMs(y));
        }
    }

    public boolean onPrepareActionMode(final SupportActionMode mode, final MenuBuilder menuBuilder) {
        final ViewGroup g = ((androidx.appcompat.app.h0_2) secondary).G;
        final WeakHashMap viewMap = ViewHelper.viewMap;
        // Insets are requested again before the callback runs.
        InsetsRequester.requestApplyInsets(g);
        final androidx.emoji2.text.u_2 u_2 = (androidx.emoji2.text.u_2) primary;
        final ActionModeWrapper wrapper = u_2.e(mode);
        final SimpleArrayMap menus = (SimpleArrayMap) u_2.g;
        // Each MenuBuilder gets one MenuWrapper, which is created on first use and reused after
        // that.
        Menu menu = (Menu) menus.getOrDefault(menuBuilder, null);
        if (menu == null) {
            menu = new MenuWrapper((Context) u_2.d, menuBuilder);
            menus.put(menuBuilder, menu);
        }
        return ((ActionMode.Callback) u_2.c).onPrepareActionMode(wrapper, menu);
    }

    public static void recordHistory(final Context context, final String s) {
        // A type-19 holder only carries the path and the current Date into the row.
        final TypedHolder instance = new TypedHolder('\0', 19);
        instance.primary = s;
        instance.secondary = new Date();
        try {
            // The time is formatted as "yyyy-MM-dd HH:mm:ss" in the default locale. Any failure,
            // including the insert, is swallowed.
            final DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            final ContentValues contentValues = new ContentValues();
            contentValues.put("apklocation", (String) instance.primary);
            contentValues.put("installdt", simpleDateFormat.format((Date) instance.secondary));
            HistoryDatabase.getInstance(context).getWritableDatabase().insert("history", null, contentValues);
        }
        catch (Exception ex) {}
    }

    public TypedHolder(final int n) {
        type = 7;
        // createAdapter takes the adapter's HandlerThread from primary and the async queue's
        // thread from secondary.
        final com.google.common.util.concurrent.p_2 primary2 = new com.google.common.util.concurrent.p_2(n, 2);
        final com.google.common.util.concurrent.p_2 secondary2 = new com.google.common.util.concurrent.p_2(n, 3);
        primary = primary2;
        secondary = secondary2;
    }

    public Formatter toPrinterParser() {
        final Object pattern = this.getPattern();
        final boolean b = pattern instanceof InternalPrinter;
        InternalPrinter result = null;
        InternalPrinter printer;
        // A CompositeFormat counts as a printer only when its printers list is non-null. The
        // parser check below follows the same rule.
        if (b && (!(pattern instanceof CompositeFormat) || ((CompositeFormat) pattern).printers != null)) {
            printer = (InternalPrinter) pattern;
        } else {
            printer = null;
        }
        InternalParser parser;
        if (pattern instanceof InternalParser && (!(pattern instanceof CompositeFormat) || ((CompositeFormat) pattern).parsers != null)) {
            parser = (InternalParser) pattern;
        } else {
            parser = null;
        }
        // At least one side must be available, or an UnsupportedOperationException is thrown.
        if (printer != null || parser != null) {
            if (printer != null) {
                result = printer;
            }
            return new Formatter(result, parser);
        }
        throw new UnsupportedOperationException("Both printing and parsing not supported");
    }

    public Parser toParser() {
        final Object pattern = this.getPattern();
        // A composite can parse only when its parsers list is non-null; otherwise this throws.
        if (pattern instanceof InternalParser && (!(pattern instanceof CompositeFormat) || ((CompositeFormat) pattern).parsers != null)) {
            return Parser.of((InternalParser) pattern);
        }
        throw new UnsupportedOperationException("Parsing is not supported");
    }

    public static void appendReplacementChars(final Appendable appendable, int i) throws IOException {
        // Appends i copies of U+FFFD. Zero or a negative count appends nothing.
        while (--i >= 0) {
            appendable.append('\ufffd');
        }
    }

    // The port is derived from the name's hash; "*" means any port.
    public InetSocketAddress resolveAddress(final String a, final boolean b) {
        // The name is stored before resolution, so it stays even when resolution then throws.
        primary = a;
        final int hashCode = a.hashCode();
        int n;
        if ("*".equals(a)) {
            n = 0;
        }
        else {
            // The result falls in the range 10000 to 65535. For example, "a" has hash 97, which
            // gives 97 % 55536 + 10000 = 10097.
            n = ((hashCode < 0) ? (-hashCode) : hashCode) % 55536 + 10000;
        }
        final Class<? extends InetAddress> clazz = b ? Inet6Address.class : Inet4Address.class;
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        Label_0090:
            while (networkInterfaces.hasMoreElements()) {
                final Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (true) {
                    while (inetAddresses.hasMoreElements()) {
                        final InetAddress inetAddress = inetAddresses.nextElement();
                        // The first loopback address of the requested family wins, in the order
                        // the interfaces are listed.
                        if (inetAddress.isLoopbackAddress() && clazz.isInstance(inetAddress)) {
                            return new InetSocketAddress(inetAddress, n);
                        }
                    }
                    // When an interface's addresses run out, the search moves on to the next
                    // interface.
                    continue Label_0090;
                }
            }
        }
        catch (SocketException ex) {
            throw new IllegalArgumentException(ex);
        }
        // Reaching here means no interface had a loopback address of the requested family.
        throw new IllegalArgumentException(LogUtils.buildMessage(new StringBuilder("no address found "), b ? "IPV6" : "IPV4", "local"));
    }

    // The char parameter only selects this constructor.
    public TypedHolder(final char marker, final int type) {
        // primary and secondary stay null, and callers fill them in, as recordHistory does.
        this.type = type;
    }

    /**
     * Unlike the three-argument constructor, p goes to primary and s to secondary. The boolean
     * only selects this overload.
     */
    public TypedHolder(final Object p, final int type, final Object s, final boolean marker) {
        this.type = type;
        primary = p;
        secondary = s;
    }

    public TypedHolder(final IoThread ioThread, final PollEvents events) {
        type = 13;
        secondary = events;
        // scheduleAlarm and cancel register this holder's timers with the IoThread's poller.
        primary = ioThread.poller;
    }

    // The byte parameter only selects this constructor.
    public TypedHolder(final byte marker, final int type) {
        this.type = type;
        switch (type) {
            case 6:
                {
                    // The DataOutputStream writes through to this buffer, so resetting the buffer
                    // in serializeEmsg clears both.
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
                    primary = stream;
                    secondary = new DataOutputStream(stream);
                    return;
                }
            case 22:
                {
                    // The temp directory is created if it is missing, and the list collects the
                    // files deleteTempFiles removes.
                    final File file = new File(System.getProperty("java.io.tmpdir"));
                    primary = file;
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    secondary = new ArrayList<>();
                    return;
                }
            case 29:
                // The inner type-28 holder keeps this holder as its owner, so the two refer to
                // each other.
                secondary = new TypedHolder(this);
                primary = ByteBuffer.allocate(16384);
                return;
            default:
                // Every other type starts with an empty list, which is what the format-builder
                // methods append pairs to.
                primary = new ArrayList<>();
                return;
        }
    }

    public TypedHolder(final TypedHolder owner) {
        type = 28;
        secondary = owner;
        // The type-28 role stores its owner in secondary and a new BufferState in primary.
        primary = new BufferState();
    }

    public TypedHolder(final ViewPager viewPager) {
        type = 15;
        secondary = viewPager;
        // onApplyWindowInsets reuses this Rect to gather the per-side minimum insets across the
        // pager's children.
        primary = new Rect();
    }

    public TypedHolder(final RtspClient client) {
        type = 10;
        secondary = client;
        // The type-10 role keeps the RTSP client in secondary for onSessionDescription and
        // resumeSession, with primary holding a handler.
        primary = MediaConstants.createHandler(null);
    }

    public TypedHolder(final ExtensionLoader loader) {
        type = 26;
        primary = loader;
        // The flag starts clear, so the first call to instantiateExtractor always attempts the
        // constructor lookup.
        secondary = new AtomicBoolean(false);
    }
}
