package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bratelix.playerlicensetest.PlayerLicensePrefs;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.update.StandInUpdates;
import uk.org.galrivio.xmds.CmsRun;
import uk.org.galrivio.xmds.PlayerSettings;
import upgrade.UpgradeState;

/** Builds reach the install: the one the CMS offers in its display settings, and the one the update check finds. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The apk's content; its MD5 is what pendingUpgradeMd5 and installedUpgradeMd5 are compared
     * with.
     */
    private static final byte[] BUILD = "build 2 of the player".getBytes(StandardCharsets.UTF_8);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private CmsRun run;
    private StandInUpdates updates;

    @Before
    public void freshSettings() {
        // the settings and the upgrade flag are statics: start each test from this test's (empty) preferences
        PlayerSettings.loadFromPreferences(prefs, context, true);
        UpgradeState.upgradeFlag.set(false);
        // empty means no upgrade message yet: the tests below wait for it to turn non-empty.
        PlayerSettings.upgradeMessage = "";
    }

    /** The stand-in CMS's content: a copy of the shipped content, offering build 2 with the display settings added. */
    private void cmsContent(String settings) throws Exception {
        run = new CmsRun(folder);
        // named package-version: -2 is build 2, matching the ",2" the display settings offer.
        Files.write(new File(run.content, "com.app.dmplayer-2.apk").toPath(), BUILD);
        File display = new File(run.content, "display.xml");
        // the settings go in just before the closing </display> tag of the shipped display.xml.
        Files.write(display.toPath(), new String(Files.readAllBytes(display.toPath()), StandardCharsets.UTF_8)
                .replace("</display>", settings + "</display>").getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the stand-in CMS and the player provisioned with it, and runs them, with the services it starts, until done (a minute at most). */
    private void play(BooleanSupplier done) throws Exception {
        run.start();
        run.run(60, done);
    }

    /** The device commands the player ran, recorded by their stand-ins. */
    private static String commands() {
        try {
            return new String(Files.readAllBytes(new File("target/device/commands.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // no log yet reads as no commands run, so a wait on it goes on.
            return "";
        }
    }

    @After
    public void stop() {
        run.stop();
        if (updates != null) {
            updates.stop();
        }
    }

    @Test
    public void theBuildTheCmsOffersIsInstalledThroughTheDevicesInstaller() throws Exception {
        // upgradeApk is "file,versionCode": com.app.dmplayer-2.apk at version 2.
        cmsContent("<upgradeApk type=\"string\">com.app.dmplayer-2.apk,2</upgradeApk>");

        // the install is pointed at the offered file in the player's library under its files
        // folder.
        String apk = new File(context.getFilesDir(), "library/com.app.dmplayer-2.apk").getPath();
        play(() -> commands().contains("pm install -r -d " + apk));
        assertEquals(apk, run.install.getStringExtra("apkLocation"));
        assertEquals(2, run.install.getIntExtra("apkVersionCode", 0));
        assertEquals(Hashing.md5().hashBytes(BUILD).toString(), prefs.getString("pendingUpgradeMd5", ""));
        // the install is asked of the device's package manager, here its stand-in
        assertTrue(commands().contains("pm install -r -d " + apk));
    }

    @Test
    public void anOfferOutsideTheUpgradeWindowWaits() throws Exception {
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm");
        // a window from two to three hours ahead, so now falls outside it; near midnight it wraps,
        // e.g. at 23:00 it is 01:00 to 02:00, still not now.
        cmsContent("<upgradeApk type=\"string\">com.app.dmplayer-2.apk,2</upgradeApk>"
                + "<updateStartWindow type=\"string\">" + LocalTime.now().plusHours(2).format(time) + "</updateStartWindow>"
                + "<updateEndWindow type=\"string\">" + LocalTime.now().plusHours(3).format(time) + "</updateEndWindow>");

        play(() -> !PlayerSettings.upgradeMessage.isEmpty());
        assertNull(run.install);
        assertEquals("Build 2 waits for the upgrade window", PlayerSettings.getUpgradeMessage());
        // no pending MD5: the offer was not taken up.
        assertEquals("", prefs.getString("pendingUpgradeMd5", ""));
    }

    @Test
    public void anOfferOfTheInstalledBuildIsSkipped() throws Exception {
        // the installed MD5 equals the offered build's, so the offer counts as installed.
        prefs.edit().putString("installedUpgradeMd5", Hashing.md5().hashBytes(BUILD).toString()).commit();
        cmsContent("<upgradeApk type=\"string\">com.app.dmplayer-2.apk,2</upgradeApk>");

        play(() -> !PlayerSettings.upgradeMessage.isEmpty());
        assertNull(run.install);
        assertEquals("Build 2 is installed", PlayerSettings.getUpgradeMessage());
    }

    @Test
    public void theUpdateCheckFindsANewerBuildAndHandsItToTheInstall() throws Exception {
        File builds = folder.newFolder("builds");
        // builds 1 and 3 on the update server; the newer, 3, is the one expected at the install.
        Files.write(new File(builds, "com.app.dmplayer-1.apk").toPath(), "build 1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(builds, "com.app.dmplayer-3.apk").toPath(), "build 3".getBytes(StandardCharsets.UTF_8));
        updates = new StandInUpdates(builds).start(0);
        new PlayerLicensePrefs(context).setApiBaseUrl(updates.address());
        // no upgradeApk in the display settings, so the install can come only from the update
        // check.
        cmsContent("");

        play(() -> run.install != null);
        assertEquals(3, run.install.getIntExtra("apkVersionCode", 0));
        assertEquals("build 3", new String(Files.readAllBytes(new File(run.install.getStringExtra("apkLocation")).toPath()), StandardCharsets.UTF_8));
        // outside the CMS upgrade flow
        assertEquals("", prefs.getString("pendingUpgradeMd5", ""));
    }
}
