package com.amazon.ads.ema.api.model;

import java.util.Map;

/**
 * Stand-in for the Amazon EMA SDK's generic call result: the status code and the named values
 * (such as "rotation") the call returned.
 */
public class ApiResponse {
    /**
     * A code other than 200 is treated as failure.
     */
    public int code;
    public Map<String, Object> data;
}
