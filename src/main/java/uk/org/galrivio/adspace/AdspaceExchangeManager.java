package uk.org.galrivio.adspace;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.display2.MediaFiles;
import app.display2.Region;
import app.display2.Scene;
import app.media.MediaWidget;
import exceptions.NoAdspaceException;
import okhttp3.HttpUrl;
import okhttp3.Response;
import uk.org.galrivio.alarms.AdspaceExchangeReceiver;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The ad-exchange client. A fill asks the exchange (the adspaceExchangeUrl setting) for ads: its envelope
 * {@code <adspace shareOfVoice duration>} gives the seconds an hour the ads take and the seconds of one spot, and
 * holds VAST, each {@code <Ad id>} with its {@code <Impression>} and {@code <Error>} urls and its
 * {@code <Creative id>}s, each with a {@code <Duration>} and a {@code <MediaFile type>}. The creatives' files are
 * downloaded into the library, and the schedule plays them in turn as the "axe" layout or in ssp widgets.
 */
public final class AdspaceExchangeManager {
    private static final String TAG = "AdspaceExchangeManager";

    public final Context context;
    public boolean enabled = false;
    // 1 while running, 0 once stopped: nothing is filled after that.
    public volatile int state = 1;
    /**
     * One thread, so fills run one at a time, in the order they are asked for.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write, so playback can read the list while a fill replaces it.
     */
    public final List<AdCreative> ads = new CopyOnWriteArrayList<>();
    public int shareOfVoice = 0;
    public int duration = 0;
    // Never filled yet, so the first assessment fills at once.
    public LocalDateTime lastFillDate = new LocalDateTime(0);
    /**
     * Taken modulo the list size, so it keeps cycling as creatives are added or dropped.
     */
    private int next = 0;
    // The client the player runs, whose creatives a collection keeps in the library.
    public static volatile AdspaceExchangeManager current;

    public AdspaceExchangeManager(Context context) {
        this.context = context;
        // The manager built last becomes the current one.
        current = this;
        AdspaceExchangeReceiver.schedule(context);
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Fills from the exchange, on the executor, and waits for it; unless forced, only when there are no ads.
     */
    public final void configure(boolean force) {
        // Does nothing while disabled or stopped; unless forced, only fills when there are no ads.
        if (!this.enabled || this.state == 0 || (!force && !this.ads.isEmpty())) {
            return;
        }
        try {
            // The caller blocks until the fill ends. A fill's exception arrives wrapped by get()
            // and is logged, not thrown.
            this.executor.submit(() -> {
                fill();
                return null;
            }).get();
        } catch (Exception e) {
            LogManager.getLogger(TAG).error("configure: fill failed, e = %s", e.getMessage());
        }
    }

    public final void refresh() {
        configure(true);
    }

    private void fill() throws Exception {
        // Set before the request, so a fill that fails still counts as the last fill.
        this.lastFillDate = new LocalDateTime();
        HttpUrl url = HttpUrl.get(PlayerSettings.adspaceExchangeUrl).newBuilder()
                .addQueryParameter("displayId", PlayerSettings.hardwareKey).build();
        Element envelope;
        try (Response response = XmdsSettings.get(url.toString())) {
            // The whole envelope is fetched and parsed before any ad is touched, so a failed
            // request or parse leaves the current ads as they are.
            envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.body().byteStream()).getDocumentElement();
        }

        ArrayList<AdCreative> filled = new ArrayList<>();
        // Searches all descendants, in document order.
        NodeList adNodes = envelope.getElementsByTagName("Ad");
        for (int i = 0; i < adNodes.getLength(); i++) {
            Element ad = (Element) adNodes.item(i);
            NodeList creatives = ad.getElementsByTagName("Creative");
            for (int j = 0; j < creatives.getLength(); j++) {
                Element creative = (Element) creatives.item(j);
                NodeList files = creative.getElementsByTagName("MediaFile");
                // A creative with no media file is skipped; of several, only the first is used.
                if (files.getLength() == 0) {
                    continue;
                }
                Element file = (Element) files.item(0);
                AdCreative adCreative = new AdCreative();
                adCreative.id = ad.getAttribute("id");
                adCreative.creativeId = creative.getAttribute("id");
                adCreative.duration = String.join("", texts(creative, "Duration"));
                // The media type's first part; e.g. "video/mp4" gives "video".
                adCreative.type = file.getAttribute("type").split("/")[0];
                // The urls belong to the ad, so every creative of one ad shares them.
                adCreative.audioUrls.addAll(texts(ad, "Impression"));
                adCreative.errorUrls.addAll(texts(ad, "Error"));
                // Files are fetched one at a time, before the list is replaced.
                adCreative.url = download(file.getTextContent().trim());
                filled.add(adCreative);
            }
        }
        // Replaced only after every creative's download has been attempted.
        this.ads.clear();
        this.ads.addAll(filled);
        // Parsed after the ads are replaced. A missing or non-numeric attribute throws with the
        // new ads already in place, and the old share and duration kept.
        this.shareOfVoice = Integer.parseInt(envelope.getAttribute("shareOfVoice"));
        this.duration = Integer.parseInt(envelope.getAttribute("duration"));
        LogManager.getLogger(TAG).info("fill: %s ads, shareOfVoice: %s, duration: %s", filled.size(), this.shareOfVoice, this.duration);
    }

    private static List<String> texts(Element element, String name) {
        ArrayList<String> texts = new ArrayList<>();
        NodeList nodes = element.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent().trim());
        }
        return texts;
    }

    /**
     * Keeps the creative's file in the library as "axe_" and its own name, which is returned; a file that cannot be
     * had is left out, and the creative fails when it plays.
     */
    private String download(String url) {
        List<String> segments = HttpUrl.get(url).pathSegments();
        // e.g. an url ending in "/v/ad1.mp4" gives "axe_ad1.mp4"; urls with the same last segment
        // share one file. An invalid url throws out of the fill, and the ads stay as they were.
        String name = "axe_" + segments.get(segments.size() - 1);
        File file = MediaFiles.getFile(this.context, name);
        // An existing file is reused as it is.
        if (file.isFile()) {
            return name;
        }
        // Written under ".part" and renamed at the end, so a partial download never carries the
        // final name.
        File part = MediaFiles.getFile(this.context, name + ".part");
        try (Response response = XmdsSettings.get(url)) {
            try (OutputStream out = new FileOutputStream(part)) {
                ByteStreams.copy(response.body().byteStream(), out);
            }
            part.renameTo(file);
        } catch (Exception e) {
            // The partial file goes, but the name is still returned, so the creative stays in the
            // list.
            part.delete();
            LogManager.getLogger(TAG).error("download: cannot fetch the creative %s, e = %s", url, e.getMessage());
        }
        return name;
    }

    /**
     * The widget of the next creative in turn, in the region. A creative whose file is not there reports its
     * errors and is dropped until the next fill; with none to play, NoAdspaceException.
     */
    public final MediaWidget nextAdWidget(Player player, Scene scene, Region region) throws Exception {
        // A snapshot, so the size and the pick agree while the list changes.
        List<AdCreative> creatives = new ArrayList<>(this.ads);
        if (creatives.isEmpty()) {
            throw new NoAdspaceException();
        }
        // In turn; e.g. with three creatives, successive calls give 0, 1, 2, 0.
        AdCreative creative = creatives.get(this.next++ % creatives.size());
        MediaWidget widget = MediaWidget.createAdWidget(player, scene, region, creative);
        if (!widget.canRun()) {
            LogManager.getLogger(TAG).error("nextAdWidget: the creative %s is not in the library, dropped", creative.getUrl());
            widget.reportErrors();
            // Gone until the next fill. This call still throws, even when other creatives remain.
            this.ads.remove(creative);
            throw new NoAdspaceException();
        }
        return widget;
    }
}
