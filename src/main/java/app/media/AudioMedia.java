package app.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Strings;

import java.io.File;

import app.display2.MediaFiles;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Audio-only widget: it has no view, is never an overlay, and counts as ready exactly while
 * markRunning has left it running.
 */
public final class AudioMedia extends MediaWidget {
    public MediaPlayer mediaPlayer;
    public Uri uri;

    @Override
    public final void markRunning() {
        running = true;

        // Only play audio that is present in the library
        final String storedAs = options.getRawOption("uri");
        // The file must pass both the library availability check and a direct file-system check
        // before a URI is built; either failing leaves the widget not running, so canRun stays
        // false.
        final File mediaFile = MediaFiles.getFile(player, storedAs);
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
    public final boolean canRun() {
        return isRunning();
    }

    @Override
    public final void start2(final int delaySeconds) {
        LogManager.getLogger("XFA:Audio").info("start: Audio %s start on position %s", describe(), 0);

        // Looping audio without its own widget model takes the duration of its parent
        if (region == null && parentWidget != null) {
            if (options.getIntOption(0, "loop") == 1)
                durationSeconds = parentWidget.durationSeconds;
        }

        // The handler must exist before playback starts, since the error and stop paths post to
        // it.
        ensureHandler();

        // MediaPlayer.create prepares synchronously and returns null when the file cannot be
        // opened or decoded.
        mediaPlayer = MediaPlayer.create(player.getApplicationContext(), uri);
        if (mediaPlayer == null) {
            LogManager.getLogger("XFA:Audio").error("start: %s. MediaPlayer.create returned null for %s", describe(), uri);

            if (PlayerSettings.blacklistVideo) {
                ErrorReporter.report(uri.toString(), 2001,
                        300, "Unsupported Audio. MediaPlayer.create returned null.");
            }

            // Force Expiry in 1000 ms.
            handler.postDelayed(stopRunnable, 1000);
            return;
        }

        mediaPlayer.setOnErrorListener(new ErrorListener(this));

        // A zero duration means the end of the audio ends the widget, so completion drives
        // stopping instead of a timer.
        if (durationSeconds == 0) {
            // No duration: play until the audio completes. create() has already prepared the
            // player, so the prepared listener is run here rather than set.
            new PreparedListener(this).onPrepared(mediaPlayer);
            mediaPlayer.setOnCompletionListener(new MediaCompletionListener(this, 0));
            sendStartStats();
            startChild();
        } else
            super.start2(0);

        // Looping only applies with a fixed duration; with duration 0 a looping track would never
        // complete and the widget would never end.
        if (durationSeconds > 0) {
            // Handle looping
            if (options.getOptionOrDefault("loop", "0").equals("1")) {
                mediaPlayer.setLooping(true);
            }
        }

        // Handle volume
        float volume = 1.0f;
        // A missing, empty or unparseable volume falls back to full volume 1.0; the same value is
        // applied to both channels.
        String vol = (String) this.options.options.get("volume");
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
