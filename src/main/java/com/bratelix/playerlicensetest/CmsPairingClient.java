/*
 * Talks to the pairing service over HTTP in two steps. generateCode posts the hardware id, the
 * fixed type "android" and the version as a form, and returns a user code and a device code.
 * getDetails sends that same pair back as query parameters to fetch a CMS address and key. Both
 * requests go through execute, which turns a non-2xx status or a blank body into an IOException.
 * Both then parse the body as one JSON object and keep the raw text alongside the parsed fields.
 */
package com.bratelix.playerlicensetest;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class CmsPairingClient {

    /** The pairing service when the console's settings name no other (CmsSettingsPrefs). */
    public static final String DEFAULT_SERVICE_URL = "https://auth.pairing-service.example";

    private final OkHttpClient httpClient;
    private final String serviceUrl;

    public CmsPairingClient(OkHttpClient httpClient, String serviceUrl) {
        this.httpClient = httpClient;
        this.serviceUrl = serviceUrl;
    }

    public CmsPairingCode generateCode(String hardwareId, String version) throws Exception {
        FormBody body = new FormBody.Builder()
                .add("hardwareId", hardwareId)
                .add("type", "android")
                .add("version", version)
                .build();

        Request request = new Request.Builder()
                .url(serviceUrl + "/generateCode")
                .post(body)
                .build();

        String raw = execute(request);
        JSONObject root = new JSONObject(raw);

        // optString returns "" for a missing key, so an absent code is caught by the emptiness
        // check below. The timeout falls back to 0 when the key is absent or not a number.
        String userCode = root.optString("user_code");
        String deviceCode = root.optString("device_code");
        String message = root.optString("message");
        int timeout = root.optInt("timeout", 0);

        // Both codes are required. The service's own message becomes the exception text when it
        // sent one; otherwise a fixed Portuguese message is used.
        if (userCode.isEmpty() || deviceCode.isEmpty()) {
            throw new IOException(message.isEmpty() ? "O serviço de pareamento não retornou um código utilizável." : message);
        }

        return new CmsPairingCode(userCode, deviceCode, timeout, message, raw);
    }

    public CmsPairingDetails getDetails(String userCode, String deviceCode) throws Exception {
        // HttpUrl.parse returns null only for a malformed URL, such as a service setting that is
        // no http(s) address.
        HttpUrl url = HttpUrl.parse(serviceUrl + "/getDetails")
                .newBuilder()
                .addQueryParameter("user_code", userCode)
                .addQueryParameter("device_code", deviceCode)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        String raw = execute(request);
        JSONObject root = new JSONObject(raw);

        // No field is checked here, and missing keys arrive as empty strings. Callers use
        // CmsPairingDetails.hasCmsConfiguration to tell whether an address and key actually came
        // back.
        return new CmsPairingDetails(
                root.optString("cmsAddress"),
                root.optString("cmsKey"),
                root.optString("message"),
                raw
        );
    }

    private String execute(Request request) throws IOException {
        // try-with-resources closes the response on every path. The body is read before the status
        // check, so an HTTP error message carries the server's reply text.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            String raw = body != null ? body.string() : "";

            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " no pareamento: " + raw);
            }

            // A 2xx reply holding only whitespace also fails here, so the JSON parsing in both
            // callers never receives blank input.
            if (raw == null || raw.trim().isEmpty()) {
                throw new IOException("Resposta vazia do serviço de pareamento.");
            }

            return raw;
        }
    }
}
