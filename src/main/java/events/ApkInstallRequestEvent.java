package events;

/**
 * Both fields start empty, apkLocation null and versionCode 0, until set.
 */
public class ApkInstallRequestEvent {
    public String apkLocation;
    public int versionCode;
}
