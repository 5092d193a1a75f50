package app.sync;

/**
 * Queue item for the XMR controller; only the action "TERM" has any effect.
 */
public final class XmrCommand {
    /**
     * A null action, like any value other than "TERM", has no effect.
     */
    public String action;
}
