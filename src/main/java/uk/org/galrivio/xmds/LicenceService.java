package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Intent;

import app.display2.DisplayManager2;

import uk.org.galrivio.log.LogManager;

/**
 * The periodic licence check, started by the licence alarm. It runs the check itself, as the display manager may be
 * stopped (behind the licence screen or the unlicensed-device gate).
 */
public class LicenceService extends IntentService {

    public LicenceService() {
        super("LicenceService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        LogManager.getLogger("LicenceService").debug("onHandleIntent: checking the licence");
        // IntentService runs this on its worker thread, one intent at a time, so the check may
        // block.
        DisplayManager2.checkLicence(getApplicationContext());
    }
}
