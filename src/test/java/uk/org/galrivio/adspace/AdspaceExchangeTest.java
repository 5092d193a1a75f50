package uk.org.galrivio.adspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.display2.Layout;
import app.display2.MediaFiles;
import app.display2.ScheduleItem;
import app.display2.ScheduleManager;
import standin.adspace.StandInExchange;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;

/** Ads from the exchange join the schedule's rotation, play with their impressions, and fail without stopping it. */
@RunWith(RobolectricTestRunner.class)
public class AdspaceExchangeTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private File received;
    private StandInExchange exchange;
    private CmsRun run;

    @Before
    public void provisioned() throws IOException {
        // a new process: the storage location is read afresh with the settings
        PlayerSettings.storageDirectory = null;
        // The exchange writes its call logs here.
        received = Files.createTempDirectory("exchange").toFile();
    }

    @After
    public void stop() {
        // run stays null in tests that start no player, while every test starts an exchange.
        if (run != null) {
            run.stop();
        }
        exchange.stop();
    }

    private String calls(String log) {
        try {
            File file = new File(received, log);
            // A log not written yet reads as "", so an empty result means no such calls.
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A player of the stand-in CMS, whose display settings switch the ad exchange on; its schedule is layout 1. */
    private void startPlayer() throws Exception {
        run = new CmsRun(folder);
        File display = new File(run.content, "display.xml");
        // Both settings go in before the start, so the first collection turns the exchange on.
        Files.write(display.toPath(), new String(Files.readAllBytes(display.toPath()), StandardCharsets.UTF_8).replace("</display>",
                "<isAdspaceEnabled type=\"checkbox\">1</isAdspaceEnabled><adspaceExchangeUrl type=\"string\">"
                        + exchange.address() + "</adspaceExchangeUrl></display>").getBytes(StandardCharsets.UTF_8));
        run.start();
    }

    /** Runs the player and its collections for the seconds, or until the exchange has the impression; the layouts shown, in turn. */
    private ArrayList<Integer> play(int seconds, String impression) throws Exception {
        ArrayList<Integer> shown = new ArrayList<>();
        // The array holds the last instance seen, since the lambda cannot assign a local.
        int[] instance = {0};
        run.run(seconds, () -> {
            Layout layout = run.player.get().displayManager.layoutManager.currentLayout;
            // Each new instance is recorded, so a layout that plays again is listed again, as in
            // [1, -1, 1]. The tests read -1 as an ad.
            if (layout != null && layout.isActive() && layout.instanceId != instance[0]) {
                instance[0] = layout.instanceId;
                shown.add(layout.layoutId);
            }
            // An impression that never comes, such as "none", lets the run take the full time.
            return calls("impressions.log").contains(impression);
        });
        return shown;
    }

    @Test
    public void aFillPutsTheAdItemIntoTheSchedule() throws Exception {
        exchange = new StandInExchange(2, 1200, 10, "", received).start(0);
        // With no CMS in this test, the exchange address is set on the settings directly.
        PlayerSettings.adspaceExchangeUrl = exchange.address();
        AdspaceExchangeManager manager = new AdspaceExchangeManager(context);
        manager.setEnabled(true);
        ScheduleManager scheduleManager = new ScheduleManager(context, manager, null, null);
        ScheduleItem normal = new ScheduleItem();
        normal.layoutId = 1;
        normal.duration = 60;
        ArrayList<ScheduleItem> layouts = new ArrayList<>();
        layouts.add(normal);

        // The fill is asked for first, and its ad item is then spread between the normal layouts.
        ArrayList<ScheduleItem> hour = scheduleManager.resolveNormalAndInterrupts(layouts, scheduleManager.resolveAdspaceItem());

        // 1200 of the hour's seconds go to ads of 10 seconds: 120 spots between the normal layouts
        assertEquals(120, hour.stream().filter(item -> item.adspaceItem).count());
        assertEquals("axe", hour.get(1).fileName);
        assertEquals(2, manager.ads.size());
        assertEquals("image", manager.ads.get(1).type);
        assertTrue(MediaFiles.getFile(context, manager.ads.get(1).getUrl()).isFile());
    }

    @Test
    public void theAdsPlayInTheRotationWithTheirImpressionsAndStayThroughACollection() throws Exception {
        exchange = new StandInExchange(2, 1800, 5, "", received).start(0);
        startPlayer();

        ArrayList<Integer> shown = play(60, "ad=1");

        assertTrue(shown.toString(), shown.contains(1) && shown.contains(-1));
        // the timestamp is the ad's start
        assertTrue(calls("impressions.log"), calls("impressions.log").matches("(?s).*ad=1&t=20\\d\\d-.*"));

        // the collection alarm fires after the fill: the library keeps the creatives, and the next ad plays
        run.context.sendBroadcast(new Intent(run.context, XmdsServiceReceiver.class));
        play(60, "ad=2");
        assertTrue(calls("impressions.log"), calls("impressions.log").contains("ad=2"));
        assertEquals("", calls("errors.log"));
    }

    @Test
    public void aFailedAdReportsItsErrorAndTheScheduleGoesOn() throws Exception {
        exchange = new StandInExchange(1, 1800, 5, "1", received).start(0);
        startPlayer();

        ArrayList<Integer> shown = play(45, "none");

        assertTrue(calls("errors.log"), calls("errors.log").contains("ad=1&code=405"));
        // layout 1 plays on, again and again, in place of the ad
        assertFalse(shown.toString(), shown.contains(-1));
        // Layout 1 must appear at least twice.
        assertTrue(shown.toString(), shown.lastIndexOf(1) > shown.indexOf(1));
        assertEquals("", calls("impressions.log"));
    }
}
