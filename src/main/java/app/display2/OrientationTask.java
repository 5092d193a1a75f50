package app.display2;

import app.core.RemotePlayer;

/**
 * Turns the display to the given rotation through the device helper.
 */
public final class OrientationTask implements Runnable {
    public final RemotePlayer remotePlayer;
    public final int rotation;
    public final boolean restoreSensor;

    public OrientationTask(RemotePlayer remotePlayer, int rotation, boolean restoreSensor) {
        this.remotePlayer = remotePlayer;
        this.rotation = rotation;
        this.restoreSensor = restoreSensor;
    }

    @Override
    public final void run() {
        // The task only carries the rotation and the sensor flag to setDeviceOrientation,
        // unchanged.
        this.remotePlayer.setDeviceOrientation(this.rotation, this.restoreSensor);
    }
}
