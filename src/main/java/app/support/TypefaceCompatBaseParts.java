package app.support;

// Left out of the compile (pom excludes): the members of TypefaceCompatBase that nothing reaches and
// that name classes the project does not have. They are library code (androidx
// TypefaceCompatBaseImpl and TextViewCompat, media3 TsUtil/RtpUtils/SimpleMetadataDecoder).

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.widget.TextView;

import java.util.Map;

import app.support.ErrorLog;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.media3.common.Metadata;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import datasource.DataSpec;
import font.FontInfo;
import media.Assertions;
import media.MediaConstants;
import media.ParsableByteArray;
import metadata.MetadataInput;
import metrics.ValueBuffer;
import res.FontFamilyEntry;
import text.TextLayoutParams;

abstract class TypefaceCompatBaseParts {
    public static DataSpec createRtpSpec(int port) {
        Map emptyMap = Collections.emptyMap();
        int sdkInt = MediaConstants.sdkInt;
        
        Locale locale = Locale.US;
        String urlStr = "rtp://0.0.0.0:" + port;
        Uri uri = Uri.parse(urlStr);
        
        // Position 0 and length -1 describe an unbounded read of the RTP address on all
        // interfaces.
        return new DataSpec(uri, 1, null, emptyMap, 0L, -1L, null, 0);
    }

    public static TextLayoutParams getTextMetricsParams(AppCompatTextView view) {
        int sdk = Build.VERSION.SDK_INT;
        // From API 28 the platform computes the parameters; below that they are rebuilt from the
        // view's paint and settings.
        if (sdk >= 28) {
            return new TextLayoutParams(TextViewCompat.Api28Impl.getTextMetricsParams(view));
        }
        // The paint is copied so that changes through the parameters never touch the view's own
        // paint.
        TextPaint paint = new TextPaint(view.getPaint());
        TextDirectionHeuristic heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int breakStrategy = TextViewCompat.Api23Impl.getBreakStrategy(view);
        int hyphenationFrequency = TextViewCompat.Api23Impl.getHyphenationFrequency(view);
        // Password text is always laid out left to right regardless of its content.
        if (view.getTransformationMethod() instanceof PasswordTransformationMethod) {
            heuristic = TextDirectionHeuristics.LTR;
        } else {
            boolean rtl = true;
            // Phone number input follows the direction of the locale's digits
            if (sdk >= 28 && (view.getInputType() & 0xf) == 3) {
                byte directionality = Character.getDirectionality(TextViewCompat.Api28Impl.getDigitStrings(
                        TextViewCompat.Api24Impl.getInstance(view.getTextLocale()))[0].codePointAt(0));
                // Directionality 1 and 2 are the two right-to-left classes; digits of any other
                // class give LTR.
                heuristic = directionality != 1 && directionality != 2 ? TextDirectionHeuristics.LTR
                        : TextDirectionHeuristics.RTL;
            } else {
                // A layout direction of 1 is right to left, and only that keeps rtl true for the
                // default case.
                if (view.getLayoutDirection() != 1) {
                    rtl = false;
                }
                // Case 6 keeps FIRSTSTRONG_LTR; the default uses the layout direction to pick the
                // first-strong fallback.
                switch (view.getTextDirection()) {
                    case 2:
                        heuristic = TextDirectionHeuristics.ANYRTL_LTR;
                        break;
                    case 3:
                        heuristic = TextDirectionHeuristics.LTR;
                        break;
                    case 4:
                        heuristic = TextDirectionHeuristics.RTL;
                        break;
                    case 5:
                        heuristic = TextDirectionHeuristics.LOCALE;
                        break;
                    case 6:
                        break;
                    case 7:
                        heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                        break;
                    default:
                        if (rtl) {
                            heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                        }
                        break;
                }
            }
        }
        return new TextLayoutParams(paint, heuristic, breakStrategy, hyphenationFrequency);
    }

    // Reads the 33-bit PCR base of a transport stream packet with the given PID
    public static long readPcrFromPacket(ParsableByteArray packet, int startOfPacket, int pcrPid) {
        packet.setPosition(startOfPacket);
        // Five bytes are the 4-byte header plus the adaptation field length byte.
        if (packet.bytesLeft() < 5) {
            // Every failure path returns Long.MIN_VALUE + 1 as the "no PCR" marker.
            return -9223372036854775807L;
        }
        // readInt takes the sync byte and the three header bytes big-endian.
        int header = packet.readInt();
        // Bit 0x800000 is the transport error indicator; flagged packets are rejected.
        if ((0x800000 & header) != 0) {
            return -9223372036854775807L;
        }
        // The PID is the 13 bits under 0x1fff00, e.g. a header of 0x47010020 gives PID 256 and
        // also has the adaptation flag 0x20 set.
        if ((0x1fff00 & header) >> 8 != pcrPid) {
            return -9223372036854775807L;
        }
        // Requires an adaptation field of at least 7 bytes with the PCR flag set; the reads
        // consume the length and flags bytes in that order.
        if ((header & 0x20) != 0 && packet.readUnsignedByte() >= 7 && packet.bytesLeft() >= 7
                && (packet.readUnsignedByte() & 0x10) == 16) {
            // When the adaptation flag is clear, the condition short-circuits and no byte past the
            // header is read.
            byte[] pcrBytes = new byte[6];
            packet.readBytes(pcrBytes, 0, 6);
            // The 33-bit base spans the first four bytes plus the top bit of the fifth; the 9-bit
            // extension is dropped.
            return (pcrBytes[0] & 0xffL) << 25 | (pcrBytes[1] & 0xffL) << 17 | (pcrBytes[2] & 0xffL) << 9
                    | (pcrBytes[3] & 0xffL) << 1 | (pcrBytes[4] & 0xffL) >> 7;
        }
        return -9223372036854775807L;
    }

    public static void setFirstBaselineToTopHeight(TextView view, int height) {
        // A negative height is rejected on every API level, before the version split.
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        if (Build.VERSION.SDK_INT >= 28) {
            TextViewCompat.Api28Impl.setFirstBaselineToTopHeight(view, height);
            return;
        }
        Paint.FontMetricsInt fontMetricsInt = view.getPaint().getFontMetricsInt();
        int top;
        if (view.getIncludeFontPadding()) {
            // With font padding, the space above the ascent counts too, so top is used instead of
            // ascent.
            top = fontMetricsInt.top;
        } else {
            top = fontMetricsInt.ascent;
        }
        // Padding is applied only when the requested height exceeds the font's own top; top is
        // negative, so height + top is the extra space.
        if (height > Math.abs(top)) {
            // Example: top -20 and height 30 give a top padding of 10. A height of 15 leaves the
            // padding unchanged.
            view.setPadding(view.getPaddingLeft(), height + top, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public static ActionMode.Callback unwrapCustomSelectionActionModeCallback(ActionMode.Callback callback) {
        // On API 26 and later an OreoCallback gives back the callback it wraps; anything else,
        // including null, comes back as is.
        return callback instanceof TextViewCompat.OreoCallback && Build.VERSION.SDK_INT >= 26
                ? ((TextViewCompat.OreoCallback) callback).mCallback : callback;
    }

    public static ActionMode.Callback wrapCustomSelectionActionModeCallback(ActionMode.Callback callback, TextView view) {
        int sdk = Build.VERSION.SDK_INT;
        // Only API 26 and 27 get the wrapper; wrapping is skipped for null or already wrapped
        // callbacks.
        if (sdk >= 26 && sdk <= 27 && !(callback instanceof TextViewCompat.OreoCallback) && callback != null) {
            return new TextViewCompat.OreoCallback(callback, view);
        }
        return callback;
    }

    public Typeface createFromInputStream(Context context, InputStream stream) {
        // Without a temporary file, null is returned before the stream is read.
        File fileUse = ErrorLog.getTempFile(context);
        if (fileUse == null) {
            return null;
        }

        try {
            // A failed copy returns null; the finally block still deletes the partial file.
            if (!ErrorLog.copyToFile(fileUse, stream)) {
                return null;
            }

            return Typeface.createFromFile(fileUse.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The temporary copy is deleted on every path, including when creation fails.
            fileUse.delete();
        }
    }

    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        File fileUse = ErrorLog.getTempFile(context);
        if (fileUse == null) {
            return null;
        }

        try {
            if (!ErrorLog.copyToFile(fileUse, resources, id)) {
                return null;
            }

            return Typeface.createFromFile(fileUse.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            fileUse.delete();
        }
    }

    public Metadata decode(MetadataInput input) {
        ByteBuffer data = input.data;
        // Fails at once on a missing buffer, before the layout check reads it.
        Objects.requireNonNull(data);
        // Subclasses may use the backing array directly, so the buffer must start at index 0 of
        // its array.
        Assertions.checkArgument(data.position() == 0 && data.hasArray() && data.arrayOffset() == 0);
        return decode(input, data);
    }

    public FontInfo findBestInfo(int style, FontInfo[] fonts) {
        new ValueBuffer(13);
        // Style bit 1 is bold (weight 700, else 400) and bit 2 is italic.
        int weight = (style & 1) == 0 ? 400 : 700;
        boolean italic = (style & 2) != 0;
        FontInfo fontInfo = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontInfo candidate : fonts) {
            // Weight distance counts double, so a weight mismatch outweighs italic; ties keep the
            // earlier font.
            int score = Math.abs(candidate.mWeight - weight) * 2 + (candidate.mItalic == italic ? 0 : 1);
            if (fontInfo == null || bestScore > score) {
                fontInfo = candidate;
                bestScore = score;
            }
        }
        // Null when fonts is empty.
        return fontInfo;
    }

    public abstract Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyEntry family, Resources resources, int style);

    public abstract Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style);

    /**
     * decode(MetadataInput) calls this only after the buffer has passed its layout check.
     */
    public abstract Metadata decode(MetadataInput input, ByteBuffer buffer);
}
