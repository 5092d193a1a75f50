/*
 * Runs one full sync with the CMS. It reads the URL, key and display name from CmsSettingsPrefs,
 * gets the hardware id from the license manager, and calls register, required files and schedule
 * on an XmdsSoapClient in that order. CmsContentManager then syncs content from the required-files
 * and schedule results. After that, the three raw XML replies are written to private files and a
 * summary is saved to preferences. Any exception propagates out of syncNow, and because the files
 * and sync state are written last, a failure before them leaves the previous run's files and state
 * in place.
 */
package com.bratelix.playerlicensetest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

public class CmsSyncManager {

    private static final String FILE_REGISTER = "xmds_register.xml";
    private static final String FILE_REQUIRED_FILES = "xmds_required_files.xml";
    private static final String FILE_SCHEDULE = "xmds_schedule.xml";

    private final Context context;
    private final CmsSettingsPrefs cmsPrefs;
    private final PlayerLicenseManager licenseManager;
    private final OkHttpClient httpClient;

    public CmsSyncManager(Context context) {
        // The application context is kept rather than the caller's, since it is used later for
        // preferences, private files and package lookup.
        this.context = context.getApplicationContext();
        this.cmsPrefs = new CmsSettingsPrefs(this.context);
        // The license manager gets its own OkHttpClient, built with the license API URL, separate
        // from httpClient, which carries the SOAP calls.
        this.licenseManager = new PlayerLicenseManager(
                this.context,
                new PlayerLicenseApiClient(
                        new PlayerLicensePrefs(this.context).getApiBaseUrl(),
                        new OkHttpClient()
                )
        );
        this.httpClient = new OkHttpClient();
    }

    public CmsSyncResult syncNow() throws Exception {
        String baseUrl = cmsPrefs.getCmsBaseUrl();
        String key = cmsPrefs.getCmsSecretKey();
        String displayName = cmsPrefs.getDisplayName();

        // The device id is resolved before the settings are checked, so it is fetched even when
        // the sync is then refused for a missing URL or key.
        String hardwareId = licenseManager.resolveDeviceId();

        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(key)) {
            throw new IllegalStateException("Configure a URL e a chave do CMS antes de sincronizar.");
        }

        // Repeats the getter's default because a stored empty name is returned as is.
        if (TextUtils.isEmpty(displayName)) {
            displayName = "Air3 Player";
        }

        XmdsSoapClient soapClient = new XmdsSoapClient(
                baseUrl,
                key,
                hardwareId,
                displayName,
                "android",
                resolveClientVersion(),
                XmdsSoapClient.buildOperatingSystemJson(),
                httpClient
        );

        // Registration runs first, then required files, then the schedule. Any of these calls may
        // throw, which ends the sync with nothing saved.
        XmdsRegisterResult registerResult = soapClient.registerDisplay();
        XmdsRequiredFilesResult requiredFilesResult = soapClient.requiredFiles();
        XmdsScheduleResult scheduleResult = soapClient.schedule();

        CmsContentManager cmsContentManager = new CmsContentManager(context);
        CmsContentSyncResult contentSync = cmsContentManager.syncContent(
                soapClient,
                requiredFilesResult,
                scheduleResult
        );

        // MODE_PRIVATE replaces each file's previous contents on every run. A null rawXml would
        // throw inside writeFile after the content sync has already run.
        writeFile(FILE_REGISTER, registerResult.rawXml);
        writeFile(FILE_REQUIRED_FILES, requiredFilesResult.rawXml);
        writeFile(FILE_SCHEDULE, scheduleResult.rawXml);

        // "soap" labels the transport used. The code and message come from registration, the file
        // count from required files, and the layout count and default layout from the schedule.
        cmsPrefs.saveSyncState(
                "soap",
                registerResult.code,
                registerResult.message,
                requiredFilesResult.fileCount,
                scheduleResult.layoutCount,
                scheduleResult.defaultLayoutId
        );

        return new CmsSyncResult(registerResult, requiredFilesResult, scheduleResult, contentSync);
    }

    private void writeFile(String fileName, String content) throws Exception {
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Uses the app's versionName from its package info and falls back to "1.0" if the lookup
     * throws.
     */
    private String resolveClientVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }
}
