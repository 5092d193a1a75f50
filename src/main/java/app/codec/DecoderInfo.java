/*
 * Immutable record of one decoder's probed limits for one mime type, with every field set once by
 * the constructor. The only value it changes is the hardware type: an unset type is stored as
 * unknown, so readers never see HW_TYPE_UNSET.
 */
package app.codec;

/**
 * Probed capabilities of a single video decoder for a given mime type.
 */
public final class DecoderInfo {
    public final String mime;
    public final String codecName;
    public final int hardwareType;      // from DecoderProbe.HW_TYPE_* constants
    public final int maxWidth;
    public final int maxHeight;
    public final double maxFrameRate;
    public final int maxInstances;
    public final boolean supports1080p;
    public final boolean supports4k;

    public DecoderInfo(String mime, String codecName, int hardwareType,
                int maxWidth, int maxHeight,
                double maxFrameRate, int maxInstances,
                boolean supports1080p, boolean supports4k) {
        this.mime = mime;
        this.codecName = codecName;
        // Passing HW_TYPE_UNSET (0) stores HW_TYPE_UNKNOWN (3). Any other value, including one
        // outside the defined constants, is kept as given.
        this.hardwareType = hardwareType == DecoderProbe.HW_TYPE_UNSET
                ? DecoderProbe.HW_TYPE_UNKNOWN : hardwareType;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.maxFrameRate = maxFrameRate;
        this.maxInstances = maxInstances;
        this.supports1080p = supports1080p;
        this.supports4k = supports4k;
    }
}
