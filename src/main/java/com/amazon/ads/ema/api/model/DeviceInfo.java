package com.amazon.ads.ema.api.model;

/**
 * Stand-in for the Amazon EMA SDK's device information result.
 */
public class DeviceInfo {
    /**
     * code is the call's status and data its result.
     */
    public int code;
    public DeviceData data;
}
