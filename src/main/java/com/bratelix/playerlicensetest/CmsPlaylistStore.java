/*
 * Persists a playlist as a JSON array in cms_playlist.json inside the app's private files
 * directory. save turns each CmsPlaylistItem into an object keyed by its field names and replaces
 * the whole file. load reads the file back and rebuilds the items in the same order. The keys in
 * both methods must stay identical, because load uses opt getters and silently substitutes
 * defaults for any key it cannot find.
 */
package com.bratelix.playerlicensetest;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmsPlaylistStore {

    private final File playlistFile;

    public CmsPlaylistStore(Context context) {
        this.playlistFile = new File(context.getFilesDir(), "cms_playlist.json");
    }

    public void save(List<CmsPlaylistItem> items) throws Exception {
        JSONArray array = new JSONArray();
        for (CmsPlaylistItem item : items) {
            JSONObject row = new JSONObject();
            row.put("type", item.type);
            row.put("title", item.title);
            row.put("filePath", item.filePath);
            row.put("durationSeconds", item.durationSeconds);
            row.put("layoutId", item.layoutId);
            row.put("regionId", item.regionId);
            row.put("mediaId", item.mediaId);
            array.put(row);
        }

        // Append is false, so each save truncates and replaces the previous playlist. A null field
        // is left out of its object by JSONObject.put, so it comes back from load as an empty
        // string.
        try (FileOutputStream fos = new FileOutputStream(playlistFile, false)) {
            fos.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public List<CmsPlaylistItem> load() throws Exception {
        List<CmsPlaylistItem> items = new ArrayList<>();
        // A missing file yields an empty list rather than an error. A file that exists but holds
        // invalid JSON throws from the JSONArray constructor instead.
        if (!playlistFile.isFile()) {
            return items;
        }

        String json;
        try (FileInputStream fis = new FileInputStream(playlistFile);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // Bytes are collected in 4 KB chunks and decoded only once at the end. This way a
            // multi-byte UTF-8 character split across two chunks still decodes correctly.
            while ((read = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            json = baos.toString(StandardCharsets.UTF_8.name());
        }

        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws if any element is not an object, which aborts the whole load
            // rather than skipping that row.
            JSONObject row = array.getJSONObject(i);
            items.add(new CmsPlaylistItem(
                    row.optString("type"),
                    row.optString("title"),
                    row.optString("filePath"),
                    row.optInt("durationSeconds", 10),
                    row.optString("layoutId"),
                    row.optString("regionId"),
                    row.optString("mediaId")
            ));
        }

        return items;
    }
}
