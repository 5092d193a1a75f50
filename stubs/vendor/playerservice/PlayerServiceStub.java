package playerservice;

/**
 * Stand-in for the AIDL Stub of Amino's IPlayerService (the vendor player service's SDK is not
 * available). The client only reads initToken when the service connects; it holds no value.
 */
public final class PlayerServiceStub {
    public static int initToken;
}
