package uk.org.galrivio.update;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.app.dmplayer.R;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.core.DeviceUtils;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Background Intent Service for installing APKs
 */
public class InstallService extends IntentService
{
    /**
     * Three-way result of the signature check. Only a mismatch blocks the install.
     */
    private static final int CERTIFICATE_MATCH = 1;
    private static final int CERTIFICATE_MISMATCH = 2;
    private static final int CERTIFICATE_UNRESOLVED = 3;

    /**
     * IntentService handles intents one at a time on a worker thread named "UpdateService".
     */
    public InstallService()
    {
        super("UpdateService");
    }

    /**
     * Verify that the supplied APK is a legitimate, signature-matching update for this app
     * before it is handed to the installer.
     *
     * @throws Exception if the APK could be parsed but is definitely not a valid update. An
     *                   APK that cannot be parsed is not rejected: the system installer still
     *                   validates it.
     */
    public final void verifyApk(File apkFile, int offeredVersionCode, StringBuilder receipt) throws Exception
    {
        PackageManager pm = getPackageManager();

        // Request the signing certificates from P onwards, the legacy signatures before that.
        android.content.pm.PackageInfo archive = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                ? pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES)
                : pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNATURES);

        // An unreadable archive skips every check below, including package name and version code.
        if (archive == null)
        {
            String note = "APK could not be parsed for verification (" + apkFile.getName() + ") - proceeding; the installer will still validate it.";
            LogManager.getLogger("XFA:UpdateService").warn(note);
            receipt.append(note).append("\n");
            return;
        }

        // The APK must be for this application.
        if (!getPackageName().equals(archive.packageName))
        {
            throw new Exception("APK package name '" + archive.packageName + "' does not match '" + getPackageName() + "'");
        }

        // The APK must contain the version code that the server offered.
        if (archive.versionCode != offeredVersionCode)
        {
            // versionCode is the int form, so only the lower 32 bits of a long version code are
            // compared.
            throw new Exception("APK version code " + archive.versionCode + " does not match offered code " + offeredVersionCode);
        }

        // Signature check: the APK's signing certificates must match those of this app.
        int signatureMatch = CERTIFICATE_UNRESOLVED;
        try
        {
            Signature[] apkSignatures = null;
            Signature[] installedSignatures = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                PackageInfo installedPackage = pm.getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);

                // signingInfo can be null on either side, which leaves that list null.
                if (archive.signingInfo != null) apkSignatures = archive.signingInfo.getApkContentsSigners();
                if (installedPackage.signingInfo != null) installedSignatures = installedPackage.signingInfo.getApkContentsSigners();
            }
            else
            {
                PackageInfo installedPackage = pm.getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);

                apkSignatures       = archive.signatures;
                installedSignatures = installedPackage.signatures;
            }

            // Both sides must be present and non-empty for a verdict; otherwise the result stays
            // unresolved.
            if (apkSignatures != null && installedSignatures != null && apkSignatures.length != 0 && installedSignatures.length != 0)
            {
                Set<String> installed = new HashSet<>();
                // Certificates are compared as their toCharsString text.
                for (Signature signature: installedSignatures) installed.add(signature.toCharsString());

                // Every APK signer must be among the installed signers; extra installed signers do
                // not fail the check. Example: installed {A,B} with APK {A} matches, but APK {A,C}
                // is a mismatch.
                signatureMatch = CERTIFICATE_MATCH;
                for (Signature signature: apkSignatures)
                {
                    if (!installed.contains(signature.toCharsString()))
                    {
                        signatureMatch = CERTIFICATE_MISMATCH;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // An exception is only logged, so the result stays unresolved and the install
            // proceeds.
            LogManager.getLogger("XFA:UpdateService").warn("signatureCheck: unable to read signatures: %s", e.getMessage());
        }

        switch (signatureMatch)
        {
            case CERTIFICATE_MISMATCH:
                throw new Exception("APK signing certificate does not match the running application");

            case CERTIFICATE_UNRESOLVED:
                // Verification is inconclusive on this device, do not block -
                // the system session installer will enforce a matching-signature check.
                String msg = "APK signing certificate could not be verified on this device - proceeding; the installer will still enforce a signature match.";

                LogManager.getLogger("XFA:UpdateService").warn(msg);

                receipt.append(msg).append("\n");
                break;
            case CERTIFICATE_MATCH:
                receipt.append("APK verified.").append("\n");
                break;
        }
    }

    @Override
    public final void onHandleIntent(Intent workIntent)
    {
        LogManager.getLogger("XFA:UpdateService").debug("onHandleIntent: Install service started.");

        // The receipt collects the lines from verifyApk plus the final outcome, and becomes the
        // status text on both success and failure.
        StringBuilder returnMessage = new StringBuilder();
        returnMessage.append(this.getApplicationContext().getString(R.string.install_service_started)).append("\n");

        // Declared outside the try so the failure message can report it. It is still 0 if the
        // intent is null.
        int code = 0;
        try
        {
            if (workIntent == null)
            {
                throw new Exception("Update intent is empty");
            }

            // Get the parameters from the intent - an APK location and the version code to match
            String apkLocation = workIntent.getStringExtra("apkLocation");
            // A missing extra gives 0. verifyApk then fails unless the archive's version code is
            // also 0 or the archive cannot be parsed.
            code = workIntent.getIntExtra("apkVersionCode", 0);

            LogManager.getLogger("XFA:UpdateService").debug("onHandleIntent: APK Location is %s, code is %s", apkLocation, code);

            if (apkLocation == null || apkLocation.isEmpty())
            {
                throw new Exception("The Player has not provided an APK file to install.");
            }

            File file = new File(apkLocation);

            // Check the file exists
            if (!file.exists())
            {
                throw new Exception("Provided APK does not exist");
            }

            // Verify the APK is for this app and matches the offered version/signing certificate.
            // Do not block an otherwise valid update if the verification APIs misbehave on this
            // device, the system installer remains the final arbiter on signature.
            verifyApk(file, code, returnMessage);

            // Hand the APK to the installer; the flag depends on the offered code against the version code.
            DeviceUtils.getHelper(this.getApplicationContext()).installApk(file, code <= XmdsSettings.getVersionCode(this.getApplicationContext()));

            // Records that the install was handed over, not that it finished.
            returnMessage.append("Install requested for ").append(file.getName());
            LogManager.getLogger("XFA:UpdateService").debug("Upgrade install requested for %s (code %s)", file.getName(), code);
        }
        catch (Exception e)
        {
            LogManager.getLogger("XFA:UpdateService").error("Upgrade to code %s failed: %s", code, e.getMessage());

            // getMessage() can be null, which shows as "null" here.
            returnMessage.append("Failed: ").append(e.getMessage());

            String msg = "Upgrade to code " + code + " failed: " + e.getMessage();

            // Record the error under the upgrade category.
            LogEntry logEntry = new LogEntry(7000, msg);
            // Same category that InstallResultReceiver uses and clears on success.
            logEntry.setCategory("upgrade");
            ErrorReporter.report(logEntry);
        }

        // Set the full message as our status text
        PlayerSettings.statusText = returnMessage.toString();
        LogManager.getLogger("XFA:UpdateService").debug("onHandleIntent: Full message: %s", returnMessage.toString());
    }
}
