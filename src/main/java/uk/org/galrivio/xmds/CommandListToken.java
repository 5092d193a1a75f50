package uk.org.galrivio.xmds;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import uk.org.galrivio.command.Command;

/**
 * The Gson type of the stored command list.
 */
public class CommandListToken extends TypeToken<ArrayList<Command>> {
}
