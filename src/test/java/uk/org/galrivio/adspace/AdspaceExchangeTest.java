package uk.org.galrivio.adspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.display2.Layout;
import app.display2.MediaFiles;
import app.display2.ScheduleItem;
import app.display2.ScheduleManager;
import standin.adspace.StandInExchange;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;

/** Ads from the exchange join the schedule's rotation, play with their impressions, and fail without stopping it. */
@RunWith(RobolectricTestRunner.class)
public class AdspaceExchangeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File library;
    private File received;
    private StandInExchange exchange;
    private ActivityController<Player> player;

    @Before
    public void provisioned() throws IOException {
        // a new process: the storage location is read afresh with the settings
        PlayerSettings.storageDirectory = null;
        library = new File(MediaFiles.getLibraryPath(context));
        received = Files.createTempDirectory("exchange").toFile();
    }

    @After
    public void stop() {
        if (player != null) {
            player.pause().stop().destroy();
        }
        exchange.stop();
    }

    private String calls(String log) throws IOException {
        File file = new File(received, log);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A player with the ad exchange on, whose schedule is layout 1, one image widget for 5 seconds. */
    private void startPlayer() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", "http://localhost:1")
                .putString("serverKey", "key")
                .putString("hardwareKey", "hw")
                .putBoolean("isAdspaceEnabled", true)
                .putString("adspaceExchangeUrl", exchange.address())
                .commit();
        // the player reads its settings afresh, as in a new process
        PlayerSettings.loaded = false;
        Files.write(new File(library, "1.xlf").toPath(), ("<layout width=\"1920\" height=\"1080\">"
                + "<region id=\"1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\"><options/>"
                + "<media id=\"1\" type=\"image\" render=\"native\" duration=\"5\">"
                + "<options><uri>1.png</uri></options><raw/></media></region></layout>").getBytes(StandardCharsets.UTF_8));
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(library, "1.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(library, "schedule.xml").toPath(), ("<schedule><layout file=\"1\" fromdt=\"2000-01-01 00:00:00\""
                + " todt=\"2099-12-31 23:59:59\" priority=\"1\" scheduleid=\"101\"/></schedule>").getBytes(StandardCharsets.UTF_8));
        CmsRun.licensed(context);
        player = Robolectric.buildActivity(Player.class).setup();
    }

    /** Lets the player's clock and its background work run for the seconds, or until the exchange has the call; the layouts shown, in turn. */
    private ArrayList<Integer> play(int seconds, String until) throws Exception {
        ArrayList<Integer> shown = new ArrayList<>();
        int instance = 0;
        for (int step = 0; step < seconds * 10 && !calls(until).contains("ad=1"); step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Layout layout = player.get().displayManager.layoutManager.currentLayout;
            if (layout != null && layout.isActive() && layout.instanceId != instance) {
                instance = layout.instanceId;
                shown.add(layout.layoutId);
            }
        }
        return shown;
    }

    @Test
    public void aFillPutsTheAdItemIntoTheSchedule() throws Exception {
        exchange = new StandInExchange(2, 1200, 10, "", received).start(0);
        PlayerSettings.adspaceExchangeUrl = exchange.address();
        AdspaceExchangeManager manager = new AdspaceExchangeManager(context);
        manager.setEnabled(true);
        ScheduleManager scheduleManager = new ScheduleManager(context, manager, null, null);
        ScheduleItem normal = new ScheduleItem();
        normal.layoutId = 1;
        normal.duration = 60;
        ArrayList<ScheduleItem> layouts = new ArrayList<>();
        layouts.add(normal);

        ArrayList<ScheduleItem> hour = scheduleManager.resolveNormalAndInterrupts(layouts, scheduleManager.resolveAdspaceItem());

        // 1200 of the hour's seconds go to ads of 10 seconds: 120 spots between the normal layouts
        assertEquals(120, hour.stream().filter(item -> item.adspaceItem).count());
        assertEquals("axe", hour.get(1).fileName);
        assertEquals(2, manager.ads.size());
        assertEquals("image", manager.ads.get(1).type);
        assertTrue(MediaFiles.getFile(context, manager.ads.get(1).getUrl()).isFile());
    }

    @Test
    public void theAdPlaysInTheRotationAndItsImpressionReachesTheExchange() throws Exception {
        exchange = new StandInExchange(1, 1800, 5, "", received).start(0);
        startPlayer();

        ArrayList<Integer> shown = play(60, "impressions.log");

        assertTrue(shown.toString(), shown.contains(1) && shown.contains(-1));
        // the timestamp is the ad's start
        assertTrue(calls("impressions.log"), calls("impressions.log").matches("(?s).*ad=1&t=20\\d\\d-.*"));
        assertEquals("", calls("errors.log"));
    }

    @Test
    public void aFailedAdReportsItsErrorAndTheScheduleGoesOn() throws Exception {
        exchange = new StandInExchange(1, 1800, 5, "1", received).start(0);
        startPlayer();

        ArrayList<Integer> shown = play(30, "none");

        assertTrue(calls("errors.log"), calls("errors.log").contains("ad=1&code=405"));
        // layout 1 plays on, again and again, in place of the ad
        assertFalse(shown.toString(), shown.contains(-1));
        assertTrue(shown.toString(), shown.lastIndexOf(1) > shown.indexOf(1));
        assertEquals("", calls("impressions.log"));
    }
}
