package uk.org.galrivio.xmds;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The Gson type of the stored tag list.
 */
public class TagListToken extends TypeToken<ArrayList<GlobalTag>> {
}
