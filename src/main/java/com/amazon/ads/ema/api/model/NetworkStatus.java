package com.amazon.ads.ema.api.model;

/**
 * Stand-in for the Amazon EMA SDK's network status result: the Wi-Fi addresses.
 */
public class NetworkStatus {
    public int code;
    public Data data;

    public static class Data {
        /**
         * Addresses are read as data.wifi.ipAddress and data.wifi.macAddress.
         */
        public Wifi wifi;
    }

    public static class Wifi {
        public String ipAddress;
        public String macAddress;
    }
}
