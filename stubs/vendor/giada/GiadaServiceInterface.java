package giada;

/**
 * Stand-in for the Giada device SDK's service interface (a vendor jar that is not available); the
 * calls are made through GiadaServiceProxy.
 */
public interface GiadaServiceInterface {
}
