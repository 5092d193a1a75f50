package app.display2;

import app.web.Action;

import de.greenrobot.event.EventBus;

import events.ExecuteActionEvent;

/**
 * Posted through a Handler, so the action reaches the ExecuteActionEvent handler after the delay
 * rather than inside the poster.
 */
public final class DelayedAction implements Runnable {
   public final int kind;
   public final Action action;

   public DelayedAction(Action action, int kind) {
      this.kind = kind;
      this.action = action;
   }

   @Override
   public final void run() {
      // Kinds: 0 a webhook trigger, 1 a touch, 2 a key press. Each hands the action to the
      // display manager to perform.
      ExecuteActionEvent event = new ExecuteActionEvent();
      event.action = this.action;
      EventBus.getDefault().post(event);
   }
}
