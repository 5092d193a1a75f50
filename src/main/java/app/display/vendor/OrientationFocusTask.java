/*
 * For action 0, reads the current rotation from a sysfs file and asks the Giada service to rotate
 * the screen only when the requested degrees differ from it. A requested value other than 0, 90,
 * 180 or 270 is rejected with code 1002, and an unconnected helper gives 1003, so the service is
 * not called in either case. Every failure is logged and swallowed, so run never throws. Any other
 * action hands value to LayoutManager.changeLayoutTo without checks.
 */
package app.display.vendor;

import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

import app.display2.LayoutManager;

import common.GiadaHelper;

import device.GiadaManager;

import giada.GiadaServiceInterface;
import giada.GiadaServiceProxy;

import uk.org.galrivio.log.LogManager;

/**
 * Action 0 sets screen orientation on a VendorDisplayManager, and any other value is passed to
 * LayoutManager; target must be of the matching type or the cast fails.
 */
public final class OrientationFocusTask implements Runnable {
   public final int action;
   public final Object target;
   /**
    * Degrees to rotate to for action 0; for any other action it is the argument passed to
    * changeLayoutTo.
    */
   public final int value;

   public OrientationFocusTask(int value, int action, Object target) {
      this.action = action;
      this.target = target;
      this.value = value;
   }

   @Override
   public final void run() {
      switch (action) {
         case 0: {
            VendorDisplayManager manager = (VendorDisplayManager) this.target;
            // the first character of the stored value is skipped; -1 means unknown
            int current = -1;
            // try-with-resources closes the reader; a missing file, an I/O error or a non-numeric
            // line all end in the catch. Example: a line " x90 " trims to "x90", substring(1)
            // gives "90", and current becomes 90.
            try (BufferedReader reader = new BufferedReader(new FileReader("/sys/storage/orientation"))) {
               String line = reader.readLine();
               // A trimmed line shorter than two characters leaves current at -1, because
               // substring(1) would leave nothing to parse.
               if (line != null && line.trim().length() >= 2) {
                  current = Integer.parseInt(line.trim().substring(1));
               }
            } catch (Exception e) {
               LogManager.getLogger("Giada").error("getCurrentOrientationDegrees: e = %s", e.getMessage());
               current = -1;
            }
            LogManager.getLogger("Giada").info("setDeviceOrientation: current orientation is %d\u00b0", current);
            int requested = value;
            // When the current orientation is unknown (-1), the requested one is set.
            if (current != requested) {
               try {
                  manager.getGiadaService();
                  GiadaHelper helper = GiadaManager.helper;
                  int result;
                  if (!helper.isConnected()) {
                     result = 1003;
                  } else if (requested != 0 && requested != 90 && requested != 180 && requested != 270) {
                     Log.e("GiadaManager", "setScreenRotation: not support degrees\uff1a" + requested);
                     result = 1002;
                  } else {
                     try {
                        result = ((GiadaServiceProxy) (GiadaServiceInterface) helper.service).setScreenRotation(requested);
                     } catch (RemoteException e) {
                        GiadaHelper.logRemoteException("setScreenRotation", e);
                        result = 1004;
                     }
                  }
                  if (result != 1000) {
                     // The message carries the requested degrees, not the result code, so the log
                     // does not tell a bad value from a failed call.
                     throw new Exception("Failed to set orientation: " + requested);
                  }
               } catch (Exception e) {
                  LogManager.getLogger("Giada").error("setDeviceOrientation: e = %s", e.getMessage());
               }
            } else {
               LogManager.getLogger("Giada").info("setDeviceOrientation: already at %d\u00b0, skipping", requested);
            }
            return;
         }
         default:
            ((LayoutManager) this.target).changeLayoutTo(value);
            return;
      }
   }
}
