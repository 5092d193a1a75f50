package upgrade;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether an upgrade the CMS asked for is being downloaded and verified.
 */
public final class UpgradeState {
    public static final AtomicBoolean upgradeFlag = new AtomicBoolean(false);

    private UpgradeState() {
    }
}
