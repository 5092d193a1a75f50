package com.app.dmplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import uk.org.galrivio.alarms.ConfigurePlayerReceiver;
import uk.org.galrivio.player.Player;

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
 * com.bratelix.playerlicensetest.MainActivity). -Dstart.steps=a,b,... is the user's input, one batch every 5 s after
 * the screenshot: "viewId=text" types into a view of the top activity, "setting:key=value" sets one of the
 * console's settings (AIR3_PLAYER_CMS, no licence state), "viewId" taps the view and ends the batch, an empty step
 * waits. -Dstart.bridge=method|arg|...;... are the calls of the data connector pages' scripts, made at second
 * -Dstart.bridgeAt (default 10).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PlayerStart {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the arguments go through a system property.
        System.setProperty("start.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(PlayerStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ShadowAlarmManager.setAutoSchedule(true);
        Application application = RuntimeEnvironment.getApplication();
        String[] arguments = System.getProperty("start.args", "").trim().split("\\s+");
        if (arguments.length >= 2) {
            Intent provisioning = new Intent(application, ConfigurePlayerReceiver.class)
                    .putExtra("cmsAddress", arguments[0])
                    .putExtra("cmsKey", arguments[1]);
            if (arguments.length >= 3) {
                provisioning.putExtra("hardwareKey", arguments[2]);
            }
            application.sendBroadcast(provisioning);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(System.getProperty("start.activity", Player.class.getName()));
        stack.push(Robolectric.buildActivity(first).setup().visible());
        String input = System.getProperty("start.steps", "");
        String[] steps = input.isEmpty() ? new String[0] : input.split(",", -1);
        int step = 0;
        int toasts = 0;
        int seconds = Integer.getInteger("start.seconds", 20);
        File folder = new File(System.getProperty("start.dir", "target/start"));
        folder.mkdirs();
        for (int tick = 1; tick <= seconds * 10; tick++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host(application, stack);
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (tick % 50 == 0 || tick == seconds * 10) {
                screenshot(stack.peek().get(), new File(folder, "screen-" + tick / 10 + "s.png"));
                step = input(application, stack.peek().get(), steps, step);
            }
            if (tick == Integer.getInteger("start.bridgeAt", 10) * 10 && !System.getProperty("start.bridge", "").isEmpty()) {
                bridge(stack.peek().get().getWindow().getDecorView(), System.getProperty("start.bridge"));
            }
        }
        System.out.println("view tree of " + stack.peek().get().getClass().getSimpleName() + ":");
        printTree(stack.peek().get().getWindow().getDecorView(), "  ");
    }

    /** Runs the steps from the given one up to the next tap; gives the step after it. */
    private static int input(Application application, Activity activity, String[] steps, int step) {
        while (step < steps.length) {
            String input = steps[step++];
            int equals = input.indexOf('=');
            if (equals < 0) {
                if (!input.isEmpty()) {
                    System.out.println("view tree of " + activity.getClass().getSimpleName() + ":");
                    printTree(activity.getWindow().getDecorView(), "  ");
                    System.out.println("tapping " + input);
                    view(activity, input).performClick();
                }
                return step;
            } else if (input.startsWith("setting:")) {
                application.getSharedPreferences("AIR3_PLAYER_CMS", 0).edit()
                        .putString(input.substring(8, equals), input.substring(equals + 1)).commit();
            } else {
                ((TextView) view(activity, input.substring(0, equals))).setText(input.substring(equals + 1));
            }
        }
        return step;
    }

    /**
     * What a data connector page does once loaded, as a web view here runs no script: the page is fetched from its
     * url and finished, then its script's calls ("method|arg|..." separated by ';') reach the bridge "Android".
     */
    private static void bridge(View view, String calls) throws Exception {
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface("Android") != null) {
            WebView webView = (WebView) view;
            String url = shadowOf(webView).getLastLoadedUrl();
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            System.out.println("connector page " + url + ": HTTP " + page.getResponseCode()
                    + (page.getResponseCode() == 200 ? "\n" + new String(page.getInputStream().readAllBytes()) : ""));
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            Object android = shadowOf(webView).getJavascriptInterface("Android");
            for (String call : calls.split(";")) {
                String[] parts = call.split("\\|", -1);
                for (Method method : android.getClass().getMethods()) {
                    if (method.getName().equals(parts[0]) && method.getParameterCount() == parts.length - 1) {
                        Object[] args = new Object[parts.length - 1];
                        for (int i = 0; i < args.length; i++) {
                            args[i] = method.getParameterTypes()[i] == int.class ? Integer.valueOf(parts[i + 1]) : parts[i + 1];
                        }
                        System.out.println("bridge " + call + " -> " + method.invoke(android, args));
                    }
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                bridge(((ViewGroup) view).getChildAt(i), calls);
            }
        }
    }

    private static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** What the system would do: open the activities and services the app starts, close finished activities. */
    private static void host(Application application, Deque<ActivityController<? extends Activity>> stack) {
        Intent service;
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
            boolean clearTask = (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            while (!stack.isEmpty() && (clearTask || stack.peek().get().isFinishing())) {
                stack.pop().pause().stop().destroy();
            }
            if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            System.out.println("opening " + type.getSimpleName());
            stack.push(Robolectric.buildActivity(type, next).setup().visible());
        }
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            System.out.println("back to " + stack.peek().get().getClass().getSimpleName());
            stack.peek().restart().resume().visible();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Application application, Intent intent) {
        ComponentName component = intent.getComponent();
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
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("starting service " + type.getSimpleName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (Exception e) {
            System.out.println("service not started: " + intent + ": " + e);
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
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

    private static void printTree(View view, String indent) {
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
