/*
 * Holds what getDetails parsed from the pairing service, a CMS address, key and message, together
 * with the raw JSON reply.
 */
package com.bratelix.playerlicensetest;

public class CmsPairingDetails {

    public final String cmsAddress;
    public final String cmsKey;
    public final String message;
    public final String rawJson;

    public CmsPairingDetails(String cmsAddress, String cmsKey, String message, String rawJson) {
        this.cmsAddress = cmsAddress;
        this.cmsKey = cmsKey;
        this.message = message;
        this.rawJson = rawJson;
    }

    /**
     * True only when both address and key contain non-whitespace text. The empty strings left by
     * missing JSON fields therefore give false.
     */
    public boolean hasCmsConfiguration() {
        return cmsAddress != null && !cmsAddress.trim().isEmpty()
                && cmsKey != null && !cmsKey.trim().isEmpty();
    }
}
