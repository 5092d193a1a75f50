package app.media;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.display2.MediaFiles;
import uk.org.galrivio.log.ErrorReporter;

public final class UriVideoMedia extends UriMediaBase {
    public final int mode;

    public UriVideoMedia(final int mode) {
        super(0);
        this.mode = mode;
    }

    @Override
    public final boolean isReady() {
        // A widget that is not running is never ready; mode 1 also needs the file to be present in
        // the library.
        switch (mode) {
            case 0: {
                // Streaming URI - no local file check.
                return !isRunning() ? false : !ErrorReporter.isBlank(this.options.getString("uri"));
            }
            case 1: {
                // Local file - must be present in the library.
                return !isRunning() ? false : MediaFiles.getInstance(player).isAvailable(player, this.options.getString("uri"));
            }
            default: {
                // Streaming URI - no local file check.
                return !isRunning() ? false : !ErrorReporter.isBlank(this.options.getString("uri"));
            }
        }
    }

    @Override
    public final void initialize() {
        switch (mode) {
            case 0: {
                super.initialize();
                try {
                    // Mode 0 decodes the URI and hands it to the player as a source at once; the
                    // default mode only stores it and marks it as streaming.
                    setSource(mediaUri = Uri.parse(URLDecoder.decode(this.options.getString("uri"), "UTF-8")));
                    setRunning(true);
                } catch (final UnsupportedEncodingException e) {
                    setRunning(false);
                }
                break;
            }
            case 1: {
                super.initialize();
                final File mediaFile = MediaFiles.getMediaFile(player, this.options.getString("uri"));
                // A library file that is missing or not a plain file leaves the widget not
                // running.
                if (mediaFile.exists() && mediaFile.isFile()) {
                    mediaUri = Uri.parse("file://" + mediaFile.getAbsolutePath());
                    setSourceFile(mediaFile);
                    setRunning(true);
                } else {
                    setRunning(false);
                }
                break;
            }
            default: {
                super.initialize();
                try {
                    mediaUri = Uri.parse(URLDecoder.decode(this.options.getString("uri"), "UTF-8"));
                    streaming = Boolean.TRUE;
                    setRunning(true);
                } catch (final UnsupportedEncodingException e) {
                    setRunning(false);
                }
                break;
            }
        }
    }
}
