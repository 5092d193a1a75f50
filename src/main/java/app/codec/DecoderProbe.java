package app.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * Probes an Android MediaCodec decoder for its video capabilities.
 *
 * <p>Determines whether the decoder is hardware-accelerated (using the Android Q+
 * API where available, else the codec name), and reports the max supported
 * resolution, frame rate, and concurrent instance count.
 */
public final class DecoderProbe {

    // ---- Hardware / software decoder type ----
    /** Unset value; replaced by {@link #HW_TYPE_UNKNOWN}. */
    public static final int HW_TYPE_UNSET = 0;
    /** Hardware decoder. */
    public static final int HW_TYPE_HARDWARE = 1;
    /** Software decoder. */
    public static final int HW_TYPE_SOFTWARE = 2;
    /** Indeterminate (can't identify). */
    public static final int HW_TYPE_UNKNOWN = 3;

    /** Ordered list of MIME types to probe. */
    public static final List SUPPORTED_MIME_TYPES = Arrays.asList(
            "video/avc", "video/hevc", "video/x-vnd.on2.vp9", "video/av01");

    // ---- MIME type constants ----
    public static final String MIME_HEVC = "video/hevc";
    public static final String MIME_AV1 = "video/av01";

    // ---- Standard resolution definitions ----
    public static final int SIZE_1080P_W = 1920;
    public static final int SIZE_1080P_H = 1080;
    public static final int SIZE_2160P_W = 3840;
    public static final int SIZE_2160P_H = 2160;

    public String hardwareSource;

    /**
     * Probe one decoder for the given mime type.
     *
     * @return the decoder's capabilities, or {@code null} if they can't be read
     */
    public static DecoderInfo probe(MediaCodecInfo info, String codecName, String mime) {
        try {
            MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mime);
            if (caps != null) {
                MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
                if (video != null) {
                    // Width is read first because the height range is then queried for that exact
                    // width; the overall height range is only a fallback.
                    int maxWidth = video.getSupportedWidths().getUpper();
                    int maxHeight;
                    try {
                        maxHeight = video.getSupportedHeightsFor(maxWidth).getUpper();
                    } catch (Exception e) {
                        maxHeight = video.getSupportedHeights().getUpper();
                    }
                    double maxFrameRate;
                    try {
                        // Achievable rates come from measured data and may be unavailable for this
                        // size; the declared supported range is tried next, then 0.0.
                        maxFrameRate = video.getAchievableFrameRatesFor(maxWidth, maxHeight).getUpper();
                    } catch (Exception e) {
                        try {
                            maxFrameRate = video.getSupportedFrameRatesFor(maxWidth, maxHeight).getUpper();
                        } catch (Exception e1) {
                            maxFrameRate = 0.0;
                        }
                    }
                    boolean supports4k = false;
                    boolean supports1080p = false;
                    try {
                        supports1080p = video.isSizeSupported(SIZE_1080P_W, SIZE_1080P_H);
                    } catch (Exception e) {}
                    try {
                        supports4k = video.isSizeSupported(SIZE_2160P_W, SIZE_2160P_H);
                    } catch (Exception e) {}
                    // Defaults to 1 when the instance limit cannot be read, so the concurrent
                    // check treats it as unable to run two decodes.
                    int maxInstances = 1;
                    try {
                        maxInstances = caps.getMaxSupportedInstances();
                    } catch (Exception e) {}

                    // Prefer the Q+ API; fall back to the software codec name prefixes.
                    Boolean accelerated = null;
                    // isHardwareAccelerated exists from API 29; below that, or if the call throws,
                    // the codec name decides.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            accelerated = info.isHardwareAccelerated();
                        } catch (Exception e) {}
                    }
                    if (accelerated == null) {
                        String lower = codecName.toLowerCase();
                        // Only names starting with these platform software prefixes count as
                        // software; every other name is treated as hardware, so UNKNOWN is never
                        // produced here.
                        accelerated = !lower.startsWith("omx.google.") && !lower.startsWith("c2.android.");
                    }
                    int hardwareType = accelerated ? HW_TYPE_HARDWARE : HW_TYPE_SOFTWARE;

                    return new DecoderInfo(mime, codecName, hardwareType, maxWidth, maxHeight,
                            maxFrameRate, maxInstances, supports1080p, supports4k);
                }
            }
        } catch (Exception e) {}
        // Null when capabilities or video capabilities are missing or any read outside the inner
        // guards throws.
        return null;
    }
}
