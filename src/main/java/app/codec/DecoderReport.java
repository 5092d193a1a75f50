/*
 * Builds a device capability report from probed decoders and display metrics, and renders it
 * either as JSON through toJson or as readable text through describe. Both renderers apply the
 * same conditions to the screen fields, then print a summary from supportsHevc, supportsAv1 and
 * supportsConcurrent4k, then one entry per decoder in list order. Each summary query rescans the
 * decoders list on every call and caches nothing. JSON errors leave toJson as unchecked exceptions
 * through rethrow.
 */
package app.codec;

import com.google.common.base.Strings;

import java.util.ArrayList;

import app.collect.DisplayInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device-wide capability report — one entry per probed decoder,
 * plus the current display metrics.
 */
public final class DecoderReport {
    /** Mime types checked for concurrent heavy decoding. */
    public static final String[] DECODER_MIME_TYPES = {
        "video/hevc",
        "video/av01",
        "video/x-vnd.on2.vp9",
        "video/avc",
    };

    /**
     * Order matters: supportsConcurrent4k uses only the first hardware 4K decoder of each mime
     * type, and both renderers emit entries in this order.
     */
    public final ArrayList<DecoderInfo> decoders;
    public final DisplayInfo displayInfo;
    public final String hardwareSource;

    public DecoderReport(ArrayList<DecoderInfo> decoders,
                  DisplayInfo displayInfo,
                  String hardwareSource) {
        this.decoders = decoders;
        this.displayInfo = displayInfo;
        this.hardwareSource = hardwareSource;
    }

    /** Serialize as a JSON object. */
    public JSONObject toJson() {
        // JSONObject.put declares the checked JSONException, which is caught below and rethrown
        // undeclared.
        try {
            JSONObject root = new JSONObject();

            // Screen
            if (displayInfo.width > 0 && displayInfo.height > 0) {
                JSONObject screen = new JSONObject();
                screen.put("width", displayInfo.width);
                screen.put("height", displayInfo.height);
                // Physical size is written only when it is positive and differs from the logical
                // size. For example, logical 1920x1080 with physical 3840x2160 adds both values,
                // while an equal physical size is omitted.
                if (displayInfo.physicalWidth > 0
                        && displayInfo.physicalHeight > 0
                        && (displayInfo.physicalWidth != displayInfo.width
                            || displayInfo.physicalHeight != displayInfo.height)) {
                    screen.put("physicalWidth", displayInfo.physicalWidth);
                    screen.put("physicalHeight", displayInfo.physicalHeight);
                }
                String outputMode = (String) displayInfo.outputMode;
                // Guava's isNullOrEmpty drops both a null and an empty output mode.
                if (!Strings.isNullOrEmpty(outputMode)) {
                    screen.put("outputMode", outputMode);
                }
                root.put("screen", screen);
            }

            // Summary
            JSONObject summary = new JSONObject();
            // hevc4k needs a hardware HEVC decoder that also supports 4K, while hwHevc needs any
            // hardware HEVC decoder, so hevc4k true implies hwHevc true.
            summary.put("hevc4k", supportsHevc(true));
            summary.put("av1", supportsAv1());
            summary.put("hwHevc", supportsHevc(false));
            summary.put("concurrentHeavyDecode", supportsConcurrent4k());
            root.put("summary", summary);

            // org.json removes a key when it is put with a null value, so a null source produces
            // no "hwSource" key.
            root.put("hwSource", hardwareSource);

            // Decoders
            JSONArray arr = new JSONArray();
            for (DecoderInfo info : decoders) {
                JSONObject o = new JSONObject();
                o.put("mime", info.mime);
                o.put("codec", info.codecName);
                String hw;
                switch (info.hardwareType) {
                    case DecoderProbe.HW_TYPE_HARDWARE:  hw = "HARDWARE"; break;
                    case DecoderProbe.HW_TYPE_SOFTWARE:  hw = "SOFTWARE"; break;
                    case DecoderProbe.HW_TYPE_UNKNOWN:   hw = "UNKNOWN"; break;
                    default:                             hw = null; break;
                }
                o.put("hardware", hw.toLowerCase());
                o.put("maxWidth", info.maxWidth);
                o.put("maxHeight", info.maxHeight);
                // org.json rejects NaN and infinite doubles with JSONException, so those frame
                // rates are written as 0.0 instead.
                o.put("maxFps", Double.isFinite(info.maxFrameRate) ? info.maxFrameRate : 0.0);
                o.put("maxInstances", info.maxInstances);
                o.put("supports1080p", info.supports1080p);
                o.put("supports4k", info.supports4k);
                arr.put(o);
            }
            root.put("decoders", arr);

            return root;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /** @return {@code true} if any AV1 decoder is present */
    public boolean supportsAv1() {
        // Only the mime type is checked. A software or size-limited AV1 decoder also counts.
        for (DecoderInfo info : decoders) {
            if (DecoderProbe.MIME_AV1.equals(info.mime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check for a hardware HEVC decoder.
     *
     * @param requireHard4k if {@code true}, the hardware decoder must also support 4K
     * @return {@code true} if a matching HEVC decoder is found
     */
    public boolean supportsHevc(boolean requireHard4k) {
        for (DecoderInfo info : decoders) {
            // With requireHard4k false, the 4K clause short-circuits to true and any hardware HEVC
            // decoder matches. With true, a hardware HEVC decoder that lacks 4K is skipped.
            if (DecoderProbe.MIME_HEVC.equals(info.mime)
                    && info.hardwareType == DecoderProbe.HW_TYPE_HARDWARE
                    && (!requireHard4k || info.supports4k)
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether at least one hardware 4K decoder exists and every mime type's first
     * such decoder supports at least two instances.
     */
    public boolean supportsConcurrent4k() {
        boolean hasAny = false;
        // Only the mime types in DECODER_MIME_TYPES are scanned, so decoders of other types are
        // ignored. The first match per type decides, even if a later decoder allows more
        // instances. For example, if the first hardware 4K HEVC decoder has maxInstances 1, the
        // method returns false at once, whatever AV1 offers.
        for (String mime : DECODER_MIME_TYPES) {
            DecoderInfo match = null;
            for (DecoderInfo info : decoders) {
                if (mime.equals(info.mime)
                        && info.hardwareType == DecoderProbe.HW_TYPE_HARDWARE
                        && info.supports4k) {
                    match = info;
                    break;
                }
            }
            if (match != null) {
                hasAny = true;
                if (match.maxInstances < 2) {
                    return false;          // must support at least 2 concurrent HW decodes
                }
            }
        }
        // hasAny stays false when no listed type has a hardware 4K decoder, so an empty decoder
        // list gives false.
        return hasAny;
    }

    /**
     * Text version of toJson with the same field rules. The hardware source is printed only inside
     * the parenthesized screen part, which starts with a space and is skipped when either screen
     * dimension is not positive.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (displayInfo.width > 0 && displayInfo.height > 0) {
            sb.append(" (screen ")
                    .append(displayInfo.width)
                    .append("x")
                    .append(displayInfo.height);
            if (displayInfo.physicalWidth > 0
                    && displayInfo.physicalHeight > 0
                    && (displayInfo.physicalWidth != displayInfo.width
                        || displayInfo.physicalHeight != displayInfo.height)) {
                sb.append(", physical ")
                        .append(displayInfo.physicalWidth)
                        .append("x")
                        .append(displayInfo.physicalHeight);
            }
            String outputMode = (String) displayInfo.outputMode;
            if (!Strings.isNullOrEmpty(outputMode)) {
                sb.append(", output ").append(outputMode);
            }
            sb.append(", hw source: ")
                    .append(hardwareSource)
                    .append(")");
        }

        // The summary line always starts with a newline, even when the screen part is absent.
        sb.append("\nHEVC 4K: ").append(supportsHevc(true) ? "Yes" : "No")
                .append(", AV1: ").append(supportsAv1() ? "Yes" : "No")
                .append(", HW HEVC: ").append(supportsHevc(false) ? "Yes" : "No")
                .append(", Concurrent 4K: ").append(supportsConcurrent4k() ? "Yes" : "No");

        for (DecoderInfo info : decoders) {
            String hw;
            switch (info.hardwareType) {
                case DecoderProbe.HW_TYPE_HARDWARE: hw = "HARDWARE"; break;
                case DecoderProbe.HW_TYPE_SOFTWARE: hw = "SOFTWARE"; break;
                case DecoderProbe.HW_TYPE_UNKNOWN:  hw = "UNKNOWN";  break;
                // Here an unrecognized type prints the literal text "null".
                default:                            hw = "null";     break;
            }
            // The int cast truncates the frame rate, so 59.94 prints as 59 and NaN prints as 0.
            sb.append("\n  ")
                    .append(info.mime)
                    .append(" [")
                    .append(hw)
                    .append("] ")
                    .append(info.maxWidth)
                    .append("x")
                    .append(info.maxHeight)
                    .append(" @")
                    .append((int) info.maxFrameRate)
                    .append("fps x")
                    .append(info.maxInstances)
                    .append(" (1080p:")
                    .append(info.supports1080p ? "Y" : "N")
                    .append(" 4K:")
                    .append(info.supports4k ? "Y" : "N")
                    .append(")");
        }
        return sb.toString();
    }

    /** Rethrows a checked exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so callers need no throws clause.
        // The cast is erased, so the original exception is thrown unchanged and the method never
        // returns. Callers write "throw rethrow(e)" only so the statement is seen to end.
        throw (T) thrown;
    }
}
