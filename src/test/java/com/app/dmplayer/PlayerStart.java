package com.app.dmplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import app.display2.MediaFiles;
import standin.devices.DeviceStandIns;
import uk.org.galrivio.alarms.ConfigurePlayerReceiver;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * The start: opens the launcher activity, Player, under Robolectric with the app's own manifest and resources,
 * runs the main looper in step with the clock for the given seconds, prints the log and the view tree, and saves
 * screenshots of the window into the build folder's start/. Like the system, it opens the activities and services the app
 * starts, fires due alarms and returns to the activity below one that finishes. Not a test: run it with the
 * README's start command.
 * <p>
 * Arguments (optional): {@code cmsAddress cmsKey [hardwareKey]}, sent first as the provisioning broadcast that
 * ConfigurePlayerReceiver takes, as a device's owner would.
 * <p>
 * -Dstart.activity=class opens another of the app's launcher activities (the console,
 * com.bratelix.playerlicensetest.MainActivity); -Dstart.steps=FILE names the steps a person takes (StartSteps).
 * With -Dstart.deviceOwner=true the app is the device owner, so its installs go through a PackageInstaller session,
 * which the start completes as the system would (InstallSession).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = PlayerStart.InstallSession.class)
public class PlayerStart {
    /** The archive of the last committed install session and its status receiver, until the start completes it. */
    private static volatile File committed;
    /**
     * Set before committed in commit, so host sees the receiver whenever it sees an archive.
     */
    private static volatile IntentSender statusReceiver;

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the arguments go through a system property.
        System.setProperty("start.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(PlayerStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when the run succeeded.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // Alarms fire as the looper's clock reaches them.
        ShadowAlarmManager.setAutoSchedule(true);
        Application application = RuntimeEnvironment.getApplication();
        // The device it plays (-Dstart.device=manufacturer/brand/model) and the vendor stand-ins its helper reaches
        String[] device = System.getProperty("start.device", "").split("/");
        // Only a full manufacturer/brand/model changes the device. The default "" splits to one
        // empty part and leaves the build as it is.
        if (device.length == 3) {
            ShadowBuild.setManufacturer(device[0]);
            ShadowBuild.setBrand(device[1]);
            ShadowBuild.setModel(device[2]);
        }
        new DeviceStandIns(application);
        MediaHost.install(application);
        if (Boolean.getBoolean("start.deviceOwner")) {
            shadowOf(application.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(application, DeviceAdmin.class));
        }
        // An empty property trims and splits to [""], of length 1, so no provisioning is sent.
        String[] arguments = System.getProperty("start.args", "").trim().split("\\s+");
        if (arguments.length >= 2) {
            Intent provisioning = new Intent(application, ConfigurePlayerReceiver.class)
                    .putExtra("cmsAddress", arguments[0])
                    .putExtra("cmsKey", arguments[1]);
            if (arguments.length >= 3) {
                provisioning.putExtra("hardwareKey", arguments[2]);
            }
            application.sendBroadcast(provisioning);
            // The receiver runs before the activity opens, so the activity starts with the
            // provisioned settings.
            shadowOf(Looper.getMainLooper()).idle();
        }

        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(System.getProperty("start.activity", Player.class.getName()));
        // The top of the stack is the shown activity; every step and screenshot uses it.
        stack.push(Robolectric.buildActivity(first).setup().visible());
        int toasts = 0;
        int seconds = Integer.getInteger("start.seconds", 20);
        File folder = new File(System.getProperty("start.dir", "target/start"));
        folder.mkdirs();
        StartSteps steps = new StartSteps(System.getProperty("start.steps", ""), folder);
        // Each tick is 100 ms of real time and 100 ms of looper time, so player time keeps pace
        // with the wall clock for seconds * 10 ticks.
        for (int tick = 1; tick <= seconds * 10; tick++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host(application, stack);
            // Only toasts shown since the last tick are printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Steps get the time in seconds; for example, tick 15 is 1.5.
            steps.run(tick / 10.0, stack.peek().get());
            MediaHost.finishPageLoads(stack.peek().get().getWindow().getDecorView());
            // A screenshot is taken every 50 ticks (5 s) and at the last tick, named by whole
            // seconds; for example, tick 50 writes screen-5s.png.
            if (tick % 50 == 0 || tick == seconds * 10) {
                screenshot(stack.peek().get().getWindow().getDecorView(), new File(folder, "screen-" + tick / 10 + "s.png"));
            }
        }
        System.out.println("view tree of " + stack.peek().get().getClass().getSimpleName() + ":");
        printTree(stack.peek().get().getWindow().getDecorView(), "  ");
        System.out.println("library: " + String.join(" ", new TreeSet<>(Arrays.asList(new File(MediaFiles.getLibraryPath(application)).list()))));
    }

    /** What the system would do: open the activities and services the app starts, close finished activities. */
    private static void host(Application application, Deque<ActivityController<? extends Activity>> stack) {
        // The install runs here, outside the looper call that committed the session.
        if (committed != null) {
            install(application, stack);
        }
        Intent service;
        // This drains the queue of started services; each gets a new instance.
        while ((service = shadowOf(application).getNextStartedService()) != null) {
            startService(service);
        }
        Intent next;
        while ((next = shadowOf(application).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = activityClass(application, next);
            if (type == null) {
                System.out.println("not opened (outside the app): " + next);
                continue;
            }
            // CLEAR_TASK closes every activity; otherwise only finishing ones on top are closed.
            boolean clearTask = (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            while (!stack.isEmpty() && (clearTask || stack.peek().get().isFinishing())) {
                stack.pop().pause().stop().destroy();
            }
            // The activity below is stopped, not destroyed, so it can come back when the new one
            // finishes.
            if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            System.out.println("opening " + type.getSimpleName());
            stack.push(Robolectric.buildActivity(type, next).setup().visible());
        }
        // The last activity is never popped, so start's stack.peek() always has one.
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            System.out.println("back to " + stack.peek().get().getClass().getSimpleName());
            // restart runs onRestart and onStart before the resume.
            stack.peek().restart().resume().visible();
        }
    }

    /**
     * What the system does with a committed install session: an archive of the app's own package is installed, so
     * the package takes its version, the app's process ends (its activities close) and the replaced app gets
     * MY_PACKAGE_REPLACED; then the session's status goes to its receiver, with EXTRA_STATUS as the system sends it.
     */
    private static void install(Application application, Deque<ActivityController<? extends Activity>> stack) {
        PackageInfo archive = application.getPackageManager().getPackageArchiveInfo(committed.getPath(), 0);
        // Only an archive of this app's own package counts. An unparsable file or another package
        // is refused with STATUS_FAILURE_INVALID.
        boolean installed = archive != null && archive.packageName.equals(application.getPackageName());
        // Cleared first, so a failure below does not repeat the install on the next pass.
        committed = null;
        System.out.println("installer: " + (installed ? "installed version " + archive.versionCode : "not a build of this app, refused"));
        if (installed) {
            PackageInfo info = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
            info.versionCode = archive.versionCode;
            info.versionName = archive.versionName;
            // Only the top activity is running; the ones below are already stopped. All are
            // destroyed, as the process ends.
            stack.peek().pause().stop();
            while (!stack.isEmpty()) {
                stack.pop().destroy();
            }
            // An activity the app starts on this broadcast is opened by host's loop in the same
            // pass.
            application.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(application.getPackageName()));
            // The package-replaced receivers run before the status is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            statusReceiver.sendIntent(application, 0, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, installed ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID)
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, installed ? "INSTALL_SUCCEEDED" : "INSTALL_FAILED_INVALID_APK")
                    .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, application.getPackageName()), null, null);
            shadowOf(Looper.getMainLooper()).idle();
            // This prints what the app recorded on receiving the status.
            System.out.println("installer: status sent; status text: " + PlayerSettings.statusText.trim() + "; installed MD5: "
                    + PreferenceManager.getDefaultSharedPreferences(application).getString("installedUpgradeMd5", ""));
        } catch (IntentSender.SendIntentException e) {
            System.out.println("installer: status not sent: " + e);
        }
    }

    /** The system's side of an install session: what the app writes is kept as the archive, the commit is held for the start. */
    @Implements(PackageInstaller.Session.class)
    public static class InstallSession extends ShadowPackageInstaller.ShadowSession {
        private File archive;

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            // Each openWrite starts a new file, so only the last written one is committed.
            archive = File.createTempFile("session-", ".apk");
            archive.deleteOnExit();
            return new FileOutputStream(archive);
        }

        @Implementation
        protected void commit(IntentSender receiver) {
            statusReceiver = receiver;
            // The commit is only recorded; host installs the archive on its next pass.
            committed = archive;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Application application, Intent intent) {
        ComponentName component = intent.getComponent();
        // Intents with no component, or for another package, are not opened.
        if (component == null || !component.getPackageName().equals(application.getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            // An intent without a component throws here and is printed as not started.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("starting service " + type.getSimpleName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (Exception e) {
            System.out.println("service not started: " + intent + ": " + e);
        }
    }

    static void screenshot(View root, File file) throws Exception {
        // Before layout the window has no size, and createBitmap rejects a zero width or height.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + file);
    }

    static void printTree(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text + " " + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
