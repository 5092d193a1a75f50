package app.display2;

import android.os.Handler;
import android.view.View;

import events.OverlayEndEvent;

import uk.org.galrivio.log.LogManager;

/**
 * Runnables posted by the display manager, by kind: 21 destroys an ended overlay once it has
 * stopped, 22 checks the views in the scene.
 */
public final class DisplayTask implements Runnable {
   public final int kind;
   public final Object owner;

   public DisplayTask(Object owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 21: {
            OverlayEndEvent event = (OverlayEndEvent) this.owner;
            // Tried again every 500 ms while the overlay is still stopping.
            if (event.layout.isStopping()) {
               // A Handler made with no looper binds to the calling thread's looper, so every
               // retry runs on the thread that ran this task. Posting this same object keeps its
               // owner and kind.
               new Handler().postDelayed(this, 500L);
            } else {
               event.layout.destroy();
            }

            return;
         }
         case 22: {
            Scene scene = (Scene) this.owner;
            // Logs each view that belongs to no layout, overlay or data connector that may be on
            // screen, with its place in the view order.
            for (int i = 0; i < scene.root.getChildCount(); i++) {
               View child = scene.root.getChildAt(i);
               // A view with no tag is checked as the text "null", since String.valueOf gives that
               // for a null object.
               if (scene.isOrphaned(String.valueOf(child.getTag()))) {
                  LogManager.getLogger("XFA:Scene").warn("checkOrder: view %s at %s is orphaned", child.getTag(), i);
               }
            }

            return;
         }
      }
   }
}
