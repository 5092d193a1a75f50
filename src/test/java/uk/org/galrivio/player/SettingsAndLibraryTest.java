package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
import org.robolectric.shadows.ShadowAlertDialog;

import app.display2.MediaFiles;
import de.greenrobot.event.EventBus;
import events.PurgeAllEvent;
import events.WeatherRequestEvent;
import standin.cms.StandInCms;
import uk.org.galrivio.alarms.ConfigurePlayerReceiver;
import uk.org.galrivio.preferences.TimePreference;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * A player that has collected from the stand-in CMS: what the settings screen changes takes effect at once, the
 * library keeps only what the CMS lists (and the player's own splash), and the info screen shows the status.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndLibraryTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInCms cms;
    private ActivityController<Player> player;

    /** A stand-in CMS on a copy of the shipped content, keeping what it is sent in the folder. */
    private StandInCms cms(String received) throws Exception {
        File content = folder.newFolder();
        for (File file : new File("stubs/content").listFiles()) {
            Files.copy(file.toPath(), new File(content, file.getName()).toPath());
        }
        return new StandInCms(content, folder.newFolder(received), "stand-in-key").start(0);
    }

    /**
     * Runs the main looper, with its clock if asked, and the collections the player starts, until done (or 30 s
     * have passed); without the clock, nothing the player has timed comes due.
     */
    private void runUntil(BooleanSupplier done, boolean clock) throws InterruptedException {
        // 600 steps of at least 50 ms give the 30 s limit; done is checked first, so an
        // already-done condition runs nothing.
        for (int step = 0; step < 600 && !done.getAsBoolean(); step++) {
            Thread.sleep(50);
            // with the clock each step moves the looper's time 100 ms; without it only what is due
            // now runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clock ? 100 : 0));
            // Robolectric only records service starts: each queued start is built and run here as
            // an XMDS run.
            for (Intent service; (service = shadowOf(context).getNextStartedService()) != null; ) {
                Robolectric.buildService(XmdsService.class, service).create().startCommand(0, 1);
            }
        }
    }

    private boolean playing(int layoutId) {
        // false while no layout is set, rather than failing on null.
        return player.get().displayManager.layoutManager.currentLayout != null
                && player.get().displayManager.layoutManager.currentLayout.layoutId == layoutId;
    }

    @Before
    public void playerCollectsFromTheCms() throws Exception {
        // reset the static settings before the broadcast provisions them with this test's CMS.
        PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        cms = cms("received");
        context.sendBroadcast(new Intent(context, ConfigurePlayerReceiver.class)
                .putExtra("cmsAddress", cms.address()).putExtra("cmsKey", "stand-in-key").putExtra("hardwareKey", "hw-test"));
        shadowOf(Looper.getMainLooper()).idle();
        // the licence state is set before the player is built, as CmsRun.start does.
        CmsRun.licensed(context);
        player = Robolectric.buildActivity(Player.class).setup();
        runUntil(() -> playing(1), true);
        // runUntil also returns on its time limit, so this checks that layout 1 did start.
        assertTrue(playing(1));
    }

    @After
    public void stop() {
        // delivers what the event bus holds for the main thread before Robolectric empties the
        // looper.
        CmsRun.stop(player);
        cms.stop();
    }

    /** Opens the settings screen over the player, makes the change on it, and leaves the screen. */
    private void inSettings(Consumer<PreferenceFragment> change) {
        // the player goes to the background while the settings screen is open, as on a device.
        player.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        change.accept((PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content));
        // the settings screen is gone before the player comes back, as leaving it does on a
        // device.
        settings.pause().stop().destroy();
        player.restart().resume();
    }

    private void setInSettings(String key, String text) {
        inSettings(fragment -> ((EditTextPreference) fragment.findPreference(key)).setText(text));
    }

    @Test
    public void aServerChangedOnTheSettingsScreenIsCollectedFromAtOnce() throws Exception {
        StandInCms other = cms("other");
        try {
            // the other CMS keeps what hw-test sends it under a folder of that name; its existence
            // shows the player reached it.
            File received = new File(other.received, "hw-test");
            setInSettings("serverAddress", other.address());
            // without the clock the player's own collection on its start does not come due
            runUntil(() -> received.isDirectory(), false);

            // the XMDS address follows the new server address with /xmds.php added.
            assertEquals(other.address() + "/xmds.php", XmdsSettings.cmsAddress);
            assertTrue(received.isDirectory());
        } finally {
            other.stop();
        }
    }

    @Test
    public void theLibraryMovesWithTheStorageLocationAndPlaybackGoesOn() throws Exception {
        File old = new File(MediaFiles.getLibraryPath(context));
        File storage = folder.newFolder("sd");

        setInSettings("externalStorageLocation", storage.getPath());
        // first wait, without the clock, for the library to leave the old place; then run the
        // clock until layout 1 plays again.
        runUntil(() -> !new File(old, "circle.png").exists(), false);
        runUntil(() -> playing(1), true);

        assertTrue(MediaFiles.getLibraryPath(context).startsWith(storage.getPath()));
        assertTrue(MediaFiles.getFile(context, "circle.png").isFile());
        assertFalse(new File(old, "circle.png").exists());
        assertTrue(playing(1));
    }

    @Test
    public void aCollectionDropsWhatTheCmsNoLongerLists() throws Exception {
        // a one-byte file the CMS does not list.
        Files.write(MediaFiles.getFile(context, "dropped.png").toPath(), new byte[] {1});

        // posting the weather request is how this test brings about a collection.
        EventBus.getDefault().post(new WeatherRequestEvent());
        runUntil(() -> !MediaFiles.getFile(context, "dropped.png").exists(), false);

        assertFalse(MediaFiles.getFile(context, "dropped.png").exists());
        assertTrue(MediaFiles.getFile(context, "circle.png").isFile());
        assertTrue(MediaFiles.getFile(context, "schedule.xml").isFile());
        // splash.png stays though the CMS does not list it.
        assertTrue(MediaFiles.getFile(context, "splash.png").isFile());
    }

    @Test
    public void purgeAllKeepsTheSplash() throws Exception {
        EventBus.getDefault().post(new PurgeAllEvent());
        // done once it starts a collection, which is left undone
        for (int wait = 0; wait < 300 && shadowOf(context).peekNextStartedService() == null; wait++) {
            Thread.sleep(100);
        }

        assertFalse(MediaFiles.getFile(context, "circle.png").exists());
        // after the purge circle.png is gone, while 0.xlf and the splash remain.
        assertTrue(MediaFiles.getFile(context, "0.xlf").isFile());
        assertTrue(MediaFiles.getFile(context, "splash.png").isFile());
    }

    @Test
    public void theInfoScreenShowsTheStatus() {
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // the status must name layout 1, which the set-up waited for.
        assertTrue(text, text.contains("Layout: layoutId: 1,"));
        assertTrue(text, text.contains("Storage: " + PlayerSettings.storageDirectory));
        assertTrue(text, text.contains("XMR: " + PlayerSettings.xmrAddress + ", last heartbeat "));
        assertTrue(text, text.contains("Licence: " + XmdsSettings.licenceType));
        assertTrue(text, text.contains("Upgrade window: "));
    }

    @Test
    public void aTimeWindowIsKeptAsItIsRead() {
        inSettings(fragment -> {
            TimePreference window = (TimePreference) fragment.findPreference("updateStartWindow");
            // the dialog view is created first so timePicker exists; hour 8 and minute 30 are kept
            // as "08:30", the hour zero-padded.
            window.onCreateDialogView();
            window.timePicker.setHour(8);
            window.timePicker.setMinute(30);
            window.onDialogClosed(true);
        });

        assertEquals("08:30", PlayerSettings.updateStartWindow);
    }
}
