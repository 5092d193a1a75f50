package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import app.display2.MediaFiles;
import app.media.BaseMediaItem;
import standin.cms.StandInCms;
import uk.org.galrivio.alarms.ConfigurePlayerReceiver;
import uk.org.galrivio.player.Player;

/** A player provisioned with the stand-in CMS registers, collects its files and schedule, and plays them. */
@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInCms cms;
    private File received;
    private ActivityController<Player> player;

    @Before
    public void freshSettings() throws Exception {
        // the settings are statics: start each test from this test's (empty) preferences
        PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        received = folder.newFolder("received");
    }

    /** The stand-in CMS on a copy of the shipped content, on a free port. */
    private File startCms() throws Exception {
        File content = folder.newFolder("content");
        for (File file : new File("stubs/content").listFiles()) {
            Files.copy(file.toPath(), new File(content, file.getName()).toPath());
        }
        cms = new StandInCms(content, received, "stand-in-key").start(0);
        return content;
    }

    /** Provisions the player with the CMS and key, starts it and runs its clock, alarms and services. */
    private int play(String key, int seconds) throws InterruptedException {
        context.sendBroadcast(new Intent(context, ConfigurePlayerReceiver.class)
                .putExtra("cmsAddress", cms.address())
                .putExtra("cmsKey", key)
                .putExtra("hardwareKey", "hw-test"));
        shadowOf(Looper.getMainLooper()).idle();
        player = Robolectric.buildActivity(Player.class).setup();
        for (int step = 0; step < seconds * 10; step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            while ((service = shadowOf(context).getNextStartedService()) != null) {
                if (service.getComponent().getClassName().equals(XmdsService.class.getName())) {
                    Robolectric.buildService(XmdsService.class, service).create().startCommand(0, 1);
                }
            }
        }
        return player.get().displayManager.layoutManager.currentLayout.layoutId;
    }

    /** What the CMS was sent of the given kind, all of it. */
    private String sent(String kind) throws IOException {
        StringBuilder text = new StringBuilder();
        File[] files = new File(received, "hw-test").listFiles((dir, name) -> name.startsWith(kind + "-"));
        for (File file : files == null ? new File[0] : files) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    @After
    public void stop() {
        // the display manager leaves the event bus, shared by the tests of this class, when the player stops
        player.pause().stop().destroy();
        cms.stop();
    }

    @Test
    public void aCollectionRunEndsInTheScheduledLayout() throws Exception {
        startCms();

        assertEquals(1, play("stand-in-key", 30));
        assertTrue(new File(MediaFiles.getLibraryPath(context), "circle.png").isFile());
        assertEquals(60000, PlayerSettings.collectIntervalMs);
        assertTrue(sent("inventory").contains("<file type=\"layout\" id=\"1\" complete=\"1\""));
        assertTrue(sent("status").contains("\"currentLayoutId\""));
    }

    @Test
    public void aWidgetsDataIsFetchedServedAndTheWidgetNotified() throws Exception {
        // a layout due now with a data widget, whose data the CMS holds and lists as due at every collection
        File content = startCms();
        Files.write(new File(content, "schedule.xml").toPath(), ("<schedule><default file=\"2\"/><layout file=\"3\""
                + " fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\" priority=\"1\" scheduleid=\"3\"/></schedule>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(content, "3.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\"><region id=\"31\" width=\"1920\""
                + " height=\"1080\" top=\"0\" left=\"0\"><options/><media id=\"311\" type=\"dataset\" render=\"html\" duration=\"300\">"
                + "<options><updateInterval>0</updateInterval></options><raw/></media></region></layout>").getBytes(StandardCharsets.UTF_8));
        new File(content, "data").mkdir();
        String data = "{\"data\":[{\"temperature\":12}]}";
        Files.write(new File(content, "data/311.json").toPath(), data.getBytes(StandardCharsets.UTF_8));
        // the CMS indexes its files when it starts
        cms.stop();
        cms = new StandInCms(content, received, "stand-in-key").start(0);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverPort", String.valueOf(port)).commit();
        // the collection alarm fires, so the data is due again while the widget shows
        ShadowAlarmManager.setAutoSchedule(true);

        assertEquals(3, play("stand-in-key", 75));
        assertEquals(data, new String(Files.readAllBytes(new File(MediaFiles.getLibraryPath(context), "311.json").toPath()), StandardCharsets.UTF_8));
        try (InputStream served = new URL("http://localhost:" + port + "/311.json").openStream()) {
            assertEquals(data, new String(served.readAllBytes(), StandardCharsets.UTF_8));
        }
        BaseMediaItem widget = (BaseMediaItem) player.get().displayManager.layoutManager.currentLayout.regions.get(0).getCurrentMedia();
        assertTrue(shadowOf(widget.webView).getLastEvaluatedJavascript().contains("xiboIC.notify()"));
    }

    @Test
    public void aFileWhoseMd5DoesNotMatchIsNotKept() throws Exception {
        // the CMS lists the layout with the MD5 it had when it started; what it now serves differs
        File content = startCms();
        Files.write(new File(content, "1.xlf").toPath(), "<layout/>".getBytes(StandardCharsets.UTF_8));

        assertEquals(2, play("stand-in-key", 40));
        assertFalse(new File(MediaFiles.getLibraryPath(context), "1.xlf").exists());
        assertTrue(sent("inventory").contains("<file type=\"layout\" id=\"1\" complete=\"0\""));
    }

    @Test
    public void aRefusedKeyIsReportedAndTheSplashStays() throws Exception {
        startCms();

        assertEquals(0, play("wrong-key", 15));
        assertTrue(player.get().xmdsManager.getStatusText().contains("Server key refused"));
        assertFalse(new File(MediaFiles.getLibraryPath(context), "schedule.xml").exists());
    }
}
