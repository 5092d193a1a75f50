package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import events.LicenceCheckEvent;

import uk.org.galrivio.log.LogManager;

/**
 * The periodic licence check, started by the licence alarm: it asks the display manager for a check
 * against the licence server, which records the result in XmdsSettings.
 */
public class LicenceService extends IntentService {

    public LicenceService() {
        super("LicenceService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        LogManager.getLogger("LicenceService").debug("onHandleIntent: requesting a licence check");
        EventBus.getDefault().post(new LicenceCheckEvent());
    }
}
