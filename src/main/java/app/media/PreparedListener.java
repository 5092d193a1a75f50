package app.media;

import android.media.MediaPlayer;
import android.os.SystemClock;

import uk.org.galrivio.log.LogManager;

/**
 * Prepared listener for AudioMedia without a duration: the audio's own length gives the start and
 * end time.
 */
public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioMedia media;

    public PreparedListener(final AudioMedia media) {
        this.media = media;
    }

    @Override
    public final void onPrepared(final MediaPlayer mp) {
        media.startTimeMillis = SystemClock.uptimeMillis();
        // Both values are on the uptime clock in milliseconds; for example, a start of 5000 and a
        // 3000 ms clip give an end of 8000.
        media.endTimeMillis = media.startTimeMillis + mp.getDuration();
        LogManager.getLogger("XFA:Audio").info("onPrepared: %s, audio duration: %s", media.describe(), mp.getDuration());
    }
}
