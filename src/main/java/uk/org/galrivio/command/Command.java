package uk.org.galrivio.command;

/**
 * A command from the CMS display settings: the code it is called by and the command string run for it.
 */
public class Command {
    public String code;
    public String commandString;

    /**
     * This constructor leaves the code null.
     */
    public Command(String commandString) {
        this.commandString = commandString;
    }
}
