package events;

/**
 * Asks for the command with this code to be run on the display.
 */
public class CommandActionEvent {
    /**
     * The code is not checked here for being known or non-null.
     */
    public String code;
}
