package events;

import app.web.Action;

/**
 * Asks for an interactive action to be performed.
 */
public class ExecuteActionEvent {
    /**
     * Starts null and is set directly by the poster.
     */
    public Action action;
}
