/*
 * Links the licence API client to the stored licence state. It fills in the device identity, calls
 * the server and saves each reply, so later decisions can be made without the network. Activate,
 * check and the private trial request each call the API and then save the last status and expiry.
 * Check falls back to a trial request when no activation token is stored. The static helpers wrap
 * a whole check or activation with a fresh client, judge playability from stored state when the
 * server call fails, and format the stored status in Portuguese for display.
 */
package com.bratelix.playerlicensetest;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.json.JSONException;

public class PlayerLicenseManager {
    private final Context context;
    private final PlayerLicenseApiClient apiClient;
    private final PlayerLicensePrefs prefs;

    public PlayerLicenseManager(Context context, PlayerLicenseApiClient apiClient) {
        // Keeping the application context means a manager built from an activity does not hold on
        // to that activity.
        this.context = context.getApplicationContext();
        this.apiClient = apiClient;
        this.prefs = new PlayerLicensePrefs(this.context);
    }

    public PlayerLicenseResponse activate(String licenseKey) throws IOException, JSONException {
        String deviceId = resolveDeviceId();
        String installationId = prefs.getInstallationId();
        PlayerLicenseResponse response = apiClient.activate(
                licenseKey,
                deviceId,
                installationId,
                Build.MODEL,
                "android",
                Build.VERSION.RELEASE
        );
        // The key and token are saved only when the reply carries a non-blank token, but the next
        // line saves the status either way, so a rejected key still updates the stored state.
        if (response.activationToken != null && !response.activationToken.trim().isEmpty()) {
            prefs.saveActivation(licenseKey, response.activationToken);
        }
        prefs.saveLastState(response);
        return response;
    }

    /**
     * Known status codes map to Portuguese labels, and unknown codes are shown as stored. A value
     * like yyyy-MM-ddThh:mm:ss is cut to yyyy-MM-dd and shown as dd/MM/yyyy. A date without '-' is
     * shown as stored, and a failed parse leaves the cut text.
     */
    public static String getFormattedStatus(Context context) {
        try {
            PlayerLicensePrefs prefs = new PlayerLicensePrefs(context);
            String status = prefs.getLastStatus();
            String expiresAt = prefs.getLastExpiresAt();

            if (status == null || status.isEmpty()) {
                return "Status: Não Licenciado";
            }

            String statusPtBr = status;
            if (status.equalsIgnoreCase("active")) {
                statusPtBr = "Ativo";
            } else if (status.equalsIgnoreCase("trial")) {
                statusPtBr = "Período de Teste (Trial)";
            } else if (status.equalsIgnoreCase("suspended")) {
                statusPtBr = "Suspenso";
            }

            if (expiresAt != null && !expiresAt.trim().isEmpty()) {
                String dateStr = expiresAt.trim();
                if (dateStr.length() > 10) {
                    dateStr = dateStr.substring(0, 10);
                }
                try {
                    if (dateStr.contains("-")) {
                        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Date d = iso.parse(dateStr);
                        SimpleDateFormat brazilian = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                        dateStr = brazilian.format(d);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return "Status: " + statusPtBr + " - Expira em: " + dateStr;
            } else {
                return "Status: " + statusPtBr;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Status: Erro de leitura";
        }
    }

    /**
     * With no stored token the device has never been activated, so the call becomes a trial
     * request whose token, if any, is stored for later checks.
     */
    public PlayerLicenseResponse check() throws IOException, JSONException {
        String activationToken = prefs.getActivationToken();
        if (activationToken == null || activationToken.trim().isEmpty()) {
            return requestTrial();
        }

        PlayerLicenseResponse response = apiClient.check(
                activationToken,
                prefs.getInstallationId(),
                Build.MODEL,
                "android",
                Build.VERSION.RELEASE
        );
        prefs.saveLastState(response);
        return response;
    }

    private PlayerLicenseResponse requestTrial() throws IOException, JSONException {
        String deviceId = resolveDeviceId();
        String installationId = prefs.getInstallationId();
        PlayerLicenseResponse response = apiClient.requestTrial(
                deviceId,
                installationId,
                Build.MODEL,
                "android",
                Build.VERSION.RELEASE
        );

        if (response.activationToken != null && !response.activationToken.trim().isEmpty()) {
            // Saving under the key TRIAL lets later check calls find the token and use the check
            // path instead of asking for another trial.
            prefs.saveActivation("TRIAL", response.activationToken);
        }
        prefs.saveLastState(response);
        return response;
    }

    /**
     * Reads ANDROID_ID from system settings, with no network; when it is null or blank the stored
     * installation id is used instead.
     */
    public String resolveDeviceId() {
        String deviceId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        if (deviceId == null || deviceId.trim().isEmpty()) {
            return prefs.getInstallationId();
        }
        return deviceId;
    }

    /**
     * Blocks on the network. The last-seen time advances only when the server says the device can
     * play. Any failure, whether network, HTTP status or parse, falls back to the stored-state
     * judgement.
     */
    public static boolean checkLicenseSynchronous(Context context) {
        try {
            OkHttpClient client = new OkHttpClient();
            // The default address is used only when no API base URL is stored.
            PlayerLicenseApiClient apiClient = new PlayerLicenseApiClient(serverAddress(context, "https://licenses.example"), client);
            PlayerLicenseManager manager = new PlayerLicenseManager(context, apiClient);

            PlayerLicenseResponse response = manager.check();
            if (response.canPlay) {
                PlayerLicensePrefs prefs = new PlayerLicensePrefs(context);
                prefs.updateLastSeenTime();
            }
            return response.canPlay;
        } catch (Exception e) {
            e.printStackTrace();
            return canPlayFromState(context);
        }
    }

    /**
     * The judgement from stored state alone, as when the server can't be reached: the player and the unlicensed-device
     * gate both play by it.
     */
    public static boolean canPlayFromState(Context context) {
        try {
            PlayerLicensePrefs prefs = new PlayerLicensePrefs(context);
            String lastStatus = prefs.getLastStatus();
            String lastExpiresAt = prefs.getLastExpiresAt();
            long lastSeenTime = prefs.getLastSeenTime();
            long currentTime = System.currentTimeMillis();

            // Clock moved backwards since the last check
            if (currentTime < lastSeenTime) {
                return false;
            }
            // Recording the time only after the rollback test means a clock set back keeps failing
            // until it passes the stored time again.
            prefs.updateLastSeenTime();

            // Only active or trial, in any case, can play; a null status or any other value such
            // as suspended refuses.
            if (lastStatus == null || (!lastStatus.equalsIgnoreCase("active") && !lastStatus.equalsIgnoreCase("trial"))) {
                return false;
            }

            // Through the expiry day; also when there is no expiry, or it can't be read, but status is active or trial
            Date expiresEnd = expiryEnd(lastExpiresAt);
            return expiresEnd == null || expiresEnd.after(new Date(currentTime));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The end of the stored expiry day (yyyy-MM-dd or dd/MM/yyyy, a timestamp cut to its date); null when there is
     * none or it can't be read.
     */
    public static Date expiryEnd(String lastExpiresAt) {
        if (lastExpiresAt == null || lastExpiresAt.trim().isEmpty()) {
            return null;
        }

        String dateStr = lastExpiresAt.trim();
        if (dateStr.length() > 10) {
            dateStr = dateStr.substring(0, 10);
        }

        Date expiresDate = null;
        try {
            // A '-' selects yyyy-MM-dd, a '/' selects dd/MM/yyyy, and text with neither gives
            // null.
            if (dateStr.contains("-")) {
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                expiresDate = iso.parse(dateStr);
            } else if (dateStr.contains("/")) {
                SimpleDateFormat brazilian = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                expiresDate = brazilian.parse(dateStr);
            }
        } catch (Exception parseEx) {
            parseEx.printStackTrace();
        }

        if (expiresDate != null) {
            // The parsed midnight is in the device's default time zone, so adding a day lets a
            // licence play until that day ends locally.
            Calendar cal = Calendar.getInstance();
            cal.setTime(expiresDate);
            cal.add(Calendar.DATE, 1); // End of the expiration day
            return cal.getTime();
        }
        return null;
    }

    /** The licence server: the operator's address (api_base_url, the console's first field) when set, else the default. */
    public static String serverAddress(Context context, String defaultAddress) {
        String address = new PlayerLicensePrefs(context).getApiBaseUrl();
        return address == null || address.trim().isEmpty() ? defaultAddress : address.trim();
    }

    /**
     * Blocks on the network. Unlike the check helper, any exception here, including an HTTP error
     * status, returns false instead of consulting stored state.
     */
    public static boolean activateLicenseSynchronous(Context context, String licenseKey) {
        try {
            OkHttpClient client = new OkHttpClient();
            PlayerLicenseApiClient apiClient = new PlayerLicenseApiClient(serverAddress(context, "https://licenses.example"), client);
            PlayerLicenseManager manager = new PlayerLicenseManager(context, apiClient);
            PlayerLicenseResponse response = manager.activate(licenseKey);
            return response.canPlay;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
