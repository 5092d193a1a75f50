/*
 * Runs one Giada device command chosen by the action code: 0 sends command 54, 1 asks the service
 * to reboot, 2 registers this app's package for auto-start, and any other value sends command 4.
 * Every branch first calls manager.getGiadaService() and then works through GiadaManager's static
 * helper. Each branch catches every Exception and logs it under the "Giada" logger, so run never
 * throws and reports nothing to its caller.
 */
package app.display.vendor;

import android.os.RemoteException;

import common.GiadaHelper;

import device.GiadaManager;

import giada.GiadaServiceInterface;
import giada.GiadaServiceProxy;

import uk.org.galrivio.log.LogManager;

import uk.org.galrivio.xmds.XmdsSettings;

public final class DeviceActionTask implements Runnable {
   /**
    * Selects the branch in run; only 0, 1 and 2 have their own case.
    */
   public final int action;
   public final VendorDisplayManager manager;

   public DeviceActionTask(VendorDisplayManager manager, int action) {
      this.action = action;
      this.manager = manager;
   }

   @Override
   public final void run() {
      switch (action) {
         case 0:
            // screen off
            try {
               // The return value is discarded; the command itself goes through GiadaManager's
               // static methods.
               manager.getGiadaService();
               GiadaManager.sendCommand(new byte[0], 54);
            } catch (Exception e) {
               LogManager.getLogger("Giada").error("screenOff: e = %s", e.getMessage());
            }
            return;
         case 1:
            try {
               manager.getGiadaService();
               GiadaHelper helper = GiadaManager.helper;
               // When the helper is not connected, the reboot is skipped without any log entry.
               if (helper.isConnected()) {
                  try {
                     ((GiadaServiceProxy) (GiadaServiceInterface) helper.service).reboot();
                  } catch (RemoteException e) {
                     // The helper logs the RemoteException and does not rethrow it, so the outer
                     // catch does not log it a second time.
                     GiadaHelper.logRemoteException("reboot", e);
                  }
               }
            } catch (Exception e) {
               LogManager.getLogger("Giada").error("reboot: e = %s", e.getMessage());
            }
            return;
         case 2:
            try {
               manager.getGiadaService();
               String packageName = XmdsSettings.getPackageName(manager.context);
               GiadaHelper helper = GiadaManager.helper;
               int result;
               if (!helper.isConnected()) {
                  // 1003 is the code used here when not connected and 1004 when the remote call
                  // throws; only 1000 counts as success below.
                  result = 1003;
               } else {
                  try {
                     result = ((GiadaServiceProxy) (GiadaServiceInterface) helper.service).setAppAutoStart(packageName);
                  } catch (RemoteException e) {
                     GiadaHelper.logRemoteException("setAppAutoStart", e);
                     result = 1004;
                  }
               }
               if (result != 1000) {
                  // Any other code is turned into an exception so the catch below logs it, e.g. an
                  // unconnected helper logs "Non-zero return code: 1003".
                  throw new Exception("Non-zero return code: " + result);
               }
            } catch (Exception e) {
               LogManager.getLogger("Giada").error("setAutoStart: e = %s", e.getMessage());
            }
            return;
         default:
            // screen on
            try {
               manager.getGiadaService();
               GiadaManager.sendCommand(new byte[0], 4);
            } catch (Exception e) {
               LogManager.getLogger("Giada").error("screenOn: e = %s", e.getMessage());
            }
            return;
      }
   }
}
