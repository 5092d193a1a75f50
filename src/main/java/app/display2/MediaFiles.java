package app.display2;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import errors.DataUnavailableException;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.WidgetData;

/**
 * The media library: the folder "library" in the player's storage location (the app's files unless
 * the settings name another), which holds the schedule, the layouts and their media, and the
 * player's own files seeded from its assets.
 */
public final class MediaFiles {
    private static final String TAG = "XFA:MediaFiles";
    private static MediaFiles instance;

    // The data of the data widgets, by widget id, as the CMS lists them.
    public static final Hashtable<String, WidgetData> widgetData = new Hashtable<>();

    public final Hashtable<String, Integer> layoutCodes = new Hashtable<>();
    // Cycle playback: the member last chosen and how often it has played, by parent widget id.
    public final Hashtable<String, Integer> indexes = new Hashtable<>();
    public final Hashtable<String, Integer> playCounts = new Hashtable<>();

    /**
     * The context is not used; one instance serves the whole process.
     */
    public static synchronized MediaFiles getInstance(Context context) {
        if (instance == null) {
            instance = new MediaFiles();
        }
        return instance;
    }

    public static String getLibraryPath(Context context) {
        // A null or empty storage setting means the app's own files folder. The folder is made on
        // each call if missing; a failure is only logged, so callers still get the path.
        File library = new File(Strings.isNullOrEmpty(PlayerSettings.storageDirectory) ? context.getFilesDir().getPath() : PlayerSettings.storageDirectory, "library");
        if (!library.isDirectory() && !library.mkdirs()) {
            LogManager.getLogger(TAG).error("getLibraryPath: cannot create %s", library);
        }
        return library.getAbsolutePath();
    }

    public static File getFile(Context context, String name) {
        return new File(getLibraryPath(context), name);
    }

    public static FileInputStream openFile(Context context, String name) throws FileNotFoundException {
        return new FileInputStream(getFile(context, name));
    }

    public static WidgetData getWidgetData(String widgetId) throws DataUnavailableException {
        // Hashtable rejects a null key, so a null id throws NullPointerException rather than
        // DataUnavailableException.
        WidgetData data = widgetData.get(widgetId);
        if (data == null) {
            throw new DataUnavailableException();
        }
        return data;
    }

    /**
     * Deletes the library files named in neither list; with all set, folders (such as unpacked
     * packages) go too.
     */
    public static void purge(Context context, List<String> files, List<String> resources, boolean all) {
        // listFiles gives null when the folder cannot be listed; nothing is deleted then.
        File[] entries = new File(getLibraryPath(context)).listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            // Names must match exactly, case included. Without all, folders are always kept, even
            // when neither list names them.
            if (files.contains(entry.getName()) || resources.contains(entry.getName()) || (entry.isDirectory() && !all)) {
                continue;
            }
            LogManager.getLogger(TAG).info("purge: deleting %s", entry.getName());
            delete(entry);
        }
    }

    /**
     * Moves the library from one storage location to another, file by file, so that it can cross
     * volumes; what cannot be moved stays where it was.
     */
    public static void move(String oldLocation, String newLocation) {
        moveAll(new File(oldLocation, "library"), new File(newLocation, "library"));
    }

    private static void moveAll(File from, File to) {
        File[] entries = from.listFiles();
        // Stops when the source cannot be listed or the target folder cannot be made, leaving the
        // source untouched.
        if (entries == null || !to.isDirectory() && !to.mkdirs()) {
            return;
        }
        for (File entry : entries) {
            File target = new File(to, entry.getName());
            if (entry.isDirectory()) {
                moveAll(entry, target);
                continue;
            }
            try {
                // Guava's move renames where it can and otherwise copies and deletes, which is
                // what lets it cross volumes.
                Files.move(entry, target);
            } catch (IOException e) {
                LogManager.getLogger(TAG).error("move: cannot move %s to %s, e = %s", entry, target, e.getMessage());
            }
        }
        // Deleting a folder fails while it still holds anything, so a source with files that could
        // not be moved stays in place.
        from.delete();
    }

    /**
     * Throws when the player's storage folder is not there or cannot be written.
     */
    public static void checkStorage() throws Exception {
        // Checks the setting itself, without the app-files fallback that getLibraryPath uses.
        File storage = new File(PlayerSettings.storageDirectory);
        if (!storage.isDirectory() || !storage.canWrite()) {
            throw new Exception("Storage not available: " + storage);
        }
    }

    /**
     * Unpacks a zip archive into the folder, creating it and the archive's own folders.
     */
    public static void unzip(File archive, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Archives may list a file without a folder entry for it, so the parent is made
                // for every file.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // Reading a ZipInputStream ends at the end of the current entry, so each file
                    // gets only its own bytes.
                    copy(in, out);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file. Folders are emptied first, since delete fails on
        // a folder that still has entries.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Copies a file of the player's own from its assets into the library, unless it is already there.
     */
    public final void ensureFile(Context context, String name) {
        File file = getFile(context, name);
        // A file already present is kept as is, even if it differs from the asset.
        if (file.exists()) {
            return;
        }
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (Exception e) {
            LogManager.getLogger(TAG).error("ensureFile: cannot seed %s, e = %s", name, e.getMessage());
            // A partly written copy is removed, so the next call seeds it again instead of keeping
            // it.
            file.delete();
        }
    }

    /**
     * Whether the library holds the file.
     */
    public final boolean isAvailable(Context context, String name) {
        return getFile(context, name).isFile();
    }

    /**
     * Whether the library holds the file with the MD5 the CMS gave for it.
     */
    public final boolean isValid(Context context, String name, String md5) {
        // The comparison ignores case, so upper- or lower-case hex from the CMS both match.
        return isAvailable(context, name) && md5(getFile(context, name)).equalsIgnoreCase(md5);
    }

    /**
     * Moves a downloaded file into the library under its name if it has the MD5 the CMS gave; otherwise it is
     * deleted and the library keeps what it had.
     */
    public final boolean store(Context context, File download, String name, String md5) {
        if (!md5(download).equalsIgnoreCase(md5)) {
            LogManager.getLogger(TAG).error("store: %s does not match its MD5 %s, not kept", name, md5);
            download.delete();
            return false;
        }
        // renameTo returns false when the move fails; the download is then left where it was.
        return download.renameTo(getFile(context, name));
    }

    private static String md5(File file) {
        try {
            // Guava gives the digest as lower-case hex.
            return Files.asByteSource(file).hash(Hashing.md5()).toString();
        } catch (IOException e) {
            return "";
        }
    }
}
