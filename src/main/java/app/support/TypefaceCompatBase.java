/*
 * Collects static helpers. They cover a cached report of the device's hardware video decoders
 * together with its screen size, derivation of a stable device id, and choice of an XMDS client
 * class by protocol version. They also cover packed int-pair lookup, step-alignment arithmetic,
 * and TextView padding and line-spacing adjustments. queryCodecs is the main flow: it reuses
 * codecCache while the cached display size is positive; otherwise it rebuilds the display info
 * through getScreenInfo and, on first use off the main thread, enumerates the MediaCodecList
 * decoders. handleResult is the only instance hook.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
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

import geometry.Bounds;

import uk.org.galrivio.xmds.XmdsSettings;

public abstract class TypefaceCompatBase {
    /**
     * The field is volatile so reports stay visible across threads. Only queryCodecs writes it,
     * and a cached report with zero width or height is rebuilt on the next call.
     */
    public static volatile DecoderReport codecCache = null;

    public TypefaceCompatBase() {
        new ConcurrentHashMap<>();
    }

    /**
     * An int presence flag is read first: zero yields null, and any other value means a parcelable
     * follows in the stream.
     */
    public static Object readNullableParcelable(Parcel in, Parcelable.Creator creator) {
        return in.readInt() != 0 ? creator.createFromParcel(in) : null;
    }

    public static DecoderReport queryCodecs(Context context) {
        DecoderReport c = codecCache;
        if (c != null) {
            DisplayInfo dc = c.displayInfo;
            if (dc.width > 0 && dc.height > 0) return c;
        }
        DisplayInfo dc = null;
        // With no cache on the main thread, decoder probing is skipped; the empty report returned
        // here is not stored in codecCache.
        if (c == null && Looper.myLooper() == Looper.getMainLooper()) {
            return new DecoderReport(new ArrayList<>(), getScreenInfo(context, null), null);
        }
        DecoderReport result;
        if (c != null) {
            // The cached decoders are reused, but the display info is read again using the cached
            // output mode, and the new report replaces the cache.
            dc = getScreenInfo(context, (String) c.displayInfo.outputMode);
            result = new DecoderReport(c.decoders, dc, c.hardwareSource);
        } else {
            String outputMode = null;
            // A failure to read the display mode is swallowed and the report is built without it.
            try { outputMode = DeviceUtils.getHelper(context).getOutputResolution(); } catch (Exception e) {}
            dc = getScreenInfo(context, outputMode);
            DecoderProbe probe = new DecoderProbe();
            probe.hardwareSource = "name-heuristic";
            // From Android Q on, the hardware status is reported as coming from the API; on older
            // versions it comes from a name heuristic.
            probe.hardwareSource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "api" : "name-heuristic";
            // A LinkedHashMap keeps enumeration order and de-duplicates by a "name/mime" key, so
            // the first probe result for a key wins.
            Map<String, DecoderInfo> decoders = new LinkedHashMap<>();
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : mcl.getCodecInfos()) {
                try {
                    if (info.isEncoder()) continue;
                    // isAlias exists only from API 29, so alias filtering is skipped on older
                    // devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isAlias()) continue;
                    String name = info.getName();
                    if (name == null) continue;
                    // Skip .secure variants
                    if (name.toLowerCase().endsWith(".secure")) continue;
                    for (String mime : info.getSupportedTypes()) {
                        if (!DecoderProbe.SUPPORTED_MIME_TYPES.contains(mime)) continue;
                        DecoderInfo probed = DecoderProbe.probe(info, name, mime);
                        if (probed != null) {
                            String key = name + "/" + mime;
                            if (!decoders.containsKey(key)) decoders.put(key, probed);
                        }
                    }
                } catch (Exception ignored) {}
            }
            result = new DecoderReport(new ArrayList<>(decoders.values()), dc, probe.hardwareSource);
        }
        codecCache = result;
        return result;
    }

    // Packs both ints into one long, the first in the high 32 bits
    public static long packIntPair(int first, int second) {
        // Masking stops the second value from sign-extending into the high half; for example, (1,
        // -1) packs to 0x00000001FFFFFFFF.
        return ((long)first << 32) | ((long)second & 4294967295L);
    }

    public static boolean containsPair(long[] haystack, int first, int second) {
        // binarySearch needs haystack sorted ascending by packed value; otherwise the result is
        // undefined.
        return Arrays.binarySearch(haystack, packIntPair(first, second)) >= 0;
    }

    // Last value reached when stepping from value towards anchor by step
    public static final int alignToStep(int value, int anchor, int step) {
        if (step > 0) {
            // Non-negative remainders make negative inputs work. For example, value 0, anchor 10,
            // step 3 gives delta (1 - 0) % 3 = 1 and returns 9, the last of 0, 3, 6, 9.
            if (value < anchor) {
                int anchorMod = anchor % step;
                int o = anchorMod < 0 ? anchorMod + step : anchorMod;
                int valueMod = value % step;
                int delta = (o - (valueMod < 0 ? valueMod + step : valueMod)) % step;
                return anchor - (delta < 0 ? delta + step : delta);
            }
        } else {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            // This mirrors the positive case: value 10, anchor 0, step -3 gives s 3 and delta 1,
            // and returns 1, the last of 10, 7, 4, 1.
            if (value > anchor) {
                int s = -step;
                int valueMod = value % s;
                int v = valueMod < 0 ? valueMod + s : valueMod;
                int anchorMod = anchor % s;
                int delta = (v - (anchorMod < 0 ? anchorMod + s : anchorMod)) % s;
                return (delta < 0 ? delta + s : delta) + anchor;
            }
        }
        // When value already lies at or beyond anchor in the step's direction, anchor itself is
        // returned.
        return anchor;
    }

    public static String getDeviceId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (isInvalidDeviceId(id)) {
                try {
                    // The telephony id is tried only when ANDROID_ID is rejected; a missing
                    // permission is swallowed and leaves id as it was.
                    id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                } catch (SecurityException e) {}
            }
            if (!isInvalidDeviceId(id)) {
                // Valid ids are hashed into a name-based UUID, so a given source id always maps to
                // the same UUID.
                id = UUID.nameUUIDFromBytes(id.getBytes("utf8")).toString();
            }
            // Because the check runs again after hashing, a hashed result equal to a rejected
            // value also falls back. The random UUID differs on every call.
            return isInvalidDeviceId(id) ? UUID.randomUUID().toString() : id;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static XmdsBase createDefaultXmdsClient(Context context) {
        // The stored version is used with the address and key from settings; any version above 6
        // gets the V7 client.
        int version = XmdsSettings.getXmdsVersion(context, true);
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
        // The version is fetched from the given address with "?what" appended; every version above
        // 5 maps to the V6 client here.
        int version = XmdsBase.fetchXmdsVersion(context, address + "?what", false);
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
        // Null, empty and three fixed values count as invalid.
        return Strings.isNullOrEmpty(id) || id.equals("9774d56d682e549c") || id.equals("19764045b48c416a")
                || id.equals("4c819f3c-3053-392a-bd53-76fe657e3c88");
    }

    public static DisplayInfo getScreenInfo(Context context, String outputMode) {
        Bounds bounds = Bounds.getUsableBounds(context);
        int physicalHeight = 0;
        // The stored DeviceReport size is used only when both of its dimensions are positive;
        // otherwise width and height fall to 0.
        if (bounds == null || bounds.width <= 0 || bounds.height <= 0) {
            int fallbackWidth = DeviceReport.width;
            if (fallbackWidth > 0) {
                int fallbackHeight = DeviceReport.height;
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
            // Any exception while reading the default display's mode leaves the physical size at
            // 0.
            Display.Mode mode = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY).getMode();
            physicalWidth = mode.getPhysicalWidth();
            physicalHeight = mode.getPhysicalHeight();
        } catch (Exception e) {}
        return new DisplayInfo(width, height, physicalWidth, physicalHeight, outputMode);
    }

    public static void setLastBaselineToBottomHeight(TextView view, int height) {
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fontMetricsInt = view.getPaint().getFontMetricsInt();
        int bottom;
        // With font padding the bottom metric is used, otherwise the descent, matching where the
        // text actually ends.
        if (view.getIncludeFontPadding()) {
            bottom = fontMetricsInt.bottom;
        } else {
            bottom = fontMetricsInt.descent;
        }
        if (height > Math.abs(bottom)) {
            // The bottom padding is the requested height minus the part below the baseline:
            // descent 8 and height 20 give padding 12. If the height does not exceed that part,
            // the padding is left unchanged.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), height - bottom);
        }
    }

    public static void setLineHeight(TextView view, int lineHeight) {
        if (lineHeight < 0) {
            throw new IllegalArgumentException();
        }
        int fontHeight = view.getPaint().getFontMetricsInt(null);
        if (lineHeight != fontHeight) {
            // The difference is added as extra spacing with multiplier 1; for example, font height
            // 19 and line height 24 add 5 pixels.
            view.setLineSpacing(lineHeight - fontHeight, 1.0F);
        }
    }

    /**
     * Subclasses turn a result code and its intent data into a result object.
     */
    public abstract Object handleResult(int resultCode, Intent data);

    /**
     * This constructor ignores its argument and does no other work.
     */
    public TypefaceCompatBase(int unused) {
    }
}
