package app.display2;

import static org.junit.Assert.assertEquals;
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

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * The player plays the splash, the layouts due by date, priority and share of voice, and the default layout from its
 * library, and assesses its schedule again when the first due layout ends.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutPlaybackTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File library;
    private ActivityController<Player> player;

    @Before
    public void provisioned() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", "http://localhost:1")
                .putString("serverKey", "key")
                .putString("hardwareKey", "hw")
                .commit();
        // a new process: the storage location is read afresh with the settings
        PlayerSettings.storageDirectory = null;
        // The library path depends on the storage directory just cleared, so it has to be read
        // after that.
        library = new File(MediaFiles.getLibraryPath(context));
        library.mkdirs();
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(library, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A layout of one full-screen image widget showing {@code image} for 5 seconds. */
    private void layout(int id, String image) throws IOException {
        // A single region and image widget cover the whole 1920x1080 layout; region and media
        // share the layout's id.
        write(id + ".xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\">"
                + "<region id=\"" + id + "\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\"><options/>"
                + "<media id=\"" + id + "\" type=\"image\" render=\"native\" duration=\"5\">"
                + "<options><uri>" + image + "</uri></options><raw/></media></region></layout>");
        // A small PNG, so the image widget has a real file to decode.
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00aa00);
        try (FileOutputStream out = new FileOutputStream(new File(library, image))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String date(LocalDateTime date) {
        return date.toString("yyyy-MM-dd HH:mm:ss");
    }

    private static String scheduled(int id, LocalDateTime from, LocalDateTime to, int priority) {
        // The format keeps whole seconds only, matching what the schedule file carries.
        return "<layout file=\"" + id + "\" fromdt=\"" + date(from) + "\" todt=\"" + date(to)
                + "\" priority=\"" + priority + "\" scheduleid=\"" + (100 + id) + "\"/>";
    }

    /** Starts the player and lets its clock and its background work run for {@code seconds}. */
    private Layout play(int seconds) throws InterruptedException {
        CmsRun.licensed(context);
        player = Robolectric.buildActivity(Player.class).setup();
        // Each step runs the main looper on by 100 ms with a 20 ms real sleep. For example,
        // play(25) is 250 steps: 25 s of clock and about 5 s real.
        for (int step = 0; step < seconds * 10; step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // This is the layout current when the time runs out, not the first one shown.
        return player.get().displayManager.layoutManager.currentLayout;
    }

    @After
    public void stop() {
        // the display manager leaves the event bus, shared by the tests of this class, when the player stops
        if (player != null) {
            CmsRun.stop(player);
        }
    }

    @Test
    public void anEmptyLibraryPlaysTheSplash() throws Exception {
        // With no schedule or layouts, the splash plays as id 0 and is written to the library as
        // 0.xlf.
        Layout layout = play(3);

        assertEquals(0, layout.layoutId);
        assertTrue(layout.isActive());
        assertTrue(new File(library, "0.xlf").isFile());
    }

    @Test
    public void theDueLayoutOfHighestPriorityPlays() throws Exception {
        LocalDateTime now = new LocalDateTime();
        for (int id = 1; id <= 4; id++) {
            layout(id, id + ".png");
        }
        // not yet due, though of the highest priority; due but of a lower priority; due and of the highest due
        write("schedule.xml", "<schedule><default file=\"3\"/>"
                + scheduled(4, now.plusDays(1), now.plusDays(2), 5)
                + scheduled(2, now.minusDays(1), now.plusDays(1), 1)
                + scheduled(1, now.minusDays(1), now.plusDays(1), 2)
                + "</schedule>");

        // Layout 4 isn't due until tomorrow, so its priority 5 doesn't count. Of the due layouts,
        // priority 2 beats 1.
        assertEquals(1, play(25).layoutId);
    }

    @Test
    public void theDefaultLayoutPlaysWhenNothingIsDue() throws Exception {
        LocalDateTime now = new LocalDateTime();
        layout(1, "one.png");
        layout(3, "three.png");
        write("schedule.xml", "<schedule><default file=\"3\"/>"
                + scheduled(1, now.minusDays(2), now.minusDays(1), 2)
                + "</schedule>");

        // Layout 1's window ended yesterday, so only the default is left.
        assertEquals(3, play(25).layoutId);
    }

    /** Layouts 1 and 2 under a schedule of the given items, loaded and assessed as the player does it. */
    private ScheduleManager assessed(String items) throws Exception {
        layout(1, "one.png");
        layout(2, "two.png");
        write("schedule.xml", "<schedule>" + items + "</schedule>");
        // The schedule is loaded and assessed without starting a player.
        ScheduleManager schedule = new ScheduleManager(context, null, null, null);
        schedule.loadFromFile();
        schedule.resolveActiveAndValid();
        return schedule;
    }

    @Test
    public void theScheduleIsAssessedAgainWhenTheFirstDueLayoutEnds() throws Exception {
        LocalDateTime now = new LocalDateTime();
        // due until 3 minutes from now; due for an hour, but its criteria don't pass
        ScheduleManager schedule = assessed(scheduled(1, now.minusHours(1), now.plusMinutes(3), 1)
                + scheduled(2, now.minusHours(1), now.plusHours(1), 1).replace("/>",
                        "><criteria metric=\"audience\" condition=\"eq\">none</criteria></layout>"));

        // Compared at whole seconds, since the format drops the milliseconds. The next change is
        // layout 1's end, 3 minutes away.
        assertEquals(date(now.plusMinutes(3)), date(ScheduleManager.findNextChange(schedule.scheduleItems)));
    }

    @Test
    public void interruptsThatFillTheHourPlayByTheirShareOfVoice() throws Exception {
        LocalDateTime now = new LocalDateTime();
        // 10 minutes a play: layout 1 for the whole hour, layout 2 for half of it
        ScheduleManager schedule = assessed(
                scheduled(1, now.minusDays(1), now.plusDays(1), 1).replace("/>", " shareOfVoice=\"3600\" duration=\"600\"/>")
                + scheduled(2, now.minusDays(1), now.plusDays(1), 1).replace("/>", " shareOfVoice=\"1800\" duration=\"600\"/>"));
        // 3600 s divided by 600 s gives layout 1 six plays in the hour. 1800 s divided by 600 s
        // gives layout 2 three. That is nine items in all.
        ArrayList hour = schedule.resolveNormalAndInterrupts(schedule.scheduleItems, null);

        int ones = 0;
        for (Object item : hour) {
            // The list is raw, so each item is cast.
            ones += ((ScheduleItem) item).layoutId == 1 ? 1 : 0;
        }
        assertEquals(6, ones);
        assertEquals(3, hour.size() - ones);
    }
}
