package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import app.display.AmazonDeviceControl;
import app.display.DeathWatcher;
import app.display.vendor.VendorDisplayManager;
import commands.CommandTask;
import sicp.control.SicpProtocol;
import standin.devices.DeviceStandIns;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * The device helper the player picks by manufacturer, brand and model takes the display settings, the power timers
 * and the CMS's commands to its display, here the vendor stand-ins and the device-command stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private DeviceStandIns standIns;
    private ActivityController<Player> player;

    @Before
    public void provisioned() throws Exception {
        // the device's shell commands must reach the stand-ins, never this machine
        assertTrue(System.getenv("PATH").startsWith(new File("stubs/device/bin").getAbsolutePath()));
        standIns = new DeviceStandIns(context);
        // The helper is picked once and cached; clearing it lets each test's manufacturer, brand
        // and model pick it anew.
        DeviceUtils.cachedHelper = null;
        // A server address and keys make the player count as provisioned; the address points at
        // port 1 on this machine.
        prefs.edit().putString("serverAddress", "http://localhost:1").putString("serverKey", "key")
                .putString("hardwareKey", "hw").commit();
    }

    @After
    public void stop() throws Exception {
        if (player != null) {
            CmsRun.stop(player);
        }
        standIns.close();
        // Cleared again so the next test's build values pick their own helper.
        DeviceUtils.cachedHelper = null;
    }

    /** Loads the settings as the CMS's display settings would, then lets the player run for {@code seconds}. */
    private void load(int seconds) throws InterruptedException {
        // Reads the preferences again, so a change committed just before is what the player
        // applies.
        PlayerSettings.loadFromPreferences(prefs, context, true);
        // The player is built only on the first call of a test; later calls reload the settings
        // and run the clock.
        if (player == null) {
            // the helper binds its vendor service first, as at the player's registration with the CMS
            DeviceUtils.getHelper(context);
            shadowOf(Looper.getMainLooper()).idle();
            CmsRun.licensed(context);
            player = Robolectric.buildActivity(Player.class).setup();
        }
        // Each step runs the main looper on by 100 ms and sleeps 20 ms of real time for background
        // threads. For example, load(12) is 120 steps: 12 s of looper clock and about 2.4 s of
        // real time.
        for (int step = 0; step < seconds * 10; step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void run(String commandString) throws Exception {
        // Stores one command under code "c". The commandString goes into the JSON as it is, so it
        // must hold no double quote or backslash.
        prefs.edit().putString("commands", "[{\"code\":\"c\",\"commandString\":\"" + commandString + "\"}]").commit();
        PlayerSettings.loadFromPreferences(prefs, context, true);
        // Runs the command straight away, with no schedule or CMS involved.
        new CommandTask(context, 1, PlayerSettings.findCommand("c")).run();
    }

    private static byte[] sent(byte[] message) {
        // Works on a copy, so the shared constant keeps its original last byte.
        byte[] frame = message.clone();
        frame[frame.length - 1] = SicpProtocol.checksum(frame);
        return frame;
    }

    @Test
    public void aDisplaySettingsChangeReachesTheHelper() throws Exception {
        ShadowBuild.setBrand("Hisense");
        ShadowBuild.setModel("DM65D");
        prefs.edit().putString("brightness", "70").putString("backlight", "80").commit();
        // Twelve seconds lets the player start and the helper apply the first settings.
        load(12);
        assertArrayEquals(new int[] {70}, standIns.hisense.values.get(174));
        assertArrayEquals(new int[] {80}, standIns.hisense.values.get(178));

        // Only the backlight changes; one second of clock is enough for the helper to take it.
        prefs.edit().putString("backlight", "30").commit();
        load(1);
        assertArrayEquals(new int[] {30}, standIns.hisense.values.get(178));
    }

    @Test
    public void hisensePowerTimersFillTheSlotsInOrder() throws Exception {
        ShadowBuild.setBrand("Hisense");
        ShadowBuild.setModel("DM65D");
        prefs.edit().putBoolean("disableTimerManagement", false)
                .putString("timers", "[{\"on\":\"07:30\",\"off\":\"19:00\",\"days\":[1,2,3,4,5]},{\"on\":\"09:00\",\"off\":\"17:15\"}]")
                .commit();
        load(12);
        // A slot holds the on hour, on minute, off hour, off minute and days. Days 1 to 5 set bits
        // 0 to 4, which gives 0x1F.
        assertArrayEquals(new int[] {7, 30, 19, 0, 0x1F}, standIns.hisense.slots.get(0));
        // A timer with no days covers all seven, 0x7F.
        assertArrayEquals(new int[] {9, 0, 17, 15, 0x7F}, standIns.hisense.slots.get(1));
        // Slots past the listed timers are written empty, up to slot 5.
        for (int slot = 2; slot < 6; slot++) {
            assertArrayEquals(new int[0], standIns.hisense.slots.get(slot));
        }

        // a changed list is asserted again: the second slot is cleared
        prefs.edit().putString("timers", "[{\"on\":\"06:00\",\"off\":\"22:00\",\"days\":[7]}]").commit();
        load(1);
        // Day 7 alone is bit 6, which gives 0x40.
        assertArrayEquals(new int[] {6, 0, 22, 0, 0x40}, standIns.hisense.slots.get(0));
        assertArrayEquals(new int[0], standIns.hisense.slots.get(1));
    }

    @Test
    public void aVendorServiceIsUnboundOnceThoughTheHelperIsResetTwiceOrTheServiceDiesAfter() throws Exception {
        // as on a device, unbinding calls no onServiceDisconnected
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false);
        AmazonDeviceControl amazon = new AmazonDeviceControl(context);
        VendorDisplayManager hisense = new VendorDisplayManager(context, 1);
        shadowOf(Looper.getMainLooper()).idle();
        amazon.reset();
        amazon.reset();
        amazon.deathWatcher.binderDied();
        hisense.reset();
        ((DeathWatcher) hisense.worker).binderDied();
        // Two services give two unbinds. The second reset and the death after a reset unbind
        // nothing more.
        assertEquals(2, shadowOf(context).getUnboundServiceConnections().size());
    }

    @Test
    public void philipsBacklightIsLeftAloneWhenNotSetAndSwitchedOffAtZero() throws Exception {
        ShadowBuild.setManufacturer("TPV");
        load(12);
        // With no backlight setting, no frame is sent at all.
        assertEquals(0, standIns.sicp.frames.size());

        prefs.edit().putString("backlight", "0").commit();
        load(1);
        // A backlight of 0 sends exactly one frame, the backlight-off command.
        assertEquals(1, standIns.sicp.frames.size());
        assertArrayEquals(sent(SicpProtocol.backlightOffCmd), standIns.sicp.frames.get(0));
    }

    @Test
    public void eachKindOfCommandReachesItsRunner() throws Exception {
        File log = new File(System.getenv("DEVICE_STANDIN_DIR"), "commands.log");
        // Only what this test appends to the log is read, starting from this length.
        long logged = log.length();
        // a generic device: the shell, and reboot through the root shell
        String property = "dmplayer.test." + System.nanoTime();
        run("shell|setprop " + property + " 1");
        run("reboot");
        String calls = new String(Files.readAllBytes(log.toPath())).substring((int) logged);
        assertTrue(calls, calls.contains("setprop " + property + " 1\n"));
        // The reboot is logged first through su -c and then as a plain reboot, in that order.
        assertTrue(calls, calls.contains("su -c reboot\nreboot"));

        // a Philips display: its own device commands and the display commands of its helper
        ShadowBuild.setManufacturer("TPV");
        // Cleared so the Philips helper is picked for the commands that follow.
        DeviceUtils.cachedHelper = null;
        run("tpv|backlighton");
        run("screenoff");
        run("mute");
        run("reboot");
        // Reboot sends no frame, so three frames are expected, in the order their commands ran.
        List<byte[]> expected = new ArrayList<>();
        expected.add(sent(SicpProtocol.backlightOnCmd));
        expected.add(sent(SicpProtocol.screenOffCmd));
        expected.add(sent(SicpProtocol.muteOnCmd));
        assertArrayEquals(expected.toArray(), standIns.sicp.frames.toArray());
        // On Philips, reboot goes out as a broadcast instead; it is the first broadcast of this
        // test.
        assertEquals("php.intent.action.REBOOT", shadowOf(context).getBroadcastIntents().get(0).getAction());
    }

    @Test(expected = NoSuchElementException.class)
    public void aCodeIsNotFoundWhileTheCmsHasStoredNoCommands() {
        // The preferences of a new test hold no commands, so the lookup throws.
        PlayerSettings.loadFromPreferences(prefs, context, true);
        PlayerSettings.findCommand("c");
    }
}
