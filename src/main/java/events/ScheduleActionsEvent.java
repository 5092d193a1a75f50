package events;

import java.util.ArrayList;

import app.web.Action;

/**
 * The display-level actions of the newly assessed schedule.
 */
public class ScheduleActionsEvent {
    public ArrayList<Action> actions;

    /**
     * The list is stored as given, not copied, so later changes show through.
     */
    public ScheduleActionsEvent(ArrayList<Action> actions) {
        this.actions = actions;
    }
}
