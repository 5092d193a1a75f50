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

    void setVolume(int vol);

    boolean isMuted();

    void setStartTime(LocalDateTime seconds);

    void stop();

    void seekTo(int milliseconds);

    boolean isPlaying();

    String getTitle();

    void setLooping(boolean state);

    void setTrack(int streamType, boolean state);

    void setSpeed(int speed);

    int getPosition();

    void setBrightness(int brightness);

    String getSource();

    void setRepeatCount(int repeat);

    String getStatus();

    void prepare();

    void pause();

    boolean isReady();

    void saveTo(File file, boolean b) throws RemoteException, IOException;

    boolean isSupported();

    void setQuality(int quality);

    void resume();

    void setName(String name);

    boolean isActive();

    String getLabel();

    String getUrl();

    void reset();

    void setDelay(int delay);

    boolean isEnabled();

    void setItems(List list);
}
