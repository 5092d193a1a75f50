/*
 * Immutable, flattened view of a license server JSON reply. fromJson reads the top-level result,
 * can_play, status and activation_token. It also reads the name, key and expires_at fields of a
 * nested "license" object and the device and installation ids of a nested "activation" object. Any
 * missing key or nested object becomes "" (can_play becomes false), so fromJson never yields null
 * strings.
 */
package com.bratelix.playerlicensetest;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerLicenseResponse {
    public final String result;
    public final boolean canPlay;
    public final String status;
    public final String activationToken;
    public final String licenseName;
    public final String licenseKey;
    public final String expiresAt;
    public final String deviceId;
    public final String installationId;

    public PlayerLicenseResponse(
            String result,
            boolean canPlay,
            String status,
            String activationToken,
            String licenseName,
            String licenseKey,
            String expiresAt,
            String deviceId,
            String installationId
    ) {
        this.result = result;
        this.canPlay = canPlay;
        this.status = status;
        this.activationToken = activationToken;
        this.licenseName = licenseName;
        this.licenseKey = licenseKey;
        this.expiresAt = expiresAt;
        this.deviceId = deviceId;
        this.installationId = installationId;
    }

    public static PlayerLicenseResponse fromJson(String body) throws JSONException {
        // Only a body that is not a JSON object throws. Missing keys fall back to defaults below.
        JSONObject root = new JSONObject(body);
        // optJSONObject returns null when the key is absent or holds no object, so the null checks
        // below are needed. For example, {"result":"ok","can_play":true} gives canPlay true and an
        // empty licenseName.
        JSONObject license = root.optJSONObject("license");
        JSONObject activation = root.optJSONObject("activation");

        return new PlayerLicenseResponse(
                root.optString("result", ""),
                root.optBoolean("can_play", false),
                root.optString("status", ""),
                root.optString("activation_token", ""),
                license != null ? license.optString("name", "") : "",
                license != null ? license.optString("key", "") : "",
                license != null ? license.optString("expires_at", "") : "",
                activation != null ? activation.optString("device_id", "") : "",
                activation != null ? activation.optString("installation_id", "") : ""
        );
    }
}
