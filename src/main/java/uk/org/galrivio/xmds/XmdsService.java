package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Intent;

public class XmdsService extends IntentService {
    public XmdsService() {
        super("XmdsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
