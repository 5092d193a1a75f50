package uk.org.galrivio.xmds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.bratelix.playerlicensetest.PlayerLicensePrefs;
import com.bratelix.playerlicensetest.PlayerLicenseResponse;

import standin.cms.StandInCms;
import uk.org.galrivio.alarms.ConfigurePlayerReceiver;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.update.InstallService;

/**
 * For the tests: the stand-in CMS on a copy of the shipped content (which a test may change first), and a player
 * provisioned with it whose clock, alarms and XMDS runs go on for as long as the test runs them.
 */
public final class CmsRun {
    public final Application context = RuntimeEnvironment.getApplication();
    public final File content;
    public final File received;
    public StandInCms cms;
    public ActivityController<Player> player;
    /** The install request the player started, if any. */
    public Intent install;

    public CmsRun(TemporaryFolder folder) throws IOException {
        content = folder.newFolder("content");
        // stubs/content is read relative to the working directory; a test edits this copy, never
        // the shipped files.
        for (File file : new File("stubs/content").listFiles()) {
            Files.copy(file.toPath(), new File(content, file.getName()).toPath());
        }
        received = folder.newFolder("received");
    }

    /** Starts the CMS on a free port and the player provisioned with it, as hardware key hw-test. */
    public CmsRun start() throws Exception {
        return start("stand-in-key");
    }

    /** The same, the player given this CMS key. */
    public CmsRun start(String key) throws Exception {
        // the settings are statics: start from this test's (empty) preferences
        PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        cms = new StandInCms(content, received, "stand-in-key").start(0);
        context.sendBroadcast(new Intent(context, ConfigurePlayerReceiver.class)
                .putExtra("cmsAddress", cms.address()).putExtra("cmsKey", key).putExtra("hardwareKey", "hw-test"));
        shadowOf(Looper.getMainLooper()).idle();
        licensed(context);
        player = Robolectric.buildActivity(Player.class).setup();
        return this;
    }

    /** The test's own set-up of the licence client's state, as the licence server leaves it for an active licence. */
    public static void licensed(Context context) {
        // a response marking the licence active, its other fields empty.
        new PlayerLicensePrefs(context).saveLastState(new PlayerLicenseResponse("ok", true, "active", "", "", "", "", "", ""));
    }

    /** Runs the player's clock and the XMDS runs and installs it starts for the given seconds, or until done. */
    public void run(int seconds, BooleanSupplier done) throws InterruptedException {
        // each step is 100 ms of the player's clock, ten a second: 60 seconds is 600 steps, and
        // about 12 s of real sleep at 20 ms each.
        for (int step = 0; step < seconds * 10 && !done.getAsBoolean(); step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            // drains every queued start: XMDS runs and installs are run here; other services are
            // dropped.
            while ((service = shadowOf(context).getNextStartedService()) != null) {
                if (service.getComponent().getClassName().equals(XmdsService.class.getName())) {
                    Robolectric.buildService(XmdsService.class, service).create().startCommand(0, 1);
                } else if (service.getComponent().getClassName().equals(InstallService.class.getName())) {
                    // the latest install start is kept, replacing any earlier one.
                    install = service;
                    Robolectric.buildService(InstallService.class, service).create().startCommand(0, 1);
                }
            }
        }
    }

    /** What the CMS was sent of the given kind, one entry a submission, in order. */
    public String[] sent(String kind) {
        // names are kind-sequence.extension, e.g. log-12.xml for the twelfth log of a run.
        File[] files = new File(received, "hw-test").listFiles((dir, name) -> name.startsWith(kind + "-"));
        // listFiles gives null when the hw-test folder does not exist yet, that is, when nothing
        // has been sent.
        files = files == null ? new File[0] : files;
        // in the order they came: the file names' sequence counts from 1 again when the CMS starts again
        java.util.Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified)
                .thenComparingInt(file -> Integer.parseInt(file.getName().replaceAll(".*-(\\d+)\\..*", "$1"))));
        String[] texts = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            try {
                texts[i] = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return texts;
    }

    public void stop() {
        // either may be null when start was never called or stopped partway.
        if (player != null) {
            stop(player);
        }
        if (cms != null) {
            cms.stop();
        }
    }

    /**
     * Stops the player, and delivers now what the event bus still holds for the main thread: Robolectric empties the
     * main looper between tests, and a bus whose message was dropped there delivers nothing to the main thread again.
     */
    public static void stop(ActivityController<Player> player) {
        player.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
