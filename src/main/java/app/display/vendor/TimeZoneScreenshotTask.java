/*
 * Action 0 sets the device time zone to the argument, and any other action saves a screenshot to
 * the file path given as the argument. Both call the Giada service through GiadaManager's static
 * helper and get an int result, where 1000 is the only success. The screenshot branch deletes any
 * old file first, so the file's existence afterwards shows that a new screenshot was written. On
 * success it posts an EventDispatchTask for the path to the main thread after five seconds. Every
 * failure is only logged.
 */
package app.display.vendor;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import app.core.EventDispatchTask;

import common.GiadaHelper;

import device.GiadaManager;

import giada.GiadaServiceInterface;
import giada.GiadaServiceProxy;

import uk.org.galrivio.log.LogManager;

public final class TimeZoneScreenshotTask implements Runnable {
   public final int action;
   public final VendorDisplayManager manager;
   /**
    * A time zone ID for action 0, a file path for every other action.
    */
   public final String argument;

   public TimeZoneScreenshotTask(VendorDisplayManager manager, String argument, int action) {
      this.action = action;
      this.manager = manager;
      this.argument = argument;
   }

   @Override
   public final void run() {
      switch (action) {
         case 0: {
            String timeZone = argument;
            try {
               manager.getGiadaService();
               GiadaHelper helper = GiadaManager.helper;
               int result;
               if (!helper.isConnected()) {
                  result = 1003;
               } else if (TextUtils.isEmpty(timeZone)) {
                  Log.e("GiadaManager", "setDeviceTimeZone: \u65f6\u533aID\u4e0d\u80fd\u4e3a\u7a7a");
                  result = 1002;
               } else {
                  try {
                     result = ((GiadaServiceProxy) (GiadaServiceInterface) helper.service).setDeviceTimeZone(timeZone);
                  } catch (RemoteException e) {
                     GiadaHelper.logRemoteException("setDeviceTimeZone", e);
                     result = 1004;
                  }
               }
               if (result != 1000) {
                  // Unlike the other branches, a failure code is logged here directly instead of
                  // being thrown into the catch.
                  LogManager.getLogger("Giada").error("setTimeZone: e = non-zero return code %s", result);
               }
            } catch (Exception e) {
               LogManager.getLogger("Giada").error("setTimeZone: e = %s", e.getMessage());
            }
            return;
         }
         default: {
            String path = argument;
            try {
               // A null path makes this constructor throw a NullPointerException, which the catch
               // below logs.
               File file = new File(path);
               if (file.exists()) {
                  // The result of delete is not checked, so a file that cannot be deleted would
                  // still count as the new screenshot below.
                  file.delete();
               }
               manager.getGiadaService();
               GiadaHelper helper = GiadaManager.helper;
               int result;
               if (!helper.isConnected()) {
                  result = 1003;
               } else {
                  try {
                     result = ((GiadaServiceProxy) (GiadaServiceInterface) helper.service).takeScreenshot(path);
                  } catch (RemoteException e) {
                     GiadaHelper.logRemoteException("takeScreenshot", e);
                     result = 1004;
                  }
               }
               LogManager.getLogger("Giada").info("takeScreenshot: called shotScreen: %s", path);
               // Both checks are needed: the service may report 1000 without writing the file, or
               // the call may fail after a file appeared.
               if (file.exists() && result == 1000) {
                  // The task runs on the main thread after a 5000 ms delay, even though this
                  // branch may run elsewhere.
                  new Handler(Looper.getMainLooper()).postDelayed(new EventDispatchTask(path, 1), 5000L);
               } else {
                  LogManager.getLogger("Giada").error("takeScreenshot: failed to save file, return code is %s.", result);
               }
            } catch (Exception e) {
               LogManager.getLogger("Giada").error("takeScreenshot: e = %s", e.getMessage());
            }
            return;
         }
      }
   }
}
