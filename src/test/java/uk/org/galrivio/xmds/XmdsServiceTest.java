package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.display2.MediaFiles;

/** A player provisioned with the stand-in CMS registers, collects its files and schedule, and plays them. */
@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private CmsRun run;

    @Before
    public void content() throws Exception {
        run = new CmsRun(folder);
    }

    /** Starts the CMS and the player provisioned with the key (unless started), runs them, and says which layout plays. */
    private int play(String key, int seconds) throws Exception {
        if (key != null) {
            run.start(key);
        }
        run.run(seconds, () -> false);
        return run.player.get().displayManager.layoutManager.currentLayout.layoutId;
    }

    /** What the CMS was sent of the given kind, all of it. */
    private String sent(String kind) {
        return String.join("", run.sent(kind));
    }

    @After
    public void stop() {
        // the display manager leaves the event bus, shared by the tests of this class, when the player stops
        run.stop();
    }

    @Test
    public void aCollectionRunEndsInTheScheduledLayout() throws Exception {
        assertEquals(1, play("stand-in-key", 30));
        assertTrue(new File(MediaFiles.getLibraryPath(run.context), "circle.png").isFile());
        assertEquals(60000, PlayerSettings.collectIntervalMs);
        assertTrue(sent("inventory").contains("<file type=\"layout\" id=\"1\" complete=\"1\""));
        assertTrue(sent("status").contains("\"currentLayoutId\""));
    }

    @Test
    public void aFileWhoseMd5DoesNotMatchIsNotKept() throws Exception {
        // the CMS lists the layout with the MD5 it had when it started; what it now serves differs
        run.start("stand-in-key");
        Files.write(new File(run.content, "1.xlf").toPath(), "<layout/>".getBytes(StandardCharsets.UTF_8));

        assertEquals(2, play(null, 40));
        assertFalse(new File(MediaFiles.getLibraryPath(run.context), "1.xlf").exists());
        assertTrue(sent("inventory").contains("<file type=\"layout\" id=\"1\" complete=\"0\""));
    }

    @Test
    public void aRefusedKeyIsReportedAndTheSplashStays() throws Exception {
        assertEquals(0, play("wrong-key", 15));
        assertTrue(run.player.get().xmdsManager.getStatusText().contains("Server key refused"));
        assertFalse(new File(MediaFiles.getLibraryPath(run.context), "schedule.xml").exists());
    }
}
