package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.xml.XmlEscapers;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import de.greenrobot.event.EventBus;

import app.core.DeviceReport;
import app.core.DeviceUtils;
import app.display2.BridgeConfig;
import app.display2.MediaFiles;
import app.profile.SoapFaultException;
import app.profile.XmdsBase;
import app.storage.DatabaseHelper;
import app.support.TypefaceCompatBase;
import common.RetryLaterException;
import events.CollectNowEvent;
import events.CriteriaChangedEvent;
import events.WidgetDataUpdateEvent;
import events.XmdsFullyProvisionedEvent;
import logging.LogMessage;
import upgrade.UpgradeState;
import util.LogUtils;

import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.LogManager;

/**
 * One collection run with the CMS, started by WeatherRequestEvent and by the collection alarm: registers the
 * display (its settings reach PlayerSettings), fetches the files the CMS requires into the library, saves the
 * schedule, gets the weather its criteria ask for, reports the inventory, the pending logs and faults and the status, then has the display manager
 * assess the schedule again. A refusal or a CMS out of reach leaves the library as it is and says so in the
 * status text.
 */
public class XmdsService extends IntentService {
    private static final String TAG = "XmdsService";
    // Bytes asked for in one GetFile call
    private static final long CHUNK_SIZE = 1048576;

    public XmdsService() {
        super("XmdsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Settings are read again on each run, so changes from the settings screen apply to the
        // next collection.
        PlayerSettings.loadFromPreferences(prefs, context, false);
        if (Strings.isNullOrEmpty(PlayerSettings.serverAddress)) {
            return;
        }
        if (PlayerSettings.serverChanged) {
            // The client settings are rebuilt only after a server change, before the client below
            // is made from them.
            XmdsSettings.apply(context);
        }
        // While the CMS's retry time lies ahead, no call is made at all.
        if (XmdsBase.retryAt != null && new LocalDateTime().isBefore(XmdsBase.retryAt)) {
            setStatus("The CMS asked to wait until " + PlayerSettings.dateTimeFormat.print(XmdsBase.retryAt));
            return;
        }

        try {
            XmdsBase client = TypefaceCompatBase.createXmdsClient(context, XmdsSettings.cmsAddress, XmdsSettings.cmsKey);
            if (!register(context, prefs, client)) {
                return;
            }
            collect(context, client);
            // Only a full collection moves lastCheck. A refusal or any failure leaves it as it
            // was.
            XmdsSettings.lastCheck = new LocalDateTime();
        } catch (SoapFaultException e) {
            setStatus("The CMS refused the display: " + e.getMessage());
            ErrorReporter.report(new LogMessage(context, 1, TAG, "The CMS refused the display: " + e.getMessage()), true);
        } catch (RetryLaterException e) {
            // A request to wait is not reported as an error. Later runs return early above until
            // retryAt has passed.
            setStatus("The CMS asked to wait until " + PlayerSettings.dateTimeFormat.print(XmdsBase.retryAt));
        } catch (Exception e) {
            setStatus(LogUtils.describe(e, new StringBuilder("Unable to reach the CMS: ")));
            ErrorReporter.report(new LogMessage(context, 1, TAG, LogUtils.describe(e, new StringBuilder("Unable to reach the CMS: "))), true);
        }
    }

    /**
     * RegisterDisplay: stores the display settings the CMS sends, as the settings screen would, and loads them.
     * False when the CMS does not let the display collect yet.
     */
    private boolean register(Context context, SharedPreferences prefs, XmdsBase client) throws Exception {
        String reply = client.registerDisplay(XmdsSettings.getVersionName(context), XmdsSettings.getVersionCode(context),
                DeviceUtils.getHelper(context).getMacAddress(), PlayerSettings.getConfigHash(), "", XmdsSettings.licenceType);
        Element display = parse(reply);
        // Any code but READY ends the run before a single setting is stored.
        if (!display.getAttribute("code").equals("READY")) {
            setStatus("Not ready to collect: " + display.getAttribute("message"));
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit();
        for (Element setting : children(display)) {
            String name = setting.getTagName();
            if (name.equals("commands")) {
                ArrayList<Command> commands = new ArrayList<>();
                for (Element element : children(setting)) {
                    NodeList text = element.getElementsByTagName("commandString");
                    // A command without commandString gets an empty one. Its code is the element's
                    // tag name.
                    Command command = new Command(text.getLength() > 0 ? text.item(0).getTextContent() : "");
                    command.code = element.getTagName();
                    commands.add(command);
                }
                // Stored as JSON in the form CommandListToken describes.
                editor.putString(name, new Gson().toJson(commands));
            } else if (children(setting).isEmpty()) {
                // Check boxes are read as booleans, everything else as text (numbers too)
                if (setting.getAttribute("type").equals("checkbox")) {
                    // Only the text 1, after trimming, is true.
                    editor.putBoolean(name, setting.getTextContent().trim().equals("1"));
                } else {
                    editor.putString(name, setting.getTextContent());
                }
            }
        }
        // commit writes synchronously, so the store is complete before the settings are loaded
        // from it.
        editor.commit();
        PlayerSettings.loadFromPreferences(prefs, context, true);

        setStatus("Registered: " + display.getAttribute("message"));
        return true;
    }

    /**
     * RequiredFiles, the files and resources it lists, Schedule, MediaInventory, then the logs, faults and status.
     */
    private void collect(Context context, XmdsBase client) throws Exception {
        MediaFiles files = MediaFiles.getInstance(context);
        List<Element> rows = children(parse(client.getRequiredFiles()));
        StringBuilder inventory = new StringBuilder("<files>");
        int missing = 0;
        boolean changed = false;
        // What the library keeps: the listed files and resources, the schedule and the player's own files
        List<String> keep = new ArrayList<>(Arrays.asList("schedule.xml"));
        // Asset names are added, so library files with the same names as the player's assets
        // survive the purge.
        keep.addAll(Arrays.asList(context.getAssets().list("")));

        for (Element row : rows) {
            String type = row.getAttribute("type");
            String id = row.getAttribute("id");
            boolean complete;
            if (type.equals("resource")) {
                // For example, layout 12, region r1 and media 7 give 12_r1_7.htm.
                String name = row.getAttribute("layoutid") + "_" + row.getAttribute("regionid") + "_" + row.getAttribute("mediaid") + ".htm";
                keep.add(name);
                // A resource is fetched only when the library lacks it. It has no MD5, so a copy
                // already held is not fetched again here.
                complete = files.isAvailable(context, name) || fetchResource(context, client, row, name);
            } else if (type.equals("widget")) {
                keep.add(id + ".json");
                // Widgets count as complete at once; their data comes by GetData. A non-numeric
                // updateInterval throws and ends the whole run.
                complete = registerWidgetData(context, id, Integer.parseInt(row.getAttribute("updateInterval")));
            } else {
                // saveAs, when given, names the file; otherwise its path does.
                String name = Strings.isNullOrEmpty(row.getAttribute("saveAs")) ? row.getAttribute("path") : row.getAttribute("saveAs");
                String md5 = row.getAttribute("md5");
                keep.add(name);
                if (type.equals("layout") && !Strings.isNullOrEmpty(row.getAttribute("code"))) {
                    files.layoutCodes.put(row.getAttribute("code"), Integer.parseInt(id));
                }
                complete = files.isValid(context, name, md5);
                if (!complete) {
                    complete = fetch(context, client, row, name, md5);
                    // Only newly stored files set changed, not ones already valid.
                    changed |= complete;
                }
            }
            if (!complete) {
                missing++;
            }
            // lastChecked is in seconds since the epoch.
            inventory.append("<file type=\"").append(type).append("\" id=\"").append(id)
                    .append("\" complete=\"").append(complete ? 1 : 0)
                    .append("\" md5=\"").append(row.getAttribute("md5"))
                    .append("\" lastChecked=\"").append(System.currentTimeMillis() / 1000).append("\"/>");
        }

        // The build the CMS offers stays in the library while it is offered
        String[] upgrade = PreferenceManager.getDefaultSharedPreferences(context).getString("upgradeApk", "").split(",");
        // Anything but exactly three comma-separated parts is ignored, the unset default included.
        if (upgrade.length == 3) {
            keep.add(upgrade[0]);
            offerUpgrade(context, upgrade);
        }
        // The creatives of the ad client's current fill stay while it holds them
        AdspaceExchangeManager adspace = AdspaceExchangeManager.current;
        if (adspace != null) {
            adspace.ads.forEach(ad -> keep.add(ad.url));
        }
        // The purge runs only after every row, the upgrade and the ads are in keep, so nothing
        // still listed is deleted.
        MediaFiles.purge(context, keep, new ArrayList<>(), false);

        String schedule = client.getSchedule();
        File scheduleFile = MediaFiles.getFile(context, "schedule.xml");
        // The schedule is written only when its text differs, so an unchanged schedule does not
        // force a reassessment.
        if (!scheduleFile.isFile() || !new String(Files.readAllBytes(scheduleFile.toPath()), StandardCharsets.UTF_8).equals(schedule)) {
            // Written beside it and moved in, so the schedule is never read half written
            File download = MediaFiles.getFile(context, "schedule.xml.part");
            Files.write(download.toPath(), schedule.getBytes(StandardCharsets.UTF_8));
            download.renameTo(scheduleFile);
            changed = true;
        }

        if (BridgeConfig.getInstance().weatherRequested) {
            weather(context);
        }

        setStatus(missing == 0 ? "Up to date: " + rows.size() + " files"
                : missing + " of " + rows.size() + " files could not be collected");
        // The display manager assesses the schedule again with what came in, forced: an assessment already running
        // may have read the library before it
        if (changed) {
            CollectNowEvent collected = new CollectNowEvent();
            collected.force = true;
            EventBus.getDefault().post(collected);
        }
        // Posted only when every listed file, resource and widget is complete.
        if (missing == 0) {
            EventBus.getDefault().post(new XmdsFullyProvisionedEvent());
        }

        // A failure from here on still throws out of the run after the events went out, so
        // lastCheck is not updated although the files are in.
        client.mediaInventory(inventory.append("</files>").toString());
        submitLogs(context, client);
        submitFaults(context, client);
        JSONObject status = DeviceReport.getReport(context).toJson();
        status.put("currentLayoutId", XmdsSettings.currentLayoutId);
        // The status is run here rather than queued, so it reaches the CMS within this run.
        new XmdsRequest(context, status).run();
    }

    /**
     * The build the CMS offers in the display setting upgradeApk, "file,versionCode,md5", collected as one of the
     * required files: once the library holds it, it is offered to the install.
     */
    private static void offerUpgrade(Context context, String[] upgrade) {
        // The build is offered only once the library copy matches the offered MD5. A non-numeric
        // versionCode throws out of the run.
        if (MediaFiles.getInstance(context).isValid(context, upgrade[0], upgrade[2])) {
            UpgradeState.offer(context, MediaFiles.getFile(context, upgrade[0]), Integer.parseInt(upgrade[1]), upgrade[2]);
        } else {
            PlayerSettings.upgradeMessage = "Build " + upgrade[1] + " is not collected yet";
        }
    }

    /**
     * Downloads a file by HTTP or by GetFile chunks, as its row says, and keeps it if its MD5 matches.
     */
    private boolean fetch(Context context, XmdsBase client, Element row, String name, String md5) throws RetryLaterException {
        // The download goes to a .part file beside the final name, so a broken download never
        // takes its place.
        File download = MediaFiles.getFile(context, name + ".part");
        try {
            try (OutputStream out = new FileOutputStream(download)) {
                if (row.getAttribute("download").equals("http")) {
                    try (Response response = XmdsSettings.get(row.getAttribute("path"))) {
                        // The HTTP body is copied whole. Only the MD5 check below judges it.
                        ByteStreams.copy(response.body().byteStream(), out);
                    }
                } else {
                    long size = Long.parseLong(row.getAttribute("size"));
                    // Version 3 names the file by its path, later versions by its id
                    String file = client.getXmdsVersion() <= 3 ? row.getAttribute("path") : row.getAttribute("id");
                    // For example, a 2500000-byte file is asked for as 1048576, 1048576 and 402848
                    // bytes at offsets 0, 1048576 and 2097152. Size 0 asks for nothing.
                    for (long offset = 0; offset < size; offset += CHUNK_SIZE) {
                        out.write(client.getFileChunk(file, row.getAttribute("type"), offset, Math.min(CHUNK_SIZE, size - offset)));
                    }
                }
            }
            if (MediaFiles.getInstance(context).store(context, download, name, md5)) {
                return true;
            }
            ErrorReporter.report(new LogMessage(context, 1, TAG, "The download of " + name + " does not match its MD5 " + md5), true);
        } catch (RetryLaterException e) {
            // RetryLaterException ends the whole run once the partial file is removed. Other
            // errors fail only this file.
            download.delete();
            throw e;
        } catch (Exception e) {
            download.delete();
            ErrorReporter.report(new LogMessage(context, 1, TAG, LogUtils.describe(e, new StringBuilder("Unable to download " + name + ": "))), true);
        }
        return false;
    }

    /**
     * A widget the CMS renders: GetResource, saved under the name the widget reads.
     */
    private boolean fetchResource(Context context, XmdsBase client, Element row, String name) throws RetryLaterException {
        try {
            String html = client.getResource(row.getAttribute("regionid"), Integer.parseInt(row.getAttribute("layoutid")), row.getAttribute("mediaid"));
            // The resource is written in place, without a .part file.
            Files.write(MediaFiles.getFile(context, name).toPath(), html.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (RetryLaterException e) {
            throw e;
        } catch (Exception e) {
            ErrorReporter.report(new LogMessage(context, 1, TAG, LogUtils.describe(e, new StringBuilder("Unable to get the resource " + name + ": "))), true);
            return false;
        }
    }

    /**
     * GetWeather, while the schedule has weather criteria: a list of metrics, each kept as a criteria value for its
     * TTL in seconds, and the schedule is assessed again with them.
     */
    private void weather(Context context) throws RetryLaterException {
        try {
            // GetWeather is a version 7 call, made as the widgets' GetData is
            JSONArray metrics = new JSONArray(TypefaceCompatBase.createDefaultXmdsClient(context).getWeather());
            for (int i = 0; i < metrics.length(); i++) {
                JSONObject metric = metrics.getJSONObject(i);
                // A metric without a value gets an empty string. One without metric or ttl throws,
                // which stops the loop: the metrics before it stay, but no CriteriaChangedEvent is
                // posted.
                BridgeConfig.getInstance().addOrReplace(metric.getString("metric"), metric.getInt("ttl"), metric.optString("value"));
            }
            EventBus.getDefault().post(new CriteriaChangedEvent());
        } catch (RetryLaterException e) {
            throw e;
        } catch (Exception e) {
            ErrorReporter.report(new LogMessage(context, 1, TAG, LogUtils.describe(e, new StringBuilder("Unable to get the weather: "))), true);
        }
    }

    /**
     * A data widget: its data is kept in the library as <widgetId>.json and fetched by GetData apart from the
     * files, once it is due (WidgetDataUpdateEvent).
     */
    private static boolean registerWidgetData(Context context, String widgetId, int updateInterval) {
        // This replaces any earlier entry for the widget, so a changed interval applies.
        MediaFiles.widgetData.put(widgetId, new WidgetData(widgetId, MediaFiles.getFile(context, widgetId + ".json"), updateInterval));
        WidgetDataUpdateEvent update = new WidgetDataUpdateEvent();
        update.widgetId = widgetId;
        // Posted on every collection, whether or not the data is due.
        EventBus.getDefault().post(update);
        // Always true, so the widget counts as complete in the inventory.
        return true;
    }

    /**
     * SubmitLog with the messages ErrorReporter keeps in the log table; they are deleted once the CMS has them.
     */
    private void submitLogs(Context context, XmdsBase client) throws Exception {
        if (DeviceUtils.getRecordedLogCount(context) == 0) {
            return;
        }
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getDatabase();
        StringBuilder xml = new StringBuilder("<logs>");
        long last = 0;
        try (Cursor rows = database.query("log", null, null, null, null, null, "id")) {
            while (rows.moveToNext()) {
                // Rows come in id order, so last ends as the highest id sent.
                last = rows.getLong(rows.getColumnIndexOrThrow("id"));
                xml.append("<log date=\"").append(rows.getString(rows.getColumnIndexOrThrow("date")))
                        .append("\" category=\"").append(rows.getString(rows.getColumnIndexOrThrow("category"))).append("\">");
                for (String name : new String[]{"method", "message", "eventType", "alertType", "refId"}) {
                    element(xml, name, rows.getString(rows.getColumnIndexOrThrow(name)));
                }
                xml.append("</log>");
            }
        }
        client.submitLog(xml.append("</logs>").toString());
        // Only rows up to the last id sent are deleted, so messages kept while submitting wait for
        // the next run. If submitLog throws, nothing is deleted.
        database.delete("log", "id <= ?", new String[]{String.valueOf(last)});
    }

    private static void element(StringBuilder xml, String name, String text) {
        if (text != null) {
            xml.append('<').append(name).append('>').append(XmlEscapers.xmlContentEscaper().escape(text)).append("</").append(name).append('>');
        }
    }

    /**
     * ReportFaults with the faults still in force (expired ones are dropped); the CMS takes faults from version 6.
     */
    private void submitFaults(Context context, XmdsBase client) throws Exception {
        JSONArray faults = new JSONArray();
        for (LogEntry fault : ErrorReporter.getInstance().faults.values()) {
            if (fault.isExpired()) {
                // ConcurrentHashMap's iterators do not throw when the map changes during the loop.
                ErrorReporter.getInstance().faults.remove(fault.key);
                continue;
            }
            faults.put(new JSONObject()
                    .put("date", PlayerSettings.dateTimeFormat.print(fault.date))
                    .put("expires", PlayerSettings.dateTimeFormat.print(fault.expires))
                    .put("code", fault.code)
                    .put("reason", fault.reason)
                    .put("scheduleId", fault.scheduleId)
                    .put("layoutId", fault.layoutId)
                    .put("mediaId", fault.mediaId));
        }
        // Before version 6 nothing is sent, but expired faults are still dropped.
        if (faults.length() > 0 && client.getXmdsVersion() >= 6) {
            client.reportFaults(faults.toString());
        }
    }

    private static void setStatus(String text) {
        LogManager.getLogger(TAG).info("status: %s", text);
        // The status shown to the user comes from this text.
        PlayerSettings.statusText = text;
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Never resolve external entities
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        // Only element children are kept; text and comments between them are skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
