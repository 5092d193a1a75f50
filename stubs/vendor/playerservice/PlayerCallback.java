package playerservice;

import android.os.IInterface;

/**
 * Stand-in for Amino's AIDL interface com.aminocom.playerservice.IPlayerCallback (the vendor
 * player service's SDK is not available). The service calls it with transaction 1:
 * onEvent(String event, Bundle extras), which app.player.PlayerCallbackStub handles.
 */
public interface PlayerCallback extends IInterface {
}
