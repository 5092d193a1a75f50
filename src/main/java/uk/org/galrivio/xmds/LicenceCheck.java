package uk.org.galrivio.xmds;

import android.content.Context;

import com.bratelix.playerlicensetest.PlayerLicenseApiClient;
import com.bratelix.playerlicensetest.PlayerLicenseManager;

/**
 * The display's licence checks. The remote check asks the licence server through the player's licence client,
 * which judges from its stored state when the server can't be reached. The local check asks the operator's own
 * licence server (the console's api_base_url) through the same client, and is false when none is set.
 */
public final class LicenceCheck {
    private LicenceCheck() {
    }

    public static boolean checkRemote(Context context) {
        return PlayerLicenseManager.checkLicenseSynchronous(context);
    }

    public static boolean checkLocal(Context context) throws Exception {
        // A null default means no address is set. The check is then false without any request.
        String address = PlayerLicenseManager.serverAddress(context, null);
        // Only canPlay counts. Exceptions from the check reach the caller.
        return address != null && new PlayerLicenseManager(context, new PlayerLicenseApiClient(address, XmdsSettings.httpClient)).check().canPlay;
    }
}
