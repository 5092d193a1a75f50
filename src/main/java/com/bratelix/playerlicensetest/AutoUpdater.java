package com.bratelix.playerlicensetest;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONObject;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.XmdsSettings;
import upgrade.UpgradeState;

/**
 * The app's own update check, at every Player creation and off the UI thread: asks the server at the API base
 * URL (the one the licence client uses) for the latest build of this package above its version code and, when
 * there is one, downloads it, checks its MD5 and offers it to the install (UpgradeState.offer), outside the CMS
 * upgrade flow. While the offer waits (outside the upgrade window, before the display manager runs) the check runs
 * again each minute.
 */
public final class AutoUpdater {
    private static final String TAG = "AutoUpdater";
    /**
     * A single thread, so a check and its one-minute retry never run at once.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private AutoUpdater() {
    }

    public static void checkUpdate(Activity activity) {
        // The application context is kept so the background check does not hold on to the
        // activity.
        Context context = activity.getApplicationContext();
        // Once the player has started, so its display manager takes the install request
        new Handler(Looper.getMainLooper()).post(() -> executor.execute(() -> check(context)));
    }

    private static void check(Context context) {
        String baseUrl = new PlayerLicensePrefs(context).getApiBaseUrl();
        // With no server set, or an upgrade already running, nothing is checked and no retry is
        // scheduled.
        if (TextUtils.isEmpty(baseUrl) || UpgradeState.upgradeFlag.get()) {
            LogManager.getLogger(TAG).info("checkUpdate: not checked, %s", TextUtils.isEmpty(baseUrl) ? "no server set" : "an upgrade is running");
            return;
        }
        int versionCode = XmdsSettings.getVersionCode(context);
        try {
            // Trailing slashes are trimmed so the path joins with one slash: "…/v2//" gives
            // "…/v2/api/v1/player/updates/latest".
            HttpUrl url = HttpUrl.get(baseUrl.replaceAll("/+$", "") + "/api/v1/player/updates/latest").newBuilder()
                    .addQueryParameter("package", context.getPackageName())
                    .addQueryParameter("version_code", String.valueOf(versionCode))
                    .build();
            JSONObject latest;
            try (Response response = XmdsSettings.get(url.toString())) {
                // No content: no build newer than this one
                latest = response.code() == 204 ? null : new JSONObject(response.body().string());
            }
            // A reply whose version is not above the installed one also counts as up to date.
            if (latest == null || latest.getInt("version_code") <= versionCode) {
                LogManager.getLogger(TAG).info("checkUpdate: version %s is the latest", versionCode);
                return;
            }
            int code = latest.getInt("version_code");
            String md5 = latest.getString("md5");
            // The name carries the version code, so a download of the same build is found again
            // and reused while its MD5 matches.
            File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), context.getPackageName() + "-" + code + ".apk");
            if (!isBuild(apk, md5)) {
                // The download URL is resolved against the request URL, so a relative url works.
                try (Response response = XmdsSettings.get(url.resolve(latest.getString("url")).toString());
                     OutputStream out = new FileOutputStream(apk)) {
                    ByteStreams.copy(response.body().byteStream(), out);
                }
                if (!isBuild(apk, md5)) {
                    // The file is deleted so the next check downloads it again.
                    apk.delete();
                    throw new IOException("build " + code + " does not match its MD5 " + md5);
                }
                LogManager.getLogger(TAG).info("checkUpdate: build %s downloaded to %s", code, apk);
            }
            // While the offer waits, the check runs again in a minute
            if (!UpgradeState.offer(context, apk, code, null)) {
                executor.schedule(() -> check(context), 1, TimeUnit.MINUTES);
            }
        } catch (Exception e) {
            // A failure ends the check with no retry. Only a declined offer schedules one.
            LogManager.getLogger(TAG).error("checkUpdate: %s failed, e = %s", baseUrl, e.getMessage());
        }
    }

    private static boolean isBuild(File apk, String md5) throws IOException {
        // Hex digests are compared ignoring case. A missing file is never the build.
        return apk.isFile() && Files.asByteSource(apk).hash(Hashing.md5()).toString().equalsIgnoreCase(md5);
    }
}
