/*
 * Holds the result of one generateCode call: the user and device codes, the timeout in seconds (0
 * when the reply had none), the service's message and the raw JSON it was parsed from.
 */
package com.bratelix.playerlicensetest;

public class CmsPairingCode {

    public final String userCode;
    public final String deviceCode;
    public final int timeoutSeconds;
    public final String message;
    public final String rawJson;

    public CmsPairingCode(String userCode, String deviceCode, int timeoutSeconds, String message, String rawJson) {
        this.userCode = userCode;
        this.deviceCode = deviceCode;
        this.timeoutSeconds = timeoutSeconds;
        this.message = message;
        this.rawJson = rawJson;
    }
}
