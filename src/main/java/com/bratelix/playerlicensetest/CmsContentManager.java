package com.bratelix.playerlicensetest;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps the CMS content in the app's private files directory: the files RequiredFiles lists, the
 * layout picked from the schedule and its playlist. The scene is rebuilt from these local files
 * only, so the player can start without the network.
 */
public class CmsContentManager {

    private final File contentDir;
    private final CmsPlaylistStore playlistStore;

    public CmsContentManager(Context context) {
        Context appContext = context.getApplicationContext();
        // All content lives in app-private storage under files/cms_content.
        this.contentDir = new File(appContext.getFilesDir(), "cms_content");
        this.playlistStore = new CmsPlaylistStore(appContext);
    }

    /**
     * Fetches every media, layout and resource file that is not already up to date, then saves
     * the playlist of the layout to play. An exception leaves the previous playlist in place.
     */
    public CmsContentSyncResult syncContent(XmdsSoapClient soapClient,
                                            XmdsRequiredFilesResult requiredFilesResult,
                                            XmdsScheduleResult scheduleResult) throws Exception {
        // mkdirs() returns false when the directory already exists, so isDirectory is checked
        // first.
        if (!contentDir.isDirectory() && !contentDir.mkdirs()) {
            throw new IllegalStateException("Não foi possível criar a pasta de conteúdo: " + contentDir);
        }

        int downloadedFiles = 0;
        int reusedFiles = 0;
        // Rows that are neither media, layout nor resource are skipped.
        for (CmsRequiredFile file : parseRequiredFiles(requiredFilesResult.rawXml)) {
            if (file.isMedia() || file.isLayout()) {
                File target = new File(contentDir, localName(file));
                // A local file with the same md5 is kept as it is.
                if (target.isFile() && file.md5.equalsIgnoreCase(md5Of(target))) {
                    reusedFiles++;
                    continue;
                }
                // The whole file is held in memory, then written. A failure here leaves the sync
                // before the playlist is saved.
                writeFile(target, soapClient.downloadFile(file.id, file.type, file.size));
                downloadedFiles++;
            } else if (file.isResource()) {
                File target = resourceFile(file.layoutId, file.regionId, file.mediaId);
                // Resources carry no md5: a local copy written after the widget's last update is
                // kept.
                if (target.isFile() && file.updated > 0 && target.lastModified() >= file.updated * 1000L) {
                    reusedFiles++;
                    continue;
                }
                String html = soapClient.getResource(file.layoutId, file.regionId, file.mediaId);
                // The widget's HTML is stored as UTF-8.
                writeFile(target, html.getBytes(StandardCharsets.UTF_8));
                downloadedFiles++;
            }
        }

        List<CmsPlaylistItem> items = new ArrayList<>();
        String layoutId = pickLayout(scheduleResult);
        // With no layout picked the playlist is saved empty, which loadLayoutScene treats as
        // nothing to show.
        if (!TextUtils.isEmpty(layoutId)) {
            Element layout = readLayout(layoutId);
            for (Element region : childElements(layout, "region")) {
                String regionId = region.getAttribute("id");
                for (Element media : childElements(region, "media")) {
                    String type = media.getAttribute("type");
                    String mediaId = media.getAttribute("id");
                    String uri = readOption(media, "uri");
                    // Images and videos play their downloaded file; every other widget plays the
                    // HTML its resource was saved as.
                    File file = "image".equals(type) || "video".equals(type)
                            ? new File(contentDir, uri)
                            : resourceFile(layoutId, regionId, mediaId);
                    // A widget without a uri is named by its type. A missing or unreadable
                    // duration becomes 10.
                    items.add(new CmsPlaylistItem(
                            type,
                            TextUtils.isEmpty(uri) ? type : uri,
                            file.getAbsolutePath(),
                            parseInt(media.getAttribute("duration"), 10),
                            layoutId,
                            regionId,
                            mediaId
                    ));
                }
            }
        }

        // Saved only after every file has been fetched, so a failed sync keeps the previous
        // playlist.
        playlistStore.save(items);
        return new CmsContentSyncResult(downloadedFiles, reusedFiles, items.size());
    }

    /**
     * Rebuilds the scene from the saved playlist and its layout file. Gives null when no playlist
     * has been saved.
     */
    public CmsLayoutScene loadLayoutScene() throws Exception {
        List<CmsPlaylistItem> items = playlistStore.load();
        // Covers both no playlist saved and an empty one.
        if (items.isEmpty()) {
            return null;
        }

        // Every saved item belongs to the one layout picked by the last sync.
        String layoutId = items.get(0).layoutId;
        Element layout = readLayout(layoutId);
        List<CmsRegionScene> regions = new ArrayList<>();
        for (Element region : childElements(layout, "region")) {
            String regionId = region.getAttribute("id");
            List<CmsPlaylistItem> regionItems = new ArrayList<>();
            for (CmsPlaylistItem item : items) {
                // Items whose region is not in the layout file are left out of the scene.
                if (regionId.equals(item.regionId)) {
                    regionItems.add(item);
                }
            }
            regions.add(new CmsRegionScene(
                    regionId,
                    parseSize(region.getAttribute("left")),
                    parseSize(region.getAttribute("top")),
                    parseSize(region.getAttribute("width")),
                    parseSize(region.getAttribute("height")),
                    regionItems
            ));
        }

        return new CmsLayoutScene(
                layoutId,
                parseSize(layout.getAttribute("width")),
                parseSize(layout.getAttribute("height")),
                regions
        );
    }

    private List<CmsRequiredFile> parseRequiredFiles(String rawXml) throws Exception {
        List<CmsRequiredFile> files = new ArrayList<>();
        for (Element row : childElements(parseXml(new InputSource(new StringReader(rawXml))), "file")) {
            files.add(new CmsRequiredFile(
                    row.getAttribute("type"),
                    row.getAttribute("id"),
                    parseLong(row.getAttribute("size")),
                    row.getAttribute("md5"),
                    row.getAttribute("download"),
                    row.getAttribute("path"),
                    row.getAttribute("saveAs"),
                    row.getAttribute("fileType"),
                    row.getAttribute("code"),
                    row.getAttribute("layoutid"),
                    row.getAttribute("regionid"),
                    row.getAttribute("mediaid"),
                    parseLong(row.getAttribute("updated")),
                    parseLong(row.getAttribute("updateInterval"))
            ));
        }
        return files;
    }

    /**
     * The scheduled layout running now with the highest priority (the first one on a tie), else
     * the default layout. A layout whose dates cannot be read is not running.
     */
    private String pickLayout(XmdsScheduleResult scheduleResult) throws Exception {
        // Schedule times are read in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date now = new Date();
        CmsScheduleLayout chosen = null;
        for (Element row : childElements(parseXml(new InputSource(new StringReader(scheduleResult.rawXml))), "layout")) {
            CmsScheduleLayout layout = new CmsScheduleLayout(
                    row.getAttribute("file"),
                    row.getAttribute("fromdt"),
                    row.getAttribute("todt"),
                    parseInt(row.getAttribute("priority"), 0),
                    parseInt(row.getAttribute("duration"), 0)
            );
            try {
                // A layout runs from fromdt inclusive to todt exclusive: one starting exactly now
                // runs, one ending exactly now does not.
                if (format.parse(layout.fromDateTime).after(now) || !format.parse(layout.toDateTime).after(now)) {
                    continue;
                }
            } catch (ParseException e) {
                continue;
            }
            if (chosen == null || layout.priority > chosen.priority) {
                chosen = layout;
            }
        }
        // defaultLayoutId may be empty, and the caller then builds no playlist.
        return chosen != null ? chosen.fileId : scheduleResult.defaultLayoutId;
    }

    private Element readLayout(String layoutId) throws Exception {
        // Read as id.xlf, the name localName saves layouts under. A missing file throws.
        try (InputStream in = new FileInputStream(new File(contentDir, layoutId + ".xlf"))) {
            return parseXml(new InputSource(in));
        }
    }

    /**
     * Layouts are kept as id.xlf; media under the name the CMS gives it, which is the name the
     * layout's uri option uses.
     */
    private static String localName(CmsRequiredFile file) {
        if (file.isLayout()) {
            return file.id + ".xlf";
        }
        if (!TextUtils.isEmpty(file.saveAs)) {
            return file.saveAs;
        }
        // With neither saveAs nor path, the id is the name.
        return TextUtils.isEmpty(file.path) ? file.id : file.path;
    }

    private File resourceFile(String layoutId, String regionId, String mediaId) {
        // One file per layout, region and widget, e.g. layout 12, region 3, media 45 gives
        // 12_3_45.html.
        return new File(contentDir, layoutId + "_" + regionId + "_" + mediaId + ".html");
    }

    private static String readOption(Element media, String name) {
        for (Element options : childElements(media, "options")) {
            for (Element option : childElements(options, name)) {
                // Only the first matching option counts. No option gives "".
                return option.getTextContent().trim();
            }
        }
        return "";
    }

    /**
     * Only direct children are matched, not deeper descendants.
     */
    private static List<Element> childElements(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static Element parseXml(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        // Entity references stay as nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(source).getDocumentElement();
    }

    private static void writeFile(File target, byte[] data) throws Exception {
        try (FileOutputStream fos = new FileOutputStream(target, false)) {
            fos.write(data);
        }
    }

    private static String md5Of(File file) throws Exception {
        return Files.asByteSource(file).hash(Hashing.md5()).toString();
    }

    private static int parseInt(String value, int fallback) {
        try {
            // A missing attribute arrives as "" and gives the fallback.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // A missing or unreadable value is 0, which syncContent reads as "no update time".
            return 0;
        }
    }

    /**
     * XLF sizes may carry decimals ("1920.0000"); they are rounded. A missing size is 0.
     */
    private static int parseSize(String value) {
        try {
            // Rounds to nearest: "1919.5" gives 1920 and "1080.4999" gives 1080.
            return (int) Math.round(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
