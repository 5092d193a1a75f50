package app.display.vendor;

// Left out of the compile (pom excludes): kind 1 of OrientationFocusTask, media3's
// AudioFocusManager focus-change listener. Nothing creates that kind, and media3's own class is
// package-private.

import uk.org.galrivio.log.LogManager;

import player.FocusChangeHandler;
import player.FocusController;
import player.PlaybackEngine;
import player.PlayerControl;

/**
 * Applies one audio focus change code to the FocusController reached through target. Every handled
 * code records a controller state, and every one except ducking also updates the engine's
 * play-when-ready.
 */
abstract class OrientationFocusTaskParts {
   public final int value = 0;
   public final Object target = null;

   public final void run() {
      switch (1) {
         case 1: {
            FocusController focusController = ((FocusChangeHandler) this.target).focusController;
            int focusChange = value;
            // Focus codes: 1 gain, -1 loss, -2 transient loss, -3 transient loss with ducking;
            // anything else is only logged.
            if (focusChange != -3 && focusChange != -2) {
               if (focusChange != -1) {
                  if (focusChange != 1) {
                     LogManager.getLogger("AudioFocusManager").warn("Unknown focus change type: %d", focusChange);
                  } else {
                     focusController.setState(2);
                     PlayerControl playerControl = focusController.playerControl;
                     // With no PlayerControl attached, gain only changes the state and leaves the
                     // engine alone.
                     if (playerControl != null) {
                        PlaybackEngine engine = playerControl.engine;
                        // On gain, playback resumes with its previous play-when-ready flag; state
                        // 2 is set before the engine update.
                        engine.updatePlayWhenReady(engine.getPlayWhenReady(), 1, 1);
                     }
                  }
               } else {
                  PlayerControl playerControl = focusController.playerControl;
                  if (playerControl != null) {
                     PlaybackEngine engine = playerControl.engine;
                     // The second argument follows the kind of change: 1 on gain, 0 on transient
                     // loss, -1 here. The current play-when-ready flag is passed back unchanged
                     // each time.
                     engine.updatePlayWhenReady(engine.getPlayWhenReady(), -1, 2);
                  }
                  // On permanent loss, playback is updated first and focus is then given up, and
                  // state 1 is recorded.
                  focusController.abandonFocus();
                  focusController.setState(1);
               }
            } else if (focusChange != -2) {
               // Ducking only changes the state and leaves playback alone.
               focusController.setState(4);
            } else {
               PlayerControl playerControl = focusController.playerControl;
               if (playerControl != null) {
                  PlaybackEngine engine = playerControl.engine;
                  engine.updatePlayWhenReady(engine.getPlayWhenReady(), 0, 1);
               }
               focusController.setState(3);
            }
            return;
         }
      }
   }
}
