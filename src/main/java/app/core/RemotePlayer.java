package app.core;

import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Control surface for a display device. DeviceUtils.getHelper returns the one instance chosen for
 * the current hardware, and DeviceReport reads its label, title and position as the LAN address,
 * input source and backlight.
 */
public interface RemotePlayer {

    void setGammaMode(int gammaMode);

    boolean takeScreenshot();

    void setTime(LocalDateTime time);

    void setAutoStart();

    void setBrightness(int brightness);

    /** Whether the device itself turns the display to the player's orientation. */
    boolean isPlaying();

    String getTitle();

    void setMute(boolean mute);

    void setDeviceOrientation(int orientation, boolean isStartup);

    void setColourTemperature(int colourTemperature);

    int getPosition();

    void setContrast(int contrast);

    String getOutputResolution();

    void setSaturation(int saturation);

    String getSerialNumber();

    void reboot();

    void screenOn();

    boolean isReady();

    void installApk(File file, boolean allowDowngrade) throws RemoteException, IOException;

    boolean supportsConcurrentHeavyDecode();

    void setBacklight(int backlight);

    void screenOff();

    void setTimeZone(String timeZone);

    /** Whether the serial number is read off the main thread, so the loading screen waits for it. */
    boolean isActive();

    String getLabel();

    String getMacAddress();

    /** Releases the vendor service the helper holds. */
    void reset();

    void setDynamicContrast(int dynamicContrast);

    /** Whether the device plays with several video decoders at once by default. */
    boolean isEnabled();

    /** Sets the display's power timers. */
    void setItems(List list);
}
