package app.core;

// Left out of the compile (pom excludes): the members of DeviceUtils that nothing reaches and that
// name classes the project does not have. They are library code (jeromq TcpUtils, kotlin ranges
// and addSuppressed, androidx EdgeEffectCompat, media3 ProjectionDecoder/MpeghUtil/
// LegacySubtitleUtil, joda ISOPeriodFormat), plus getLocalNow, which has no caller.

import android.content.Context;
import android.os.Build;

import java.io.IOException;

import android.widget.EdgeEffect;
import androidx.appcompat.widget.q0_2;
import bits.BitReader;
import compat.throwable.SuppressedHelper;
import timeformat.DurationFormatter;
import timeformat.DurationFormatterBuilder;
import timeformat.NumericLongLiteral;
import com.google.common.math.IntMath;
import sockets.SocketOptionException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;
import org.joda.time.LocalDateTime;
import platform.PlatformInfo;
import projection.MeshData;
import ranges.ClosedIntRange;
import ranges.SteppedIntRange;
import subtitle.CueOutputOptions;
import subtitle.TimedCueGroup;
import subtitle.TimedCues;
import mediautil.ByteStream;
import mediautil.Checks;
import mediautil.MediaUtil;
import mediautil.Sink;
import v4.ParamChecks;

abstract class DeviceUtilsParts {
    /**
     * Built on the first buildPeriodFormatter call and reused on every later one.
     */
    public static DurationFormatter periodFormatter;

    /**
     * Set on the first getLocalNow call and never refreshed afterwards.
     */
    public static LocalDateTime cachedNow;

    /**
     * The range ends before to, so it excludes to. At to == Integer.MIN_VALUE, to - 1 would wrap,
     * so the empty range is returned instead.
     */
    public static ClosedIntRange downTo(int from, int to) {
        if (to <= Integer.MIN_VALUE) {
            return ClosedIntRange.EMPTY;
        } else {
            return new ClosedIntRange(from, to - 1, 1);
        }
    }

    /**
     * Attaches secondary to primary unless they are the same object, which addSuppressed rejects.
     * Below SDK 19 the call goes through reflection instead, and does nothing if that method was
     * not found. Any failure is rethrown unchecked.
     */
    public static void addSuppressedSafely(Throwable primary, Throwable secondary) {
        try {
            // A null argument throws here, and the catch below rethrows that exception unchanged.
            ParamChecks.checkNotNull("<this>", primary);
            ParamChecks.checkNotNull("exception", secondary);

            if (primary != secondary) {
                Integer sdkVersion = PlatformInfo.sdkVersion;
                // A null sdkVersion is treated as a current platform, so addSuppressed is called
                // directly.
                if (sdkVersion != null) {
                    if (sdkVersion < 19) {
                        Method addSuppressed = SuppressedHelper.addSuppressedMethod;
                        if (addSuppressed != null) {
                            addSuppressed.invoke(primary, secondary);
                        }
                        // Returns even when no reflective method was found, so below 19
                        // addSuppressed is never called directly.
                        return;
                    }
                }

                primary.addSuppressed(secondary);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static float getDistance(EdgeEffect effect) {
        if (Build.VERSION.SDK_INT >= 31) {
            return androidx.core.widget.f_2.b(effect);
        } else {
            return 0f;
        }
    }

    /**
     * The value is computed once and cached, so later calls return the same moment rather than the
     * current time.
     */
    public static LocalDateTime getLocalNow() {
        if (cachedNow == null) {
            cachedNow = new LocalDateTime().y(1);
        }
        return cachedNow;
    }

    /**
     * Before SDK 31 the pull is forwarded and the full delta is reported as consumed.
     */
    public static float onPull(EdgeEffect effect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return androidx.core.widget.f_2.c(effect, deltaDistance, displacement);
        } else {
            androidx.core.widget.e_2.a(effect, deltaDistance, displacement);
            return deltaDistance;
        }
    }

    /**
     * Emits the cues active from one event time until the next one, skipping empty or zero-length
     * windows. The last index has no following event, so it throws.
     */
    public static void emitBlock(TimedCues timeline, int index, Sink consumer) {
        long windowStart = timeline.getEventTime(index);
        List cues = timeline.getCues(windowStart);

        if (cues.isEmpty()) {
            return;
        }

        // An empty last event has already returned above; only a non-empty last event reaches the
        // throw.
        if (index != timeline.getEventTimeCount() - 1) {
            long next = timeline.getEventTime(index + 1);
            long duration = next - timeline.getEventTime(index);
            // Equal event times give a zero duration, and nothing is emitted for that window.
            if (duration > 0) {
                consumer.accept(new TimedCueGroup(cues, windowStart, duration));
            }
            return;
        }

        throw new IllegalStateException();
    }

    /**
     * Returns null on an unknown header byte, an unknown storage type, a failed inflate or any
     * malformed mesh chunk. An empty list means the body held no chunks.
     */
    public static ArrayList parseMedia(ByteStream data) {
        // Only header byte 0 is parsed; any other value falls through to the final null. The 7
        // bytes after it are skipped unread.
        if (data.readUnsignedByte() == 0) {
            data.skipBytes(7);
            int assetType = data.readInt();
            ByteStream buffer;

            // One storage type is raw-deflate compressed, so Inflater(true) is used with no zlib
            // header. The inflater is always released, including on failure.
            if (assetType == 0x64666C38) {
                buffer = new ByteStream();
                Inflater inflater = new Inflater(true);
                try {
                    if (!MediaUtil.inflate(data, buffer, inflater)) {
                        return null;
                    }
                } finally {
                    inflater.end();
                }
            } else {
                if (assetType != 0x72617720) {
                    return null;
                }
                // An uncompressed body is parsed in place, starting from data's current position.
                buffer = data;
            }

            ArrayList<MeshData> result = new ArrayList<>();
            // Each chunk starts with its own total size, counted from the size field. After
            // reading a chunk, the position jumps to the chunk end, so chunks of other families
            // are skipped.
            while (buffer.position < buffer.limit) {
                int start = buffer.position;
                int metaSize = buffer.readInt();
                // For example, a chunk at position 16 with size 40 ends at 56, and that span
                // includes the 4-byte size field.
                int end = start + metaSize;

                // A size of zero or less, or one that runs past the buffer, fails the whole parse.
                // This also stops overflowed int sums from looping.
                if (end <= start || end > buffer.limit) {
                    return null;
                }

                int family = buffer.readInt();
                if (family == 0x6D657368) {
                    MeshData mediaItem = null;
                    int blockType = buffer.readInt();
                    int count;

                    // A vertex count outside 0 to 10000 leaves mediaItem null, and that null fails
                    // the whole parse.
                    if (blockType >= 0 && blockType <= 10000) {
                        float[] vertices = new float[blockType];
                        for (int s = 0; s < blockType; s++) {
                            vertices[s] = Float.intBitsToFloat(buffer.readInt());
                        }

                        count = buffer.readInt();
                        // An attribute count outside 0 to 32000 also leaves mediaItem null.
                        if (count >= 0 && count <= 32000) {
                            // Bits per vertex-index delta, ceil(log2(blockType*2)); for example,
                            // blockType 100 gives ceil(log2 200) = 8. A zero blockType makes
                            // log(0) negative infinity, and the cast turns that into
                            // Integer.MIN_VALUE.
                            int vertexBits = (int) Math.ceil(Math.log(blockType * 2.0) / Math.log(2.0));
                            byte[] payload = buffer.data;
                            // The reader covers the whole backing array. The start bit is the byte
                            // position times 8, so byte 20 gives bit 160.
                            BitReader compositor = new BitReader(payload, payload.length);
                            compositor.setPosition(buffer.position * 8);

                            // With count at most 32000, this array holds at most 160000 floats.
                            float[] attributes = new float[count * 5];
                            // Each of the five components keeps its own running index.
                            int[] lastIndices = new int[5];
                            int base = 0;
                            boolean failed = false;

                            outer:
                            for (int i = 0; i < count; i++) {
                                for (int j = 0; j < 5; j++) {
                                    int delta = compositor.readBits(vertexBits);
                                    int idx;

                                    // Zigzag decoding: an odd delta maps to a negative step (delta
                                    // 5 gives -3) and an even delta to a positive step (delta 4
                                    // gives 2).
                                    if ((delta & 1) != 0) {
                                        idx = ~(delta >> 1);
                                    } else {
                                        idx = delta >> 1;
                                    }

                                    // Indices are delta-coded per component. An index outside the
                                    // vertex table fails the whole parse, not just this entry.
                                    int p = lastIndices[j] + idx;
                                    if (p < blockType && p >= 0) {
                                        attributes[base++] = vertices[p];
                                        lastIndices[j] = p;
                                    } else {
                                        failed = true;
                                        break outer;
                                    }
                                }
                            }
                            if (!failed) {
                                // The face table starts on the next byte boundary, so the bit
                                // position is rounded up to a multiple of 8 (for example, 13
                                // becomes 16).
                                compositor.setPosition((compositor.getPosition() + 7) & ~7);
                                // A 32-bit read can come out negative, and the check below rejects
                                // that.
                                int faceCount = compositor.readBits(32);
                                // Each face needs at least 48 bits for its type, flags and vertex count.
                                if (faceCount < 0 || faceCount > compositor.bitsLeft() / 48) {
                                    failed = true;
                                    // faceCount is zeroed so the array below can still be
                                    // allocated; failed then makes the result null.
                                    faceCount = 0;
                                }
                                q0_2[] faces = new q0_2[faceCount];

                                FaceLoop:
                                for (int f = 0; f < faceCount; f++) {
                                    int faceType = compositor.readBits(8);
                                    int flagBits = compositor.readBits(8);
                                    int vertexCount = compositor.readBits(32);
                                    // This bound keeps pos at most 384000 floats and uv at most
                                    // 256000 floats.
                                    if (vertexCount >= 0 && vertexCount <= 128000) {
                                        // The face index width depends on count, the number of
                                        // five-float attribute records, not on the vertex table
                                        // size.
                                        int coordBits = (int) Math.ceil(Math.log(count * 2.0) / Math.log(2.0));
                                        float[] pos = new float[vertexCount * 3];
                                        float[] uv = new float[vertexCount * 2];
                                        // pIndex restarts at 0 for each face, so each face's first
                                        // delta is an absolute index.
                                        int pIndex = 0;
                                        for (int m = 0; m < vertexCount; m++) {
                                            int delta = compositor.readBits(coordBits);
                                            int idx = (delta & 1) != 0 ? ~(delta >> 1) : (delta >> 1);
                                            pIndex += idx;

                                            // pIndex is a running sum across one face's vertices.
                                            // Leaving the range [0, count) aborts the parse, and a
                                            // null result follows.
                                            if (pIndex < 0 || pIndex >= count) {
                                                failed = true;
                                                break FaceLoop;
                                            }
                                            // Each attribute record holds five floats: three
                                            // position components followed by two texture
                                            // coordinates.
                                            pos[m * 3] = attributes[pIndex * 5];
                                            pos[m * 3 + 1] = attributes[pIndex * 5 + 1];
                                            pos[m * 3 + 2] = attributes[pIndex * 5 + 2];
                                            uv[m * 2] = attributes[pIndex * 5 + 3];
                                            uv[m * 2 + 1] = attributes[pIndex * 5 + 4];
                                        }
                                        faces[f] = new q0_2(faceType, pos, uv, flagBits);
                                    } else {
                                        failed = true;
                                        // Leaves the face loop; failed keeps mediaItem null, so
                                        // the parse returns null.
                                        break;
                                    }
                                }
                                if (!failed) {
                                    mediaItem = new MeshData(faces);
                                }
                            }
                        }
                    }

                    if (mediaItem == null) {
                        return null;
                    }
                    result.add(mediaItem);
                }
                // Reading always resumes at the declared chunk end, so unread bytes inside a mesh
                // chunk are ignored.
                buffer.setPosition(end);
            }
            return result;
        }
        return null;
    }

    /**
     * Reads a value in up to three widths. An all-ones first field adds the second field, and an
     * all-ones second field adds the third. For widths 5/8/16, the value 31 followed by 255 reads
     * the 16-bit tail as well. Returns -1 when bits run out, and widths above 31 are rejected.
     */
    public static int readVarBits(BitReader p_buffer, int num_uleb128, int num_qrt, int num_end) {
        Checks.checkArgument(Math.max(Math.max(num_uleb128, num_qrt), num_end) <= 31);
        // Widths up to 31 keep the shift within int; width 31 gives a mask of Integer.MAX_VALUE.
        int mask1 = (1 << num_uleb128) - 1;
        int mask2 = (1 << num_qrt) - 1;
        // Throws if the largest value these widths can produce would overflow an int.
        IntMath.checkedAdd(IntMath.checkedAdd(mask1, mask2), 1 << num_end);

        // Bits are checked before each stage, so a short buffer returns -1 partway through, after
        // the earlier stages have been consumed.
        if (p_buffer.bitsLeft() < num_uleb128) {
            return -1;
        }

        int value = p_buffer.readBits(num_uleb128);
        if (value != mask1) {
            return value;
        }

        if (p_buffer.bitsLeft() < num_qrt) {
            return -1;
        }

        int extra = p_buffer.readBits(num_qrt);
        // The all-ones value stays in the sum, so with widths 5/8, reading 31 and then 10 gives
        // 41.
        value += extra;
        if (extra != mask2) {
            return value;
        }

        if (p_buffer.bitsLeft() < num_end) {
            return -1;
        }

        return value + p_buffer.readBits(num_end);
    }

    public static void setTrafficClass2(Channel p_p_channel, int p_trafficClass) {
        try {
            if (p_p_channel instanceof ServerSocketChannel) {
                ServerSocketChannel channel = (ServerSocketChannel) p_p_channel;
                channel.socket();
            } else if (p_p_channel instanceof SocketChannel) {
                SocketChannel channel = (SocketChannel) p_p_channel;
                channel.socket().setTrafficClass(p_trafficClass);
            }
        } catch (IOException p_unused) {
            throw new SocketOptionException(p_unused);
        }
    }

    /**
     * Server and client channels get the same option. Any other Channel type is left untouched,
     * and no error is raised.
     */
    public static void enableReuseAddress(Channel p_p_channel) {
        try {
            if (p_p_channel instanceof ServerSocketChannel) {
                ServerSocketChannel channel = (ServerSocketChannel) p_p_channel;
                channel.socket().setReuseAddress(true);
            } else if (p_p_channel instanceof SocketChannel) {
                SocketChannel channel = (SocketChannel) p_p_channel;
                channel.socket().setReuseAddress(true);
            }
        } catch (IOException p_unused) {
            // SocketOptionException is unchecked, since none of these methods declares it.
            throw new SocketOptionException(p_unused);
        }
    }

    public static void setReceiveBufferSize2(Channel p_p_channel, int size) {
        try {
            if (p_p_channel instanceof ServerSocketChannel) {
                ServerSocketChannel channel = (ServerSocketChannel) p_p_channel;
                channel.socket().setReceiveBufferSize(size);
            } else if (p_p_channel instanceof SocketChannel) {
                SocketChannel channel = (SocketChannel) p_p_channel;
                channel.socket().setReceiveBufferSize(size);
            }
        } catch (IOException p_unused) {
            throw new SocketOptionException(p_unused);
        }
    }

    public static void setSendBufferSize2(Channel p_p_channel, int size) {
        try {
            if (p_p_channel instanceof ServerSocketChannel) {
                ServerSocketChannel channel = (ServerSocketChannel) p_p_channel;
                channel.socket();
            } else if (p_p_channel instanceof SocketChannel) {
                SocketChannel channel = (SocketChannel) p_p_channel;
                channel.socket().setSendBufferSize(size);
            }
        } catch (IOException p_unused) {
            throw new SocketOptionException(p_unused);
        }
    }

    /* Skips two fixed fields, then the optional fields announced by two flag bits. */
    public static void skipFrameHeader(BitReader bitstream) {
        // Both flag bits are read before either optional field, so the 5-bit field comes before
        // the 6-bit one.
        bitstream.skipBits(3);
        bitstream.skipBits(8);
        boolean h1 = bitstream.readBit();
        boolean h2 = bitstream.readBit();
        if (h1) bitstream.skipBits(5);
        if (h2) bitstream.skipBits(6);
    }

    /* Skips a list of entries whose layout depends on the leading 2-bit style. */
    public static void skipPalette(BitReader palette) {
        int style = palette.readBits(2);
        if (style == 0) {
            palette.skipBits(6);
            return;
        }
        // Style 1 entries are a fixed 7 bits each. Style 2 entries vary according to a per-palette
        // flag, and style 3 reads nothing more after the length.
        int paletteLength = 1 + readVarBits(palette, 5, 8, 16);
        if (style != 1) {
            if (style == 2) {
                boolean b = palette.readBit();
                // A set flag selects level 1, channel 7 and code 8; a clear flag selects 5, 5 and
                // 6.
                int m_level = b ? 1 : 5;
                int m_channel = b ? 7 : 5;
                int m_code = b ? 8 : 6;

                for (int i = 0; i < paletteLength; i++) {
                    int x8;
                    // A set lead bit marks a 7-bit entry whose x8 counts as 0, so no trailing bit
                    // is read.
                    if (palette.readBit()) {
                        palette.skipBits(7);
                        x8 = 0;
                    } else {
                        // The channel field is read only when the 2-bit field equals 3, because of
                        // short-circuit evaluation.
                        if (palette.readBits(2) == 3 && palette.readBits(m_channel) * m_level != 0) {
                            palette.skipBit();
                        }
                        x8 = palette.readBits(m_code) * m_level;
                        if (x8 != 0 && x8 != 180) palette.skipBit();
                        palette.skipBit();
                    }

                    if (x8 != 0 && x8 != 180) {
                        // The set bit makes the loop skip the following entry as well.
                        if (palette.readBit()) i++;
                    }
                }
                return;
            } else {
                return;
            }
        }
        // Only style 1 reaches this line; for example, a length of 4 skips 28 bits.
        palette.skipBits(7 * paletteLength);
    }

    /**
     * Builds an ISO-8601 style period formatter once, such as P1Y2M3DT4H5M6S, and reuses it on
     * later calls.
     */
    public static DurationFormatter buildPeriodFormatter() {
        if (periodFormatter == null) {
            NumericLongLiteral eternal = new NumericLongLiteral("P", 0);
            DurationFormatterBuilder i02 = new DurationFormatterBuilder();
            i02.append(eternal, eternal);
            i02.appendField(0);
            i02.appendSuffix("Y");
            i02.appendField(1);
            i02.appendSuffix("M");
            i02.appendField(2);
            i02.appendSuffix("W");
            i02.appendField(3);
            i02.appendSuffix("D");
            i02.appendSeparator("T", "T", null, false);
            i02.appendField(4);
            i02.appendSuffix("H");
            i02.appendField(5);
            i02.appendSuffix("M");
            i02.appendField(9);
            i02.appendSuffix("S");
            periodFormatter = i02.toFormatter();
        }
        return periodFormatter;
    }

    /**
     * Keeps the range's bounds and gives the new step the direction of the range's existing step.
     * Throws unless step is positive.
     */
    public static SteppedIntRange progressionWithStep(ClosedIntRange downTo, int step) {
        ParamChecks.checkNotNull("<this>", downTo);
        final Integer stepInt = step;
        // Zero is rejected along with negative steps.
        boolean positive = stepInt > 0;
        if (!positive) {
            throw new IllegalArgumentException("Step must be positive, was: " + stepInt + ".");
        }

        // An existing step of zero counts as descending, so the new step is negated in that case
        // too.
        final Integer neg = downTo.step <= 0 ? -stepInt : stepInt;
        return new SteppedIntRange(downTo.first, downTo.last, neg);
    }

    public static void emitSegments(TimedCues queue, CueOutputOptions downloadEstimate, Sink consumer) {
        boolean emittedPartial = false;
        long estimate = downloadEstimate.startTimeUs;

        int startIndex;
        // This sentinel means no start time, so emission begins at the first event.
        if (estimate == -9223372036854775807L) {
            startIndex = 0;
        } else {
            startIndex = queue.getNextEventTimeIndex(estimate);
            if (startIndex == -1) {
                // No event after the start time makes startIndex the event count, and the main
                // loop then emits nothing.
                startIndex = queue.getEventTimeCount();
            }
            // If the start time falls exactly on an event, that event is included.
            if (startIndex > 0) {
                long committed = queue.getEventTime(startIndex - 1);
                if (committed == estimate) {
                    // For example, with events at 0, 10 and 20, a start of 10 and a returned index
                    // of 2, event 1 matches and startIndex becomes 1.
                    startIndex--;
                }
            }
        }

        // Cues already active at the start time are emitted first, covering start time up to the
        // next event.
        if (estimate != -9223372036854775807L && startIndex < queue.getEventTimeCount()) {
            List metadata = queue.getCues(estimate);
            long segNow = queue.getEventTime(startIndex);
            if (!metadata.isEmpty()) {
                long estStart = downloadEstimate.startTimeUs;
                // Nothing is emitted when the start equals the next event time, because that
                // window would have zero length.
                if (estStart < segNow) {
                    consumer.accept(new TimedCueGroup(metadata, estStart, segNow - estStart));
                    emittedPartial = true;
                }
            }
        }

        for (int i = startIndex; i < queue.getEventTimeCount(); i++) {
            emitBlock(queue, i, consumer);
        }

        // When all cues are wanted, earlier blocks follow afterwards, and the partial window
        // before the start time is emitted last.
        if (downloadEstimate.outputAllCues) {
            // With a partial window, the block of the event before the start is replaced by the
            // trailing window that ends at the start time.
            int last = emittedPartial ? startIndex - 1 : startIndex;
            for (int k = 0; k < last; k++) {
                emitBlock(queue, k, consumer);
            }
            if (emittedPartial) {
                consumer.accept(new TimedCueGroup(queue.getCues(estimate),
                        queue.getEventTime(last),
                        estimate - queue.getEventTime(last)));
            }
        }
    }

    public static void setKeepAlive2(SocketChannel p_p_channel, int param) {
        try {
            Socket socket = p_p_channel.socket();
            // Only the value 1 turns keep-alive on; every other value turns it off.
            socket.setKeepAlive(param == 1);
        } catch (IOException p_unused) {
            throw new SocketOptionException(p_unused);
        }
    }

    public static void setTcpNoDelay2(SocketChannel p_p_channel) {
        try {
            Socket socket = p_p_channel.socket();
            socket.setTcpNoDelay(true);
        } catch (IOException p_unused) {
            throw new SocketOptionException(p_unused);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
