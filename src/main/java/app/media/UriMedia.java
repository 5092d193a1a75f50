package app.media;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.google.common.base.Strings;

import app.display2.MediaFiles;

/**
 * MediaWidget for URI Nodes
 */
public final class UriMedia extends UriMediaBase {
    public final int mode;

    public UriMedia(int mode) {
        super(1);
        this.mode = mode;
    }

    @Override
    public final boolean canRun() {
        switch (this.mode) {
            case 0:
                // Mode 0 needs only a non-empty uri option, not a local file.
                return !isRunning() ? false :
                        !Strings.isNullOrEmpty(this.options.getRawOption("uri"));
            default:
                return !isRunning() ? false :
                        MediaFiles.getInstance(this.player).isAvailable(this.player, this.options.getRawOption("uri"));
        }
    }

    @Override
    public final void markRunning() {
        switch (this.mode) {
            case 0:
                super.markRunning();
                try {
                    // The option is URL-decoded first, so "a%20b" becomes "a b"; uri is assigned
                    // before probing.
                    probeHeavy(this.uri = Uri.parse(URLDecoder.decode(this.options.getRawOption("uri"), "UTF-8")));
                    setRunning(true);
                    return;
                } catch (UnsupportedEncodingException e) {
                    setRunning(false);
                    return;
                }
            default:
                super.markRunning();
                File targetFile = MediaFiles.getFile(this.player, this.options.getRawOption("uri"));
                // A missing path or a directory leaves running false and uri unset.
                if (targetFile.exists() && targetFile.isFile()) {
                    this.uri = Uri.parse(new StringBuilder().append("file://").append(targetFile
                            .getAbsolutePath()).toString());
                    probeHeavy(targetFile);
                    setRunning(true);
                    return;
                }
                setRunning(false);
        }
    }
}
