package hisense.aidl;

import android.os.IInterface;

/**
 * The Hisense display service interface, com.android.server.hisense.IHisenseAidlInterface; its
 * calls are made through HisenseAidlProxy.
 */
public interface HisenseAidlInterface extends IInterface {
}
