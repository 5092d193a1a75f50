package app.media;

import java.io.File;

import app.display2.MediaFiles;
import app.sync.PlaybackRunnable;
import uk.org.galrivio.xmds.TaskQueue;

/**
 * An HTML package: a zip archive in the library, unpacked into package_<fileId> beside it on
 * preload and shown from its nominated file.
 */
public final class HtmlPackageMedia extends BaseMediaItem {
    public String fileId;
    public String fileName;
    public boolean preloading = false;

    @Override
    public final void markRunning() {
        super.markRunning();
        // The library file name is kept before uri is rewritten below, because canRun checks that
        // file and not the unpacked folder.
        this.fileName = this.options.getRawOption("uri");
        this.fileId = this.mediaId;
        // A fileId option overrides the media id in the folder name; for example, fileId 42 gives
        // package_42.
        String packagePath = MediaFiles.getLibraryPath(this.player) + File.separator + "package_" + this.options.getOptionOrDefault("fileId", this.fileId);
        this.options.setOption("uri", "file://" + packagePath + File.separator + this.options.getOptionOrDefault("nominatedFile", "index.html"));
        setRunning(true);
    }

    @Override
    public final boolean canRun() {
        return isRunning() && MediaFiles.getInstance(this.player).isAvailable(this.player, this.fileName);
    }

    /**
     * The package is unpacked on the background queue (PlaybackRunnable 13), which runs a start
     * asked for meanwhile once it is done.
     */
    @Override
    public final void preload() {
        this.preloading = true;
        TaskQueue.submit(new PlaybackRunnable(this, 13));
        super.preload();
    }

    @Override
    public final void start() {
        // With no web view yet, preload runs first; it sets preloading, so this start is then only
        // recorded.
        if (this.webView == null) {
            preload();
        }
        if (this.preloading) {
            this.startPending = true;
            return;
        }
        super.start();
    }
}
