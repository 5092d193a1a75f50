package com.bratelix.playerlicensetest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.cms.StandInCms;
import standin.pairing.StandInPairing;

/** The console syncs with the stand-in CMS, pairs by code with the stand-in pairing service and plays what it synced. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsoleTest {
    /**
     * Each test gets a new folder for what the CMS receives.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private StandInCms cms;
    private MainActivity console;

    @Before
    public void start() throws Exception {
        cms = new StandInCms(new File("stubs/content"), folder.newFolder("received"), "stand-in-key").start(0);
        // visible() lays the views out, which the size and pixel checks below rely on.
        console = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    @After
    public void stop() {
        cms.stop();
    }

    private void type(int id, String text) {
        ((TextView) console.findViewById(id)).setText(text);
    }

    /** Taps the button and waits until the console's work is done (its buttons are enabled again). */
    private String tap(int id) throws InterruptedException {
        console.findViewById(id).performClick();
        // This waits at most 500 × 20 ms = 10 s. Idling the main looper lets the posted results
        // reach the views. If the button is still disabled after that, the result text is returned
        // as it stands.
        for (int step = 0; step < 500 && !console.findViewById(id).isEnabled(); step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) console.findViewById(R.id.resultView)).getText().toString();
    }

    @Test
    public void syncRegistersDownloadsTheFilesAndReportsTheCounts() throws Exception {
        type(R.id.cmsBaseUrlInput, cms.address());
        // With an empty key no sync runs, and only the toast says why.
        type(R.id.cmsSecretKeyInput, "");
        tap(R.id.syncCmsButton);
        assertEquals("Informe a URL e a chave do CMS para o modo manual.", ShadowToast.getTextOfLatestToast());

        type(R.id.cmsSecretKeyInput, "stand-in-key");
        String result = tap(R.id.syncCmsButton);
        // The counts below follow from the files in stubs/content.
        assertTrue(result, result.contains("register_code=READY\n"));
        assertTrue(result, result.contains("required_files=4\nrequired_layouts=2\nschedule_layouts=1\ndefault_layout=2\n"
                + "downloaded_files=4\nreused_files=0\nplaylist_items=1"));
        File library = new File(context.getFilesDir(), "cms_content");
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/1.xlf").toPath()), Files.readAllBytes(new File(library, "1.xlf").toPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/circle.png").toPath()), Files.readAllBytes(new File(library, "circle.png").toPath()));

        // a second sync keeps the files it already has
        assertTrue(tap(R.id.syncCmsButton).contains("downloaded_files=0\nreused_files=4\n"));
    }

    @Test
    public void aFileRowWithoutASizeIsDownloadedWhole() throws Exception {
        XmdsSoapClient client = new XmdsSoapClient(cms.address(), "stand-in-key", "console", "console", "android", "1", "{}", new OkHttpClient());
        // A size of 0 downloads the whole file.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/1.xlf").toPath()), client.downloadFile("1", "layout", 0));
    }

    @Test
    public void pairingByCodeFillsTheCmsAddressAndKeyAndSyncs() throws Exception {
        StandInPairing pairing = new StandInPairing(cms.address(), "stand-in-key").start(0);
        try {
            context.getSharedPreferences("AIR3_PLAYER_CMS", 0).edit().putString("pairing_service_url", pairing.address()).commit();
            // The first result line reads "codigo=<code>".
            String userCode = tap(R.id.generateCodeButton).split("\n")[0].substring("codigo=".length());

            // Before the code is authorised, completing the pairing only reports pending.
            assertTrue(tap(R.id.completePairingButton).contains("status=pending"));
            pairing.authorise(userCode);
            String result = tap(R.id.completePairingButton);

            assertTrue(result, result.contains("cms=" + cms.address() + "\nregister_code=READY\n"));
            assertEquals(cms.address(), ((TextView) console.findViewById(R.id.cmsBaseUrlInput)).getText().toString());
            assertEquals("stand-in-key", ((TextView) console.findViewById(R.id.cmsSecretKeyInput)).getText().toString());
            // A pairing that succeeds clears the pending code.
            assertEquals("", new CmsSettingsPrefs(context).getPendingUserCode());
        } finally {
            pairing.stop();
        }
    }

    @Test
    public void theSmallPlayerDrawsTheSyncedLayout() throws Exception {
        type(R.id.cmsBaseUrlInput, cms.address());
        type(R.id.cmsSecretKeyInput, "stand-in-key");
        tap(R.id.syncCmsButton);
        console.findViewById(R.id.openPlayerButton).performClick();

        // Opening the player only records the intent, and the player activity is built from that
        // intent.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(context).getNextStartedActivity())
                .setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        // layout 1, scheduled now: one region over the whole 1920x1080 layout, showing circle.png (a red disc on white)
        ViewGroup canvas = player.findViewById(R.id.playerCanvas);
        View content = player.findViewById(android.R.id.content);
        // At mdpi the 960×540 dp window is 960×540 px, the same 16:9 as the 1920×1080 layout, so
        // the canvas fills the content height.
        assertEquals(content.getHeight(), canvas.getHeight());
        assertEquals(1, canvas.getChildCount());
        assertEquals(canvas.getHeight(), canvas.getChildAt(0).getHeight());
        // Reading pixels needs the native graphics mode set on the class.
        Bitmap drawn = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(drawn));
        int middle = drawn.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2);
        // The check allows a range rather than pure red, since the disc is scaled to half size.
        assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.green(middle) < 80);
        assertEquals(Color.WHITE, drawn.getPixel(10, 10));
    }
}
