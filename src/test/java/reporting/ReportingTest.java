package reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import events.WeatherRequestEvent;
import standin.cms.StandInCms;
import uk.org.galrivio.xmds.CmsRun;

/** What the player reports to the stand-in CMS as it plays: proof of play, the current layout, and its logs. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private CmsRun run;

    @After
    public void stop() {
        run.stop();
    }

    /** How often part comes in the texts from the given one on. */
    private static int count(String[] texts, int from, String part) {
        // part is a regular expression, and matches are pieces minus one: "a<x>b<x>" split on
        // "<x>" gives 3 pieces, so 2.
        return Arrays.stream(texts, from, texts.length).mapToInt(text -> text.split(part, -1).length - 1).sum();
    }

    @Test
    public void statsTheCurrentLayoutAndLogsReachTheCmsAndWhatItMissedComesLater() throws Exception {
        run = new CmsRun(folder);
        File display = new File(run.content, "display.xml");
        // The setting goes into display.xml before the start, so the player's status reports carry
        // the current layout.
        Files.write(display.toPath(), new String(Files.readAllBytes(display.toPath()), StandardCharsets.UTF_8).replace("</display>",
                "<sendCurrentLayoutAsStatusUpdate type=\"checkbox\">1</sendCurrentLayoutAsStatusUpdate></display>").getBytes(StandardCharsets.UTF_8));

        // after the splash, layout 1 (widget 111) plays over and over; each play ends in a layout and a widget stat
        run.start().run(70, () -> count(run.sent("stats"), 0, "<stat type=\"layout\"") > 0);
        // The widget stat may arrive after the layout stat, so the run waits for it as well.
        run.run(5, () -> count(run.sent("stats"), 0, "<stat type=\"media\" [^>]*layoutid=\"1\" mediaid=\"111\" count=\"1\"") > 0);
        assertEquals(1, count(run.sent("stats"), 0, "<stat type=\"layout\" [^>]*layoutid=\"1\" count=\"1\""));
        assertEquals(1, count(run.sent("stats"), 0, "<stat type=\"media\" [^>]*layoutid=\"1\" mediaid=\"111\" count=\"1\""));
        assertTrue(count(run.sent("status"), 0, "\\{\"currentLayoutId\":\"1\"}") > 0);

        // the CMS is away while the layout ends: its layout and widget stats wait, and the log that says so
        int port = Integer.parseInt(run.cms.address().replaceAll(".*:", ""));
        run.cms.stop();
        // Two pending stats are the layout one and the widget one.
        run.run(30, () -> StatRecord.pending.size() >= 2);
        run.run(12, () -> false);
        // The first submission after the restart is at index before.
        int before = run.sent("stats").length;
        run.cms = new StandInCms(run.content, run.received, "stand-in-key").start(port);
        run.run(20, () -> run.sent("stats").length > before);
        // the next submission brings them along
        assertTrue(run.sent("stats")[before].split("<stat ").length - 1 >= 3);
        int logs = run.sent("log").length;
        EventBus.getDefault().post(new WeatherRequestEvent());
        run.run(10, () -> run.sent("log").length > logs);
        // Only the logs sent after the event are counted.
        assertTrue(count(run.sent("log"), logs, "Unable to submit stats, kept for the next try") > 0);
    }
}
