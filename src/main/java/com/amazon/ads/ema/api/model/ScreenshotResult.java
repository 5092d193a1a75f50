package com.amazon.ads.ema.api.model;

/**
 * Stand-in for the Amazon EMA SDK's screenshot result.
 */
public class ScreenshotResult {
    /**
     * code is the call's status and data the screenshot.
     */
    public int code;
    public ScreenshotData data;
}
