package uk.org.galrivio.adspace;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.LogManager;

/**
 * Stand-in for the ad-exchange client: the ad exchange cannot be reached from here, so a fill
 * never brings an ad. The share of voice stays 0 and the schedule gets no adspace item.
 */
public final class AdspaceExchangeManager {
    public boolean enabled = false;
    public int state = 1;
    public ExecutorService executor;
    public final ArrayList ads = new ArrayList();
    public int shareOfVoice = 0;
    public int duration = 0;
    public LocalDateTime lastFillDate = new LocalDateTime();

    public AdspaceExchangeManager(Context context) {
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A fill attempt, made when forced: no ad comes back.
     */
    public final void configure(boolean force) {
        if (!this.enabled || !force) {
            return;
        }
        LogManager.getLogger("AdspaceExchangeManager").debug("configure: no ad exchange available, no ads filled");
        this.ads.clear();
        this.shareOfVoice = 0;
        this.lastFillDate = new LocalDateTime();
    }

    public final void refresh() {
        configure(true);
    }
}
