package app.media;

import com.google.common.base.Strings;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.display2.MediaFiles;

public final class UriVideoMedia extends UriMediaBase {
    public final int mode;

    public UriVideoMedia(final int mode) {
        super(0);
        this.mode = mode;
    }

    @Override
    public final boolean canRun() {
        // Modes 0 and default run the same check; only mode 1 consults the library.
        switch (mode) {
            case 0: {
                // Streaming URI - no local file check.
                return !isRunning() ? false : !Strings.isNullOrEmpty(this.options.getRawOption("uri"));
            }
            case 1: {
                // Local file - must be present in the library.
                return !isRunning() ? false : MediaFiles.getInstance(player).isAvailable(player, this.options.getRawOption("uri"));
            }
            default: {
                // Streaming URI - no local file check.
                return !isRunning() ? false : !Strings.isNullOrEmpty(this.options.getRawOption("uri"));
            }
        }
    }

    @Override
    public final void markRunning() {
        switch (mode) {
            case 0: {
                super.markRunning();
                try {
                    // Mode 0 decodes the URI and probes it at once; the default mode only stores
                    // it and marks it as streaming.
                    probeHeavy(uri = Uri.parse(URLDecoder.decode(this.options.getRawOption("uri"), "UTF-8")));
                    setRunning(true);
                } catch (final UnsupportedEncodingException e) {
                    setRunning(false);
                }
                break;
            }
            case 1: {
                super.markRunning();
                // Mode 1 checks that the file exists and is a regular file; library availability
                // is checked only later, in canRun.
                final File mediaFile = MediaFiles.getFile(player, this.options.getRawOption("uri"));
                if (mediaFile.exists() && mediaFile.isFile()) {
                    uri = Uri.parse("file://" + mediaFile.getAbsolutePath());
                    probeHeavy(mediaFile);
                    setRunning(true);
                } else {
                    setRunning(false);
                }
                break;
            }
            default: {
                super.markRunning();
                try {
                    uri = Uri.parse(URLDecoder.decode(this.options.getRawOption("uri"), "UTF-8"));
                    // Setting errorListener to TRUE makes PlaybackListener treat a source socket
                    // timeout as not fatal for this widget; modes 0 and 1 leave it as set
                    // elsewhere.
                    errorListener = Boolean.TRUE;
                    setRunning(true);
                } catch (final UnsupportedEncodingException e) {
                    setRunning(false);
                }
                break;
            }
        }
    }
}
