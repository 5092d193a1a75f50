package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.Display;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.media3.common.Metadata;

import com.google.common.base.Strings;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.codec.DecoderInfo;
import app.codec.DecoderProbe;
import app.codec.DecoderReport;
import app.collect.DisplayInfo;
import app.core.DeviceReport;
import app.core.DeviceUtils;
import app.profile.VersionedXmdsClient;
import app.profile.XmdsBase;
import app.profile.XmdsClientV6;
import app.profile.XmdsClientV7;
import app.profile.XmdsV5Client;

import datasource.DataSpec;

import font.FontInfo;

import media.Assertions;
import media.MediaConstants;
import media.ParsableByteArray;

import metadata.MetadataInput;

import metrics.Bounds;
import metrics.ValueBuffer;

import res.FontFamilyEntry;

import text.TextLayoutParams;

import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

public abstract class TypefaceCompatBase {
    public static volatile DecoderReport codecCache = null;

    public TypefaceCompatBase() {
        new ConcurrentHashMap<>();
    }

    public static Object readNullableParcelable(Parcel in, Parcelable.Creator creator) {
        return in.readInt() != 0 ? creator.createFromParcel(in) : null;
    }

    /**
     * Returns the cached report when its display size is known; otherwise rebuilds it, reusing the
     * cached decoder list when one exists so only the screen data is refreshed.
     */
    public static DecoderReport queryCodecs(Context context) {
        DecoderReport c = codecCache;
        if (c != null) {
            DisplayInfo dc = c.displayInfo;
            if (dc.width > 0 && dc.height > 0) return c;
        }
        DisplayInfo dc = null;
        // On the main thread with no cache, it returns a report with an empty decoder list instead
        // of enumerating codecs; that result is cached, so a later call off the main thread still
        // runs the full probe because its display size check decides reuse.
        if (c == null && Looper.myLooper() == Looper.getMainLooper()) {
            return new DecoderReport(new ArrayList<>(), getScreenInfo(context, null), null);
        }
        DecoderReport result;
        if (c != null) {
            dc = getScreenInfo(context, (String) c.displayInfo.cmsKey);
            result = new DecoderReport(c.decoders, dc, c.hardwareSource);
        } else {
            String cmsKey = null;
            // A failure to read the key is swallowed and the report is built with a null key.
            try { cmsKey = DeviceUtils.getHelper(context).getCmsKey(); } catch (Exception e) {}
            dc = getScreenInfo(context, cmsKey);
            DecoderProbe probe = new DecoderProbe();
            probe.probeMethod = "name-heuristic";
            // The first assignment is overwritten here; the probe method records whether API 29
            // capability calls or name matching were used.
            probe.probeMethod = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "api" : "name-heuristic";
            Map<String, DecoderInfo> decoders = new LinkedHashMap<>();
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : mcl.getCodecInfos()) {
                try {
                    if (info.isEncoder()) continue;
                    // Aliases exist only from API 29 and would list the same decoder twice under
                    // another name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isAlias()) continue;
                    String name = info.getName();
                    if (name == null) continue;
                    // Skip .secure variants
                    if (name.toLowerCase().endsWith(".secure")) continue;
                    for (String mime : info.getSupportedTypes()) {
                        if (!DecoderProbe.SUPPORTED_MIME_TYPES.contains(mime)) continue;
                        DecoderInfo probed = DecoderProbe.probeDecoder(info, name, mime);
                        if (probed != null) {
                            String key = name + "/" + mime;
                            // Keys are name plus MIME type, so the first probe result for a pair
                            // wins and insertion order follows the codec list.
                            if (!decoders.containsKey(key)) decoders.put(key, probed);
                        }
                    }
                } catch (Exception ignored) {}
            }
            result = new DecoderReport(new ArrayList<>(decoders.values()), dc, probe.probeMethod);
        }
        codecCache = result;
        return result;
    }

    // Packs both ints into one long, the first in the high 32 bits
    public static long packIntPair(int first, int second) {
        // The second value is masked so a negative int does not sign-extend over the high half;
        // for example (1, -1) packs to 0x00000001FFFFFFFF.
        return ((long)first << 32) | ((long)second & 4294967295L);
    }

    /**
     * The array must be sorted ascending by packed value for the binary search to be valid.
     */
    public static boolean containsPair(long[] haystack, int first, int second) {
        return Arrays.binarySearch(haystack, packIntPair(first, second)) >= 0;
    }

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

    // Last value reached when stepping from value towards anchor by step
    public static final int alignToStep(int value, int anchor, int step) {
        // Both remainders are normalised to 0..step-1 because Java's % keeps the dividend's sign.
        // Example: value 0, anchor 10, step 3 gives delta 1 and result 9.
        if (step > 0) {
            if (value < anchor) {
                int anchorMod = anchor % step;
                int o = anchorMod < 0 ? anchorMod + step : anchorMod;
                int valueMod = value % step;
                int delta = (o - (valueMod < 0 ? valueMod + step : valueMod)) % step;
                return anchor - (delta < 0 ? delta + step : delta);
            }
        } else {
            // Reached only for step <= 0, so this rejects exactly zero.
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            // With a negative step the result is at least anchor; example value 10, anchor 0, step
            // -3 gives 1.
            if (value > anchor) {
                int s = -step;
                int valueMod = value % s;
                int v = valueMod < 0 ? valueMod + s : valueMod;
                int anchorMod = anchor % s;
                int delta = (v - (anchorMod < 0 ? anchorMod + s : anchorMod)) % s;
                return (delta < 0 ? delta + s : delta) + anchor;
            }
        }
        // When value is already past anchor in the step direction, anchor itself is returned.
        return anchor;
    }

    public static TextLayoutParams getTextMetricsParams(AppCompatTextView view) {
        int sdk = Build.VERSION.SDK_INT;
        // From API 28 the platform computes the parameters; below that they are rebuilt from the
        // view's paint and settings.
        if (sdk >= 28) {
            return new TextLayoutParams(TextViewCompat.Api28Impl.getTextMetricsParams(view));
        }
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
                heuristic = directionality != 1 && directionality != 2 ? TextDirectionHeuristics.LTR
                        : TextDirectionHeuristics.RTL;
            } else {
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

    public static String getDeviceId(Context context) {
        try {
            // The resolved identifier is hashed into a name-based UUID so the raw value is not
            // returned as is.
            String id = Settings.Secure.getString(context.getContentResolver(), "android_id");
            if (isInvalidDeviceId(id)) {
                try {
                    // Reading the telephony ID can be refused by permission; the failure leaves
                    // the invalid value in place.
                    id = ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
                } catch (SecurityException e) {}
            }
            if (!isInvalidDeviceId(id)) {
                id = UUID.nameUUIDFromBytes(id.getBytes("utf8")).toString();
            }
            // When no usable ID is found a random UUID is returned, so the result differs between
            // calls.
            return isInvalidDeviceId(id) ? UUID.randomUUID().toString() : id;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this is not expected to be reached.
            throw new RuntimeException(e);
        }
    }

    public static XmdsBase createDefaultXmdsClient(Context context) {
        // Version 3 and below use mode 1; higher versions choose a client class, with anything
        // above 6 getting the V7 client.
        int version = PlayerSettings.getXmdsVersion(context, true);
        if (version <= 3) {
            return new VersionedXmdsClient(XmdsSettings.cmsAddress, 1, XmdsSettings.cmsKey);
        }
        if (version == 4) {
            return new VersionedXmdsClient(XmdsSettings.cmsAddress, 0, XmdsSettings.cmsKey);
        }
        if (version == 5) {
            return new XmdsV5Client(XmdsSettings.cmsAddress, 0, XmdsSettings.cmsKey);
        }
        if (version == 6) {
            return new XmdsClientV6(XmdsSettings.cmsAddress, 0, XmdsSettings.cmsKey);
        }
        return new XmdsClientV7(XmdsSettings.cmsAddress, 0, XmdsSettings.cmsKey);
    }

    public static XmdsBase createXmdsClient(Context context, String address, String key) {
        // Unlike the default factory, a detected version above 5 maps to the V6 client, never V7.
        int version = XmdsBase.detectVersion(context, address + "?what", false);
        if (version <= 3) {
            return new VersionedXmdsClient(address, 1, key);
        }
        if (version == 4) {
            return new VersionedXmdsClient(address, 0, key);
        }
        if (version == 5) {
            return new XmdsV5Client(address, 0, key);
        }
        return new XmdsClientV6(address, 0, key);
    }

    public static boolean isInvalidDeviceId(String id) {
        // Besides null or empty, these exact values are rejected as invalid identifiers.
        return Strings.isNullOrEmpty(id) || id.equals("9774d56d682e549c") || id.equals("19764045b48c416a")
                || id.equals("4c819f3c-3053-392a-bd53-76fe657e3c88");
    }

    // Reads the 33-bit PCR base of a transport stream packet with the given PID
    public static long readPcrFromPacket(ParsableByteArray packet, int startOfPacket, int pcrPid) {
        packet.setPosition(startOfPacket);
        if (packet.bytesLeft() < 5) {
            // Every failure path returns Long.MIN_VALUE + 1 as the "no PCR" marker.
            return -9223372036854775807L;
        }
        int header = packet.readInt();
        // Bit 0x800000 is the transport error indicator; flagged packets are rejected.
        if ((0x800000 & header) != 0) {
            return -9223372036854775807L;
        }
        if ((0x1fff00 & header) >> 8 != pcrPid) {
            return -9223372036854775807L;
        }
        // Requires an adaptation field of at least 7 bytes with the PCR flag set; the reads
        // consume the length and flags bytes in that order.
        if ((header & 0x20) != 0 && packet.readUnsignedByte() >= 7 && packet.bytesLeft() >= 7
                && (packet.readUnsignedByte() & 0x10) == 16) {
            byte[] pcrBytes = new byte[6];
            packet.readBytes(pcrBytes, 0, 6);
            // The 33-bit base spans the first four bytes plus the top bit of the fifth; the 9-bit
            // extension is dropped.
            return (pcrBytes[0] & 0xffL) << 25 | (pcrBytes[1] & 0xffL) << 17 | (pcrBytes[2] & 0xffL) << 9
                    | (pcrBytes[3] & 0xffL) << 1 | (pcrBytes[4] & 0xffL) >> 7;
        }
        return -9223372036854775807L;
    }

    public static DisplayInfo getScreenInfo(Context context, String cmsKey) {
        Bounds bounds = Bounds.fromContext(context);
        int physicalHeight = 0;
        // Falls back to the stored screen size only when both dimensions are positive; otherwise
        // width and height become 0.
        if (bounds == null || bounds.width <= 0 || bounds.height <= 0) {
            int fallbackWidth = DeviceReport.screenWidth;
            if (fallbackWidth > 0) {
                int fallbackHeight = DeviceReport.screenHeight;
                if (fallbackHeight > 0) {
                    bounds = new Bounds(0, 0, fallbackWidth, fallbackHeight);
                } else {
                    bounds = null;
                }
            } else {
                bounds = null;
            }
        }
        int width = bounds != null ? bounds.width : 0;
        int height = bounds != null ? bounds.height : 0;
        int physicalWidth = 0;
        try {
            // Physical mode size stays 0 if the display service or mode lookup fails.
            Display.Mode mode = ((DisplayManager) context.getSystemService("display")).getDisplay(0).getMode();
            physicalWidth = mode.getPhysicalWidth();
            physicalHeight = mode.getPhysicalHeight();
        } catch (Exception e) {}
        return new DisplayInfo(width, height, physicalWidth, physicalHeight, cmsKey);
    }

    public static void setFirstBaselineToTopHeight(TextView view, int height) {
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
            top = fontMetricsInt.top;
        } else {
            top = fontMetricsInt.ascent;
        }
        // Padding is applied only when the requested height exceeds the font's own top; top is
        // negative, so height + top is the extra space.
        if (height > Math.abs(top)) {
            view.setPadding(view.getPaddingLeft(), height + top, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    public static void setLastBaselineToBottomHeight(TextView view, int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fontMetricsInt = view.getPaint().getFontMetricsInt();
        int bottom;
        if (view.getIncludeFontPadding()) {
            bottom = fontMetricsInt.bottom;
        } else {
            bottom = fontMetricsInt.descent;
        }
        // Bottom is positive here, so height - bottom gives the extra bottom padding needed.
        if (height > Math.abs(bottom)) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), height - bottom);
        }
    }

    public static void setLineHeight(TextView view, int lineHeight) {
        if (lineHeight < 0) {
            throw new IllegalArgumentException();
        }
        int fontHeight = view.getPaint().getFontMetricsInt(null);
        if (lineHeight != fontHeight) {
            // The extra spacing is the difference from the font height and may be negative.
            view.setLineSpacing(lineHeight - fontHeight, 1.0F);
        }
    }

    public static ActionMode.Callback unwrapCustomSelectionActionModeCallback(ActionMode.Callback callback) {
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
        File fileUse = ErrorLog.getTempFile(context);
        if (fileUse == null) {
            return null;
        }

        try {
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
        Objects.requireNonNull(data);
        // Subclasses may use the backing array directly, so the buffer must start at index 0 of
        // its array.
        Assertions.checkArgument(data.position() == 0 && data.hasArray() && data.arrayOffset() == 0);
        return decode(input, data);
    }

    public FontInfo findBestInfo(int style, FontInfo[] fonts) {
        new ValueBuffer(13);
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
        return fontInfo;
    }

    public abstract Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyEntry family, Resources resources, int style);

    public abstract Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style);

    public abstract Metadata decode(MetadataInput input, ByteBuffer buffer);

    public abstract Object handleResult(int resultCode, Intent data);

    public TypefaceCompatBase(int unused) {
    }
}
