package app.display2;

import uk.org.galrivio.player.Player;

/**
 * Delayed player work, picked by task type; only type 1 does anything, and any other type returns
 * at once.
 */
public final class PlayerTask implements Runnable {
   public final int taskType;
   public final Player player;

   public PlayerTask(Player player, int taskType) {
      this.taskType = taskType;
      this.player = player;
   }

   @Override
   public final void run() {
      // Task types: 1 hides the info screen shown for a set time.
      switch (this.taskType) {
         case 1: {
            Player player = this.player;
            // A screen already closed by the user is left closed.
            if (player.infoScreenShown && player.infoScreen != null && !player.infoScreen.dismissed) {
               player.toggleInfoScreen();
            }

            return;
         }
      }
   }
}
