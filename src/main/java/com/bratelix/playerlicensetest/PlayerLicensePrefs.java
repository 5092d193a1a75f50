/*
 * Stores the license test state in one private SharedPreferences file: the API base URL, the
 * license key and activation token, the last status and expiry, a last-seen time, and an
 * installation id. Getters return "" or 0 when a key is unset. Every write uses apply(), so the
 * in-memory values change at once and are written to disk later. saveLastState copies a response's
 * status and expiry and stamps the current time in a single edit. The installation id is made on
 * first read and lasts until clearAll.
 */
package com.bratelix.playerlicensetest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PlayerLicensePrefs {
    private static final String PREFS_NAME = "PLAYER_LICENSE_TEST";

    private static final String KEY_API_BASE_URL = "api_base_url";
    private static final String KEY_LICENSE_KEY = "license_key";
    private static final String KEY_ACTIVATION_TOKEN = "activation_token";
    private static final String KEY_LAST_STATUS = "last_status";
    private static final String KEY_LAST_EXPIRES_AT = "last_expires_at";
    private static final String KEY_LAST_SEEN_TIME = "last_seen_time";
    private static final String KEY_INSTALLATION_ID = "installation_id";

    private final SharedPreferences prefs;

    public PlayerLicensePrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getApiBaseUrl() {
        return prefs.getString(KEY_API_BASE_URL, "");
    }

    public void setApiBaseUrl(String value) {
        prefs.edit().putString(KEY_API_BASE_URL, value).apply();
    }

    public String getLicenseKey() {
        return prefs.getString(KEY_LICENSE_KEY, "");
    }

    public void setLicenseKey(String value) {
        prefs.edit().putString(KEY_LICENSE_KEY, value).apply();
    }

    public String getActivationToken() {
        return prefs.getString(KEY_ACTIVATION_TOKEN, "");
    }

    public String getLastStatus() {
        return prefs.getString(KEY_LAST_STATUS, "");
    }

    public String getLastExpiresAt() {
        return prefs.getString(KEY_LAST_EXPIRES_AT, "");
    }

    public long getLastSeenTime() {
        return prefs.getLong(KEY_LAST_SEEN_TIME, 0L);
    }

    public void updateLastSeenTime() {
        prefs.edit().putLong(KEY_LAST_SEEN_TIME, System.currentTimeMillis()).apply();
    }

    public String getInstallationId() {
        String existing = prefs.getString(KEY_INSTALLATION_ID, "");
        // A blank or whitespace-only stored id counts as missing, so it is replaced rather than
        // returned.
        if (existing == null || existing.trim().isEmpty()) {
            String created = UUID.randomUUID().toString();
            // apply() updates the in-memory map right away, so later calls in the same process get
            // this same id before the disk write ends.
            prefs.edit().putString(KEY_INSTALLATION_ID, created).apply();
            return created;
        }
        return existing;
    }

    /**
     * Both values go in one edit, so they are stored together.
     */
    public void saveActivation(String licenseKey, String activationToken) {
        prefs.edit()
                .putString(KEY_LICENSE_KEY, licenseKey)
                .putString(KEY_ACTIVATION_TOKEN, activationToken)
                .apply();
    }

    public void saveLastState(PlayerLicenseResponse response) {
        // The status, the expiry and the time stamp share one edit. A response from fromJson never
        // has null fields here.
        prefs.edit()
                .putString(KEY_LAST_STATUS, response.status)
                .putString(KEY_LAST_EXPIRES_AT, response.expiresAt)
                .putLong(KEY_LAST_SEEN_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * This also removes the installation id, so the next getInstallationId call makes a new UUID.
     */
    public void clearAll() {
        prefs.edit().clear().apply();
    }
}
