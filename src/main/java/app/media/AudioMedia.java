package app.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Strings;

import java.io.File;

import app.display2.MediaFiles;
import uk.org.galrivio.log.ErrorReporter;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Audio-only widget: it has no view, is never an overlay, and counts as ready exactly while
 * initialize has left it running.
 */
public final class AudioMedia extends MediaWidget {
    public MediaPlayer mediaPlayer;
    public Uri uri;

    @Override
    public final void initialize() {
        running = true;

        // Only play audio that is present in the library
        final String storedAs = options.getString("uri");
        // The file must pass both the library availability check and a direct file-system check
        // before a URI is built; either failing leaves the widget not running, so isReady stays
        // false.
        final File mediaFile = MediaFiles.getMediaFile(player, storedAs);
        final boolean isInFileSystem = MediaFiles.getInstance(player).isAvailable(player, storedAs);

        if (!isInFileSystem || !mediaFile.exists() || !mediaFile.isFile()) {
            setRunning(false);
            return;
        }

        uri = Uri.parse("file://" + mediaFile.getAbsolutePath());
        setRunning(true);
    }

    @Override
    public final boolean isOverlay() {
        return false;
    }

    @Override
    public final boolean isReady() {
        return isRunning();
    }

    @Override
    public final void start2(final int delaySeconds) {
        LogManager.getLogger("XFA:Audio").info("start: Audio %s start on position %s", describe(), 0);

        // Looping audio without its own widget model takes the duration of its parent
        if (widgetModel == null && parentWidget != null) {
            if (options.getInt(0, "loop") == 1)
                durationSeconds = parentWidget.durationSeconds;
        }

        // MediaPlayer.create prepares synchronously and returns null when the file cannot be
        // opened or decoded.
        mediaPlayer = MediaPlayer.create(player.getApplicationContext(), uri);
        if (mediaPlayer == null) {
            LogManager.getLogger("XFA:Audio").error("start: %s. MediaPlayer.create returned null for %s", describe(), uri);

            if (PlayerSettings.reportFaults) {
                ErrorReporter.addMediaFault(uri.toString(), 2001,
                        300, "Unsupported Audio. MediaPlayer.create returned null.");
            }

            // Force Expiry in 1000 ms.
            handler.postDelayed(stopTask, 1000);
            return;
        }

        mediaPlayer.setOnErrorListener(new ErrorListener(this));

        // A zero duration means the end of the audio ends the widget, so completion drives
        // stopping instead of a timer.
        if (durationSeconds == 0) {
            // No duration: play until the audio completes
            mediaPlayer.setOnPreparedListener(new PreparedListener(this));
            mediaPlayer.setOnCompletionListener(new DisplayManager2(this, 0));
            markStarted();
            notifyStarted();
        } else
            super.start2(0);

        // The handler must exist before playback starts, since the error and stop paths post to
        // it.
        ensureHandler();

        // Looping only applies with a fixed duration; with duration 0 a looping track would never
        // complete and the widget would never end.
        if (durationSeconds > 0) {
            // Handle looping
            if (options.getOrDefault("loop", "0").equals("1")) {
                mediaPlayer.setLooping(true);
            }
        }

        // Handle volume
        float volume = 1.0f;
        // A missing, empty or unparseable volume falls back to full volume 1.0; the same value is
        // applied to both channels.
        String vol = (String) this.options.values.get("volume");
        if (!Strings.isNullOrEmpty(vol)) {
            try {
                volume = Float.parseFloat(vol);
            } catch (final NumberFormatException e) {
                volume = 1.0f;
            }
        }
        mediaPlayer.setVolume(volume, volume);

        LogManager.getLogger("XFA:Audio").info("start: Audio %s started", describe());
        mediaPlayer.start();
    }

    @Override
    public final void stop() {
        LogManager.getLogger("XFA:Audio").info("stop: Audio %s stop", describe());

        // Stop, reset and release are guarded together so a player in an illegal state cannot keep
        // super.stop from running.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (final Exception e) {
            LogManager.getLogger("XFA:Audio").info("stop: %s. Error stopping audio, e = %s", describe(), e.getMessage());
        }

        super.stop();
    }

    @Override
    public final View getView() {
        return null;
    }
}
