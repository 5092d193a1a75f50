/*
 * Reads the install status and message from the broadcast, logs them, and branches on the status.
 * On success it moves the pending MD5 preference into installedUpgradeMd5, clears the pending
 * value and drops the "upgrade" fault. On pending user action or any other status, it logs an
 * error and reports a LogEntry with code 7000 under the upgrade category. Every branch overwrites
 * PlayerSettings.statusText.
 */
package uk.org.galrivio.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Receiver for the result of a silent PackageInstaller install session.
 * Updates the persisted installed-MD5 marker and the background status text.
 */
public class InstallResultReceiver extends BroadcastReceiver
{
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    // A broadcast without a status extra counts as STATUS_FAILURE and so takes the final failure
    // branch.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

    LogManager.getLogger("InstallResultReceiver").debug("onReceive: status %s, message %s", status, statusMessage);

    if (status == PackageInstaller.STATUS_SUCCESS)
    {
      // Successful background install: record the MD5 of the installed APK.
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String pendingMd5 = prefs.getString("pendingUpgradeMd5", "");

      // An empty value means no pending MD5 was stored, and installedUpgradeMd5 is then left
      // unchanged.
      if (!pendingMd5.isEmpty())
      {
        prefs.edit().putString("installedUpgradeMd5", pendingMd5).apply();
        PlayerSettings.setPendingUpgradeMd5(context, "");
      }

      ErrorReporter.getInstance().faults.remove("upgrade");

      PlayerSettings.statusText = "Upgrade installed successfully.";
    }
    else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
    {
      // This app is not a device owner - silent install requires user action.
      String msg = "Silent install requires user action - the app is not a device owner.";

      LogManager.getLogger("InstallResultReceiver").error(msg);

      PlayerSettings.statusText = msg;
      LogEntry logEntry = new LogEntry(7000, msg);
      logEntry.setCategory("upgrade");
      ErrorReporter.report(logEntry);
    }
    else
    {
      // A null status message appears as the text "null"; for example, status 1 gives "Silent
      // install failed (status 1): null".
      String msg = "Silent install failed (status " + status + "): " + statusMessage;

      LogManager.getLogger("InstallResultReceiver").error(msg);

      PlayerSettings.statusText = msg;
      LogEntry logEntry = new LogEntry(7000, msg);
      logEntry.setCategory("upgrade");
      ErrorReporter.report(logEntry);
    }
  }
}
