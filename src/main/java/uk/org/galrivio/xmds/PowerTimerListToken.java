package uk.org.galrivio.xmds;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The Gson type of the stored power timer list; the timers are kept as Gson reads them.
 */
public class PowerTimerListToken extends TypeToken<ArrayList<Object>> {
}
