package app.display2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.joda.time.LocalDateTime;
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

import app.web.DataConnectorInterface;
import de.greenrobot.event.EventBus;
import events.LayoutEntry;
import standin.cms.StandInCms;
import uk.org.galrivio.alarms.ConfigurePlayerReceiver;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsService;

/**
 * The schedule's extras (change-layout entries, criteria, weather, plays per hour) and the interactive actions (keys,
 * touch) and overlays, played by the player from its library or from the stand-in CMS.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActionsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private File files;
    private StandInCms cms;
    private ActivityController<Player> player;

    @Before
    public void provisioned() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", "http://localhost:1")
                .putString("serverKey", "key")
                .putString("hardwareKey", "hw")
                .putBoolean("isTouchEnabled", true)
                .commit();
        // a new process: the storage location is read afresh with the settings
        PlayerSettings.storageDirectory = null;
        // The library path depends on the storage directory just cleared, so it has to be read
        // after that.
        files = new File(MediaFiles.getLibraryPath(context));
        files.mkdirs();
        // criteria values are kept for the life of the process
        BridgeConfig.instance = null;
    }

    @After
    public void stop() {
        // the display manager leaves the event bus, shared by the tests of this class, when the player stops
        CmsRun.stop(player);
        if (cms != null) {
            cms.stop();
        }
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(files, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A 1920x1080 layout of the given regions and layout actions. */
    private void layout(int id, String content) throws IOException {
        // Regions and actions are passed in whole and placed inside the layout element.
        write(id + ".xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\">" + content + "</layout>");
    }

    private static String region(int id, int left, int top, int width, int height, String widgets) {
        return "<region id=\"" + id + "\" width=\"" + width + "\" height=\"" + height + "\" top=\"" + top + "\" left=\""
                + left + "\"><options><loop>1</loop></options>" + widgets + "</region>";
    }

    /** An image widget of its own picture, shown for the given seconds. */
    private String widget(int id, int seconds, String actions) throws IOException {
        // Each widget writes its own picture as <id>.png, so widgets don't share a file.
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00aa00);
        try (FileOutputStream out = new FileOutputStream(new File(files, id + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "<media id=\"" + id + "\" type=\"image\" render=\"native\" duration=\"" + seconds + "\"><options><uri>"
                + id + ".png</uri><scaleType>stretch</scaleType></options><raw/>" + actions + "</media>";
    }

    /**
     * Due from a day ago until a day from now. The tag is layout or overlay; extra goes into the
     * opening tag as attributes and criteria into its body.
     */
    private static String scheduled(String tag, int id, int priority, String extra, String criteria) {
        LocalDateTime now = new LocalDateTime();
        return "<" + tag + " file=\"" + id + "\" fromdt=\"" + now.minusDays(1).toString("yyyy-MM-dd HH:mm:ss") + "\" todt=\""
                + now.plusDays(1).toString("yyyy-MM-dd HH:mm:ss") + "\" priority=\"" + priority + "\" scheduleid=\""
                + (100 + id) + "\" " + extra + ">" + criteria + "</" + tag + ">";
    }

    /** Starts the player on its library. */
    private void start() {
        CmsRun.licensed(context);
        player = Robolectric.buildActivity(Player.class).setup();
    }

    /** Runs the clock, and the collection service while a CMS is there, until the condition holds, or the seconds pass. */
    private boolean until(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The condition is checked before each step and once more after the last, so it returns
        // true as soon as it holds.
        for (int step = 0; step < seconds * 10; step++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            while (cms != null && (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service.getComponent().getClassName().equals(XmdsService.class.getName())) {
                    Robolectric.buildService(XmdsService.class, service).create().startCommand(0, 1);
                }
            }
        }
        // One last check covers a change made by the final step.
        return condition.getAsBoolean();
    }

    private boolean playing(int layoutId, int seconds) throws InterruptedException {
        // The current layout can be null between layouts, hence the null check.
        return until(() -> current() != null && current().layoutId == layoutId, seconds);
    }

    private Layout current() {
        return player.get().displayManager.layoutManager.currentLayout;
    }

    private void press(int keyCode) {
        // Only the key-down event is sent.
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void aChangeLayoutEntryPlaysAndTheScheduleComesBack() throws Exception {
        layout(1, region(1, 0, 0, 1920, 1080, widget(1, 5, "")));
        layout(2, region(2, 0, 0, 1920, 1080, widget(2, 5, "")));
        write("schedule.xml", "<schedule>" + scheduled("layout", 1, 1, "", "") + "</schedule>");
        start();
        assertTrue(playing(1, 60));

        LayoutEntry entry = new LayoutEntry();
        entry.layoutId = 2;
        entry.actionId = "change";
        entry.changeMode = "replace";
        entry.date = new LocalDateTime();
        // A replace change to layout 2; when it ends, the schedule's layout 1 must return.
        EventBus.getDefault().post(entry);

        assertTrue(playing(2, 30));
        assertTrue(playing(1, 30));
    }

    @Test
    public void aCriteriaChangeFromADataConnectorIsAssessedAtOnce() throws Exception {
        layout(1, region(1, 0, 0, 1920, 1080, widget(1, 5, "")));
        layout(2, region(2, 0, 0, 1920, 1080, widget(2, 5, "")));
        write("schedule.xml", "<schedule><default file=\"1\"/>" + scheduled("layout", 2, 1, "",
                "<criteria metric=\"mood\" condition=\"eq\">happy</criteria>") + "</schedule>");
        start();
        assertTrue(playing(1, 60));

        // The mood now matches layout 2's criterion, and the change must show within 20 s.
        new DataConnectorInterface().setCriteria("mood", "happy", 600);

        assertTrue(playing(2, 20));
    }

    @Test
    public void weatherCriteriaPassWithWhatGetWeatherAnswers() throws Exception {
        files = folder.newFolder("content");
        Files.copy(new File("stubs/content/display.xml").toPath(), new File(files, "display.xml").toPath());
        layout(1, region(1, 0, 0, 1920, 1080, widget(1, 5, "")));
        layout(2, region(2, 0, 0, 1920, 1080, widget(2, 5, "")));
        write("schedule.xml", "<schedule><default file=\"2\"/>" + scheduled("layout", 1, 1, "",
                "<criteria metric=\"sky\" condition=\"eq\" type=\"weather\">rain</criteria>") + "</schedule>");
        // GetWeather answers that the sky is rain, which is what layout 1's criterion asks for.
        write("weather.json", "[{\"metric\": \"sky\", \"value\": \"rain\", \"ttl\": 600}]");
        cms = new StandInCms(files, folder.newFolder("received"), "stand-in-key").start(0);
        // a new player, whose settings (statics) come from its preferences, is provisioned with the CMS
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("serverAddress").commit();
        PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        context.sendBroadcast(new Intent(context, ConfigurePlayerReceiver.class)
                .putExtra("cmsAddress", cms.address()).putExtra("cmsKey", "stand-in-key").putExtra("hardwareKey", "hw"));
        // The receiver runs on the main looper; idling it provisions the player before it starts.
        shadowOf(Looper.getMainLooper()).idle();
        start();

        // 90 s leaves time for the player to fetch the files and the weather from the CMS first.
        assertTrue(playing(1, 90));
    }

    @Test
    public void aLayoutStopsOnceItsPlaysThisHourReachTheLimit() throws Exception {
        // Layout 1 lasts 3 s a play, so its two plays this hour are used up quickly. After that,
        // the 30 s default takes over.
        layout(1, region(1, 0, 0, 1920, 1080, widget(1, 3, "")));
        layout(2, region(2, 0, 0, 1920, 1080, widget(2, 30, "")));
        write("schedule.xml", "<schedule><default file=\"2\"/>"
                + scheduled("layout", 1, 1, "maxPlaysPerHour=\"2\"", "") + "</schedule>");
        start();
        assertTrue(playing(1, 60));

        assertTrue(playing(2, 30));
    }

    @Test
    public void keysGoToTheNextAndThePreviousLayout() throws Exception {
        String keys = "<actions><action id=\"1\" actionType=\"next\" triggerType=\"keyPress\" triggerCode=\"KeyN\" target=\"screen\"/>"
                + "<action id=\"2\" actionType=\"previous\" triggerType=\"keyPress\" triggerCode=\"KeyP\" target=\"screen\"/></actions>";
        String schedule = "";
        for (int id = 1; id <= 3; id++) {
            // Every widget runs 60 s, so no layout ends by itself while the keys are tested.
            layout(id, region(id, 0, 0, 1920, 1080, widget(id, 60, "")) + keys);
            schedule += scheduled("layout", id, 1, "", "");
        }
        write("schedule.xml", "<schedule>" + schedule + "</schedule>");
        start();
        assertTrue(playing(1, 60));

        // each key once before the next layout is prepared, 2.5 s after a start, and once after it
        press(KeyEvent.KEYCODE_N);
        assertTrue(playing(2, 10));
        // Waiting 4 s goes past the 2.5 s preparation, so the second N comes after it.
        until(() -> false, 4);
        press(KeyEvent.KEYCODE_N);
        assertTrue(playing(3, 10));
        until(() -> false, 4);
        press(KeyEvent.KEYCODE_P);
        assertTrue(playing(2, 10));
        // One second is under 2.5 s, so this P comes before the previous layout is prepared.
        until(() -> false, 1);
        press(KeyEvent.KEYCODE_P);
        assertTrue(playing(1, 10));
    }

    @Test
    public void aTouchActionFiresOnlyOnItsWidgetWhileItShows() throws Exception {
        // Widget 10 shows for 5 s with no action. Widget 11 holds the touch action and shows for
        // 60 s.
        layout(1, region(1, 0, 0, 1920, 1080, widget(10, 5, "") + widget(11, 60, "<actions><action id=\"1\" actionType=\"next\" triggerType=\"touch\" source=\"widget\" sourceId=\"11\" target=\"screen\"/></actions>")));
        layout(2, region(2, 0, 0, 1920, 1080, widget(2, 60, "")));
        write("schedule.xml", "<schedule>" + scheduled("layout", 1, 1, "", "") + scheduled("layout", 2, 1, "", "") + "</schedule>");
        start();
        assertTrue(playing(1, 60));
        Region region = current().regions.get(0);

        // A touch while widget 10 shows fires nothing, so layout 1 stays.
        touch(region);
        assertEquals("10", region.getCurrentMedia().mediaId);
        assertEquals(1, current().layoutId);
        // Widget 11 follows within 6 s of the 5 s widget 10.
        assertTrue(until(() -> region.getCurrentMedia().mediaId.equals("11"), 6));
        touch(region);
        assertTrue(playing(2, 10));
    }

    private void touch(Region region) throws InterruptedException {
        // Touches the centre of the region, which is inside the widget on show.
        float x = region.regionX + region.regionWidth / 2f;
        float y = region.regionY + region.regionHeight / 2f;
        long now = SystemClock.uptimeMillis();
        // Only the down event is sent; the 2 s that follow let the action take effect.
        player.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        until(() -> false, 2);
    }

    @Test
    public void anOverlayShowsOverTheMainLayoutAndItsWidgets() throws Exception {
        layout(1, region(1, 0, 0, 1920, 1080, widget(1, 2, "") + widget(3, 2, "")));
        // The overlay covers only the top-left 960x540, a quarter of the screen.
        layout(2, region(2, 0, 0, 960, 540, widget(2, 60, "")));
        write("schedule.xml", "<schedule>" + scheduled("layout", 1, 1, "", "")
                + "<overlays>" + scheduled("overlay", 2, 1, "", "") + "</overlays></schedule>");
        start();
        assertTrue(until(() -> player.get().displayManager.overlayLayouts.size() == 1
                && player.get().displayManager.overlayLayouts.get(0).isActive() && current() != null, 60));
        // the main layout's widgets change and the layout starts again under the overlay
        until(() -> false, 10);

        Layout overlay = player.get().displayManager.overlayLayouts.get(0);
        AbsoluteLayout scene = player.get().displayManager.scene.root;
        View main = current().regions.get(0).getCurrentMedia().getView();
        View over = overlay.regions.get(0).getCurrentMedia().getView();
        assertEquals(View.VISIBLE, main.getVisibility());
        // A lower child index is drawn first, so the main view lies under the overlay's.
        assertTrue(scene.indexOfChild(main) >= 0 && scene.indexOfChild(main) < scene.indexOfChild(over));
        // The overlay has no background view that would cover the main layout.
        assertEquals(null, scene.findViewWithTag(overlay.instanceId + "_background"));
    }
}
