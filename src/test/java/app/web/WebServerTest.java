package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.display2.DisplayManager2;
import app.display2.MediaFiles;
import app.display2.Region;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;

/** The local web server's routes: webhooks fire the layout's action and change a widget's duration; a data connector's page and data. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File library;
    private int port;
    private ActivityController<Player> player;

    @Before
    public void playing() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed at once so the player's
        // web server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", "http://localhost:1")
                .putString("serverKey", "key")
                .putString("hardwareKey", "hw")
                .putString("serverPort", String.valueOf(port))
                .commit();
        // the settings are statics: this test's port, not the last test's
        PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(context), context, true);
        library = new File(MediaFiles.getLibraryPath(context));
        // layout 1 plays two image widgets and goes to the layout of code "two" on the webhook "go"
        write("1.xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\"><options/>"
                + image(101) + image(102) + "</region><actions><action id=\"1\" actionType=\"navLayout\" triggerType=\"webhook\""
                + " triggerCode=\"go\" source=\"layout\" sourceId=\"1\" target=\"screen\" layoutCode=\"two\"/></actions></layout>");
        write("2.xlf", "<layout width=\"1920\" height=\"1080\"><region id=\"2\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\"><options/>"
                + image(201) + "</region></layout>");
        // This maps the code "two" to layout 2, the target of layout 1's webhook action.
        MediaFiles.getInstance(context).layoutCodes.put("two", 2);
        // The connector's script is empty; the test sets its data through the bridge itself.
        write("connector.js", "");
        write("schedule.xml", "<schedule><default file=\"2\"/>"
                + "<layout file=\"1\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\" priority=\"1\" scheduleid=\"1\"/>"
                + "<dataConnectors><connector scheduleid=\"5\" dataSetId=\"7\" js=\"connector.js\" priority=\"0\""
                + " fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\"/></dataConnectors></schedule>");
        // A real 16x9 PNG gives the image widgets a file they can show.
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(library, "green.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CmsRun.licensed(context);
        player = Robolectric.buildActivity(Player.class).setup();
        // 25 seconds of player time let the schedule load and layout 1 start.
        run(25);
    }

    private static String image(int id) {
        return "<media id=\"" + id + "\" type=\"image\" render=\"native\" duration=\"100\"><options><uri>green.png</uri></options><raw/></media>";
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(library, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void run(int seconds) throws InterruptedException {
        // Each step sleeps 20 ms of real time and moves the looper 100 ms, so run(25) is 25 s of
        // player time in about 5 s of real time.
        for (int step = 0; step < seconds * 10; step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The body of the web server's answer, as a page or an outside caller gets it. */
    private String http(String method, String path) throws IOException {
        // Full URLs, such as the one the connector's page loaded, are used as given; bare paths go
        // to this test's port.
        HttpURLConnection connection = (HttpURLConnection) new URL(path.startsWith("http") ? path : "http://localhost:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // Answers of 400 and above carry their body on the error stream, since getInputStream
        // throws for them.
        return new String((connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    private Region region() {
        return player.get().displayManager.layoutManager.currentLayout.regions.get(0);
    }

    @After
    public void stop() {
        CmsRun.stop(player);
    }

    @Test
    public void aWebhookOverHttpFiresTheLayoutsAction() throws Exception {
        DisplayManager2 displayManager = player.get().displayManager;
        assertEquals(1, displayManager.layoutManager.currentLayout.layoutId);
        // restarted as the heartbeat does when its status check fails: the running server gives up its port
        displayManager.startWebServer();
        assertTrue(displayManager.webServer.isAlive());

        assertEquals("OK", http("POST", "/trigger?trigger=go"));
        run(3);

        assertEquals(2, displayManager.layoutManager.currentLayout.layoutId);
    }

    @Test
    public void aDurationWebhookExtendsAndExpiresAWidget() throws Exception {
        assertEquals("101", region().getCurrentMedia().mediaId);

        // The widget's duration of 100 s plus 30 gives the 130 checked below.
        http("POST", "/duration/extend?id=101&duration=30");
        run(1);
        assertEquals(130, region().getCurrentMedia().durationSeconds);

        // Expiry ends widget 101 long before its 100 s, so the region moves on to 102 within two
        // seconds.
        http("POST", "/duration/expire?id=101");
        run(2);
        assertEquals("102", region().getCurrentMedia().mediaId);
    }

    @Test
    public void aDataConnectorsPageAndItsDataAreServed() throws Exception {
        DataConnector connector = player.get().displayManager.dataConnectors.get(0);
        WebView page = connector.webView;
        String url = shadowOf(page).getLastLoadedUrl();
        // The page is loaded from the local web server, whose script it references.
        assertTrue(url.endsWith("/data_connector.html?js=connector.js"));
        assertTrue(http("GET", url).contains("xiboDC.js"));
        assertTrue(http("GET", "/xiboDC.js").contains("initialise"));

        // the connector's script sets its data through the bridge
        ((DataConnectorInterface) shadowOf(page).getJavascriptInterface("Android")).setData("7", "[12]");

        // Data set 7 is the connector's dataSetId in the schedule.
        assertEquals("[12]", http("GET", "/localdata/7"));
    }
}
