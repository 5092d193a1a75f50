package com.amazon.ads.ema.api.model;

/**
 * Stand-in for the Amazon EMA SDK's HDMI status result: whether a display is connected and
 * whether it is on.
 */
public class HdmiStatus {
    public int code;
    public Data data;

    public static class Data {
        public boolean connected;
        /**
         * displayOn is read as data.power.displayOn.
         */
        public Power power;
    }

    public static class Power {
        public boolean displayOn;
    }
}
