package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.AbsoluteLayout;

import com.app.dmplayer.MediaHost;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import app.display2.Layout;
import app.display2.MediaFiles;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * The widgets of a layout's region play in turn: a video and an audio to their end, text and HTML package pages
 * built or unpacked in the library and shown, a shell command run. Media and page loads come from the host's
 * part (MediaHost); the clip (2 s of 128x72 H.264), the tone (0.5 s WAV) and the package are in src/test/media.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetPlaybackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File library;
    private ActivityController<Player> player;
    /** The widgets of layout 1's region in the order they became current, and the uptime at which each did. */
    private final List<MediaWidget> shown = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();

    @Before
    public void provisioned() throws IOException {
        // a new process: the storage location is read afresh with the settings
        PlayerSettings.storageDirectory = null;
        library = new File(MediaFiles.getLibraryPath(context));
        library.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", "http://localhost:1")
                .putString("serverKey", "key")
                .putString("hardwareKey", "hw")
                .putString("commands", "[{\"code\":\"hello\",\"commandString\":\"shell|echo hello > " + new File(library, "ran.txt") + "\"}]")
                .commit();
        for (String name : new String[]{"clip.mp4", "tone.wav", "package.zip"}) {
            Files.copy(Paths.get("src/test/media", name), new File(library, name).toPath());
        }
        MediaHost.install(context);
    }

    @After
    public void stop() {
        CmsRun.stop(player);
    }

    /** Layout 1, the default, of one square region holding the widgets. */
    private void layout(String... widgets) throws IOException {
        // The region is a 1080 square at the left of the 1920-wide layout.
        Files.write(new File(library, "1.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\">"
                + "<region id=\"1\" width=\"1080\" height=\"1080\" top=\"0\" left=\"0\"><options/>" + String.join("", widgets)
                + "</region></layout>").getBytes(StandardCharsets.UTF_8));
        // Layout 1 is only the default; the schedule holds no items.
        Files.write(new File(library, "schedule.xml").toPath(), "<schedule><default file=\"1\"/></schedule>".getBytes(StandardCharsets.UTF_8));
    }

    private static String widget(int id, String type, int duration, String options, String raw) {
        // Every widget has fileId 7, so the package unpacks into package_7.
        return "<media id=\"" + id + "\" type=\"" + type + "\" render=\"native\" duration=\"" + duration + "\" fileId=\"7\">"
                + "<options>" + options + "</options><raw>" + raw + "</raw></media>";
    }

    /**
     * A duration of 0 lets the video and the audio run for their own length.
     */
    private static final String VIDEO = widget(1, "video", 0, "<uri>clip.mp4</uri>", "");
    private static final String AUDIO = widget(2, "audio", 0, "<uri>tone.wav</uri>", "");
    private static final String TEXT = widget(3, "text", 3, "<direction>left</direction>", "<text>&lt;p&gt;Hello&lt;/p&gt;</text>");
    private static final String PACKAGE = widget(4, "htmlpackage", 3, "<uri>package.zip</uri><nominatedFile>index.html</nominatedFile>", "");
    private static final String SHELL = widget(5, "shellcommand", 2, "<commandCode>hello</commandCode>", "");
    private static final String SPACER = widget(6, "spacer", 2, "", "");
    /**
     * The address is URL-encoded, including its space as %20.
     */
    private static final String WEBPAGE = widget(8, "webpage", 3, "<uri>http%3A%2F%2Flocalhost%3A1%2F%3Fq%3Da%20b</uri>", "");

    /** Starts the player (the splash plays twice for 10 seconds first) and lets its clock and its background work run. */
    private void play(int seconds) throws InterruptedException {
        // the settings are statics: each test plays with its own
        PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        CmsRun.licensed(context);
        player = Robolectric.buildActivity(Player.class).setup();
        Layout layout = null;
        for (int step = 0; step < seconds * 10; step++) {
            // the media's own threads are given time while layout 1 plays
            Thread.sleep(layout != null && layout.layoutId == 1 ? 50 : 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Page loads are finished by hand on every step, so web widgets reach their loaded
            // state.
            MediaHost.finishPageLoads(player.get().getWindow().getDecorView());
            layout = player.get().displayManager.layoutManager.currentLayout;
            // A widget counts as shown only once the region's sequence is 0 or more.
            if (layout != null && layout.layoutId == 1 && layout.regions.get(0).sequence >= 0) {
                MediaWidget widget = layout.regions.get(0).getCurrentMedia();
                // Compared by identity, so a new instance of the same widget is a new entry.
                if (shown.isEmpty() || shown.get(shown.size() - 1) != widget) {
                    shown.add(widget);
                    shownAt.add(SystemClock.uptimeMillis());
                }
            }
        }
    }

    @Test
    public void aVideoPlaysToItsEndAtItsOwnSize() throws Exception {
        layout(VIDEO, SPACER);
        play(28);

        UriMediaBase video = (UriMediaBase) shown.get(0);
        // 2000 ms is the clip's 2 s.
        assertEquals(2000, video.duration);
        assertEquals(2000, video.endTimeMillis - video.startTimeMillis);
        // fitted to the square region's width at the clip's 16:9
        assertEquals(video.layoutBounds.width * 9 / 16.0, video.layoutBounds.height, 1);
        // expired at its end, as far as the host's decoder keeps pace with the stepped clock
        assertEquals(video.endTimeMillis, shownAt.get(1), 1000);
    }

    @Test
    public void aSyncLeadsPreparedVideoWaitsForItsPauseTickAfterTheDeviceSlept() throws Exception {
        int port;
        // The socket is closed again, so the port is free when the player's sync publisher takes
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("syncGroup", "lead")
                .putString("syncPublisherPort", "" + port).commit();
        // the video's region plays it again, prepared during the spacer, while the second region keeps the layout
        layout(VIDEO, widget(6, "spacer", 6, "", "") + "</region><region id=\"2\" width=\"10\" height=\"10\" top=\"0\""
                + " left=\"1080\"><options/>" + widget(7, "spacer", 40, "", ""));
        // Dated 2000 to 2099, so the item is due whenever the test runs.
        Files.write(new File(library, "schedule.xml").toPath(), ("<schedule><default file=\"1\"/><layout file=\"1\""
                + " fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\" priority=\"1\" scheduleid=\"1\""
                + " syncEvent=\"1\"/></schedule>").getBytes(StandardCharsets.UTF_8));
        // the uptime clock, on which the pause tick is given, stands still in deep sleep
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(10));
        play(36);

        // Index 0 is the video, 1 the spacer, and 2 the video again.
        UriMediaBase video = (UriMediaBase) shown.get(2);
        assertTrue(video.delayedStartAt > 0);
        assertTrue(video.startTimeMillis >= video.delayedStartAt);
    }

    @Test
    public void anAudioPlaysToItsEnd() throws Exception {
        layout(AUDIO, SPACER);
        play(24);

        AudioMedia audio = (AudioMedia) shown.get(0);
        // 500 ms is the tone's 0.5 s; the next widget must start within 200 ms of its end.
        assertEquals(500, audio.endTimeMillis - audio.startTimeMillis);
        assertEquals(audio.endTimeMillis, shownAt.get(1), 200);
    }

    @Test
    public void aTextWidgetBuildsItsPageFromTheTemplate() throws Exception {
        layout(TEXT, SPACER);
        play(24);

        String page = new String(Files.readAllBytes(new File(library, "1_1_3.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(page.contains("<div id=\"innerContent\"><p>Hello</p></div>"));
        assertTrue(page.contains("$('#innerContent').xiboRender({"));
        assertTrue(page.contains("direction: 'left'"));
        // No [[ token is left in the page.
        assertFalse(page.contains("[["));
        Matcher script = Pattern.compile("<script type='text/javascript' src='([^']+)'>").matcher(page);
        int scripts = 0;
        for (; script.find(); scripts++) {
            assertTrue(script.group(1), new File(library, script.group(1)).length() > 0);
        }
        // Five scripts, each present and non-empty in the library.
        assertEquals(5, scripts);
    }

    @Test
    public void aWebPageWhoseAddressHoldsAnEncodedSpaceIsShown() throws Exception {
        layout(WEBPAGE, SPACER);
        play(22);

        BaseMediaItem widget = (BaseMediaItem) shown.get(0);
        // The %20 is decoded to a space in the loaded URL.
        assertEquals("http://localhost:1/?q=a b", shadowOf(widget.webView).getLastLoadedUrl());
    }

    @Test
    public void anHtmlPackageIsUnpackedAndShown() throws Exception {
        layout(PACKAGE, SPACER);
        play(22);

        File index = new File(library, "package_7/index.html");
        assertTrue(index.isFile());
        BaseMediaItem widget = (BaseMediaItem) shown.get(0);
        assertEquals("file://" + index.getPath(), shadowOf(widget.webView).getLastLoadedUrl());
        // The web view is placed at the region's left edge, x 0.
        assertEquals(0, ((AbsoluteLayout.LayoutParams) widget.webView.getLayoutParams()).x);
    }

    @Test
    public void aShellCommandWidgetRunsItsCommand() throws Exception {
        layout(SHELL, SPACER);
        play(24);

        assertEquals("hello\n", new String(Files.readAllBytes(new File(library, "ran.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aRegionPlaysItsWidgetsInTurnForTheirDurations() throws Exception {
        layout(VIDEO, AUDIO, TEXT, PACKAGE, SHELL, SPACER);
        // 38 s covers the player's start and the widgets' roughly 10.5 s before the spacer.
        play(38);

        // each from its start until the next one starts, as the widgets record them (the test sees a change only
        // at a later step); the video and the audio for their own length, from the start of their playback
        long[] durations = {2000, 500, 3000, 3000, 2000};
        for (int i = 0; i < durations.length; i++) {
            assertEquals(String.valueOf(i + 1), shown.get(i).mediaId);
            // The tolerance is 1 s for the video and 200 ms for the rest.
            assertEquals(durations[i], shown.get(i + 1).startTimeMillis - shown.get(i).startTimeMillis, i == 0 ? 1000 : 200);
        }
        // The spacer comes sixth, after the five timed widgets.
        assertEquals("6", shown.get(5).mediaId);
    }
}
