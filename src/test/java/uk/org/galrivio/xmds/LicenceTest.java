package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Supplier;

import com.app.dmplayer.R;
import com.bratelix.playerlicensetest.DeviceLinkActivity;
import com.bratelix.playerlicensetest.PlayerLicensePrefs;
import com.bratelix.playerlicensetest.PlayerLicenseResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.licence.StandInLicence;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.wizard.LicenceCheckActivity;

/** The licence check against the stand-in licence server, which always refuses; the gate; the licence screen. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * JUnit makes this folder fresh for each test and deletes it after the test; CmsRun is built
     * on it.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final StandInLicence licence;
    private CmsRun run;

    public LicenceTest() throws Exception {
        // JUnit builds a new instance for each test, so each test gets its own licence server,
        // stopped in stop().
        licence = new StandInLicence().start(0);
    }

    @After
    public void stop() {
        // run stays null when building it failed; the licence server is stopped either way.
        if (run != null) {
            run.stop();
        }
        licence.stop();
    }

    /** Runs the main looper (and the work it hands to other threads) until the value is there, for up to 30 s of its clock. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // The value is checked before any idling, so one that is already there costs no wait; null
        // if it never comes.
        T got = value.get();
        // 300 steps of 100 ms make 30 s of looper time; the 20 ms sleeps add about 6 s of real
        // time for the other threads.
        for (int step = 0; step < 300 && got == null; step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            got = value.get();
        }
        return got;
    }

    private String nextActivity() {
        // Robolectric hands each started activity out once, so a second call sees only what was
        // started since.
        Intent next = shadowOf(run.context).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void thePeriodicCheckRefusedShowsTheGateAndThePlayerKeepsToIt() throws Exception {
        // Alarms then fire as the main looper's clock passes their time; the 61 s idle below
        // depends on it.
        ShadowAlarmManager.setAutoSchedule(true);
        run = new CmsRun(folder).start();
        assertTrue(run.player.get().displayManager.running);
        new PlayerLicensePrefs(run.context).setApiBaseUrl(licence.address());

        // the licence alarm, a minute after the start, starts the periodic check
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Other services started on the way are skipped; if the licence service never started, the
        // queue gives null and the loop fails.
        Intent service;
        do {
            service = shadowOf(run.context).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(LicenceService.class.getName()));
        // Run directly on the test thread, so the server's answer and its effects are in place at
        // the next line.
        Robolectric.buildService(LicenceService.class, service).get().onHandleIntent(service);

        // No key was entered in this run, so the check asks for a trial, as the empty key does on
        // the licence screen.
        assertTrue(licence.calls.get(0).startsWith("/api/v1/player/licenses/trial "));
        assertEquals("none", XmdsSettings.licenceType);
        Intent gate = shadowOf(run.context).getNextStartedActivity();
        assertEquals(DeviceLinkActivity.class.getName(), gate.getComponent().getClassName());
        // The gate clears the task, so the player is not left behind it.
        assertTrue((gate.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // the player, started again, judges from the same state
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();
        assertEquals(DeviceLinkActivity.class.getName(), nextActivity());
        assertNull(player.get().displayManager);
    }

    @Test
    public void theGateHandsBackToThePlayerOnceTheClientsStateAllowsPlay() throws Exception {
        run = new CmsRun(folder).start();
        // refused, as the licence server left it; the server is not reached now (no address is set)
        new PlayerLicensePrefs(run.context).saveLastState(PlayerLicenseResponse.fromJson("{\"can_play\":false,\"status\":\"refused\"}"));
        Robolectric.buildActivity(Player.class).setup();
        assertEquals(DeviceLinkActivity.class.getName(), nextActivity());

        ActivityController<DeviceLinkActivity> gate = Robolectric.buildActivity(DeviceLinkActivity.class).setup();
        // While the state refuses play the gate starts nothing; this await runs its full 30 s of
        // looper time.
        assertNull(await(this::nextActivity));
        CmsRun.licensed(run.context);
        assertEquals(Player.class.getName(), await(this::nextActivity));
        assertTrue(gate.get().isFinishing());
        // Reassigned so that stop() stops this player, not the first one.
        run.player = Robolectric.buildActivity(Player.class).setup();
        assertTrue(run.player.get().displayManager.running);
        // The player does not send the display back to the gate.
        assertNull(nextActivity());
    }

    @Test
    public void theLicenceScreenActivatesTheKeyOrChecksAndShowsTheServersAnswer() throws Exception {
        run = new CmsRun(folder);
        new PlayerLicensePrefs(run.context).setApiBaseUrl(licence.address());
        // The order matters: KEY-1 gives the first call (activate), the empty key the second
        // (trial).
        for (String key : new String[] {"KEY-1", ""}) {
            LicenceCheckActivity screen = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
            screen.licenceCodeInput.setText(key);
            screen.findViewById(R.id.wizard_licence_button).performClick();
            TextView answer = screen.findViewById(R.id.wizard_licence_success_message);
            // Both must hold: the listener cleared and the message shown, so the text read below
            // is the server's answer.
            await(() -> screen.licenceListener == null && answer.getVisibility() == View.VISIBLE ? answer : null);

            assertEquals("Licence refused: the display may not play. Status: refused", answer.getText().toString());
        }
        // The call itself is the failure message.
        assertTrue(licence.calls.get(0), licence.calls.get(0).startsWith("/api/v1/player/licenses/activate {\"license_key\":\"KEY-1\""));
        assertTrue(licence.calls.get(1).startsWith("/api/v1/player/licenses/trial "));
    }
}
