/*
 * Controls a display through two routes: Android broadcasts for screenshot, reboot and file
 * deletion, and DeviceCommand(2) text commands for screen power, mute and backlight. Exceptions
 * from those commands are caught and logged under the Ppds logger, not passed to the caller. A
 * single-thread scheduled executor runs APK installs, delaying an install by 10 seconds when an
 * old update file must first be deleted.
 */
package sicp.control;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import app.support.TargetArgsTask;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.core.GenericDevice;
import command.DeviceCommand;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogManager;

public final class PhilipsDisplay extends GenericDevice {

      public final Context context4;
      /**
       * Single thread, so install tasks run one at a time and never overlap.
       */
      public final ScheduledExecutorService executor  = Executors.newSingleThreadScheduledExecutor();

      public PhilipsDisplay(final Context param1Context) {
        super(param1Context);
        this.context4 = param1Context;
        }


@Override
public final boolean takeScreenshot() {
          Intent takescreenshot = new Intent();


           takescreenshot.setAction("php.intent.action.TAKE_SCREENSHOT");
           takescreenshot.putExtra("filePath", "/sdcard/Pictures/screen.jpg");
            // 16777216 is the same value as the 0x1000000 used in installApk, and is only added on
            // API level 26 and later.
            if (Build.VERSION.SDK_INT >= 26) {
               takescreenshot.addFlags(16777216);
                      }

            this.context4.sendBroadcast(takescreenshot);
           // new Handler() binds to the calling thread's Looper, so this must run on a thread that
           // has one; ActionTask(0) posts the screenshot event 10 seconds later, and true is
           // returned without waiting for the capture.
           new Handler().postDelayed(new ActionTask(0),  10000L);

        return true;
         }



@Override
public final void screenOn() {
    LogManager.getLogger("Ppds").info("screenOn");
       try {

        // An exception here is only logged, so the caller cannot tell that the command failed.
        new DeviceCommand(2).execute(new Command("tpv|screenon"));

              } catch (Exception e) {
              LogManager.getLogger("Ppds").error("screenOn: %s", e.getMessage());
        }

     }


@Override
public final void screenOff() {
        LogManager.getLogger("Ppds").info("screenOff");

           try {

           new DeviceCommand(2).execute(new Command("tpv|screenoff"));

           } catch (Exception e) {
               LogManager.getLogger("Ppds").error("screenOff: %s", e.getMessage());
                  }

            }




@Override
public final void setMute(boolean param1Boolean) {

            LogManager.getLogger("Ppds").info("setMute: %s", Boolean.valueOf(param1Boolean));

             try {
     if (param1Boolean) {

          new DeviceCommand(2).execute(new Command("tpv|mute"));

           }
          else {

             new DeviceCommand(2).execute(new Command("tpv|unmute"));

                }
               } catch (Exception localException) {

               LogManager.getLogger("Ppds").error("setMute: %s", localException.getMessage());

                }

              }

@Override
public final void reboot() {
        // Unlike the tpv commands, reboot is sent as a broadcast with no logging and no error
        // handling.
        Intent reboot = new Intent();
        reboot.setAction("php.intent.action.REBOOT");
        if (Build.VERSION.SDK_INT >= 26) {
            reboot.addFlags(16777216);
        }

        this.context4.sendBroadcast(reboot);

    }


@Override
public final void installApk(final File apk, final boolean allowDowngrade) {
  LogManager.getLogger("Ppds").debug("installApk: Philips device");


         // Fixed download path; if a file is already there, it is deleted by broadcast before the
         // install task runs.
         File localFile1 = new File("/sdcard/Download/update.apk");
         // install task for the given file, using the download location
         Runnable installRequest = new TargetArgsTask(this, 5, apk, localFile1);


         if (localFile1.exists() ) {
            LogManager.getLogger("Ppds").debug("installApk: update file already exists, will attempt to delete it");


         Intent delete = new Intent();
         delete.setAction("php.intent.action.DELETE");
         delete.putExtra("Path", localFile1.getAbsolutePath());


         if (Build.VERSION.SDK_INT >= 26) {
         delete.addFlags(0x1000000);
                    }


         this.context4.sendBroadcast(delete);
         // give the delete request time to finish before installing
         this.executor.schedule(installRequest, 10L, TimeUnit.SECONDS);

         return ;
            }

          // With no existing file, the install task runs as soon as the executor thread is free.
          this.executor.execute(installRequest);
}




@Override
public final void setBacklight(int param1Int) {
//backlight
        // -1 means not set, so the backlight is left as it is.
        if (param1Int < 0) {
            return;
        }
        LogManager.getLogger("Ppds").info("setBacklight: %s", Integer.valueOf(param1Int));

           try {

            // Any positive value turns the backlight on; zero turns it off.
            if (param1Int > 0) {

                new DeviceCommand(2).execute(new Command("tpv|backlighton"));

                 }
             else {

            new DeviceCommand(2).execute(new Command("tpv|backlightoff"));

               }
          }
         catch (Exception exception) {

                LogManager.getLogger("Ppds").error("setBacklight: %s", exception.getMessage());

          }
    }


}
