package playerservice;

import android.os.IInterface;

/**
 * Stand-in for Amino's AIDL interface com.aminocom.playerservice.IPlayerService (the vendor player
 * service's SDK is not available). The client calls it through PlayerServiceProxy.
 */
public interface PlayerService extends IInterface {
}
