package com.app.dmplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

import com.bratelix.playerlicensetest.PlayerLicensePrefs;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

/**
 * What a person does during the start, read from the file that -Dstart.steps names: one step a line,
 * "SECONDS ACTION [TEXT]", run in the window in front (the dialog on top, else the activity) once the start has run
 * that long, one step a tick. Actions: menu TITLE (picks it from the options menu), key NAME (presses KEYCODE_NAME),
 * click TEXT (the view with that id, or the view or list row showing it), type [ID] TEXT (into the edit field with
 * that id, else the first one), touch X Y (touches the window at x,y), bridge CALLS (a data connector page's calls
 * "method|arg|..." separated by ';'), back, show (prints the window's views and saves a screenshot of it), post EVENT
 * (posts a new events.EVENT, as a push from the CMS would), set KEY=VALUE (one of the console's CMS settings, in
 * AIR3_PLAYER_CMS, or api_base_url, the server address the console's first field keeps; no licence state).
 */
final class StartSteps {
    /**
     * One parsed line per step, oldest first: [0] is the time in seconds, [1] the action and [2],
     * if present, the rest of the line.
     */
    private final Deque<String[]> steps = new ArrayDeque<>();
    private final File folder;

    /**
     * An empty file name means no steps at all.
     */
    StartSteps(String file, File folder) throws Exception {
        this.folder = folder;
        if (!file.isEmpty()) {
            for (String line : Files.readAllLines(new File(file).toPath())) {
                // Only a '#' in the very first column marks a comment, because the check runs on
                // the untrimmed line.
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    // The limit of 3 keeps the text whole, so "5 type name Ann Lee" gives ["5",
                    // "type", "name Ann Lee"].
                    steps.add(line.trim().split("\\s+", 3));
                }
            }
        }
    }

    /** Runs the next step if the start has run until its time. */
    void run(double seconds, Activity activity) throws Exception {
        String[] step = steps.peek();
        // Only the head is checked, so steps run in file order and at most one per call. A line
        // whose time is earlier than the line before it waits behind that line. A time that is not
        // a number throws here.
        if (step == null || Double.parseDouble(step[0]) > seconds) {
            return;
        }
        // The step is removed before it runs, so a step that throws is not tried again.
        steps.remove();
        String text = step.length > 2 ? step[2] : "";
        System.out.println("step at " + seconds + "s: " + String.join(" ", step));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed. In that case the activity's window is the
        // one in front.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        switch (step[1]) {
            case "menu":
                RoboMenu menu = new RoboMenu(activity);
                // The menu is built afresh for every step, and every item whose title matches
                // exactly is selected.
                activity.onCreateOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (text.contentEquals(item.getTitle())) {
                        activity.onOptionsItemSelected(item);
                    }
                }
                break;
            case "key":
                // A down event followed by an up event makes one full press. The name is what
                // follows KEYCODE_, as in "key DPAD_CENTER".
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + text)));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.keyCodeFromString("KEYCODE_" + text)));
                break;
            case "click":
                // The id is tried first, so a name that is both an id and a shown text clicks the
                // view with that id.
                if (byId(root, text) != null) {
                    byId(root, text).performClick();
                } else if (!click(root, text)) {
                    System.out.println("nothing shows " + text);
                }
                break;
            case "type":
                // The first word counts as an id only if it names an edit field. Otherwise the
                // whole text, first word included, goes into the first edit field of the window.
                String[] field = text.split(" ", 2);
                if (byId(root, field[0]) instanceof EditText) {
                    ((EditText) byId(root, field[0])).setText(field.length > 1 ? field[1] : "");
                } else {
                    ((EditText) find(root, EditText.class)).setText(text);
                }
                break;
            case "set":
                // The value is everything after the first '=', so it may itself contain '='.
                if (text.startsWith("api_base_url=")) {
                    new PlayerLicensePrefs(activity).setApiBaseUrl(text.substring(text.indexOf('=') + 1));
                    break;
                }
                // The text must contain '=': the key is what comes before the first one. The
                // commit writes the value before the next step can read it.
                activity.getSharedPreferences("AIR3_PLAYER_CMS", 0).edit()
                        .putString(text.substring(0, text.indexOf('=')), text.substring(text.indexOf('=') + 1)).commit();
                break;
            case "touch":
                String[] at = text.split(" ");
                long now = SystemClock.uptimeMillis();
                activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, Float.parseFloat(at[0]), Float.parseFloat(at[1]), 0));
                break;
            case "bridge":
                // Only the activity's window is searched, even when a dialog is in front.
                bridge(activity.getWindow().getDecorView(), text);
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "show":
                PlayerStart.printTree(root, "  ");
                // Seconds are rounded to name the file, so shows at 11.6 s and 12.4 s both write
                // step-12s.png.
                PlayerStart.screenshot(root, new File(folder, "step-" + Math.round(seconds) + "s.png"));
                break;
            case "post":
                // The class must sit in the events package and have a no-argument constructor.
                EventBus.getDefault().post(Class.forName("events." + text).getDeclaredConstructor().newInstance());
                break;
            default:
                // An unknown action stops the run, and its step is already gone.
                throw new IllegalArgumentException("Unknown step " + step[1]);
        }
    }

    /**
     * What a data connector page does once loaded, as a web view here runs no script: the page is fetched from its
     * url and finished, then its script's calls ("method|arg|..." separated by ';') reach the bridge "Android".
     */
    private static void bridge(View view, String calls) throws Exception {
        // Every web view in the tree that has the "Android" bridge gets the calls, and the
        // children of such a view are not searched.
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface("Android") != null) {
            WebView webView = (WebView) view;
            // The page is really fetched from its last loaded url, but its body is printed only on
            // HTTP 200.
            String url = shadowOf(webView).getLastLoadedUrl();
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            System.out.println("connector page " + url + ": HTTP " + page.getResponseCode()
                    + (page.getResponseCode() == 200 ? "\n" + new String(page.getInputStream().readAllBytes()) : ""));
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            Object android = shadowOf(webView).getJavascriptInterface("Android");
            for (String call : calls.split(";")) {
                // The limit of -1 keeps trailing empty arguments, so "setName|" calls setName with
                // "".
                String[] parts = call.split("\\|", -1);
                for (Method method : android.getClass().getMethods()) {
                    // Methods are matched by name and argument count, and every overload that
                    // matches is invoked.
                    if (method.getName().equals(parts[0]) && method.getParameterCount() == parts.length - 1) {
                        Object[] args = new Object[parts.length - 1];
                        for (int i = 0; i < args.length; i++) {
                            // int parameters are parsed from the text, and every other parameter
                            // gets the raw text.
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

    /** The view of the window with the app's id of that name, if any. */
    private static View byId(View root, String name) {
        // getIdentifier gives 0 for a name with no such id, as with "click OK", and that case
        // returns null.
        int id = root.getResources().getIdentifier(name, "id", root.getContext().getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    /** Clicks the view showing the text, or the row of a list showing it (rows scrolled out of sight too). */
    private static boolean click(View view, String text) {
        // Rows are built from the adapter with no view to reuse, so rows out of sight match too.
        // Only the first matching row is clicked.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int position = 0; position < list.getCount(); position++) {
                View row = list.getAdapter().getView(position, null, list);
                if (find(row, text) != null) {
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
            }
        } else if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The click climbs to the nearest clickable ancestor. If there is none, the search
            // ends with false.
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.isClickable()) {
                    return target.performClick();
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first view of the type, or showing the text. */
    private static View find(View view, Object wanted) {
        // A class matches by instance and a string by exact, case-sensitive text, found depth
        // first in tree order.
        if (wanted instanceof Class && ((Class<?>) wanted).isInstance(view)
                || view instanceof TextView && wanted instanceof String && ((String) wanted).contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
