/*
 * Sends the player's three licence calls (activate, trial and check) to the server as JSON POSTs
 * and parses each reply into a PlayerLicenseResponse. Each public method builds its body and hands
 * it to postJson. postJson adds the activation token header when one is given and runs the call
 * synchronously on the calling thread. Any non-2xx status becomes an IOException that carries the
 * response body. The base URL is stored without a trailing slash so that paths beginning with "/"
 * join onto it cleanly.
 */
package com.bratelix.playerlicensetest;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerLicenseApiClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient httpClient;
    private final String baseUrl;

    public PlayerLicenseApiClient(String baseUrl, OkHttpClient httpClient) {
        // A null baseUrl throws NullPointerException here, during construction.
        this.baseUrl = normalizeBaseUrl(baseUrl);
        this.httpClient = httpClient;
    }

    public PlayerLicenseResponse activate(
            String licenseKey,
            String deviceId,
            String installationId,
            String deviceName,
            String platform,
            String appVersion
    ) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("license_key", licenseKey);
        body.put("device_id", deviceId);
        body.put("installation_id", installationId);
        body.put("device_name", deviceName);
        body.put("platform", platform);
        body.put("app_version", appVersion);
        return postJson("/api/v1/player/licenses/activate", body, null);
    }

    public PlayerLicenseResponse requestTrial(
            String deviceId,
            String installationId,
            String deviceName,
            String platform,
            String appVersion
    ) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("device_id", deviceId);
        body.put("installation_id", installationId);
        body.put("device_name", deviceName);
        body.put("platform", platform);
        body.put("app_version", appVersion);
        return postJson("/api/v1/player/licenses/trial", body, null);
    }

    /**
     * Unlike activate and trial, the body carries no device_id; the activation token sent as a
     * header identifies the device.
     */
    public PlayerLicenseResponse check(
            String activationToken,
            String installationId,
            String deviceName,
            String platform,
            String appVersion
    ) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("installation_id", installationId);
        body.put("device_name", deviceName);
        body.put("platform", platform);
        body.put("app_version", appVersion);
        return postJson("/api/v1/player/licenses/check", body, activationToken);
    }

    /**
     * Only check passes a token; activate and trial pass null, and a blank token also leaves the
     * header off.
     */
    private PlayerLicenseResponse postJson(String path, JSONObject body, String activationToken) throws IOException, JSONException {
        Request.Builder builder = new Request.Builder()
                .url(baseUrl + path)
                .post(RequestBody.create(body.toString(), JSON));

        if (activationToken != null && !activationToken.trim().isEmpty()) {
            builder.header("X-Activation-Token", activationToken);
        }

        // execute blocks, so this must run off the Android main thread; try-with-resources closes
        // the response and frees its connection.
        try (Response response = httpClient.newCall(builder.build()).execute()) {
            ResponseBody responseBody = response.body();
            // A missing body is read as "{}", so a failure reads, for example, "HTTP 500: {}", and
            // a success parses an empty object.
            String raw = responseBody != null ? responseBody.string() : "{}";
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + raw);
            }
            return PlayerLicenseResponse.fromJson(raw);
        }
    }

    private static String normalizeBaseUrl(String baseUrl) {
        if (baseUrl.endsWith("/")) {
            return baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }
}
