package events;

/**
 * Display settings for the device. Only the fields that changed are filled in; -1 means not set.
 */
public class DisplaySettingsChangedEvent {
    public boolean changed;
    /**
     * -1 stays in every field the sender did not change; changed starts false.
     */
    public int brightness = -1;
    public int contrast = -1;
    public int backlight = -1;
    public int saturation = -1;
    public int colourTemperature = -1;
    public int gammaMode = -1;
    public int dynamicContrast = -1;
}
