package uk.org.galrivio.xmds;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.timer.PowerTimer;

/**
 * The Gson type of the stored power timer list: its rules.
 */
public class PowerTimerListToken extends TypeToken<ArrayList<PowerTimer>> {
}
