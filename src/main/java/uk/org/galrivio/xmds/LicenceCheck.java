package uk.org.galrivio.xmds;

import android.content.Context;

import com.bratelix.playerlicensetest.PlayerLicenseManager;

/**
 * The display's licence checks. The remote check asks the licence server through the player's
 * licence client. The local check is a stand-in for a local licence server, which this build does
 * not have: it always refuses.
 */
public final class LicenceCheck {
    private LicenceCheck() {
    }

    public static boolean checkRemote(Context context) {
        return PlayerLicenseManager.checkLicenseSynchronous(context);
    }

    public static boolean checkLocal(Context context) {
        return false;
    }
}
