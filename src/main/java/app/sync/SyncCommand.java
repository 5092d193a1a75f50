/*
 * Carries one command for the kind 0 controller queue, where "TERM" stops the wait.
 */
package app.sync;

public final class SyncCommand {
    public String action;

    public SyncCommand() {
        super();
    }
}
