/*
 * Wraps one private SharedPreferences file holding the player's CMS settings, the pairing code
 * awaiting confirmation, and the outcomes of the last probe and the last sync. Each getter returns
 * a fixed default when its key was never written: an empty string, 0, false, or "Air3 Player" for
 * the display name. Each save method writes its related keys through one editor and ends with
 * apply, so the group changes together in memory while the disk write happens in the background.
 * clearAll wipes every key, after which every getter returns its default again.
 */
package com.bratelix.playerlicensetest;

import android.content.Context;
import android.content.SharedPreferences;

public class CmsSettingsPrefs {

    /**
     * Values already stored on a device are looked up by this file name and these key strings.
     * Renaming any of them makes the stored values unreachable, and the getters then return their
     * defaults.
     */
    private static final String PREFS_NAME = "AIR3_PLAYER_CMS";

    private static final String KEY_CMS_BASE_URL = "cms_base_url";
    private static final String KEY_CMS_SECRET_KEY = "cms_secret_key";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_PENDING_USER_CODE = "pending_user_code";
    private static final String KEY_PENDING_DEVICE_CODE = "pending_device_code";
    private static final String KEY_PENDING_CODE_TIMEOUT = "pending_code_timeout";
    private static final String KEY_START_ON_BOOT = "start_on_boot";
    private static final String KEY_PAIRING_SERVICE_URL = "pairing_service_url";

    private static final String KEY_LAST_PAIRING_MESSAGE = "last_pairing_message";
    private static final String KEY_LAST_PROBE_SUMMARY = "last_probe_summary";
    private static final String KEY_LAST_PROBE_URL = "last_probe_url";
    private static final String KEY_LAST_PROBE_CODE = "last_probe_code";
    private static final String KEY_LAST_SYNC_TRANSPORT = "last_sync_transport";
    private static final String KEY_LAST_SYNC_CODE = "last_sync_code";
    private static final String KEY_LAST_SYNC_MESSAGE = "last_sync_message";
    private static final String KEY_LAST_SYNC_FILE_COUNT = "last_sync_file_count";
    private static final String KEY_LAST_SYNC_LAYOUT_COUNT = "last_sync_layout_count";
    private static final String KEY_LAST_SYNC_DEFAULT_LAYOUT = "last_sync_default_layout";

    private final SharedPreferences prefs;

    public CmsSettingsPrefs(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getCmsBaseUrl() {
        return prefs.getString(KEY_CMS_BASE_URL, "");
    }

    public String getCmsSecretKey() {
        return prefs.getString(KEY_CMS_SECRET_KEY, "");
    }

    /**
     * The default applies only when the key is absent. saveSettings can store an empty string,
     * which is returned as is, so CmsSyncManager repeats the same "Air3 Player" fallback.
     */
    public String getDisplayName() {
        return prefs.getString(KEY_DISPLAY_NAME, "Air3 Player");
    }

    public String getPendingUserCode() {
        return prefs.getString(KEY_PENDING_USER_CODE, "");
    }

    public String getPendingDeviceCode() {
        return prefs.getString(KEY_PENDING_DEVICE_CODE, "");
    }

    /**
     * The timeout in seconds as received from the pairing service; 0 means none is stored.
     */
    public int getPendingCodeTimeout() {
        return prefs.getInt(KEY_PENDING_CODE_TIMEOUT, 0);
    }

    public boolean isStartOnBootEnabled() {
        return prefs.getBoolean(KEY_START_ON_BOOT, false);
    }

    /**
     * The pairing service's address; the console has no field for it, so it stays the default
     * unless the device's owner sets it.
     */
    public String getPairingServiceUrl() {
        return prefs.getString(KEY_PAIRING_SERVICE_URL, CmsPairingClient.DEFAULT_SERVICE_URL);
    }

    public String getLastPairingMessage() {
        return prefs.getString(KEY_LAST_PAIRING_MESSAGE, "");
    }

    public String getLastProbeSummary() {
        return prefs.getString(KEY_LAST_PROBE_SUMMARY, "");
    }

    public String getLastProbeUrl() {
        return prefs.getString(KEY_LAST_PROBE_URL, "");
    }

    public int getLastProbeCode() {
        return prefs.getInt(KEY_LAST_PROBE_CODE, 0);
    }

    public String getLastSyncTransport() {
        return prefs.getString(KEY_LAST_SYNC_TRANSPORT, "");
    }

    public String getLastSyncCode() {
        return prefs.getString(KEY_LAST_SYNC_CODE, "");
    }

    public String getLastSyncMessage() {
        return prefs.getString(KEY_LAST_SYNC_MESSAGE, "");
    }

    public int getLastSyncFileCount() {
        return prefs.getInt(KEY_LAST_SYNC_FILE_COUNT, 0);
    }

    public int getLastSyncLayoutCount() {
        return prefs.getInt(KEY_LAST_SYNC_LAYOUT_COUNT, 0);
    }

    public String getLastSyncDefaultLayout() {
        return prefs.getString(KEY_LAST_SYNC_DEFAULT_LAYOUT, "");
    }

    /**
     * The four values are written without checks. An empty URL or key is therefore stored as given
     * and later rejected by CmsSyncManager.syncNow.
     */
    public void saveSettings(String cmsBaseUrl, String cmsSecretKey, String displayName, boolean startOnBoot) {
        prefs.edit()
                .putString(KEY_CMS_BASE_URL, cmsBaseUrl)
                .putString(KEY_CMS_SECRET_KEY, cmsSecretKey)
                .putString(KEY_DISPLAY_NAME, displayName)
                .putBoolean(KEY_START_ON_BOOT, startOnBoot)
                .apply();
    }

    /**
     * Storing the codes also replaces the last pairing message, so the message shown always
     * belongs to the same reply as the pending codes.
     */
    public void savePairingCode(String userCode, String deviceCode, int timeoutSeconds, String message) {
        prefs.edit()
                .putString(KEY_PENDING_USER_CODE, userCode)
                .putString(KEY_PENDING_DEVICE_CODE, deviceCode)
                .putInt(KEY_PENDING_CODE_TIMEOUT, timeoutSeconds)
                .putString(KEY_LAST_PAIRING_MESSAGE, message)
                .apply();
    }

    public void savePairingMessage(String message) {
        prefs.edit()
                .putString(KEY_LAST_PAIRING_MESSAGE, message)
                .apply();
    }

    /**
     * Removes only the three pending-code keys and keeps the last pairing message, so status text
     * survives. Afterwards the code getters return "" and 0.
     */
    public void clearPairingCode() {
        prefs.edit()
                .remove(KEY_PENDING_USER_CODE)
                .remove(KEY_PENDING_DEVICE_CODE)
                .remove(KEY_PENDING_CODE_TIMEOUT)
                .apply();
    }

    /**
     * Only the summary, URL and status code are kept; reachable and bodySnippet are not persisted.
     * A null result throws before anything is written.
     */
    public void saveProbe(CmsProbeResult result) {
        prefs.edit()
                .putString(KEY_LAST_PROBE_SUMMARY, result.summary)
                .putString(KEY_LAST_PROBE_URL, result.requestedUrl)
                .putInt(KEY_LAST_PROBE_CODE, result.httpCode)
                .apply();
    }

    /**
     * The counts come from the required-files and schedule replies in the order syncNow passes
     * them. A null string argument removes its key, so that getter then returns its default.
     */
    public void saveSyncState(String transport,
                              String code,
                              String message,
                              int fileCount,
                              int layoutCount,
                              String defaultLayout) {
        prefs.edit()
                .putString(KEY_LAST_SYNC_TRANSPORT, transport)
                .putString(KEY_LAST_SYNC_CODE, code)
                .putString(KEY_LAST_SYNC_MESSAGE, message)
                .putInt(KEY_LAST_SYNC_FILE_COUNT, fileCount)
                .putInt(KEY_LAST_SYNC_LAYOUT_COUNT, layoutCount)
                .putString(KEY_LAST_SYNC_DEFAULT_LAYOUT, defaultLayout)
                .apply();
    }

    /**
     * Clears every key, not just the status values: the CMS URL, secret key, display name and
     * start-on-boot flag are all reset to their defaults.
     */
    public void clearAll() {
        prefs.edit().clear().apply();
    }
}
