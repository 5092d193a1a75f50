package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.display2.MediaFiles;
import app.media.BaseMediaItem;

/** A player provisioned with the stand-in CMS registers, collects its files and schedule, and plays them. */
@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private CmsRun run;

    @Before
    public void content() throws Exception {
        // A new run for each test, not yet started, so a test can change its content before the
        // CMS indexes it.
        run = new CmsRun(folder);
    }

    /** Starts the CMS and the player provisioned with the key (unless started), runs them, and says which layout plays. */
    private int play(String key, int seconds) throws Exception {
        // A null key means the test has already started the run.
        if (key != null) {
            run.start(key);
        }
        // The condition never holds, so the run always lasts the full seconds.
        run.run(seconds, () -> false);
        return run.player.get().displayManager.layoutManager.currentLayout.layoutId;
    }

    /** What the CMS was sent of the given kind, all of it. */
    private String sent(String kind) {
        // Every submission of that kind, joined, so a check finds a match in any of them.
        return String.join("", run.sent(kind));
    }

    @After
    public void stop() {
        // the display manager leaves the event bus, shared by the tests of this class, when the player stops
        run.stop();
    }

    @Test
    public void aCollectionRunEndsInTheScheduledLayout() throws Exception {
        assertEquals(1, play("stand-in-key", 30));
        assertTrue(new File(MediaFiles.getLibraryPath(run.context), "circle.png").isFile());
        assertEquals(60000, PlayerSettings.collectIntervalMs);
        assertTrue(sent("inventory").contains("<file type=\"layout\" id=\"1\" complete=\"1\""));
        assertTrue(sent("status").contains("\"currentLayoutId\""));
    }

    @Test
    public void aWidgetsDataIsFetchedServedAndTheWidgetNotified() throws Exception {
        // a layout due now with a data widget, whose data the CMS holds and lists as due at every collection
        Files.write(new File(run.content, "schedule.xml").toPath(), ("<schedule><default file=\"2\"/><layout file=\"3\""
                + " fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\" priority=\"1\" scheduleid=\"3\"/></schedule>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(run.content, "3.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\"><region id=\"31\" width=\"1920\""
                + " height=\"1080\" top=\"0\" left=\"0\"><options/><media id=\"311\" type=\"dataset\" render=\"html\" duration=\"300\">"
                + "<options><updateInterval>0</updateInterval></options><raw/></media></region></layout>").getBytes(StandardCharsets.UTF_8));
        new File(run.content, "data").mkdir();
        String data = "{\"data\":[{\"temperature\":12}]}";
        Files.write(new File(run.content, "data/311.json").toPath(), data.getBytes(StandardCharsets.UTF_8));
        int port;
        // Port 0 gives a port free at this moment; the socket is closed so the player's local web
        // server can take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(run.context).edit().putString("serverPort", String.valueOf(port)).commit();
        // the collection alarm fires, so the data is due again while the widget shows
        ShadowAlarmManager.setAutoSchedule(true);

        assertEquals(3, play("stand-in-key", 75));
        assertEquals(data, new String(Files.readAllBytes(new File(MediaFiles.getLibraryPath(run.context), "311.json").toPath()), StandardCharsets.UTF_8));
        try (InputStream served = new URL("http://localhost:" + port + "/311.json").openStream()) {
            assertEquals(data, new String(served.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The layout has one region holding the one widget.
        BaseMediaItem widget = (BaseMediaItem) run.player.get().displayManager.layoutManager.currentLayout.regions.get(0).getCurrentMedia();
        assertTrue(shadowOf(widget.webView).getLastEvaluatedJavascript().contains("xiboIC.notify()"));
    }

    @Test
    public void aFileWhoseMd5DoesNotMatchIsNotKept() throws Exception {
        // the CMS lists the layout with the MD5 it had when it started; what it now serves differs
        run.start("stand-in-key");
        Files.write(new File(run.content, "1.xlf").toPath(), "<layout/>".getBytes(StandardCharsets.UTF_8));

        // Layout 1 is not kept, so the player falls back to layout 2.
        assertEquals(2, play(null, 40));
        assertFalse(new File(MediaFiles.getLibraryPath(run.context), "1.xlf").exists());
        // The inventory reports layout 1 as incomplete.
        assertTrue(sent("inventory").contains("<file type=\"layout\" id=\"1\" complete=\"0\""));
    }

    @Test
    public void aRefusedKeyIsReportedAndTheSplashStays() throws Exception {
        // Layout id 0: nothing from the CMS plays.
        assertEquals(0, play("wrong-key", 15));
        assertTrue(run.player.get().xmdsManager.getStatusText().contains("Server key refused"));
        // The refused key stops the collection before any schedule is saved.
        assertFalse(new File(MediaFiles.getLibraryPath(run.context), "schedule.xml").exists());
    }
}
