package app.collect;

/**
 * The display part of the media capability report: logical and physical size, and the output mode
 * the device reports (null when unknown).
 */
public final class DisplayInfo {
    public final int width;
    public final int height;
    public final int physicalWidth;
    public final int physicalHeight;
    public final Object outputMode;

    /**
     * Stores the values as given with no checks, so the physical size may differ from the logical
     * size.
     */
    public DisplayInfo(int width, int height, int physicalWidth, int physicalHeight, Object outputMode) {
        this.width = width;
        this.height = height;
        this.physicalWidth = physicalWidth;
        this.physicalHeight = physicalHeight;
        this.outputMode = outputMode;
    }
}
