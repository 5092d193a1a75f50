package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import app.display2.Layout;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.CmsRun;

/**
 * A follower (sync group 127.0.0.1, given by the CMS) of a lead played by the test over the real sockets: the lead's
 * messages on its PUB socket, its uptime (100 s ahead of the follower's) answered to the follower's pings; the
 * follower's device has slept a minute, the lead's not, so only their uptimes keep the 100 s between them.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncFollowerTest {
    /**
     * The lead's uptime runs this many milliseconds (100 s) ahead of the follower's, so the
     * follower's measured server time offset should come out near -100000.
     */
    private static final long LEAD_AHEAD = 100000;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final ZContext zmq = new ZContext();
    private ZMQ.Socket publisher;
    private volatile boolean leading = true;
    private CmsRun run;

    @Before
    public void lead() throws Exception {
        publisher = zmq.createSocket(SocketType.PUB);
        ZMQ.Socket responder = zmq.createSocket(SocketType.REP);
        // With a 100 ms receive timeout, recvStr returns null now and then, so the ping thread
        // rechecks leading and can end after stop.
        responder.setReceiveTimeOut(100);
        int port;
        // The follower is given only the publisher port, and the pings are answered on the next
        // port up. If that port is taken, both are released and another random pair is tried.
        while (true) {
            port = publisher.bindToRandomPort("tcp://127.0.0.1");
            try {
                responder.bind("tcp://127.0.0.1:" + (port + 1));
                break;
            } catch (ZMQException e) {
                publisher.unbind("tcp://127.0.0.1:" + port);
            }
        }
        Thread pings = new Thread(() -> {
            while (leading) {
                if (responder.recvStr() != null) {
                    // Both sides read the same process clock, so the answer differs from the
                    // follower's own uptime by LEAD_AHEAD plus the round trip.
                    responder.send(String.valueOf(SystemClock.uptimeMillis() + LEAD_AHEAD));
                }
            }
        });
        // A daemon thread never keeps the JVM alive if it is still waiting in recvStr.
        pings.setDaemon(true);
        pings.start();

        run = new CmsRun(folder);
        // the port is the player's own before it collects, so that the CMS's settings change only the group
        PreferenceManager.getDefaultSharedPreferences(run.context).edit().putString("syncPublisherPort", "" + port).commit();
        File display = new File(run.content, "display.xml");
        // The CMS's display settings gain the sync group and the same publisher port before the
        // commands element.
        Files.write(display.toPath(), new String(Files.readAllBytes(display.toPath()), StandardCharsets.UTF_8)
                .replace("<commands>", "<syncGroup type=\"string\">127.0.0.1</syncGroup><syncPublisherPort type=\"int\">"
                        + port + "</syncPublisherPort><commands>").getBytes(StandardCharsets.UTF_8));
        // the synced layout: one region of two widgets under the sync key "left"
        write("1.xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#ffffff\" code=\"circle\">"
                + "<region id=\"11\" syncKey=\"left\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\"><options/>"
                + widget(111, "circle.png") + widget(112, "square.png") + "</region></layout>");
        // Layout 1 is a sync event, so the follower does not play it on its own. Until the lead
        // starts it, the default layout 2 plays.
        write("schedule.xml", "<schedule><default file=\"2\"/><layout file=\"1\" fromdt=\"2000-01-01 00:00:00\""
                + " todt=\"2099-12-31 23:59:59\" priority=\"1\" scheduleid=\"1\" syncEvent=\"1\"/></schedule>");
        // This is a static. It is reset so that a nonzero value shows the follower has measured
        // this lead.
        Xibo.serverTimeOffset = 0;
    }

    private static String widget(int id, String image) {
        return "<media id=\"" + id + "\" type=\"image\" render=\"native\" duration=\"30\"><options><uri>" + image
                + "</uri></options><raw/></media>";
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(run.content, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stop() throws Exception {
        run.stop();
        // The ping loop ends only after the player has stopped pinging.
        leading = false;
        // 300 ms is longer than the 100 ms receive timeout, so the thread has left recvStr before
        // the context closes its sockets.
        Thread.sleep(300);
        zmq.close();
    }

    private SyncManager syncManager() {
        return run.player.get().displayManager.syncManager;
    }

    private Layout current() {
        return run.player.get().displayManager.layoutManager.currentLayout;
    }

    /** Publishes as the lead, the tick given on the lead's clock this many milliseconds from now. */
    private long publish(String json, long inMillis) {
        // The tick is on the lead's clock, and the return is the same moment on the follower's.
        // For example, uptime 5000 and inMillis 3000 give tick 108000 and a return of 8000.
        long tick = SystemClock.uptimeMillis() + LEAD_AHEAD + inMillis;
        // The message has two frames: the topic "M", then the JSON body.
        publisher.sendMore("M");
        // The video pause tick is 100 ms after the tick.
        publisher.send(json.replace("TICK", "" + tick).replace("PAUSE", "" + (tick + 100)));
        return tick - LEAD_AHEAD;
    }

    /** Runs the follower's clock in real time until the local tick. */
    private void until(long tick) throws InterruptedException {
        // Each step sleeps 50 ms of real time so the socket threads can run, then moves the looper
        // and the clock on 50 ms. The follower's uptime therefore keeps pace with the lead's
        // answers.
        while (SystemClock.uptimeMillis() < tick) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void aFollowerJoinsWhenItsGroupIsFirstSetThenStartsTheLeadsLayoutAndChangesWidgetsAtItsTicks() throws Exception {
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(1));
        run.start();
        // long before the next heartbeat (5 minutes)
        run.run(60, () -> syncManager().subscribed);
        assertTrue(syncManager().subscribed);

        run.run(90, () -> Xibo.serverTimeOffset != 0 && current() != null && current().layoutId == 2);
        // The tolerance of 500 ms allows for the ping round trip.
        assertEquals(-LEAD_AHEAD, Xibo.serverTimeOffset, 500);
        // the follower's own next layout is prepared first (2.5 s after a start)
        until(SystemClock.uptimeMillis() + 3000);

        long start = publish("{\"type\":\"StartSchedule\",\"scheduleId\":1,\"tick\":TICK}", 3000);
        // Half a second before the tick the lead's layout must not show yet; one second after, it
        // must.
        until(start - 500);
        assertNotEquals(1, current().layoutId);
        until(start + 1000);
        assertEquals(1, current().layoutId);
        assertEquals("111", current().regions.get(0).getCurrentMedia().mediaId);

        long change = publish("{\"type\":\"StartSequence\",\"scheduleId\":1,\"sequence\":1,\"region\":\"left\","
                + "\"tick\":TICK,\"videoPauseTick\":PAUSE}", 3000);
        until(change - 500);
        assertEquals("111", current().regions.get(0).getCurrentMedia().mediaId);
        until(change + 1000);
        assertEquals("112", current().regions.get(0).getCurrentMedia().mediaId);

        // With the lead back on its normal schedule, the follower returns to its own default
        // layout 2.
        publish("{\"type\":\"NormalSchedule\"}", 0);
        until(SystemClock.uptimeMillis() + 2000);
        assertEquals(2, current().layoutId);
    }
}
