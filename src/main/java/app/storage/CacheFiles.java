package app.storage;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Cached copies of media kept outside the library.
 */
public final class CacheFiles {
    /**
     * A file uri is deleted from the file system; any other uri through the content resolver.
     */
    public static void delete(Context context, Uri uri) {
        // The scheme is compared case-sensitively, so a uri with no scheme or an uppercase "FILE"
        // scheme goes to the content resolver.
        if ("file".equals(uri.getScheme())) {
            new File(uri.getPath()).delete();
        } else {
            context.getContentResolver().delete(uri, null, null);
        }
    }
}
