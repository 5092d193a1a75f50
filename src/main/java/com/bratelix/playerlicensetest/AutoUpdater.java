package com.bratelix.playerlicensetest;

import android.app.Activity;

import uk.org.galrivio.log.LogManager;

/**
 * Stand-in for the update check against the update server, which can't be had here: the check
 * always finds no update.
 */
public final class AutoUpdater {

    private AutoUpdater() {
    }

    public static void checkUpdate(Activity activity) {
        LogManager.getLogger("AutoUpdater").info("checkUpdate: no update available");
    }
}
